/*
 * Shows a user's guestbook by reusing the comment screen with the GUESTBOOK API type. onCreateView
 * reads the user from the arguments and builds a grey padding view that is passed to
 * initCommentFragmentView. Later callbacks set up reporting against that user and hide the padding
 * and reply icon once all entries have arrived.
 */
package kr.cysavik.toytaku.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import kr.cysavik.toytaku.android.comment.CommentFragment;
import kr.cysavik.toytaku.android.model.ZibitReport;
import kr.cysavik.toytaku.android.protocol.ZibitUser;

/**
 * 
 * <code>GuestBookFragment</code> <방명록>
 * 
 * 
 */
public class GuestBookFragment extends CommentFragment {

    private ZibitUser user;

    private LinearLayout dummyPadding;
    private View listViewPaddingDummy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("user")) {
                // The arguments are cleared after reading, so from here on the user is held only
                // in this field.
                user = (ZibitUser)args.getParcelable("user");
            }

            args.clear();
        }

        // Grey padding view whose inner spacer is set to the px_80 dimension and handed to the
        // comment view.
        dummyPadding = (LinearLayout)inflater.inflate(R.layout.listview_padding, null);
        dummyPadding.setBackgroundColor(Color.parseColor("#c8c8c8"));
        listViewPaddingDummy = dummyPadding.findViewById(R.id.listViewPaddingDummy);
        listViewPaddingDummy.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.px_80);

        initCommentFragmentView(inflater, container, user, ApiType.GUESTBOOK, new View[] { dummyPadding });

        return inflated;
    }

    @Override
    protected void setZibitCommentReport() {
        // Without a user no report is set up; otherwise reports target the user's id.
        if (user != null) {
            zibitReport = ZibitReport.getInstance().contentId(user.id).type(ZibitReport.Type.GUESTBOOK)
                .reportTitleResourceId(R.string.GUESTBOOK_REPORT_ALERT_VIEW_TITLE)
                .reportDescriptionResourceId(R.string.COMMENT_REPORT_ALERT_VIEW_MESSAGE);
        }
    }

    @Override
    protected void postAllCommentReceived() {
        super.postAllCommentReceived();

        // Once every entry is received the spacer and reply icon are hidden.
        listViewPaddingDummy.setVisibility(View.GONE);
        replyIcon.setVisibility(View.GONE);
    }

    @Override
    protected int getCommentWordCountLimit() {
        return 1000;
    }

    @Override
    protected int getCommentInputHintResourceId() {
        return R.string.GUESTBOOK_INPUT_PLACEHOLDER;
    }

    @Override
    protected int getTotalCommentCount() {
        // Always 0 here, rather than a count taken from the server.
        return 0;
    }
}
