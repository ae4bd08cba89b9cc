/*
 * Shows one user's achievements as a list: a header row with the completion percentage and a
 * progress bar, then the completed achievements, then the ones not yet completed. init() decodes
 * the user's completions from the fragment arguments and the full achievement catalogue from
 * ZibitPref, both as JSON. It then splits the catalogue into two maps keyed by id as a string.
 * onCreateView sets zibitPref before calling init(), then hands the ListView an AchAdapter that
 * reads those maps, the two arrays and the display metrics as each row is drawn.
 */
package kr.cysavik.toytaku.android;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import kr.cysavik.toytaku.android.protocol.ZibitAchievementCompletion;
import kr.cysavik.toytaku.android.protocol.ZibitAchievementInfo;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class AchActivity extends ZibitFragment {
	private ZibitAchievementCompletion[] compAches;
	private ZibitAchievementInfo[] orgAches;
	/**
	 * Catalogue entries not yet completed, once init() has moved out every completed id.
	 */
	private Map<String, ZibitAchievementInfo> achInfos;
	private ZibitPref zibitPref;
	private int userid;
	/**
	 * Completed id to catalogue entry; the value is null when a completed id is absent from the
	 * catalogue.
	 */
	private Map<String, ZibitAchievementInfo> compInfos;
	/**
	 * Snapshot of the achInfos keys that fixes the order of the pending rows; HashMap order is
	 * unspecified, but the array is built once per init(), so rows keep one order between redraws.
	 */
	private Object[] achAllKeys;
	private Display display;
	private DisplayMetrics metrics;
	private AchAdapter adapter;
	private LayoutInflater inflater;
	
	/**
	 * Reads the "userid" int and the "aches" JSON string, so getArguments() must hold both.
	 */
	private void init(){
		Bundle args = getArguments();
		userid = args.getInt("userid");
		String achesStr = args.getString("aches");
		compAches = new Gson().fromJson(achesStr, ZibitAchievementCompletion[].class);
		orgAches =  new Gson().fromJson(zibitPref.getTotalAchievementJson(), ZibitAchievementInfo[].class);
		achInfos = new HashMap<String, ZibitAchievementInfo>();
		
		int i = 0;
		for(; i < orgAches.length; i++){
			achInfos.put(orgAches[i].id+"", orgAches[i]);
		}
		
		// Completed achievements move from the pending map into compInfos
		compInfos = new HashMap<String, ZibitAchievementInfo>();
		// The put reads achInfos before the remove, so each catalogue entry is moved into
		// compInfos rather than lost.
		for(i = 0; i < compAches.length; i++){
			compInfos.put(compAches[i].id+"", achInfos.get(compAches[i].id+""));
			achInfos.remove(compAches[i].id+"");
		}
		
		achAllKeys = achInfos.keySet().toArray();
	}
	
	/**
	 * ZibitPref is fetched before init(), which reads the catalogue JSON from it; the display
	 * metrics are captured here for the header's density-based bar width.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GZLog.e("onCreateView");
		zibitPref = ZibitPref.getInstance();
		init();
		
		display = getActivity().getWindowManager().getDefaultDisplay();
		this.inflater = inflater;
		
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		View view = inflater.inflate(R.layout.activity_ach, container, false);
		ListView lvAch = (ListView) view.findViewById(R.id.ach_listView);
		adapter = new AchAdapter();
		lvAch.setAdapter(adapter);
		
		return view;
	}
	
	public class AchAdapter extends BaseAdapter{

		private View headerView;

		@Override
		public int getCount() {
			// With 10 catalogue entries and 3 completions: 7 pending + 3 completed + 1 header = 11
			// rows.
			return achInfos.size() + compInfos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Header views are tagged 0 and item views 1, so a recycled view of the wrong kind is
			// inflated afresh below.
			if(position == 0 && convertView == null){
				convertView = inflater.inflate(R.layout.activity_ach_item_header, parent, false);
				convertView.setTag(0);
				headerView = convertView;
			}
			
			if(position == 0){
				TextView tvRate = (TextView) headerView.findViewById(R.id.ach_rate);
				TextView tvRateHint = (TextView) headerView.findViewById(R.id.ach_rate_hint);
				LinearLayout llProgress = (LinearLayout) headerView.findViewById(R.id.ach_progress_ll);
				// For 3 of 10 completed: 3 / 10 * 100 = 30, shown as "30%".
				float completionRate = ((float) compAches.length / (float) orgAches.length) * 100;

				tvRate.setText((int)completionRate + "%");
				tvRateHint.setText(getString(R.string.ACHIEVEMENT_DESC, orgAches.length, compAches.length));
				// Bar width is the device width minus 40dp, scaled by the rate; at 1080 px and
				// density 3 that is (1080 - 120) * 0.3 = 288 px.
				int progresswidth = (int) (pref.getDeviceWidth() - (40 * metrics.density));
				progresswidth = (int) (progresswidth * (completionRate/100));
				ViewGroup.LayoutParams layoutParams = llProgress.getLayoutParams();
				layoutParams.width = progresswidth;
				llProgress.setLayoutParams(layoutParams);
				
				convertView = headerView;
			}else{
				if (convertView == null || (Integer) convertView.getTag() == 0) {
					convertView = inflater.inflate(R.layout.activity_ach_item, parent, false);
					convertView.setTag(1);
				}

				TextView headerTitle = (TextView) convertView.findViewById(R.id.ach_item_header_title);
				View headerSep = convertView.findViewById(R.id.ach_item_header_sep);

				LinearLayout footer = (LinearLayout) convertView.findViewById(R.id.ach_item_footer_ll);

				// Section titles go on row 1 and on row compAches.length + 1, the first pending
				// row; with no completions, row 1 takes the pending title through the second
				// branch.
				if(position == 1 && compAches.length > 0){
					headerSep.setVisibility(View.VISIBLE);
					headerTitle.setVisibility(View.VISIBLE);
					headerTitle.setText(R.string.ACHIEVEMENT_COMPLETION_TITLE);
				}else if(position == compAches.length + 1){
					headerSep.setVisibility(View.VISIBLE);
					headerTitle.setVisibility(View.VISIBLE);
					headerTitle.setText(R.string.ACHIEVEMENT_INCOMPLETION_TITLE);
				}else{
					headerSep.setVisibility(View.GONE);
					headerTitle.setVisibility(View.GONE);
				}




				ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ach_item_icon_img);
				TextView tvIconName = (TextView) convertView.findViewById(R.id.ach_icon_name);
				TextView tvIconDate = (TextView) convertView.findViewById(R.id.ach_icon_date);
				TextView tvIconHint = (TextView) convertView.findViewById(R.id.ach_icon_hint);
				
				// position - 1 indexes compAches; past its end, subtracting compAches.length
				// indexes achAllKeys, so with 3 completions row 4 reads achAllKeys[0].
				if(position-1 < compAches.length){
					ZibitAchievementCompletion aCompItem = compAches[position-1];
					ZibitAchievementInfo aItem = compInfos.get(aCompItem.id+"");
					
					// A completion whose id is missing from the catalogue is shown as a
					// placeholder with no icon or date.
					if(aItem != null){
						tvIconName.setText(aItem.name);
						tvIconDate.setText(TimeUtils.getInstance().getCommentModified(aCompItem.completionTime));
						tvIconHint.setText(aItem.desc);
						ivIcon.setVisibility(View.VISIBLE);
						storeLoader.displayImage(aItem.iconSmall, ivIcon);
						tvIconDate.setVisibility(View.VISIBLE);
					}else{
						tvIconName.setText(getString(R.string.ACHIEVEMENT_NEW_COMPLETE));
						tvIconHint.setText("");
						tvIconDate.setVisibility(View.INVISIBLE);
						ivIcon.setVisibility(View.GONE);
					}

				}else{
					String achKey = (String) achAllKeys[(position-1)-compAches.length];
					ZibitAchievementInfo aItem = achInfos.get(achKey);

					if(aItem != null){
						tvIconName.setText(aItem.name);
						tvIconHint.setText(aItem.desc);
						ivIcon.setVisibility(View.VISIBLE);
						// Pending entries use the grey icon and hide the date while keeping its
						// space (INVISIBLE).
						storeLoader.displayImage(aItem.iconSmallGray, ivIcon);
						tvIconDate.setVisibility(View.INVISIBLE);
					}else{
						tvIconName.setText(getString(R.string.ACHIEVEMENT_NEW));
						tvIconHint.setText("");
						ivIcon.setVisibility(View.GONE);
						tvIconDate.setVisibility(View.INVISIBLE);
					}
				}

				// Only the last row shows the footer; recycled rows must set it back to GONE.
				if(position==(getCount() - 1)){
					footer.setVisibility(View.VISIBLE);
				}else{
					footer.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}
}
