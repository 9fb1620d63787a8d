package com.almero.app.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.memo.provider.MemoProvider;
import com.almero.app.memo.recorder.RecorderView;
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
import standin.MicrophoneStandIn;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneStandIn.class)
public class VoiceTest {

    @Before
    public void setUp() {
        Memos.mountStorage();
        AudioFiles.install();
        ReflectionHelpers.setStaticField(VRUtil.class, "mToast", legacyToast());
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        VRService service = Robolectric.setupService(VRService.class);
        shadowOf((android.app.Application) Memos.context()).setComponentNameAndServiceForBindService(
                new ComponentName(Memos.context(), VRService.class), service.onBind(null));
    }

    /**
     * The toast that Toast.makeText gives an app targeting SDK 19 on a device, with its view.
     * Robolectric's refuses the null text VRUtil makes its shared toast with and has no view.
     */
    private static Toast legacyToast() {
        Toast toast = new Toast(Memos.context());
        TextView message = new TextView(Memos.context());
        message.setId(Resources.getSystem().getIdentifier("message", "id", "android"));
        FrameLayout view = new FrameLayout(Memos.context());
        view.addView(message);
        toast.setView(view);
        return toast;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File[] recordings() {
        File[] files = new File(VRUtil.mRecordDir).listFiles((dir, name) -> name.endsWith(".m4a"));
        return files == null ? new File[0] : files;
    }

    private static long duration(File file) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return AudioFiles.durationMs(in.getChannel());
        }
    }

    @Test
    public void recordPauseResumeSaveMakesOneVoiceMemo() throws Exception {
        int before = recordings().length;
        MemoList list = Robolectric.buildActivity(MemoList.class).setup().get();
        list.findViewById(R.id.btn_add_voice).performClick();
        Intent start = shadowOf(list).getNextStartedActivity();
        assertEquals(1, start.getIntExtra("MEMO_TYPE", 0));
        ActivityController<RecorderView> controller = Robolectric.buildActivity(RecorderView.class, start).setup();
        idle();
        RecorderView recorder = controller.get();
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.findViewById(R.id.button_rec).performClick();
        shadowOf(recorder).clickMenuItem(R.id.action_vr_save);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        controller.pause().stop().destroy();

        File[] files = recordings();
        assertEquals(before + 1, files.length);
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, MemoProvider.PROJECTION_MEMO,
                "item_type = 1", null, null);
        assertTrue(c.moveToFirst());
        File saved = new File(c.getString(MemoProvider.ITEM_PATH_IDX));
        assertTrue(saved.exists());
        assertEquals(2000, duration(saved));
        assertEquals(2000, c.getInt(MemoProvider.VOICE_DURATION_IDX));
        c.close();

        shadowOf(list).receiveResult(start, Activity.RESULT_OK, null);
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        assertEquals("00:02", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.list_text_item)).getText().toString());
    }

    @Test
    public void cancelKeepsNothing() {
        int before = recordings().length;
        ActivityController<RecorderView> controller = Robolectric.buildActivity(RecorderView.class,
                new Intent().putExtra("MEMO_TYPE", 1)).setup();
        idle();
        RecorderView recorder = controller.get();
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.findViewById(R.id.button_rec).performClick();
        recorder.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(recorder.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(before, recordings().length);
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(new File(VRUtil.mRecordDir, "temp.temp").exists());
    }
}
