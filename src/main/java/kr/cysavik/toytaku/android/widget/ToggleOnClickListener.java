/*
 * Click handler that toggles a Checkable view and then calls onChecked or onUnChecked, according
 * to the view's new state.
 */
package kr.cysavik.toytaku.android.widget;

import android.view.View;
import android.widget.Checkable;

public abstract class ToggleOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Clicks on views that are not Checkable are ignored, and neither callback runs.
        if (v instanceof Checkable) {
            Checkable cv = (Checkable)v;
            cv.toggle();

            if (cv.isChecked())
                onChecked(v);
            else
                onUnChecked(v);
        }
    }

    public abstract void onChecked(View v);
    public abstract void onUnChecked(View v);
}
