/*
 * Shows one account's notification settings as fourteen checked text views and keeps them in step
 * with the server through ZibitAPI. onCreateView finds the views, starts
 * retreiveAccountNoticeFlag, and attaches one shared listener to every box. When the fetch
 * completes, the flags go into notice, flagLoaded turns true and updateCheckboxes redraws every
 * box. Each box's tag string is the key both for reading its flag from notice and for changing it,
 * so the listener needs no per-view code. api and notice are created lazily by setApi and shared
 * by the fetch and save paths.
 */
package kr.cysavik.toytaku.android.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitNotice;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.widget.ToggleOnClickListener;
import kr.cysavik.toytaku.util.GZLog;

public class AccountSettingNotificationFragment extends Fragment {
	private ZibitAPI api;
	private ZibitNotice notice;
	/**
	 * False until the first successful fetch. The fetch's onError leaves it unchanged, so after a
	 * failed fetch the next click retries the fetch rather than saving.
	 */
	private boolean flagLoaded;
	private CheckedTextView
			noticeCheckbox,
			itemLikeCheckbox,
			itemReplyCheckbox,
			lifeTalkLikeCheckbox,
			lifeTalkReplyCheckbox,
			socialFollowCheckbox,
			socialMentionCheckbox,
			socialLikeCommentCheckbox,
			socialCommentReplyCheckbox,
			completionAchievementCheckbox,
			completionLevelUpCheckbox,
			completionZibitPickedCheckbox,
			guestbookCheckbox,
			guestbookToMeCheckbox;
	
	/**
	 * Creates api and notice only on first use, so repeated fetches and saves reuse the same flag
	 * holder; both retreiveAccountNoticeFlag and saveAccountNoticeFlag call it before touching
	 * either field.
	 */
	private void setApi() {
		if(api == null) {
			api = new ZibitAPI(getActivity());
		}
		if(notice == null) {	
			notice = new ZibitNotice();
		}
	}
	/**
	 * Each click changes one flag locally, then sends the whole flag set. Until the server's flags
	 * have loaded, a click reloads them instead of saving. notice is non-null here
	 * because onCreateView calls retreiveAccountNoticeFlag, and so setApi, before attaching this
	 * listener.
	 */
	private ToggleOnClickListener toggleOnClickListener = new ToggleOnClickListener() {
		
		@Override
		public void onChecked(View v) {
			if(!flagLoaded) {
				retreiveAccountNoticeFlag();
				return;
			}
			// The clicked view's tag names which flag to change; a view with no tag would make
			// toString throw NullPointerException.
			notice.changeFlag(true, v.getTag().toString());
			saveAccountNoticeFlag();
		}
		@Override
		public void onUnChecked(View v) {
			if(!flagLoaded) {
				retreiveAccountNoticeFlag();
				return;
			}
			notice.changeFlag(false, v.getTag().toString());
			saveAccountNoticeFlag();
		}

	};
	/**
	 * Sends notice.getFlag(), the full flag value with the local change already applied, rather
	 * than only the one flag that was clicked.
	 */
	private void saveAccountNoticeFlag() {
		setApi();
		api.acc_alramflag_set(notice.getFlag(), new ZibitAPI.ZibitAPIListener() {
			
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
				if(ex != null) {
					ex.printStackTrace();
				}
				// Failure shows the server's errorMessage in a dialog whose single button only
				// dismisses it.
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
				errorBuilder.setTitle(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE)
				.setMessage(errorMessage)
				.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
			
			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				GZLog.d(resultSet.toString());
				// On success the boxes are redrawn from the local notice, not from resultSet. The
				// argument order differs from the fetch path but has no effect, because each box
				// is matched by its own tag.
				updateCheckboxes(
						noticeCheckbox,
						itemLikeCheckbox,
						itemReplyCheckbox,
						lifeTalkLikeCheckbox,
						lifeTalkReplyCheckbox,
						socialFollowCheckbox,
						completionAchievementCheckbox,
						completionLevelUpCheckbox,
						completionZibitPickedCheckbox,
						socialMentionCheckbox,
						socialLikeCommentCheckbox,
						socialCommentReplyCheckbox,
						guestbookCheckbox,
						guestbookToMeCheckbox
				);
			}
		});
	}
	private void retreiveAccountNoticeFlag() {
		setApi();
		api.acc_alramflag(new ZibitAPI.ZibitAPIListener() {
			
			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {}
			
			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				GZLog.d(resultSet.toString());
				// The server's flags replace the local ones before flagLoaded is set, so clicks
				// only start saving once the loaded flags are in place.
				notice.setFlag(resultSet.info.flag);
				flagLoaded = true;
				updateCheckboxes(
						noticeCheckbox,
						itemLikeCheckbox,
						itemReplyCheckbox,
						lifeTalkLikeCheckbox,
						lifeTalkReplyCheckbox,
						socialFollowCheckbox,
						socialMentionCheckbox,
						socialLikeCommentCheckbox,
						socialCommentReplyCheckbox,
						completionAchievementCheckbox,
						completionLevelUpCheckbox,
						completionZibitPickedCheckbox,
						guestbookCheckbox,
						guestbookToMeCheckbox
				);
			}
		});
	}
	/**
	 * Sets each given box from notice.getNoticeFlag, keyed by the box's tag string; with no
	 * arguments it does nothing.
	 */
	private void updateCheckboxes(CheckedTextView... checkedTextViews) {
		for(CheckedTextView checkedTextView : checkedTextViews) {
			checkedTextView.setChecked(notice.getNoticeFlag(checkedTextView.getTag().toString()));
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_account_setting_notification, container, false);
		noticeCheckbox = (CheckedTextView) view.findViewById(R.id.noticeCheckbox);
		itemLikeCheckbox = (CheckedTextView) view.findViewById(R.id.itemLikeCheckbox);
		itemReplyCheckbox = (CheckedTextView) view.findViewById(R.id.itemReplyCheckbox);
		lifeTalkLikeCheckbox = (CheckedTextView) view.findViewById(R.id.lifeTalkLikeCheckbox);
		lifeTalkReplyCheckbox = (CheckedTextView) view.findViewById(R.id.lifeTalkReplyCheckbox);
		socialFollowCheckbox = (CheckedTextView) view.findViewById(R.id.socialFollowCheckbox);
		socialMentionCheckbox = (CheckedTextView) view.findViewById(R.id.socialMentionCheckbox);
		socialLikeCommentCheckbox = (CheckedTextView) view.findViewById(R.id.socialLikeCommentCheckbox);
		socialCommentReplyCheckbox = (CheckedTextView) view.findViewById(R.id.socialCommentReplyCheckbox);
		completionAchievementCheckbox = (CheckedTextView) view.findViewById(R.id.completionAchievementCheckbox);
		completionLevelUpCheckbox = (CheckedTextView) view.findViewById(R.id.completionLevelUpCheckbox);
		completionZibitPickedCheckbox = (CheckedTextView) view.findViewById(R.id.completionZibitPickedCheckbox);
		guestbookCheckbox = (CheckedTextView) view.findViewById(R.id.guestbookCheckbox);
		guestbookToMeCheckbox = (CheckedTextView) view.findViewById(R.id.guestbookToMeCheckbox);

		// Started before the listeners are attached; until it completes, the boxes show whatever
		// state the layout gives them.
		retreiveAccountNoticeFlag();
		
		noticeCheckbox.setOnClickListener(toggleOnClickListener);
		itemLikeCheckbox.setOnClickListener(toggleOnClickListener);
		itemReplyCheckbox.setOnClickListener(toggleOnClickListener);
		lifeTalkLikeCheckbox.setOnClickListener(toggleOnClickListener);
		lifeTalkReplyCheckbox.setOnClickListener(toggleOnClickListener);
		
		socialFollowCheckbox.setOnClickListener(toggleOnClickListener);
		socialMentionCheckbox.setOnClickListener(toggleOnClickListener);
		socialLikeCommentCheckbox.setOnClickListener(toggleOnClickListener);
		socialCommentReplyCheckbox.setOnClickListener(toggleOnClickListener);
		
		completionAchievementCheckbox.setOnClickListener(toggleOnClickListener);
		completionLevelUpCheckbox.setOnClickListener(toggleOnClickListener);
		completionZibitPickedCheckbox.setOnClickListener(toggleOnClickListener);
		
		guestbookCheckbox.setOnClickListener(toggleOnClickListener);
		guestbookToMeCheckbox.setOnClickListener(toggleOnClickListener);
		((AccountSettingRootFragmentActivity) getActivity()).changeGnbTitle(R.string.ACCOUNT_SETTING_ALERT_TITLE);
		return view;
	}
}
