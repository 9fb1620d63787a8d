/*
 * Drives the memo home-screen widget end to end on Robolectric. It seeds two memos and one voice
 * row through Memos, creates the widget through ShadowAppWidgetManager, then reads both the
 * widget's own views and the rows built by its list and detail RemoteViewsFactory objects. Taps
 * are replayed as a launcher would: a row's fill-in intent is merged into the provider's
 * CLICKED_MEMOLIST broadcast and passed straight to onReceive. The test checks the switch between
 * list and detail mode, the return to list mode after a new memo is saved, and the activities that
 * voice rows, the add button and the title start. Posted widget updates only land once the main
 * looper is idled.
 */
package com.almero.app.memo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.almero.app.memo.widget.MemoWidgetConst;
import com.almero.app.memo.widget.MemoWidgetDetailService;
import com.almero.app.memo.widget.MemoWidgetProvider;
import com.almero.app.memo.widget.MemoWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import standin.LauncherWidgetHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherWidgetHost.class)
public class MemoWidgetTest {
    /**
     * Captured once, so every seeded time is an offset from one instant: Talk at NOW, Newer at
     * NOW-1000 and Older at NOW-2000, which is the newest-first order the row assertions expect.
     */
    private static final long NOW = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Memos.memo and Memos.voice write into the memo and recording directories, so storage has
        // to report mounted and those directories have to exist before any seeding.
        Memos.mountStorage();
    }

    /**
     * apply inflates the row's layout and runs its recorded actions, with a throwaway FrameLayout
     * as parent, so the result can be searched with findViewById like any view tree.
     */
    private static View inflate(RemoteViews views) {
        return views.apply(Memos.context(), new FrameLayout(Memos.context()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * setupService runs the service through its creation before the factory is asked for.
     * onDataSetChanged is called before the factory is returned, as a launcher does before asking
     * for counts and rows.
     */
    private static RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
                .onGetViewFactory(new Intent());
        factory.onDataSetChanged();
        return factory;
    }

    /** The fill-in intent that the row's click carries, as the launcher would merge it. */
    private static Intent fillIn(RemoteViews row) {
        // Walks the row's private action list by reflection, looking for the click-response
        // action. Its response's fill intent is the extra that gets merged into the widget's click
        // template. Returns null when the row has no such action.
        for (Object action : (java.util.List<?>) ReflectionHelpers.getField(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        return null;
    }

    @Test
    public void widgetListsMemosShowsDetailAndStartsScreens() throws Exception {
        Memos.memo("Older", "first", NOW - 2000, 1);
        Memos.memo("Newer", "second", NOW - 1000, 1010);
        // The returned absolute path is compared later with the MEMO_ITEM_PATH extra of the intent
        // that starts the player.
        String voice = Memos.voice("Talk", NOW, 3000);
        AppWidgetManager manager = AppWidgetManager.getInstance(Memos.context());
        ShadowAppWidgetManager shadow = shadowOf(manager);
        // createWidget builds the provider and runs its first update with this layout; idling then
        // lets anything the update posted reach the views.
        int widgetId = shadow.createWidget(MemoWidgetProvider.class, R.layout.widget_main_memo);
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadow.getViewFor(widgetId);
        // A new widget starts in list mode: main list shown, detail list hidden, add button shown.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.listMain).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.listDetail).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.addButton).getVisibility());

        // Three rows: the two memos plus the voice row, newest first by modified time.
        RemoteViewsService.RemoteViewsFactory list = factory(MemoWidgetService.class);
        assertEquals(3, list.getCount());
        View talk = inflate(list.getViewAt(0));
        View newer = inflate(list.getViewAt(1));
        assertEquals("Talk", text(talk, R.id.title));
        assertEquals("Newer", text(newer, R.id.title));
        assertEquals("second", text(newer, R.id.info));
        assertEquals(View.VISIBLE, newer.findViewById(R.id.alarm).getVisibility());
        assertEquals(View.VISIBLE, newer.findViewById(R.id.map).getVisibility());
        assertEquals(View.GONE, newer.findViewById(R.id.photo).getVisibility());
        assertEquals("Older", text(inflate(list.getViewAt(2)), R.id.title));

        // The provider is built directly and onReceive is called synchronously, so no broadcast
        // delivery is involved. The action has the widget id appended, for example
        // CLICKED_MEMOLIST + 7 for widget 7.
        MemoWidgetProvider provider = new MemoWidgetProvider();
        Intent click = new Intent(Memos.context(), MemoWidgetProvider.class)
                .setAction(MemoWidgetConst.CLICKED_MEMOLIST + widgetId);
        // Row 1 is Newer. Its fill-in is merged into a copy of click, so click stays unchanged and
        // can be reused for the later taps.
        Intent fillIn = fillIn(list.getViewAt(1));
        provider.onReceive(Memos.context(), new Intent(click).putExtras(fillIn));
        shadowOf(Looper.getMainLooper()).idle();
        // The widget view is fetched again after each update, because the earlier view still shows
        // the previous RemoteViews.
        widget = shadow.getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.listDetail).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.listButton).getVisibility());
        assertEquals("Newer", text(widget, R.id.titleMain));
        RemoteViewsService.RemoteViewsFactory detail = factory(MemoWidgetDetailService.class);
        assertEquals(1, detail.getCount());
        assertEquals("second", text(inflate(detail.getViewAt(0)), R.id.info));

        // The click fires the back button's pending broadcast. Robolectric records it on the
        // application instead of delivering it, so the test takes the first recorded broadcast and
        // hands it to onReceive itself.
        widget.findViewById(R.id.listButton).performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(MemoWidgetConst.CLICKED_MEMOTITLE + widgetId, back.getAction());
        provider.onReceive(Memos.context(), back);
        widget = shadow.getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.listMain).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.listButton).getVisibility());

        // Detail mode is opened again, then a new memo is saved. The widget should fall back to
        // list mode on its own, and that change arrives asynchronously. The loop polls up to 250
        // times with 20 ms sleeps (about 5 s), idling the main looper each pass, before the
        // assertion.
        provider.onReceive(Memos.context(), new Intent(click).putExtras(fillIn(list.getViewAt(1))));
        assertEquals(View.VISIBLE, shadow.getViewFor(widgetId).findViewById(R.id.listDetail).getVisibility());
        Memos.memo("Fresh", "new", NOW + 1000, 0);
        for (int i = 0; i < 250 && shadow.getViewFor(widgetId).findViewById(R.id.listMain).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, shadow.getViewFor(widgetId).findViewById(R.id.listMain).getVisibility());
        assertEquals(4, factory(MemoWidgetService.class).getCount());

        // Row 0 is the voice row Talk. Tapping it starts VoicePlayView with the recording's path
        // instead of opening detail mode.
        provider.onReceive(Memos.context(), new Intent(click).putExtras(
                fillIn(list.getViewAt(0))));
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.almero.app.memo.recorder.VoicePlayView", play.getComponent().getClassName());
        assertEquals(voice, play.getStringExtra("MEMO_ITEM_PATH"));

        widget = shadow.getViewFor(widgetId);
        // getNextStartedActivity removes each intent it returns, so each tap below is checked
        // against the intent it started.
        widget.findViewById(R.id.addButton).performClick();
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MemoEdit.class.getName(), add.getComponent().getClassName());
        assertEquals("com.almero.app.memo.action.MEMO_EDIT", add.getAction());
        widget.findViewById(R.id.titleMain).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MemoList.class.getName(), open.getComponent().getClassName());
    }
}
