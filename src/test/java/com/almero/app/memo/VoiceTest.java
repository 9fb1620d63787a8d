/*
 * Exercises voice memos from recording through playback, deletion and hand-off to other screens.
 * RecorderView records through VRService and saves an .m4a file, a voice row in MemoProvider and
 * an audio row in the media provider; VoicePlayView, MMSPlayerView, MemoList and MemoEdit then use
 * those. setUp binds the application to a VRService built here, so every activity that binds gets
 * that one instance. AudioFiles gives Robolectric's MediaPlayer each file's duration from its
 * header. Looper time moves only when the main looper is idled, so the idleFor amounts decide how
 * far playback runs.
 */
package com.almero.app.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almero.app.memo.provider.MemoProvider;
import com.almero.app.memo.recorder.MMSPlayerView;
import com.almero.app.memo.recorder.RecorderView;
import com.almero.app.memo.recorder.VRConst;
import com.almero.app.memo.recorder.VoicePlayView;
import com.almero.app.memo.recorder.VRService;
import com.almero.app.memo.recorder.VRUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.AudioFiles;
import standin.LegacyMediaStore;
import standin.LegacyToast;
import standin.MicrophoneStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MicrophoneStandIn.class, LegacyToast.class})
public class VoiceTest {
    // Built fresh in each setUp and bound to the application, so tests can inspect its foreground
    // state directly.
    private VRService service;

    @Before
    public void setUp() {
        Memos.mountStorage();
        AudioFiles.install();
        // VRUtil keeps its binding in statics, which outlive one test's application.
        ReflectionHelpers.setStaticField(VRUtil.class, "mIsBinding", false);
        VRUtil.clearVRServiceBinder();
        // Leftover recordings from earlier tests are deleted, because the tests count .m4a files
        // in the record directory (one after a save, none after a cancel).
        for (File old : recordings()) {
            old.delete();
        }
        // Registers a media provider under the "media" authority, so MediaStore audio URIs resolve
        // during the test.
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        service = Robolectric.setupService(VRService.class);
        // Any bindService to VRService now hands back this service's binder, so activities and the
        // test share one service.
        shadowOf((android.app.Application) Memos.context()).setComponentNameAndServiceForBindService(
                new ComponentName(Memos.context(), VRService.class), service.onBind(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File[] recordings() {
        // listFiles returns null when the directory is missing, which becomes an empty array here.
        File[] files = new File(VRUtil.mRecordDir).listFiles((dir, name) -> name.endsWith(".m4a"));
        return files == null ? new File[0] : files;
    }

    private static long duration(File file) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // durationMs reads at absolute positions, so the channel's position is left unchanged.
            return AudioFiles.durationMs(in.getChannel());
        }
    }

    @Test
    public void recordPauseResumeSaveMakesOneVoiceMemo() throws Exception {
        MemoList list = Robolectric.buildActivity(MemoList.class).setup().get();
        list.findViewById(R.id.btn_add_voice).performClick();
        Intent start = shadowOf(list).getNextStartedActivity();
        // The add-voice button starts the recorder with MEMO_TYPE 1.
        assertEquals(1, start.getIntExtra("MEMO_TYPE", 0));
        ActivityController<RecorderView> controller = Robolectric.buildActivity(RecorderView.class, start).setup();
        idle();
        RecorderView recorder = controller.get();
        // The three taps are the record, pause and resume of the test's name; saving then ends the
        // recording.
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.findViewById(R.id.button_rec).performClick();
        shadowOf(recorder).clickMenuItem(R.id.action_vr_save);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        controller.pause().stop().destroy();

        File[] files = recordings();
        assertEquals(1, files.length);
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, MemoProvider.PROJECTION_MEMO,
                "item_type = 1", null, null);
        assertTrue(c.moveToFirst());
        File saved = new File(c.getString(MemoProvider.ITEM_PATH_IDX));
        assertTrue(saved.exists());
        // The saved file's header and the voice row agree on 2000 ms, so the pause did not split
        // the recording.
        assertEquals(2000, duration(saved));
        assertEquals(2000, c.getInt(MemoProvider.VOICE_DURATION_IDX));
        c.close();
        // The audio row's title is the file name without .m4a.
        String name = saved.getName().replace(".m4a", "");
        c = Memos.context().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + "=?",
                new String[] {saved.getAbsolutePath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals(name, c.getString(0));
        c.close();

        // Returning RESULT_OK to MemoList makes it show the new row; 2000 ms shows as "00:02".
        shadowOf(list).receiveResult(start, Activity.RESULT_OK, null);
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        assertEquals("00:02", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.list_text_item)).getText().toString());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ActivityController<VoicePlayView> player = Robolectric.buildActivity(VoicePlayView.class,
                shadowOf(list).getNextStartedActivity()).setup();
        assertEquals(name, player.get().getActionBar().getTitle().toString());
        player.get().onBackPressed();
        player.pause().stop().destroy();
        // Runs what the destroyed player posted with a delay of up to 400 ms before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void cancelKeepsNothing() {
        ActivityController<RecorderView> controller = Robolectric.buildActivity(RecorderView.class,
                new Intent().putExtra("MEMO_TYPE", 1)).setup();
        idle();
        RecorderView recorder = controller.get();
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.findViewById(R.id.button_rec).performClick();
        // While recording, pausing the activity puts the service in the foreground with the
        // recorder notification; resuming takes it out again.
        controller.pause();
        assertEquals(R.layout.vr_notification_layout,
                shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
        controller.resume();
        assertTrue(shadowOf(service).isForegroundStopped());
        // Back asks for confirmation; the positive button discards the recording. No file, no row
        // and no temp.temp file may remain.
        recorder.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(recorder.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, recordings().length);
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(new File(VRUtil.mRecordDir, "temp.temp").exists());
    }

    /** A recording of the sample, its voice row and its MediaStore row, as a saved recording has. */
    private static String recording(String title) throws Exception {
        // Copies the microphone sample, which is 1000 ms long as the assertions below show. It
        // adds a voice row of 1000 ms and an audio row holding the same path and title.
        File file = new File(VRUtil.mRecordDir, title + ".m4a");
        java.nio.file.Files.copy(MicrophoneStandIn.SAMPLE.toPath(), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MemoProvider.ITEM_PATH, file.getAbsolutePath());
        values.put(MemoProvider.ITEM_TYPE, 1);
        values.put(MemoProvider.TITLE, title);
        values.put(MemoProvider.VOICE_DURATION, 1000);
        Memos.context().getContentResolver().insert(MemoProvider.CONTENT_URI, values);
        android.content.ContentValues media = new android.content.ContentValues();
        media.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        media.put(MediaStore.Audio.Media.TITLE, title);
        Memos.context().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media);
        return file.getAbsolutePath();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnAVoiceRowPlaysPausesSeeksToTheEndAndDeletes() throws Exception {
        String path = recording("Talk");
        MemoList list = Robolectric.buildActivity(MemoList.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(VoicePlayView.class.getName(), play.getComponent().getClassName());
        ActivityController<VoicePlayView> controller = Robolectric.buildActivity(VoicePlayView.class, play).setup();
        idle();
        VoicePlayView player = controller.get();
        assertEquals("Talk", player.getActionBar().getTitle().toString());
        assertEquals(VRUtil.durationToString(1000), text(player, R.id.record_time));
        // The player bound to the service set up in setUp, so the test can read playback state
        // straight from it.
        VRService service = VRUtil.getVRServiceBinder();

        player.findViewById(R.id.button_play).performClick();
        // The state values asserted are those seen after play (2), after pause (3) and after
        // playing to the end (4).
        assertEquals(2, service.getPlayerState());
        assertEquals(path, service.getCurrentPlayfilePath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        player.findViewById(R.id.button_play).performClick();
        assertEquals(3, service.getPlayerState());
        long paused = service.getTimerValue();
        // 300 ms of looper time has run; the 250–400 ms range leaves room for how often the timer
        // ticks.
        assertTrue(paused >= 250 && paused <= 400);

        SeekBar seek = (SeekBar) player.findViewById(R.id.VRSeekBar);
        // SeekBar has no getter for its listener, so it is read by reflection. Calling
        // onProgressChanged with fromUser true acts like a drag to 700 ms, which setProgress alone
        // does not report as a user change.
        SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(seek, "mOnSeekBarChangeListener");
        seek.setProgress(700);
        drag.onProgressChanged(seek, 700, true);
        assertEquals(700, service.getTimerValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Playback resumes at 700 of 1000 ms, so 300 ms remain. After the 600 ms idle it has
        // ended: the state is 4, the time is back to its initial text and the seek bar is at 0.
        player.findViewById(R.id.button_play).performClick();
        assertEquals(2, service.getPlayerState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(4, service.getPlayerState());
        assertEquals(player.getString(R.string.initTime), text(player, R.id.play_time));
        assertEquals(0, seek.getProgress());

        // Deleting removes the file, the voice row and the audio row.
        shadowOf(player).clickMenuItem(R.id.vr_play_delete);
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(new File(path).exists());
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        c = Memos.context().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void aPlayIntentWithoutAPathClosesThePlayer() {
        // An empty intent and a bare ACTION_VIEW both lack a path. The player finishes during
        // create, so only create is run.
        for (Intent intent : new Intent[] {new Intent(), new Intent(Intent.ACTION_VIEW)}) {
            ActivityController<VoicePlayView> controller = Robolectric.buildActivity(VoicePlayView.class, intent).create();
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        }
    }

    @Test
    public void aMemoGetsItsVoiceItemFromTheRecorder() throws Exception {
        ActivityController<MemoEdit> editController = Robolectric.buildActivity(MemoEdit.class,
                new Intent(Memos.context(), MemoEdit.class)).setup();
        MemoEdit edit = editController.get();
        // The voice button in MemoEdit starts RecorderView. Its result intent is passed back to
        // MemoEdit before the memo is saved.
        edit.findViewById(R.id.call_voice_button).performClick();
        Intent record = shadowOf(edit).getNextStartedActivity();
        assertEquals(RecorderView.class.getName(), record.getComponent().getClassName());
        ActivityController<RecorderView> controller = Robolectric.buildActivity(RecorderView.class, record).setup();
        idle();
        RecorderView recorder = controller.get();
        recorder.findViewById(R.id.button_rec).performClick();
        shadowOf(recorder).clickMenuItem(R.id.action_vr_save);
        Intent result = shadowOf(recorder).getResultIntent();
        controller.pause().stop().destroy();
        shadowOf(edit).receiveResult(record, Activity.RESULT_OK, result);
        ((android.widget.EditText) edit.findViewById(R.id.actionTitleEditText)).setText("Call notes");
        shadowOf(edit).clickMenuItem(R.id.action_save);

        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, MemoProvider.PROJECTION_MEMO,
                null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Saving gives one memo row (type 0), not a voice row. Its single attachment item has type
        // 3 and points to a 1000 ms file inside the memo's folder.
        assertEquals(0, c.getInt(MemoProvider.ITEM_TYPE_IDX));
        assertEquals(100, c.getInt(MemoProvider.TYPES_OF_ATTACHMENTS_IDX));
        String dir = c.getString(MemoProvider.ITEM_PATH_IDX);
        c.close();
        com.almero.app.memo.data.MemoItemData data = (com.almero.app.memo.data.MemoItemData)
                com.almero.app.memo.common.Utils.loadData(Memos.context(), dir, 1);
        assertEquals(1, data.getAttachItems().size());
        com.almero.app.memo.data.AttachItemInfo voice = data.getAttachItems().get(0);
        assertEquals(3, voice.mType);
        assertEquals(1000, duration(new File(dir, voice.mItemName)));
    }

    @Test
    public void anotherAppPicksARecordingAndGetsItsUriBack() throws Exception {
        String path = recording("Answer");
        android.net.Uri uri = android.net.Uri.parse("content://media/external/audio/media/1");
        // Another app picks with a media URI and the file path. The activity must be exported for
        // an outside app to start it.
        Intent pick = new Intent(Intent.ACTION_PICK, uri).putExtra(VRConst.PLAY_FILE_PATH, path);
        pick.setComponent(new ComponentName(Memos.context(), MMSPlayerView.class));
        assertTrue(Memos.context().getPackageManager().getActivityInfo(pick.getComponent(), 0).exported);
        MMSPlayerView player = Robolectric.buildActivity(MMSPlayerView.class, pick).setup().get();
        // This player's title keeps the .m4a extension.
        assertEquals("Answer.m4a", player.getActionBar().getTitle().toString());
        assertEquals(VRUtil.durationToString(1000), text(player, R.id.record_time));
        player.findViewById(R.id.button_play).performClick();
        // 500 ms in, the play time has moved off its initial text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(player.getString(R.string.initTime).equals(text(player, R.id.play_time)));
        // Played to its end it stops, and play starts it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(player.getString(R.string.initTime), text(player, R.id.play_time));
        player.findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(player.getString(R.string.initTime).equals(text(player, R.id.play_time)));

        shadowOf(player).clickMenuItem(R.id.action_attach);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Attach finishes with RESULT_OK and returns the pick intent's URI as the result data.
        assertEquals(uri, shadowOf(player).getResultIntent().getData());
    }
}
