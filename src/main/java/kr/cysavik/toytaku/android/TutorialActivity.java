/*
 * Runs a five-page image tutorial in a ViewPager with a circle indicator. Next advances one page
 * at a time and is swapped for Get Started on the last page. Get Started opens
 * RootFragmentActivity and closes the tutorial. The show-tutorial preference is cleared as soon as
 * the activity is created, not when the user finishes.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import kr.cysavik.toytaku.android.utils.ZibitPref;

public class TutorialActivity extends Activity {
	private LayoutInflater inflater;
	private ViewAdapter adapter;
	private ZibitPref zibitPref;
	private ViewPager pager;
	private CirclePageIndicator indicator;
	private TextView nextButton;
	private TextView getStartedButton;
	/**
	 * Blocks repeated Next taps: set when a tap starts a slide, cleared when the pager reports
	 * idle.
	 */
	private boolean isScrolling;
	/**
	 * Page count. The last index, 4, is also written literally in onPageSelected and
	 * instantiateItem, so all three must change together.
	 */
	private static final int TUTORIAL_COUNT = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		adapter = new ViewAdapter();
		zibitPref = ZibitPref.getInstance();

		setContentView(R.layout.activity_tutorial);
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		nextButton = (TextView) findViewById(R.id.nextButton);
		getStartedButton = (TextView) findViewById(R.id.getStartedButton);

		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		// The indicator is bound to the pager and receives its page events, so the page listener
		// is attached through the indicator.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Index 4 is the last page (TUTORIAL_COUNT - 1): only there is Get Started shown
				// instead of Next.
				if (position == 4) {
					nextButton.setVisibility(View.GONE);
					getStartedButton.setVisibility(View.VISIBLE);
				} else {
					nextButton.setVisibility(View.VISIBLE);
					getStartedButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The flag is cleared once the pager settles, so the next button stays blocked
				// until the page slide has finished.
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Only the settled state re-enables Next; the dragging and settling states leave
				// the flag set.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					isScrolling = false;
				}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/* 스크롤 중에는 다음 페이지 이동을 무시 */
				if (!isScrolling) {
					// Set before moving. For example, a tap on page 1 slides to page 2, and Next
					// works again once the pager goes idle. If no slide starts, the flag stays set
					// until a later scroll reaches idle.
					isScrolling = true;
					int position = pager.getCurrentItem();
					// Keeps the target within 0..4; on the last page a tap moves nothing.
					if (position < TUTORIAL_COUNT - 1) {
						pager.setCurrentItem(position + 1, true);
					}
				}
			}
		});
		
		getStartedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TutorialActivity.this, RootFragmentActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		// Cleared on every creation, so leaving midway also counts as shown.
		zibitPref.setShowTutorial(false);
	}

	/**
	 * Builds each page on demand from the same item layout, choosing the images by position.
	 */
	class ViewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return TUTORIAL_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its root view, so identity comparison is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Drops a page's view when the pager discards it outside its offscreen window.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent; it is attached to the pager container explicitly below.
			View convertView = inflater.inflate(R.layout.viewpager_tutorial_item, null);

			ImageView tutorialImage = (ImageView) convertView.findViewById(R.id.tutorialImage);
			// The caption is an ImageView, so each page's text is a drawable (talk_0N), not a
			// string.
			ImageView tutorialText = (ImageView) convertView.findViewById(R.id.tutorialText);

			// Position N maps to tutorial_0N and talk_0N. A position outside 0..4 would show the
			// layout's default images.
			if (position == 0) {
				tutorialImage.setImageResource(R.drawable.tutorial_00);
				tutorialText.setImageResource(R.drawable.talk_00);
			} else if (position == 1) {
				tutorialImage.setImageResource(R.drawable.tutorial_01);
				tutorialText.setImageResource(R.drawable.talk_01);
			} else if (position == 2) {
				tutorialImage.setImageResource(R.drawable.tutorial_02);
				tutorialText.setImageResource(R.drawable.talk_02);
			} else if (position == 3) {
				tutorialImage.setImageResource(R.drawable.tutorial_03);
				tutorialText.setImageResource(R.drawable.talk_03);
			}  else if (position == 4) {
				tutorialImage.setImageResource(R.drawable.tutorial_04);
				tutorialText.setImageResource(R.drawable.talk_04);
			}

			// The view must be added here and returned, because isViewFromObject matches the
			// returned object against this same view.
			container.addView(convertView);
			return convertView;
		}

	}
}
