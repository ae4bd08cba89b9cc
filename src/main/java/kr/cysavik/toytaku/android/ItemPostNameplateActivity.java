/*
 * Shows a list of nameplates fetched from the server and lets the user pick one as this activity's
 * result. onCreate starts the infoNameplate request. When that request completes, the returned
 * list is stored in nameplateInfos and an adapter over it is set on the ListView, so the adapter
 * and the row click handler share that one list. Tapping a row the user's level unlocks returns
 * that nameplate with RESULT_OK and closes. A locked row instead opens a dialog showing the
 * required level and the user's level.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import kr.cysavik.toytaku.android.io.ZibitImageStoreLoader;
import kr.cysavik.toytaku.android.model.ZibitNameplateInfo;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;

public class ItemPostNameplateActivity extends Activity
{
	private static final int NORMAL_NAMEPLATE	= 0;
	
	private LayoutInflater inflater;
	
	private ImageButton itemPostNameBoardCancelButton;
	private ListView nameplateChoiceListView;
	
	/**
	 * Null until infoNameplate completes; it is filled only from the server result and read by
	 * both the adapter and the row click handler.
	 */
	private List<ZibitNameplateInfo> nameplateInfos;
	
	/**
	 * Supplies the user's level for the unlock check and the device width for sizing each row's
	 * image.
	 */
	private ZibitPref pref;
	private ImageLoader imageLoader;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoader.getInstance();
		pref = ZibitPref.getInstance();
		
		// 타이틀바
		setContentView(R.layout.activity_item_titlebar);

		// 액션바
		itemPostNameBoardCancelButton = (ImageButton)findViewById(R.id.itemPostNameBoardCancelButton);
		// Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED.
		itemPostNameBoardCancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}

		});
		
		inflater = LayoutInflater.from(this);
		
		ZibitAPI api = new ZibitAPI(this);
		api.infoNameplate(new ZibitAPI.ZibitAPIListener()
		{

			@Override
			public void onError(int reuqestTag, String errorMessage, int errorCode,
					Exception ex)
			{
				// On failure only a toast is shown and no adapter is ever set, so the list stays
				// empty.
				Toast.makeText(ItemPostNameplateActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag)
			{
				// The adapter is created only here, once the list exists, because its getCount and
				// getItem read nameplateInfos directly.
				nameplateInfos = resultSet.info.nameplateInfos;
				nameplateChoiceListView.setAdapter(new NameplateChoiceAdapter());
			}
			
		});
		
		nameplateChoiceListView = (ListView)findViewById(R.id.nameplateChoiceListView);
		nameplateChoiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				ZibitNameplateInfo nameplate = nameplateInfos.get(position);
				// The lock check uses the level held in the preferences at tap time, the same
				// source the adapter used to draw the lock overlay.
				int userLevel = pref.account.user.level;

				if(nameplate.isUsable(userLevel) == true)
				{
					Intent resultIntent = new Intent();
					// Both the whole nameplate and its id are returned, under "nameplate" and
					// "nameplateId".
					resultIntent.putExtra("nameplate", nameplate);
					resultIntent.putExtra("nameplateId", nameplate.id);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
				else
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(ItemPostNameplateActivity.this);
					// The title is formatted with the nameplate's required level and the message
					// with the user's current level; the single button only dismisses the dialog.
					dialog.setTitle(getString(R.string.ALERT_LOCKED_LEVEL_LIMIT_TITLE, nameplate.usableLevel))
					.setMessage(getString(R.string.ALERT_LOCKED_LEVEL_LIMIT_MESSAGE, userLevel))
					.setPositiveButton(R.string.ALERT_VIEW_CANCEL_BUTTON_TITLE, null)
					.create()
					.show();
				}
			}
			
		});
	}
	
	/**
	 * Adapter over the activity's nameplateInfos. It reads the outer list on every call instead of
	 * keeping its own, so it must be created only after that list is set.
	 */
	public class NameplateChoiceAdapter extends BaseAdapter
	{
		private ZibitImageStoreLoader storeLoader;
		private SparseArray<View> cachedNameplateView;
		
		public NameplateChoiceAdapter()
		{
			storeLoader = new ZibitImageStoreLoader();
			cachedNameplateView = new SparseArray<View>();
		}
		
		@Override
		public int getCount()
		{
			return nameplateInfos.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return nameplateInfos.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			// Row ids are the server's nameplate ids, not list positions.
			return nameplateInfos.get(position).id;
		}
		
		/**
		 * There is a single view type, so every recycled convertView has the item_titlebar_choice
		 * layout that getNormalNameplateView looks up its children in.
		 */
		@Override
		public int getViewTypeCount()
		{
			return 1;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getNormalNameplateView(position, convertView, parent);
		}
		
		private View getNormalNameplateView(int position, View convertView, ViewGroup parent)
		{
			// A row is inflated only when the list hands in no recycled view. Otherwise
			// the convertView handed in by the list is rebound.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_titlebar_choice, parent, false);
			}
			
			ZibitNameplateInfo nameplate = (ZibitNameplateInfo)getItem(position);
			ImageView nameplateImage = (ImageView)convertView.findViewById(R.id.nameplateImage);
			ImageView nameplateTagImage = (ImageView)convertView.findViewById(R.id.nameboardTagImage);
			
			RelativeLayout lockWrapper = (RelativeLayout)convertView.findViewById(R.id.lockWrapper);
			TextView usableLevel = (TextView)convertView.findViewById(R.id.usableLevel);

			// Rows are recycled, so both branches set the lock overlay's visibility explicitly;
			// otherwise a lock shown for an earlier row could stay on this one.
			if(nameplate.isUsable(pref.account.user.level) == true)
			{
				lockWrapper.setVisibility(View.GONE);
			}
			else
			{
				lockWrapper.setVisibility(View.VISIBLE);
				usableLevel.setText(getString(R.string.USERINFO_LEVEL, nameplate.usableLevel));
			}

			storeLoader.displayBackground(ItemPostNameplateActivity.this, nameplate.resource, nameplateImage);
			// Image width is the device width minus twice the px_18 margin, and height is 19% of
			// that. For example, a 1080 px screen with a 30 px margin gives 1020 wide and
			// (int)193.8 = 193 high.
			nameplateImage.getLayoutParams().width = pref.getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_18)*2;
			nameplateImage.getLayoutParams().height = (int) (nameplateImage.getLayoutParams().width*0.19);
			
			// This is stored after binding, remembering the row built for this position.
			cachedNameplateView.put(position, convertView);
			
			// The tag image is also hidden explicitly when there is no status icon, so a recycled
			// row does not keep showing an earlier row's tag.
			if(nameplate.statusIcon != null)
			{
				nameplateTagImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(nameplate.statusIcon.url, nameplateTagImage);
			}
			else
			{
				nameplateTagImage.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
}
