/*
 * Stand-in for the launcher's widget host as far as the memo widget asks it: a full update
 * (updateAppWidget) replaces the widget's views with the new RemoteViews alone, and a partial
 * update (partiallyUpdateAppWidget) applies its actions onto the views the widget shows, keeping
 * what it doesn't set, such as click intents. Robolectric's AppWidgetManager keeps old views on a
 * full update and does nothing on a partial one.
 */
package standin;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class LauncherWidgetHost extends ShadowAppWidgetManager {

    public LauncherWidgetHost() {
        setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
    }
}
