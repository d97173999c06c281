package com.brilavel.smartknorns.component;

import android.app.Activity;

public class MipcaActivityCapture extends Activity {
}
