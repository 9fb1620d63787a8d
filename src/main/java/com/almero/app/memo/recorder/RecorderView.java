package com.almero.app.memo.recorder;

import android.app.Activity;

public class RecorderView extends Activity {
}
