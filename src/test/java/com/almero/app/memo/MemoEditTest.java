/*
 * Robolectric tests that drive MemoList, MemoEdit and MemoView through creating, refusing,
 * failing, viewing, editing and deleting memos. Each test checks the outcome in MemoProvider's
 * rows and in the data read back with Utils.loadData. setUp mounts storage through Memos and
 * grants fine location before every test. setPlace seeds both a last known GPS fix and the address
 * list that the GeocoderStandIn shadow answers with, so it must run before the editor asks for a
 * place. pickImage must run right after an editor opened with REQUEST_CODE 2, because it consumes
 * the picker intent that editor started.
 */
package com.almero.app.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.memo.common.MemoConst;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.customview.AttachItemImageView;
import com.almero.app.memo.customview.AttachItemMapView;
import com.almero.app.memo.data.AttachItemInfo;
import com.almero.app.memo.data.MemoItemData;
import com.almero.app.memo.provider.MemoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GeocoderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * The shadow is installed for every test in the class, so any address lookup made by the app
 * returns whatever setPlace last stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class MemoEditTest {

    @Before
    public void setUp() {
        Memos.mountStorage();
        // The permission is granted on the application object, so each activity opened afterwards
        // runs its place lookup with location access granted.
        shadowOf((android.app.Application) Memos.context()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Clicks the view and returns the next intent the activity asked Robolectric to start, which
     * is null if the click started nothing.
     */
    private static Intent clickAndGetStarted(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fails unless the next started intent is a GET_CONTENT request. It then writes a 128 byte
     * file under the storage root, hands its file URI back as RESULT_OK, and idles the main looper
     * so work the editor posts after receiving the result finishes before the caller goes on.
     */
    private static void pickImage(MemoEdit edit) throws Exception {
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(MemoConst.SDCARD_PATH, "DCIM/beach.jpg");
        Memos.write(picked, 128);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fix and the address share one coordinate, 37.5 / 127.0, and the given text becomes the
     * address's first line, which is what the saved place item is later compared against.
     */
    private static void setPlace(String line) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5);
        location.setLongitude(127.0);
        LocationManager manager = (LocationManager) Memos.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(37.5);
        address.setLongitude(127.0);
        GeocoderStandIn.setPlaces(Collections.singletonList(address));
    }

    /**
     * Fills the title bar field and the body field directly, bypassing key events.
     */
    private static void type(Activity activity, String title, String text) {
        ((EditText) activity.findViewById(R.id.actionTitleEditText)).setText(title);
        ((EditText) activity.findViewById(R.id.mainEditText)).setText(text);
    }

    /**
     * Fails the test if the provider holds no row, otherwise returns the cursor on the first row;
     * the caller must close it.
     */
    private static Cursor row() {
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, MemoProvider.PROJECTION_MEMO,
                null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * Counts only direct children of the layout that are instances of the class; views nested
     * deeper are not seen.
     */
    private static int countViews(ViewGroup layout, Class<?> cls) {
        int count = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            count += cls.isInstance(layout.getChildAt(i)) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void newMemoWithPhotoAndPlaceIsSavedAndListed() throws Exception {
        setPlace("South Korea Seoul Jongno-gu Sejong-daero 1");
        MemoList list = Memos.open(MemoList.class, null);
        Intent start = clickAndGetStarted(list, R.id.btn_add_image);
        // The add-image button is expected to start the editor with REQUEST_CODE 2, which makes
        // the editor open the image picker at once, as pickImage then checks.
        assertEquals(2, start.getIntExtra("REQUEST_CODE", -1));
        MemoEdit edit = Memos.open(MemoEdit.class, start);
        pickImage(edit);
        edit.findViewById(R.id.call_map_button).performClick();
        type(edit, "Holiday", "line one\nline two");
        shadowOf(edit).clickMenuItem(R.id.action_save);

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(edit.getString(R.string.memo_saved), ShadowToast.getTextOfLatestToast());
        Cursor c = row();
        assertEquals("Holiday", c.getString(MemoProvider.TITLE_IDX));
        assertEquals("line one\nline two", c.getString(MemoProvider.CONTENT_IDX));
        // The attachment-types column is pinned to the exact value the app stores for this image
        // plus place memo.
        assertEquals(11, c.getInt(MemoProvider.TYPES_OF_ATTACHMENTS_IDX));
        assertEquals(0, c.getInt(MemoProvider.ITEM_TYPE_IDX));
        String dir = c.getString(MemoProvider.ITEM_PATH_IDX);
        c.close();

        // The memo folder comes from the row's item path, and the stored data must list three
        // items in order: the body text, the image and the place.
        MemoItemData data = (MemoItemData) Utils.loadData(Memos.context(), dir, 1);
        assertEquals("Holiday", data.getTitle());
        assertEquals(3, data.getAttachItems().size());
        assertEquals("line one\nline two", data.getAttachItems().get(0).mTempString);
        AttachItemInfo image = data.getAttachItems().get(1);
        assertEquals(0, image.mType);
        // The copied image must be the same 128 bytes written by pickImage.
        assertEquals(128, new File(dir, image.mItemName).length());
        assertEquals(2, data.getAttachItems().get(2).mType);
        // The expected place text is the stored address line without its leading words "South
        // Korea", keeping the space that came before "Seoul".
        assertEquals(" Seoul Jongno-gu Sejong-daero 1", data.getAttachItems().get(2).mTempString);

        // Delivering the editor's result to the list is what makes it reload, after which the
        // single row shows the title and a visible map icon.
        shadowOf(list).receiveResult(start, Activity.RESULT_OK, null);
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        assertEquals(1, rows.getAdapter().getCount());
        android.view.View item = rows.getAdapter().getView(0, null, rows);
        assertEquals("Holiday", ((TextView) item.findViewById(R.id.list_title_item)).getText().toString());
        assertEquals(android.view.View.VISIBLE, item.findViewById(R.id.list_icon_map).getVisibility());
    }

    @Test
    public void emptyMemoIsRefusedAndLeavesNothing() {
        MemoEdit edit = Memos.open(MemoEdit.class, new Intent(Memos.context(), MemoEdit.class));
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(Utils.getMsgToSaveState(3)), ShadowToast.getTextOfLatestToast());
        Cursor none = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    public void aDataFileThatCannotBeWrittenFailsTheSave() throws Exception {
        String dir = Memos.memo("Trip", "pack", 1000, 0);
        MemoEdit edit = Memos.open(MemoEdit.class, new Intent().putExtra("MEMO_ITEM_PATH", dir));
        File data = new File(dir, "MemoItemData.dat");
        // Both steps must succeed; a leftover file would let the save go through.
        assertTrue(data.delete() && data.mkdir());
        ((EditText) edit.findViewById(R.id.actionTitleEditText)).setText("Trip 2");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // After the failed write the editor stays open and the provider row keeps the old title
        // "Trip", not "Trip 2".
        assertEquals(edit.getString(R.string.savefailed), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        Cursor c = row();
        assertEquals("Trip", c.getString(MemoProvider.TITLE_IDX));
        c.close();
    }

    @Test
    public void widgetActionOpensANewMemo() {
        Intent intent = new Intent("com.almero.app.memo.action.MEMO_EDIT").setPackage("com.almero.app.memo");
        String name = Memos.context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(MemoEdit.class.getName(), name);
        MemoEdit edit = Memos.open(MemoEdit.class, intent);
        type(edit, "", "only text");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Cursor c = row();
        assertEquals("only text", c.getString(MemoProvider.CONTENT_IDX));
        // A memo with only body text stores 0 in the attachment-types column.
        assertEquals(0, c.getInt(MemoProvider.TYPES_OF_ATTACHMENTS_IDX));
        c.close();
    }

    @Test
    public void noAddressGivesAToastAndNoPlace() {
        MemoEdit edit = Memos.open(MemoEdit.class, new Intent(Memos.context(), MemoEdit.class).putExtra("REQUEST_CODE", 3));
        assertEquals(edit.getString(R.string.not_exist_address), ShadowToast.getTextOfLatestToast());
        assertEquals(0, countViews((ViewGroup) edit.findViewById(R.id.mainLayout), AttachItemMapView.class));
    }

    @Test
    public void viewShowsTheMemoAndEditChangesTitleAndRemovesThePhoto() throws Exception {
        setPlace("Harbour Road 5");
        MemoEdit edit = Memos.open(MemoEdit.class, new Intent(Memos.context(), MemoEdit.class).putExtra("REQUEST_CODE", 2));
        pickImage(edit);
        edit.findViewById(R.id.call_map_button).performClick();
        type(edit, "Trip", "pack");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Cursor c = row();
        String dir = c.getString(MemoProvider.ITEM_PATH_IDX);
        int id = c.getInt(MemoProvider._ID_IDX);
        c.close();

        MemoView view = Memos.open(MemoView.class, new Intent().putExtra("MEMO_ITEM_PATH", dir));
        assertEquals("Trip", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("pack", ((TextView) view.findViewById(R.id.mainEditText)).getText().toString());
        assertFalse(((TextView) view.findViewById(R.id.date)).getText().toString().isEmpty());
        ViewGroup shown = (ViewGroup) view.findViewById(R.id.mainLayout);
        assertEquals(1, countViews(shown, AttachItemImageView.class));
        assertEquals(1, countViews(shown, AttachItemMapView.class));
        // The test relies on the image attachment being the child at index 1 of the main layout,
        // with the tapped picture as the first child of its inner layout.
        AttachItemImageView image = (AttachItemImageView) shown.getChildAt(1);
        ((ViewGroup) image.getChildAt(0)).getChildAt(0).performClick();
        Intent viewer = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // Tapping the picture must start an ACTION_VIEW whose data path is the image's full path
        // in the memo folder.
        assertEquals(image.getImageFullPath(), viewer.getData().getPath());

        shadowOf(view).clickMenuItem(R.id.action_edit);
        // The edit menu item starts MemoEdit with the same folder path; that intent is reused
        // below to deliver the edit result back to the view.
        Intent editIntent = shadowOf(view).getNextStartedActivity();
        assertEquals(dir, editIntent.getStringExtra("MEMO_ITEM_PATH"));
        MemoEdit again = Memos.open(MemoEdit.class, editIntent);
        assertEquals("Trip", ((EditText) again.findViewById(R.id.actionTitleEditText)).getText().toString());
        ViewGroup editing = (ViewGroup) again.findViewById(R.id.mainLayout);
        AttachItemImageView editImage = (AttachItemImageView) editing.getChildAt(1);
        ViewGroup imageLayout = (ViewGroup) editImage.getChildAt(0);
        // The last child of the image's inner layout is tapped; the checks below show it removes
        // the photo.
        imageLayout.getChildAt(imageLayout.getChildCount() - 1).performClick();
        ((EditText) again.findViewById(R.id.actionTitleEditText)).setText("Trip 2");
        shadowOf(again).clickMenuItem(R.id.action_save);

        c = row();
        assertEquals(id, c.getInt(MemoProvider._ID_IDX));
        assertEquals("Trip 2", c.getString(MemoProvider.TITLE_IDX));
        // With the photo gone, the attachment-types column drops from 11 to 10 and the uploaded
        // flag is 0.
        assertEquals(10, c.getInt(MemoProvider.TYPES_OF_ATTACHMENTS_IDX));
        assertEquals(0, c.getInt(MemoProvider.UPLOADED_IDX));
        c.close();
        MemoItemData data = (MemoItemData) Utils.loadData(Memos.context(), dir, 1);
        assertEquals("Trip 2", data.getTitle());
        assertEquals(2, data.getAttachItems().size());
        // Removing the photo and saving also deletes the image file from disk.
        assertFalse(new File(image.getImageFullPath()).exists());

        shadowOf(view).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("Trip 2", ((TextView) view.findViewById(R.id.title)).getText().toString());
        // The view reuses its main layout after the result, so the same ViewGroup now holds no
        // image view.
        assertEquals(0, countViews(shown, AttachItemImageView.class));

        shadowOf(view).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFinishing());
        assertFalse(new File(dir).exists());
        Cursor none = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoShowsInNativeGraphics() throws Exception {
        // Builds a memo whose image item is "photo.jpg" and writes a real 200 by 100 JPEG into
        // that name in the folder.
        String dir = Memos.memo("Photo", "beach", System.currentTimeMillis(), 1, "photo.jpg");
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "photo.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MemoView view = Memos.open(MemoView.class, new Intent().putExtra("MEMO_ITEM_PATH", dir));
        // Walks main layout, then the child at index 1, then its first child, to reach the
        // ImageView that shows the photo.
        ViewGroup image = (ViewGroup) ((ViewGroup) ((ViewGroup) view.findViewById(R.id.mainLayout)).getChildAt(1)).getChildAt(0);
        ImageView shown = (ImageView) image.getChildAt(0);
        // The photo loads off the main thread, so the loop polls up to 50 times with 40 ms waits,
        // about two seconds, until the drawn bitmap reaches width 200.
        for (int i = 0; i < 50 && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() != 200; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(200, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void newMemoInTheSameSecondKeepsTheSavedMemosFolder() throws Exception {
        // Sleeps up to the next whole second so both saves fall inside one second; at 12.300 s
        // past it sleeps 700 ms.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        MemoEdit first = Memos.open(MemoEdit.class, new Intent(Memos.context(), MemoEdit.class));
        type(first, "Quick one 1", "");
        shadowOf(first).clickMenuItem(R.id.action_save);
        Cursor c = row();
        String dir = c.getString(MemoProvider.ITEM_PATH_IDX);
        c.close();

        // A third editor is opened and closed through back and the full lifecycle with no changes;
        // its data file check below shows it left the saved memo's folder alone.
        ActivityController<MemoEdit> back = Robolectric.buildActivity(MemoEdit.class,
                new Intent(Memos.context(), MemoEdit.class)).setup();
        back.get().onBackPressed();
        back.pause().stop().destroy();
        assertTrue(new File(dir, "MemoItemData.dat").exists());
        MemoEdit second = Memos.open(MemoEdit.class, new Intent(Memos.context(), MemoEdit.class));
        type(second, "Quick one 2", "");
        shadowOf(second).clickMenuItem(R.id.action_save);

        assertEquals("Quick one 1", ((MemoItemData) Utils.loadData(Memos.context(), dir, 1)).getTitle());
        // Exactly one row must still point to the first folder, so the second save did not take it
        // over.
        c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, "item_path = ?",
                new String[] {dir}, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void backWithChangesAsksToSave() {
        MemoEdit edit = Memos.open(MemoEdit.class, new Intent(Memos.context(), MemoEdit.class));
        type(edit, "Draft", "");
        edit.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        Cursor c = row();
        assertEquals("Draft", c.getString(MemoProvider.TITLE_IDX));
        c.close();
    }
}
