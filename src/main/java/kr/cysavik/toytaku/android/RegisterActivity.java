/*
 * Declares an activity with no members; all behaviour comes from Activity.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;

public class RegisterActivity extends Activity {
}
