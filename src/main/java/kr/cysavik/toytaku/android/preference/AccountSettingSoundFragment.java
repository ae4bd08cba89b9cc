/*
 * Lets the user pick a notification sound from five checkable rows, saves the choice in the shared
 * ZibitPref object and plays a preview of it. The saved value is 0 for the system default or the
 * raw resource id of the chosen clip. The SoundPool sample ids exist only to play previews.
 * onCreateView builds the pool and fetches the preference before it restores the check state and
 * wires the single click listener. onDestroyView releases the pool.
 */
package kr.cysavik.toytaku.android.preference;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.util.GZLog;

public class AccountSettingSoundFragment extends Fragment {
    
	private CheckedTextView soundBoxDefault;
	private CheckedTextView soundBox1;
	private CheckedTextView soundBox2;
	private CheckedTextView soundBox3;
	private CheckedTextView soundBox4;
	/**
	 * Created fresh in each onCreateView and released in onDestroyView. It allows one stream at a
	 * time, so a new preview stops the previous one.
	 */
	private SoundPool soundPool;
	/**
	 * Sample ids returned by SoundPool.load. They are not the R.raw ids that get saved in the
	 * preference.
	 */
	private int sound1, sound2, sound3, sound4;
	private ZibitPref pref;
	
	private void initSoundPool() {
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Loading runs asynchronously, so a click right after the screen opens may play nothing.
		sound1 = soundPool.load(getActivity(), R.raw.noti_sound4, 1);
		sound2 = soundPool.load(getActivity(), R.raw.news_2, 1);
		sound3 = soundPool.load(getActivity(), R.raw.news_3, 1);
		sound4 = soundPool.load(getActivity(), R.raw.news_4, 1);
	}
	
	private void setChecked() {
		// Anything other than 0 or the four raw ids leaves every box unchecked here.
		int sound = pref.getNotiSound();
		if (sound == 0) soundBoxDefault.setChecked(true);
		else if (sound == R.raw.noti_sound4) soundBox1.setChecked(true);
		else if (sound == R.raw.news_2) soundBox2.setChecked(true);
		else if (sound == R.raw.news_3) soundBox3.setChecked(true);
		else if (sound == R.raw.news_4) soundBox4.setChecked(true);
	}

    private View.OnClickListener soundPlayOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int sound = 0;
			// Clearing all five boxes before checking the clicked one makes the rows act as a
			// single-choice group.
			soundBoxDefault.setChecked(false);
			soundBox1.setChecked(false);
			soundBox2.setChecked(false);
			soundBox3.setChecked(false);
			soundBox4.setChecked(false);
			if (v == soundBoxDefault) {
				soundBoxDefault.setChecked(true);
				pref.setNotiSound(0);
				// The default sound is not in the pool, so it plays through MediaPlayer from the
				// system notification URI. create returns null when it cannot prepare the source.
				MediaPlayer mp = MediaPlayer.create(getActivity(), Settings.System.DEFAULT_NOTIFICATION_URI);
				if (mp != null) {
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// No reference to the player is kept, so it releases itself after one
							// playthrough.
							player.release();
						}
					});
					mp.start();
				}
			} else {
				if (v == soundBox1) {
					soundBox1.setChecked(true);
					sound = sound1;
					// The raw resource id is saved rather than the pool sample id. It therefore
					// still matches in setChecked after the pool is rebuilt.
					pref.setNotiSound(R.raw.noti_sound4);
				} else if (v == soundBox2) {
					soundBox2.setChecked(true);
					sound = sound2;
					pref.setNotiSound(R.raw.news_2);
				} else if (v == soundBox3) {
					soundBox3.setChecked(true);
					sound = sound3;
					pref.setNotiSound(R.raw.news_3);
				} else if (v == soundBox4) {
					soundBox4.setChecked(true);
					sound = sound4;
					pref.setNotiSound(R.raw.news_4);
				}
				GZLog.d("click");
				// Left and right volume 1, priority 1, loop 0 (play once), rate 1 (normal speed).
				soundPool.play(sound, 1, 1, 1, 0, 1);
			}
		}
    };
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The pool and the preference must exist before setChecked and the click listener use
    	// them.
    	initSoundPool();
    	pref = ZibitPref.getInstance();

    	View view = inflater.inflate(R.layout.activity_account_setting_sound, container, false);
    	
		// Gets View Object
    	soundBoxDefault = (CheckedTextView)view.findViewById(R.id.soundBoxDefault);
    	soundBox1 = (CheckedTextView)view.findViewById(R.id.soundBox1);
    	soundBox2 = (CheckedTextView)view.findViewById(R.id.soundBox2);
    	soundBox3 = (CheckedTextView)view.findViewById(R.id.soundBox3);
    	soundBox4 = (CheckedTextView)view.findViewById(R.id.soundBox4);
    	// Runs after all five boxes are found, so the checks land on real views.
    	setChecked();
    	soundBoxDefault.setOnClickListener(soundPlayOnClickListener);
    	soundBox1.setOnClickListener(soundPlayOnClickListener);
    	soundBox2.setOnClickListener(soundPlayOnClickListener);
    	soundBox3.setOnClickListener(soundPlayOnClickListener);
    	soundBox4.setOnClickListener(soundPlayOnClickListener);
    	
    	((AccountSettingRootFragmentActivity)getActivity()).changeGnbTitle(R.string.ALARM_SETTING_PAGE_TITLE);
    	return view;
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Pairs with initSoundPool, so each view recreation loads and frees its own pool.
    	soundPool.release();
    }
}
