/*
 * Shows the comments of one event, taking the event id and a Parcelable event from the fragment
 * arguments. When the event has likes, a header banner with the like count is added above the list
 * and tapping it opens the list of users who liked the event. The event also supplies the total
 * comment count and the report settings that CommentFragment asks for.
 */
package kr.cysavik.toytaku.android.comment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.UserListFragment;
import kr.cysavik.toytaku.android.model.ZibitReport;
import kr.cysavik.toytaku.android.protocol.ZibitEvent;
import kr.cysavik.toytaku.android.utils.FragmentUtil;

public class EventCommentListFragment extends CommentFragment implements View.OnClickListener {
	private int targetId;
	private ZibitEvent event;
	private TextView commentCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Must run first, since the code below reads event and targetId.
		initEventCommentListFragment();

		// The header with the like banner is added only when the event exists and has at least one
		// like; otherwise the list is built without a header.
		if (event != null && event.likeCount > 0) {
			View eventCommentHeader = inflater.inflate(R.layout.event_comment_header, null);
			View eventTopBannerWrapper = eventCommentHeader.findViewById(R.id.eventTopBannerWrapper);
			TextView eventLikeCount = (TextView) eventCommentHeader.findViewById(R.id.eventLikeCount);
			
			eventLikeCount.setText("" + event.likeCount);
			eventTopBannerWrapper.setOnClickListener(this);
			
			initCommentFragmentView(inflater, container, targetId, ApiType.EVENT, eventCommentHeader);
			// Reads requestMoreButtonRoot, a CommentFragment field, to show the event's comment
			// count.
			commentCount = (TextView) requestMoreButtonRoot.findViewById(R.id.commentCount);
			commentCount.setText(event.commentCount + "");
		}
		else {
			initCommentFragmentView(inflater, container, targetId, ApiType.EVENT);
		}

		
		return inflated;
	}

	private void initEventCommentListFragment() {
		Bundle bundle = getArguments();
		targetId = bundle.getInt("targetId");
		event = bundle.getParcelable("event");
	}

	@Override
	public void onClick(View v) {
		UserListFragment userListFragment = new UserListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("requestType", UserListFragment.API_EVENT_LIKERS);
		bundle.putInt("requestArg", targetId);
		userListFragment.setArguments(bundle);
		FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), userListFragment, "USERLIST_EVENT_LIKERS");
	}
	

	@Override
	protected int getTotalCommentCount() {
		// The total comes from the event passed in the arguments, not from the comments loaded so
		// far.
		return event.commentCount;
	}

	@Override
	protected void setZibitCommentReport() {
		// Report settings are built only when an event was passed; the report then targets the
		// event id with the event-comment type.
		if (this.event != null) {
			zibitReport =
					ZibitReport.getInstance().contentId(event.id).type(ZibitReport.Type.EVENT_COMMENT)
							.reportTitleResourceId(R.string.COMMENT_REPORT_ALERT_VIEW_TITLE)
							.reportDescriptionResourceId(R.string.COMMENT_REPORT_ALERT_VIEW_MESSAGE);
		}
	}

}
