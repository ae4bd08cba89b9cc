/*
 * Lets a listener see the Back key before the soft keyboard does. onKeyPreIme catches each Back
 * key-down and passes it to the EditTextExListener set with setExListener or assigned to the
 * public field. When the listener returns true the event is consumed there. A false return, no
 * listener, or any other key goes to the normal EditText handling.
 */
package kr.cysavik.toytaku.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextEx extends EditText {
    public EditTextExListener listener;

    public void setExListener(EditTextExListener listener) {
        this.listener = listener;
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                // True means the listener has handled Back, so super is skipped and the keyboard
                // does not receive the key. False falls through to the default handling.
                boolean ret = listener.onKeycodeBackPressed(this);
                if (!ret)
                    return super.onKeyPreIme(keyCode, event);
                else
                    return ret;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface EditTextExListener {
        boolean onKeycodeBackPressed(EditTextEx editText);
    }
}
