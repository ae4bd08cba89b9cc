/*
 * Declares an activity with no behavior beyond the platform Activity.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;

public class PasswordResetActivity extends Activity {
}
