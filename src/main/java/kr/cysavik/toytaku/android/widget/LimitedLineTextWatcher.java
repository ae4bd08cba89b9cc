package kr.cysavik.toytaku.android.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an EditText within maxLines displayed lines. An edit that makes more lines (typing,
 * wrapping, paste) is undone; a text set as a whole (setText) is cut at the end instead. Before the
 * first layout the line count is 0 and nothing is changed.
 */
public class LimitedLineTextWatcher implements TextWatcher {
    private final int maxLines;
    private final EditText editText;

    private String textBefore;
    private int selectionBefore;
    private boolean replacedAll;
    private boolean changing;

    public LimitedLineTextWatcher(int maxLines, EditText editText) {
        this.maxLines = maxLines;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!changing) {
            textBefore = s.toString();
            selectionBefore = editText.getSelectionStart();
            replacedAll = start == 0 && count == s.length();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (changing || editText.getLineCount() <= maxLines) {
            return;
        }
        changing = true;
        if (!replacedAll) {
            s.replace(0, s.length(), textBefore);
            editText.setSelection(Math.max(0, Math.min(selectionBefore, s.length())));
        }
        while (editText.getLineCount() > maxLines && s.length() > 0) {
            s.delete(s.length() - 1, s.length());
        }
        changing = false;
    }
}
