/*
 * Robolectric tests of the backup from MemoSettings to a local DocsServerStandIn whose files live
 * in a temporary folder. setUp points the stored server URL at it, clears MemoConfig's static
 * token, account and sync time, and registers a com.google account whose writely token is token-1.
 * Each test opens settings through MemoList's backup menu and waits until that token is loaded.
 * The tests cover uploading each memo once and then only an edited one, a failed listing, a
 * one-memo zip request, an empty list, and a refusing or stopped server.
 */
package com.almero.app.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.app.memo.common.MemoConst;
import com.almero.app.memo.gdrive.MemoConfig;
import com.almero.app.memo.gdrive.PreProcess;
import com.almero.app.memo.gdrive.ZipDecompress;
import com.almero.app.memo.provider.MemoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.DocsServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Set once, so memo times such as NOW - 2000 and NOW - 1000 order the memos by age.
     */
    private static final long NOW = System.currentTimeMillis();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DocsServerStandIn server;
    private File serverRoot;

    @Before
    public void setUp() throws Exception {
        Memos.mountStorage();
        serverRoot = temp.newFolder("docs");
        // The server keeps its files under serverRoot, which is where the tests read what was
        // uploaded.
        server = new DocsServerStandIn(0, serverRoot);
        server.start();
        // Without this reset, a token left by an earlier test would already satisfy the wait in
        // openSettings.
        MemoConfig.mAuthToken = "";
        MemoConfig.mAccountId = "";
        MemoConfig.mLastSyncTime = 0;
        // Clearing first drops any other setting an earlier test stored.
        Memos.context().getSharedPreferences(MemoConfig.MEMO_CONFIG_DATA, 0).edit()
                .clear().putString(MemoConfig.MEMO_CONFIG_SERVER_URL, server.baseUrl()).commit();
        AccountManager accounts = AccountManager.get(Memos.context());
        Account account = new Account("memo.user@gmail.com", "com.google");
        shadowOf(accounts).addAccount(account);
        shadowOf(accounts).addAuthenticator("com.google");
        accounts.setAuthToken(account, "writely", "token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the backup works on its threads. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean toasted(int id) {
        return Memos.context().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Settings is started with the intent that MemoList's backup menu item sent.
     */
    private MemoSettings openSettings() throws Exception {
        MemoList list = Robolectric.buildActivity(MemoList.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_backup);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<MemoSettings> controller = Robolectric.buildActivity(MemoSettings.class, intent).setup();
        waitFor(() -> MemoConfig.mAuthToken.equals("token-1"));
        return controller.get();
    }

    /** When each kept file was last written: an upload writes its file anew. */
    private static Map<String, Object> keysOf(File folder) throws Exception {
        // Comparing two of these maps shows which zips were rewritten, and that none were added or
        // removed.
        Map<String, Object> keys = new HashMap<String, Object>();
        for (File file : folder.listFiles()) {
            keys.put(file.getName(), Files.getLastModifiedTime(file.toPath()));
        }
        return keys;
    }

    @Test
    public void backupUploadsEachMemoOnceAndAgainWhenEdited() throws Exception {
        // Two memos with an attachment each and one voice recording, oldest first.
        String first = Memos.memo("Trip", "pack bags", NOW - 2000, 1, "photo.jpg");
        String second = Memos.memo("Call", "the bank", NOW - 1000, 100, "voice.m4a");
        String voice = Memos.voice("Talk", NOW, 1000);
        MemoSettings settings = openSettings();
        assertEquals("memo.user@gmail.com", ((TextView) settings.findViewById(R.id.account_title)).getText().toString());

        settings.findViewById(R.id.backup_layout).performClick();
        waitFor(() -> toasted(R.string.sync_complete));
        // The stored token was handed back, so an expired one is not served again from the cache.
        assertNull(AccountManager.get(Memos.context()).peekAuthToken(new Account("memo.user@gmail.com", "com.google"), "writely"));
        // One zip per memo in the VEGA-MEMO folder, three in all.
        File folder = new File(serverRoot, "VEGA-MEMO");
        assertEquals(3, folder.list().length);
        File unzipped = temp.newFolder("unzipped");
        // A memo's zip unpacks to its folder holding the attachment and MemoItemData.dat; the
        // voice zip unpacks to a single 64-byte file.
        new ZipDecompress(new File(folder, new File(first).getName() + ".zip").getPath(), unzipped.getPath() + "/").unzip();
        assertTrue(new File(unzipped, new File(first).getName() + "/photo.jpg").exists());
        assertTrue(new File(unzipped, new File(first).getName() + "/MemoItemData.dat").exists());
        new ZipDecompress(new File(folder, new File(voice).getName() + ".zip").getPath(), unzipped.getPath() + "/").unzip();
        assertEquals(64, new File(unzipped, new File(voice).getName()).length());
        // Each uploaded memo's row is marked uploaded = 1.
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, "uploaded = 1", null, null);
        assertEquals(3, c.getCount());
        c.close();
        String summary = ((TextView) settings.findViewById(R.id.backup_summary)).getText().toString();
        // The summary shows the last sync time as Utils.getDateString formats it.
        assertTrue(summary, summary.contains(com.almero.app.memo.common.Utils.getDateString(settings, MemoConfig.mLastSyncTime, false)));

        Map<String, Object> before = keysOf(folder);
        // Only the second memo's title changes, so on the next backup only its zip may get a new
        // write time.
        MemoEdit edit = Robolectric.buildActivity(MemoEdit.class, new Intent().putExtra("MEMO_ITEM_PATH", second)).setup().get();
        ((EditText) edit.findViewById(R.id.actionTitleEditText)).setText("Call back");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Reset so that the wait sees the new sync_complete toast, not the previous one.
        ShadowToast.reset();
        settings.findViewById(R.id.backup_layout).performClick();
        waitFor(() -> toasted(R.string.sync_complete));
        Map<String, Object> after = keysOf(folder);
        assertEquals(before.keySet(), after.keySet());
        String edited = new File(second).getName() + ".zip";
        for (String name : before.keySet()) {
            if (name.equals(edited)) {
                assertNotEquals(before.get(name), after.get(name));
            } else {
                assertEquals(name, before.get(name), after.get(name));
            }
        }

        // A failed listing of the folder fails the sync and sends nothing again.
        ShadowToast.reset();
        // Refusing the listing path makes the next sync fail, and the folder's files keep their
        // write times.
        server.refuse("/contents");
        settings.findViewById(R.id.backup_layout).performClick();
        waitFor(() -> toasted(R.string.sync_fail));
        assertEquals(after, keysOf(folder));
    }

    @Test
    public void aSingleMemoRequestZipsThatMemo() throws Exception {
        String path = Memos.memo("Trip", "pack bags", NOW, 0);
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        // Requests the zip of one memo by its _id; the zip appears under MEMO_ZIP_PATH, named
        // after the memo's folder.
        new PreProcess(Memos.context(), null).request(c.getString(c.getColumnIndexOrThrow("_id")));
        c.close();
        waitFor(() -> new File(MemoConst.MEMO_ZIP_PATH, new File(path).getName() + ".zip").exists());
    }

    @Test
    public void noMemosToastsEmpty() throws Exception {
        MemoSettings settings = openSettings();
        settings.findViewById(R.id.backup_layout).performClick();
        assertTrue(toasted(R.string.empty));
    }

    @Test
    public void aServerThatIsDownEndsInSyncFail() throws Exception {
        Memos.memo("Trip", "pack bags", NOW, 0);
        MemoSettings settings = openSettings();
        // First only uploads are refused, then the server is stopped; both end in sync_fail, and
        // no row is marked uploaded.
        server.refuse("/upload/");
        settings.findViewById(R.id.backup_layout).performClick();
        waitFor(() -> toasted(R.string.sync_fail));
        ShadowToast.reset();
        server.stop();
        settings.findViewById(R.id.backup_layout).performClick();
        waitFor(() -> toasted(R.string.sync_fail));
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, null, "uploaded = 1", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
