/*
 * Builds the left navigation drawer: a profile header, a post-or-login button, a rotating event
 * banner and a list of five menu rows. The header and the post button check pref.isLogin() once,
 * when the view is created, while their click handlers check it again at click time. The adapter
 * maps row positions to Navigation constants, and getView hands each row's badge ImageView to its
 * static enum constant, which onDestroyView later releases. Banner timing and position live in
 * pref, so they outlast this fragment, and the public rotateEventBanner needs eventBannerImage,
 * which onCreateView assigns first.
 */
package kr.cysavik.toytaku.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Calendar;

import kr.cysavik.toytaku.android.preference.AccountSettingRootFragmentActivity;
import kr.cysavik.toytaku.android.protocol.ZibitEventBanner;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitDispatchUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.android.webview.WebViewFragment;
import kr.cysavik.toytaku.util.GZLog;

public class LeftMenuActivity extends ZibitFragment implements AdapterView.OnItemClickListener {
    /**
     * Results with this code refresh the left menu; every other request code is passed on to the
     * host activity.
     */
    private static final int REQUEST_SHOP = 77;

    /**
     * Used for the add-photo popup; its result reaches onActivityResult's default branch and is
     * forwarded to the host.
     */
    private static final int POST_METHOD_POPUP_REQUEST_CODE = 5001;
    /**
     * Started on pref.rootFragmentActivity, so its result goes to that activity and not to this
     * fragment.
     */
    private static final int LIFE_TALK_WRITE = 20;

    /**
     * Kept from onCreateView so the adapter's getView can inflate rows.
     */
    private LayoutInflater inflater;

    private ListView navListView;
    private LeftMenuAdapter menuAdapter;

    private ImageView eventBannerImage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The host must be a RootFragmentActivity in both branches, or the cast throws
        // ClassCastException.
        switch (requestCode) {
            case REQUEST_SHOP:
                ((RootFragmentActivity)getActivity()).refreshLeftMenu();
                break;
            default :
                ((RootFragmentActivity)getActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GZLog.d("LeftMenuActivity.onCreateView()");
        this.inflater = inflater;

        View inflated = inflater.inflate(R.layout.activity_left_menu, container, false);

        navListView = (ListView)inflated.findViewById(R.id.listView_left_menu);

        View userProfileWrapper = inflated.findViewById(R.id.userProfileWrapper);
        userProfileWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state is read again at click time, so this works even after the header
                // text has gone stale.
                if (!pref.isLogin()) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    UserInfoActivity ui = new UserInfoActivity();

                    Bundle bun = new Bundle();
                    bun.putString("zibitUser", new Gson().toJson(pref.account.user));
                    bun.putString("zibitUserDetail", null);
                    bun.putBoolean("needLoading", true);
                    ui.setArguments(bun);

                    FragmentUtil.insertCenterFragment(getFragmentManager(), ui, "MyProfile");
                    ((RootFragmentActivity)getActivity()).showContent(false);
                }
            }
        });
        TextView userNickname = (TextView)inflated.findViewById(R.id.nickname);
        TextView userLevel = (TextView)inflated.findViewById(R.id.level);
        ImageView userProfileImage = (ImageView)inflated.findViewById(R.id.userRoundedImage);
        TextView itemPostText = (TextView)inflated.findViewById(R.id.itemPostText);
        View itemPostWrapper = inflated.findViewById(R.id.itemPostWrapper);
        ImageView itemPostIcon = (ImageView)inflated.findViewById(R.id.itemPostIcon);

        // The header reflects login state only as it was when this view was created.
        if (pref.isLogin()) {
            userNickname.setText(pref.account.user.nickname);
            userLevel.setText(String.format("Lv.%d", pref.account.user.level));
            if (pref.account.user.photo != null) {
                // The large thumbnail is cached in memory and on disk, drawn rounded, and the
                // user's colored default image shows while it loads.
                ImageLoader.getInstance().displayImage(pref.account.user.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_LARGE_THUMBNAIL), userProfileImage, new DisplayImageOptions.Builder()
                        .showImageOnLoading(ZibitUtil.getColorfulRoundedProfileDefaultImage(pref.account.user.id))
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .displayer(new RoundedBitmapDisplayer(100, 0))
                        .build());
            } else {
                userProfileImage.setImageResource(ZibitUtil.getColorfulRoundedProfileDefaultImage(pref.account.user.id));
            }
        } else {
            // When logged out, the post button is relabelled as a login button, and its click
            // handler also sends the user to login.
            userProfileImage.setImageResource(R.drawable.profile_logout);

            itemPostText.setText(getString(R.string.MAIN_MENU_LOGIN_BUTTON_TITLE));
            itemPostIcon.setImageResource(R.drawable.profile_login);
        }

        itemPostWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZibitUtil.hideKeyboard(LeftMenuActivity.this.getActivity());
                if (pref.isLogin()) {
                    Intent intent = new Intent(LeftMenuActivity.this.getActivity().getApplicationContext(), AddPhotoSelectPopupActivity.class);

                    startActivityForResult(intent, POST_METHOD_POPUP_REQUEST_CODE);
                } else {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 이벤트 배너 이미지 비율셋팅 및 배너 보여주기.
        eventBannerImage = (ImageView)inflated.findViewById(R.id.eventBannerImage);
        // Height is device width × 420/720 × 0.3; for a width of 1080: 1080×420/720 = 630, and
        // 630×0.3 = 189 px.
        int eventBannerImageHeight = (int)(pref.getDeviceWidth() * 420 / 720 * 0.3);
        eventBannerImage.getLayoutParams().height = eventBannerImageHeight;
        // Runs only after eventBannerImage is assigned and sized, because rotateEventBanner uses
        // it.
        rotateEventBanner();

        // ListView에 하단 패딩을 줌.
        LinearLayout footerPaddingWrapper = (LinearLayout)inflater.inflate(R.layout.listview_padding, null);
        View footerPadding = footerPaddingWrapper.findViewById(R.id.listViewPaddingDummy);
        footerPadding.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.px_118);

        // The footer is added before setAdapter, which older Android versions require. It takes
        // list position 5, where getItem returns null.
        navListView.addFooterView(footerPaddingWrapper);

        menuAdapter = new LeftMenuAdapter();
        
        navListView.setAdapter(menuAdapter);
        navListView.setOnItemClickListener(this);

        return inflated;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Navigation constants are static, so a badge left in one would keep this destroyed view
        // and its context reachable.
        for (Navigation navigation : Navigation.values()) {
            // Only this menu's own rows are let go; a newer home screen's menu may already hold its own.
            if (navigation.getNewIcon() != null && navigation.getNewIcon().getContext() == getActivity()) {
                navigation.setNewIcon(null);
            }
        }
    }

    /**
     * Shows a banner unless one was shown less than a minute ago. Example: last rotation 10:00:30
     * and a call at 10:01:00 gives 10:01:30, which is after now, so the image stays. A call at
     * 10:01:40 rotates. With no banner infos the image is hidden.
     */
    public void rotateEventBanner() {
        if (pref.eventBannerInfos != null && pref.eventBannerInfos.size() > 0) {
            // 배너가 돌았는지 체크함. (1분 이내면 그대로 둔다)
            if (pref.bannerRotatedDate != null) {
                Calendar now = Calendar.getInstance();

                // The shared Calendar is moved in place, so the early-return path must undo the
                // move; the rotating path replaces the Calendar instead.
                pref.bannerRotatedDate.add(Calendar.MINUTE, 1);
                if (pref.bannerRotatedDate.after(now)) {
                    pref.bannerRotatedDate.add(Calendar.MINUTE, -1);
                    return;
                }
                pref.bannerRotatedDate = now;
            } else {
                pref.bannerRotatedDate = Calendar.getInstance();
            }

            eventBannerImage.setVisibility(View.VISIBLE);
            // 1. banner position 이 범위를 넘으면 처음으로 되돌림.
            if (pref.bannerPosition >= pref.eventBannerInfos.size()) {
                pref.bannerPosition = 0;
            }
            // Kept final so the click listener opens this exact banner; each rotation installs a
            // new listener.
            final ZibitEventBanner eventBanner = getEventBannerByWeight();
            ImageLoader.getInstance().displayImage(eventBanner.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_ORIGIN), eventBannerImage);
            eventBannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZibitDispatchUtil.dispatch(pref.rootFragmentActivity, eventBanner.event.uri);
                }
            });
            // 2. banner position 업데이트.
            pref.bannerPosition++;
        } else {
            eventBannerImage.setVisibility(View.GONE);
        }
    }

    /**
     * 전체 weight 에 대한 random 함수로 weight 적용.
     */
    private ZibitEventBanner getEventBannerByWeight() {
        // Chooses a banner with probability proportional to its weight. Example: weights 3, 1 and
        // 6 give a total of 10. A random r below 3 picks the first, r of 3 picks the second, and r
        // from 4 to 9 picks the third. With a total weight of 0, r is 0, no running sum passes it,
        // and the first banner is returned.
        int totalWeight = 0;
        for (ZibitEventBanner banner : pref.eventBannerInfos) {
            totalWeight += banner.weight;
        }
        int weightSum = 0;
        int randomNumber = getRandomNumber(0, totalWeight);
        for (int i = 0 ; i < pref.eventBannerInfos.size() ; i++) {
            weightSum += pref.eventBannerInfos.get(i).weight;
            if (randomNumber < weightSum) {
                return pref.eventBannerInfos.get(i);
            }
        }
        GZLog.d("getEventBannerByWeight() error.");
        return pref.eventBannerInfos.get(0);
    }

    private int getRandomNumber(int min, int max) {
        // Math.random() lies in [0,1), so the result lies in [min, max); when max equals min it
        // returns min.
        return (int)(Math.random() * (max - min)) + min;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is used. The footer row and any position past 4 map to null and are
        // ignored.
        final Navigation navigation = (Navigation)menuAdapter.getItem(position);

        if (navigation != null) {
            switch (navigation) {
            case HOME : {
                // The watched category is reset and the right menu refreshed before the main
                // fragment replaces the center content. The other entries insert fragments rather
                // than replace them.
                pref.setWatchedItemCategory(0);
                ((RootFragmentActivity)getActivity()).refreshRightMenu();

                FragmentUtil.replaceCenterFragment(getFragmentManager(), new ZibitMainActivity(), "ZibitMainFragment");
                break;
            }

            case LOUNGE_POST : {
                if (!pref.isLogin()) {
                    ZibitUtil.showLoginPopup(getActivity());
                } else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), LifeTalkPostActivity.class);
                    intent.putExtra("isModify", false);
                    pref.rootFragmentActivity.startActivityForResult(intent, LIFE_TALK_WRITE);
                }
                break;
            }

            case FEED : {
                if (!pref.isLogin()) {
                    ZibitUtil.showLoginPopup(getActivity());
                } else {
                    // The FEED badge is cleared only when the user is logged in and the feed
                    // actually opens.
                    Navigation.FEED.hideNewIcon();

                    FeedListActivity fl = new FeedListActivity();
                    FragmentUtil.insertCenterFragment(getFragmentManager(), fl, "FeedListAcitivtyAll");
                    ((RootFragmentActivity)getActivity()).showContent(false);
                }
                break;
            }

            case NOTICE : {
                Navigation.NOTICE.hideNewIcon();

                // 공지사항을 읽었으므로 신규 공지사항 표시를 끈다.
                pref.setExistNewNoticeBoard(false);

                WebViewFragment webview = new WebViewFragment();

                Bundle bun = new Bundle();
                bun.putBoolean("showToolBar", false);

                // value2 of the notice board info gives the URL; without that info a fixed
                // fallback address is used. The URL is also part of the fragment tag.
                String url = (pref.getNoticeBoardInfo() != null) ? pref.getNoticeBoardInfo().value2 : "http://notice-board.example/notice";

                bun.putString("url", url);
                bun.putBoolean("notice", true);
                webview.setArguments(bun);
                FragmentUtil.insertCenterFragment(getActivity().getSupportFragmentManager(), webview, "webview" + url);

                break;
            }

            case PREFERENCE : {
                Intent userPreferenceIntent = new Intent(getActivity(), AccountSettingRootFragmentActivity.class);
                startActivity(userPreferenceIntent);
                ((RootFragmentActivity)getActivity()).showContent(false);
                break;
            }

            default :
            }
        }
    }

    /**
     * A fixed five-row adapter; the position order here decides what onItemClick does.
     */
    private class LeftMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Must match the cases handled in getItem.
            return 5;
        }

        @Override
        public Object getItem(int position) {

            Navigation navObj;
            switch (position) {
            case 0 :
                navObj = Navigation.HOME;
                break;
            case 1 :
                navObj = Navigation.LOUNGE_POST;
                break;
            case 2 :
                navObj = Navigation.FEED;
                break;
            case 3 :
                navObj = Navigation.NOTICE;
                break;
            case 4 :
                navObj = Navigation.PREFERENCE;
                break;
            default :
                navObj = null;
                break;
            }
            return navObj;
        }

        @Override
        public long getItemId(int position) {
            // Every row has ID 0; click handling depends on position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_nav_left_menu, parent, false);
            }

            ImageView navIcon = (ImageView)convertView.findViewById(R.id.navIcon);
            TextView navTitle = (TextView)convertView.findViewById(R.id.navTitle);
            ImageView newIcon = (ImageView)convertView.findViewById(R.id.newIcon);

            Navigation navigation = (Navigation)getItem(position);
            // Each bind points the enum constant at this row's badge, so showNewIcon and
            // hideNewIcon reach whichever view was bound last.
            navigation.setNewIcon(newIcon);

            navIcon.setImageResource(navigation.getIconRes());
            navTitle.setText(navigation.getTitleRes());

            return convertView;
        }
    }

    /**
     * Each constant holds an icon and a title resource plus a mutable badge view, which is shared
     * static state for the whole process.
     */
    public static enum Navigation {

        HOME(
                R.drawable.icon_home,
                R.string.MAIN_MENU_HOME),

        LOUNGE_POST(
                R.drawable.icon_write,
                R.string.MAIN_MENU_WRITE_TO_LOUNGE),

        FEED(
                R.drawable.icon_feed,
                R.string.MAIN_MENU_FEED),

        NOTICE(
                R.drawable.icon_notice,
                R.string.MAIN_MENU_NOTICE),

        PREFERENCE(
                R.drawable.icon_settting,
                R.string.MAIN_MENU_SETTING),

        ;

        private int iconRes;
        private int titleRes;
        /**
         * Null until a row is bound, and null again after onDestroyView releases it.
         */
        private ImageView newIcon;

        private Navigation(int icon, int title) {
            this.iconRes = icon;
            this.titleRes = title;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public ImageView getNewIcon() {
            return newIcon;
        }

        public void setNewIcon(ImageView newIcon) {
            this.newIcon = newIcon;
        }

        /**
         * Does nothing while no row is bound. Hiding uses INVISIBLE, so the badge keeps its layout
         * space.
         */
        public void showNewIcon() {
            if (newIcon != null) {
                newIcon.setVisibility(View.VISIBLE);
            }
        }

        public void hideNewIcon() {
            if (newIcon != null) {
                newIcon.setVisibility(View.INVISIBLE);
            }
        }

    }
}
