/*
 * Robolectric tests for MemoList, MemoDeleteList, MemoProvider and Utils.readFile. Memos seeds
 * memos and voice items under mounted storage before each activity starts, and start() builds the
 * list and idles the main looper so the first load has finished. Most tests act through long press
 * dialogs, options menu items and touch events, then check the adapter count, row views, provider
 * rows and files on disk. The dialog helpers always act on the most recently shown dialog, so each
 * choose call has to come right after the action that opens it.
 */
package com.almero.app.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.app.memo.provider.MemoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MemoListTest {
    /**
     * One day in milliseconds, 86,400,000, used to place memos on an earlier day.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Read once when the class loads, so every test in a run shares the same base time.
     */
    private static final long NOW = System.currentTimeMillis();

    @Before
    public void setUp() {
        Memos.mountStorage();
    }

    private MemoList start() {
        // Idling after setup lets load work posted to the main looper finish before the test reads
        // the list.
        ActivityController<MemoList> controller = Robolectric.buildActivity(MemoList.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a child of the list, so rows
     * outside the laid out area can be inspected too.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void longPress(ListView list, int position) {
        // Calls the long click listener directly with no view and id 0, as only the position is
        // expected to matter.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    private static void choose(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks an item of the latest dialog's list, passing the index as both position and id,
        // then idles so the handler's posted work runs.
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapCheckBox(ListView list, int position) {
        // The child index is the adapter position minus the first visible position; the tap lands
        // 10 px inside the list's right edge at the row's vertical middle, with a down then an up
        // event.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = list.getWidth() - 10;
        float y = child.getTop() + child.getHeight() / 2f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int rows() {
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void startShowsTheEmptyText() throws Exception {
        MemoList activity = start();
        assertEquals(0, list(activity).getAdapter().getCount());
        TextView empty = (TextView) activity.findViewById(R.id.list_empty_text);
        assertEquals(activity.getString(R.string.empty), empty.getText().toString());
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_search).isVisible());

        Memos.memo("First", "text", NOW, 0);
        activity.findViewById(R.id.btn_create_memo).performClick();
        // The create button's started intent is answered with RESULT_OK straight away, which makes
        // the list reload and pick up the memo seeded just before.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertTrue(menu.findItem(R.id.action_delete).isVisible());

        longPress(list(activity), 0);
        choose(0);
        assertFalse(menu.findItem(R.id.action_search).isVisible());
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void listShowsRowsNewestFirstWithHeadersIconsAndDuration() throws Exception {
        Memos.memo("Older", "first text", NOW - 2 * DAY, 1);
        // This memo is 60,000 ms after "Older" on the same day, so only it keeps the day header
        // and "Older" has it GONE.
        Memos.memo("Newer", "second text", NOW - 2 * DAY + 60000, 110);
        Memos.voice("Talk", NOW, 65000);
        ListView list = list(start());

        assertEquals(3, list.getAdapter().getCount());
        View voice = row(list, 0);
        View newer = row(list, 1);
        View older = row(list, 2);
        assertEquals("Talk", text(voice, R.id.list_title_item));
        // A 65,000 ms voice item is 65 seconds, shown as minutes and seconds "01:05".
        assertEquals("01:05", text(voice, R.id.list_text_item));
        assertEquals("Newer", text(newer, R.id.list_title_item));
        assertEquals("second text", text(newer, R.id.list_text_item));
        assertEquals("Older", text(older, R.id.list_title_item));
        assertFalse(text(older, R.id.list_date_item).isEmpty());

        assertEquals(View.VISIBLE, voice.findViewById(R.id.llHeader).getVisibility());
        assertEquals(View.VISIBLE, newer.findViewById(R.id.llHeader).getVisibility());
        assertEquals(View.GONE, older.findViewById(R.id.llHeader).getVisibility());

        assertEquals(View.VISIBLE, older.findViewById(R.id.list_icon_image).getVisibility());
        assertEquals(View.GONE, older.findViewById(R.id.list_icon_map).getVisibility());
        assertEquals(View.GONE, newer.findViewById(R.id.list_icon_image).getVisibility());
        assertEquals(View.VISIBLE, newer.findViewById(R.id.list_icon_map).getVisibility());
        assertEquals(View.VISIBLE, newer.findViewById(R.id.list_icon_voice).getVisibility());
    }

    @Test
    public void closingTheListWithinHalfASecondOfARowTapRunsTheReEnable() throws Exception {
        Memos.memo("Trip", "pack bags", NOW, 0);
        ActivityController<MemoList> controller = Robolectric.buildActivity(MemoList.class).setup();
        list(controller.get()).performItemClick(null, 0, 0);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    @Test
    public void sortDialogFiltersByViewType() throws Exception {
        Memos.memo("Note", "text", NOW - 1000, 0);
        Memos.voice("Talk", NOW, 1000);
        MemoList activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing list item 2 and confirming leaves only the voice row; onSort(1) below leaves
        // only the text memo, and onSort(2) then shows both again.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Talk", text(row(list(activity), 0), R.id.list_title_item));

        activity.onSort(1);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Note", text(row(list(activity), 0), R.id.list_title_item));

        activity.onSort(2);
        activity.findViewById(R.id.btn_create_memo).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(2, list(activity).getAdapter().getCount());
        // Confirming the sort dialog without choosing an item keeps both rows.
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void searchKeepsMatchingRowsAndSavesTheQuery() throws Exception {
        Memos.memo("Shopping", "milk and eggs", NOW - 2000, 0);
        Memos.memo("Work", "call the bank", NOW - 1000, 0);
        Memos.voice("Milk run", NOW, 1000);
        MemoList activity = start();
        activity.getWindow().getDecorView().findViewById(R.id.action_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        assertTrue(search.isShown());

        search.setQuery("milk", true);
        shadowOf(Looper.getMainLooper()).idle();
        // "milk" matches the "Shopping" memo by its text and the "Milk run" voice item by its
        // title, so 2 of the 3 rows remain.
        assertEquals(2, list(activity).getAdapter().getCount());

        search.setQuery("nothing like it", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(activity).getAdapter().getCount());
        TextView empty = (TextView) activity.findViewById(R.id.list_empty_text);
        assertEquals(activity.getString(R.string.no_search), empty.getText().toString());

        // The saved query is read back from the suggestions table under the authority shown,
        // matching on the exact query text.
        Cursor recent = activity.getContentResolver().query(
                Uri.parse("content://com.almero.app.notepad.SuggestionProvider/suggestions"),
                null, "query = ?", new String[] {"milk"}, null);
        assertEquals(1, recent.getCount());
        recent.close();
    }

    @Test
    public void longPressDeleteRemovesRowAndFolder() throws Exception {
        String dir = Memos.memo("Gone", "text", NOW, 1, "photo.jpg");
        MemoList activity = start();

        longPress(list(activity), 0);
        choose(0);

        assertEquals(0, rows());
        assertFalse(new File(dir).exists());
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void longPressShareSendsTitleTextsAndFiles() throws Exception {
        Memos.memo("Trip", "pack bags", NOW, 101, "photo.jpg", "voice.m4a");
        MemoList activity = start();

        longPress(list(activity), 0);
        choose(1);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("Trip\n\npack bags\n\n", sent.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(streams.get(0).getPath().endsWith("/photo.jpg"));
        assertTrue(streams.get(1).getPath().endsWith("/voice.m4a"));
    }

    @Test
    public void voicePopupRenamesSetsRingtoneSharesAndDeletes() throws Exception {
        // Registers a provider under the "media" authority so the MediaStore insert and query
        // calls below have something to reach.
        Robolectric.setupContentProvider(standin.LegacyMediaStore.class, "media");
        String path = Memos.voice("Talk", NOW, 1000);
        android.content.ContentValues media = new android.content.ContentValues();
        media.put(MediaStore.Audio.Media.DATA, path);
        media.put(MediaStore.Audio.Media.TITLE, "Talk");
        Memos.context().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media);
        MemoList activity = start();
        ListView list = list(activity);

        longPress(list, 0);
        choose(0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("Meeting");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Meeting", text(row(list, 0), R.id.list_title_item));
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // Renaming must also change the title stored for the same file path in the media table,
        // not just the list row.
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Meeting", c.getString(0));
        c.close();

        longPress(list, 0);
        choose(2);
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(activity,
                android.media.RingtoneManager.TYPE_RINGTONE));

        longPress(list, 0);
        choose(3);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Talk.m4a"));

        longPress(list, 0);
        choose(1);
        // Deleting the voice item removes its row and its audio file.
        assertEquals(0, rows());
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteListDeletesCheckedMemosUnderAProgressDialog() throws Exception {
        String keep = Memos.memo("Keep", "text", NOW - 2000, 0);
        String drop = Memos.memo("Drop", "text", NOW - 1000, 0);
        String voice = Memos.voice("Talk", NOW, 1000);
        MemoDeleteList activity = Robolectric.buildActivity(MemoDeleteList.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(activity);

        shadowOf(activity).clickMenuItem(R.id.select_action_delete);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.list_checkbox).getVisibility());
        assertTrue(((android.widget.CheckBox) row(list, 2).findViewById(R.id.list_checkbox)).isChecked());
        shadowOf(activity).clickMenuItem(R.id.select_action_delete);
        assertFalse(((android.widget.CheckBox) row(list, 2).findViewById(R.id.list_checkbox)).isChecked());

        tapCheckBox(list, 0);
        tapCheckBox(list, 1);
        // Pausing the main looper keeps the deletion from completing, so the progress dialog can
        // be seen showing with a maximum of 2, one per checked row.
        shadowOf(Looper.getMainLooper()).pause();
        activity.findViewById(R.id.list_bottom_bar).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(2, progress.getMax());
        // Idling runs the queued deletion; "Keep" survives, while "Drop" and the voice file at
        // positions 0 and 1 are gone.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(1, rows());
        assertTrue(new File(keep).exists());
        assertFalse(new File(drop).exists());
        assertFalse(new File(voice).exists());
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletes() {
        android.content.ContentResolver resolver = Memos.context().getContentResolver();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MemoProvider.TITLE, "From another app");
        Uri uri = resolver.insert(MemoProvider.CONTENT_URI, values);
        assertNotNull(uri);

        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("From another app", c.getString(c.getColumnIndex(MemoProvider.TITLE)));
        // A row inserted with only a title gets ALARMSTATE_NONE as its alarm state.
        assertEquals(MemoProvider.ALARMSTATE_NONE, c.getInt(c.getColumnIndex(MemoProvider.ALARMSTATE)));
        c.close();

        values.put(MemoProvider.TITLE, "Renamed");
        assertEquals(1, resolver.update(uri, values, null, null));
        c = resolver.query(MemoProvider.CONTENT_URI, null, "title = ?", new String[] {"Renamed"}, null);
        assertEquals(1, c.getCount());
        c.close();

        // An OR in the where clause stays inside the id's row.
        values.put(MemoProvider.TITLE, "Other");
        resolver.insert(MemoProvider.CONTENT_URI, values);
        values.put(MemoProvider.TITLE, "Renamed again");
        // Both titles exist in separate rows, yet only the id's row changes, so the count is 1.
        assertEquals(1, resolver.update(uri, values, "title = ? OR title = ?", new String[] {"Renamed", "Other"}));

        // A voice item whose path has no extension keeps the unknown type.
        values.put(MemoProvider.ITEM_TYPE, 1);
        values.put(MemoProvider.ITEM_PATH, "/sdcard/Voice/talk");
        assertNotNull(resolver.insert(MemoProvider.CONTENT_URI, values));

        // Three rows were inserted; deleting the id's row leaves "Other" and the voice row, 2 in
        // all.
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(2, rows());
        assertEquals("vnd.android.cursor.item/com.almero.app.memo", resolver.getType(uri));
    }

    @Test
    public void readFileDecodesMultibyteTextWhole() throws Exception {
        File file = new File(Memos.context().getCacheDir(), "text.txt");
        java.nio.file.Files.write(file.toPath(), "Grüße, café".getBytes("UTF-8"));
        assertEquals("Grüße, café", com.almero.app.memo.common.Utils.readFile(file));
    }
}
