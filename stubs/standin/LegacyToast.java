/*
 * Stand-in for the device's Toast as an app targeting SDK 19 had it: makeText gives a toast with
 * its view (the platform's transient_notification layout), a null text being an empty message,
 * and setText changes that message. Robolectric's own Toast refuses a null text and has no view.
 */
package standin;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class LegacyToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(LayoutInflater.from(context).inflate(
                Resources.getSystem().getIdentifier("transient_notification", "layout", "android"), null));
        toast.setText(text == null ? "" : text);
        return toast;
    }

    @Implementation
    @Override
    protected void setText(CharSequence text) {
        super.setText(text);
        ((TextView) getView().findViewById(android.R.id.message)).setText(text);
    }
}
