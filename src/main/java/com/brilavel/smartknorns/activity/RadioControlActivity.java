/*
 * Declares an activity with no members; all behavior comes from Activity.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;

public class RadioControlActivity extends Activity {
}
