/*
 * Robolectric tests that pin down small shared behaviours: non-success replies reaching a
 * listener's onError with their code, app links without a number leaving the centre fragment
 * unchanged, how relative times are worded, which name a mention pattern picks, and how suggestion
 * JSON is flattened. Asynchronous work is waited on with Host.idleUntil or MediaTest.settle before
 * each assertion.
 */
package kr.cysavik.toytaku.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BiConsumer;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.TimeUtils;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;

/** The rules that the other tests rest on: the reply envelope's error codes, links, relative times, mentions, suggestions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void fresh() {
		Host.fresh();
	}

	@Test
	public void repliesThatAreNotASuccessReachTheListenerAsErrors() {
		// acc_alramflag is expected to fail with -5 and a log-in for an unknown account with 1;
		// both must arrive through onError, never onComplete.
		assertEquals(-5, errorCode((api, listener) -> api.acc_alramflag(listener)));
		assertEquals(1, errorCode((api, listener) -> api.acc_login("nobody@example.com", "password", listener)));
	}

	private static int errorCode(BiConsumer<ZibitAPI, ZibitAPI.ZibitAPIListener> call) {
		// A one-element array lets the anonymous listener write a value the enclosing method
		// reads; 0 stands for no onError yet, so idleUntil waits until it changes.
		final int[] code = new int[1];
		call.accept(new ZibitAPI(), new ZibitAPI.ZibitAPIListener() {
			@Override
			public void onError(int requestTag, String errorMessage, int errorCode, Exception ex) {
				code[0] = errorCode;
			}

			@Override
			public void onComplete(ZibitResultSet resultSet, int requestTag) {
				// A success reply fails the test at once.
				throw new AssertionError("answered as a success");
			}
		});
		Host.idleUntil(() -> code[0] != 0);
		return code[0];
	}

	@Test
	public void appLinksWithoutANumberOpenNothing() {
		RootFragmentActivity root = Host.home();
		MediaTest.settle();
		// The fragment shown before dispatch is kept so assertSame can prove neither link replaced
		// it: "notice" has no id, and "channel/3" carries a non-numeric eventid.
		Fragment shown = root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment);
		ZibitDispatchUtil.dispatch(root, "toytaku://notice");
		ZibitDispatchUtil.dispatch(root, "toytaku://channel/3?eventid=x");
		MediaTest.settle();
		assertSame(shown, root.getSupportFragmentManager().findFragmentById(R.id.linearLayout_center_fragment));
	}

	@Test
	public void timesReadAsMinutesHoursOrDaysAgoThenAsTheDate() {
		TimeUtils time = TimeUtils.getInstance();
		// Worked thresholds: 10 s reads as just now, 300 s as 5 min ago, 10800 s as 3 h ago and
		// 172800 s as 2 days ago, while at 30 days the expected text switches to the yyyy.MM.dd
		// date.
		assertEquals("just now", time.timeAgo(ago(10)));
		assertEquals("5 min ago", time.timeAgo(ago(5 * 60)));
		assertEquals("3 h ago", time.timeAgo(ago(3 * 3600)));
		assertEquals("2 days ago", time.timeAgo(ago(2 * 86400)));
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() - 30 * 86400000L)), time.timeAgo(ago(30 * 86400)));
		// Input that cannot be parsed as a time comes back unchanged.
		assertEquals("not a time", time.timeAgo("not a time"));
	}

	private static String ago(long seconds) {
		// Formats the moment the given number of seconds before now, in the yyyy-MM-dd HH:mm:ss
		// form that timeAgo is fed.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
	}

	@Test
	public void theMentionBeingTypedIsTheLastNameAfterAnAt() {
		// The $ anchor lets the pattern match only a name at the end of the text, so "lee" is
		// found here, and nothing is found below, where the text ends in a bare "lee".
		assertEquals("lee", ZibitUtil.getLastMatch(" @(\\w+)[\\S]?$", "hi @kim and @lee"));
		assertNull(ZibitUtil.getLastMatch(" @(\\w+)[\\S]?$", "hi @kim and lee"));
	}

	@Test
	public void suggestionsComeFromEachGroupAndAnUnreadableReplyGivesNone() {
		// Each group is an array of one-element arrays; the first strings are gathered in order
		// across both groups.
		assertEquals("[robot, robot arm, car]", ZibitUtil.parseNaverSuggestions("{\"items\":[[[\"robot\"],[\"robot arm\"]],[[\"car\"]]]}").toString());
		// A reply that is not JSON yields an empty list rather than an exception.
		assertTrue(ZibitUtil.parseNaverSuggestions("<html>").isEmpty());
	}
}
