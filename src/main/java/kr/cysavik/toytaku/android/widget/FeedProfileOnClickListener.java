/*
 * Click handler that opens a user's profile for the feeder of one feed. Each click builds a fresh
 * UserInfoActivity, hands it the feeder as JSON plus a loading flag, and inserts it through
 * FragmentUtil with a tag unique to that feeder.
 */
package kr.cysavik.toytaku.android.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.gson.Gson;

import kr.cysavik.toytaku.android.UserInfoActivity;
import kr.cysavik.toytaku.android.protocol.ZibitFeed;
import kr.cysavik.toytaku.android.utils.FragmentUtil;

public class FeedProfileOnClickListener implements View.OnClickListener  {
    private ZibitFeed feed;
    private FragmentManager fragmentManager;

    public FeedProfileOnClickListener(FragmentManager fm, ZibitFeed feed) {
        this.feed = feed;
        this.fragmentManager = fm;
    }

    @Override
    public void onClick(View v) {
        UserInfoActivity uf = new UserInfoActivity();
        Bundle b = new Bundle();
        // The feeder travels as a Gson JSON string under "zibitUser"; needLoading tells the
        // receiver to load more data.
        b.putString("zibitUser", new Gson().toJson(feed.feeder));
        b.putBoolean("needLoading", true);
        uf.setArguments(b);
        // The tag is "USERINFO" followed by the feeder id, for example USERINFO42 for id 42.
        FragmentUtil.insertCenterFragment(fragmentManager, uf, "USERINFO" + feed.feeder.id);
    }
}
