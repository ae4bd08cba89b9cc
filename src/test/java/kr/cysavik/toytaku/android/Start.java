/*
 * Drives one launch of the app in a single test and prints each activity it reaches. The path is:
 * the launched activity, then the tutorial, whose next button is tapped four times (pages 1 to 4)
 * before get-started, then the root activity once its home list has loaded. show writes each
 * activity's class name and the simple names of its visible support fragments. It then writes
 * Host.texts of the decor view, with every line indented by three spaces.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app as its users start it, in Robolectric against the stand-in server, and prints each
 * screen reached: {@code mvn test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		Host.fresh();
		show(Host.launch());
		TutorialActivity tutorial = Host.next(TutorialActivity.class);
		show(tutorial);
		for (int page = 1; page < 5; page++) {
			tutorial.findViewById(R.id.nextButton).performClick();
			Host.animate(tutorial);
		}
		tutorial.findViewById(R.id.getStartedButton).performClick();
		RootFragmentActivity root = Host.next(RootFragmentActivity.class);
		final ListView home = ((PullToRefreshListView) root.findViewById(R.id.zibitevent_listView)).getRefreshableView();
		// The wait ends only when the adapter holds more entries than its header and footer views,
		// so a list with no real rows keeps it waiting.
		Host.idleUntil(() -> home.getAdapter() != null && home.getAdapter().getCount() > home.getHeaderViewsCount() + home.getFooterViewsCount());
		show(root);
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		if (activity instanceof FragmentActivity && ((FragmentActivity) activity).getSupportFragmentManager().getFragments() != null) {
			for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
				if (fragment != null && fragment.isVisible()) {
					System.out.println("   fragment " + fragment.getClass().getSimpleName());
				}
			}
		}
		System.out.println(Host.texts(activity.getWindow().getDecorView()).replaceAll("(?m)^", "   "));
	}
}
