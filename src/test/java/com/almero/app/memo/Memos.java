/*
 * Helpers that put memos into storage and the provider in the same form the app uses. A memo is a
 * folder under MemoConst.MEMO_PATH, written with Utils.saveData, plus a MemoProvider row with item
 * type 0. A voice memo is an .m4a file in the recorder directory plus a row with item type 1.
 * Tests call mountStorage first. All helpers share the Robolectric application as their context.
 */
package com.almero.app.memo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.almero.app.memo.common.MemoConst;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.data.AttachItemInfo;
import com.almero.app.memo.data.MemoItemData;
import com.almero.app.memo.provider.MemoProvider;
import com.almero.app.memo.recorder.VRConst;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Makes memos and voice memos the way the app stores them, for the tests. */
public final class Memos {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity with the intent and runs what it posted. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume. Idling the main looper then
        // runs what it posted during those steps.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs is harmless when the directories already exist, so every test can call this.
        new File(MemoConst.MEMO_PATH).mkdirs();
        new File(VRConst.VR_DEFAULT_DIR_PATH).mkdirs();
    }

    /** A memo folder with a title, a text item and the files named, and its row. */
    public static String memo(String title, String text, long modified, int attachments, String... files)
            throws Exception {
        // The folder is named by the modified time, for example MEMO_PATH/Memo_1000 for modified
        // 1000. Two memos with the same modified time therefore share one folder.
        String dir = MemoConst.MEMO_PATH + "/Memo_" + modified;
        MemoItemData data = new MemoItemData();
        data.setTitle(title);
        AttachItemInfo info = new AttachItemInfo();
        // The text item hands its words over as an EditText in mObject, which needs a Context to
        // be built.
        info.mType = 1;
        info.mItemName = "text_0.txt";
        EditText edit = new EditText(context());
        edit.setText(text);
        info.mObject = edit;
        data.getAttachItems().add(info);
        new File(dir).mkdirs();
        for (String name : files) {
            AttachItemInfo file = new AttachItemInfo();
            // Files ending in .m4a get item type 3, all others type 0. Each file is written as 16
            // zero bytes, so it exists on disk.
            file.mType = name.endsWith(".m4a") ? 3 : 0;
            file.mItemName = name;
            data.getAttachItems().add(file);
            write(new File(dir, name), 16);
        }
        // Saved only after every item has been added and every file written, so the saved data
        // lists them all.
        Utils.saveData(context(), dir, data, 0);

        ContentValues values = new ContentValues();
        values.put(MemoProvider.ITEM_PATH, dir);
        // Item type 0 marks a memo row; voice below uses 1.
        values.put(MemoProvider.ITEM_TYPE, 0);
        values.put(MemoProvider.TITLE, title);
        values.put(MemoProvider.CONTENT, text);
        values.put(MemoProvider.DATE_MODIFIED, modified);
        // The sort header is computed with the same Utils call as the app uses, from the same
        // modified time.
        values.put(MemoProvider.DATE_HEADER_SORT, Utils.getSortDateString(context(), modified, false));
        // The attachment value is stored as given; it is not derived from the files argument.
        values.put(MemoProvider.TYPES_OF_ATTACHMENTS, attachments);
        context().getContentResolver().insert(MemoProvider.CONTENT_URI, values);
        return dir;
    }

    /** A recording file and its voice row. */
    public static String voice(String title, long modified, int durationMs) throws Exception {
        // The file is named after the title, so two voice memos with one title share one file. Its
        // 64 zero bytes hold no movie header, which is why the row records its own duration.
        File file = new File(VRConst.VR_DEFAULT_DIR_PATH, title + ".m4a");
        write(file, 64);
        ContentValues values = new ContentValues();
        values.put(MemoProvider.ITEM_PATH, file.getAbsolutePath());
        values.put(MemoProvider.ITEM_TYPE, 1);
        values.put(MemoProvider.TITLE, title);
        values.put(MemoProvider.DATE_MODIFIED, modified);
        values.put(MemoProvider.DATE_HEADER_SORT, Utils.getSortDateString(context(), modified, false));
        values.put(MemoProvider.VOICE_DURATION, durationMs);
        context().getContentResolver().insert(MemoProvider.CONTENT_URI, values);
        return file.getAbsolutePath();
    }

    public static void write(File file, int size) throws Exception {
        // The parent is created first, so any path can be written. The stream is closed by
        // try-with-resources.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private Memos() {
    }
}
