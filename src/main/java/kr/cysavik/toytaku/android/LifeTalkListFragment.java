/*
 * Shows a paged, pull-to-refresh list of talk posts from one board, in one of three modes: the
 * main feed, the current user's posts, or a keyword search. onCreateView reads the mode and any
 * preloaded page from the arguments through init, wires the views and then fetches the first page
 * or wraps the passed list in TalkListAdapter. The lifeTalks list and the nextRequestKey cursor
 * are shared state. addLifeTalkListener, the refresh listeners and the category, my-post and
 * search handlers all replace or extend them, and the adapter reads them. The adapter's getView
 * requests the next page through loadItems whenever one of the last five rows is bound.
 */
package kr.cysavik.toytaku.android;

import static kr.cysavik.toytaku.android.model.ZibitConstant.LIFE_TALK_BOARD_ID;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_GIVE;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_HUMOR;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_INFO;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_LIFE;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_NONE;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_QUESTION;
import static kr.cysavik.toytaku.android.model.ZibitConstant.TALK_HEADER_TYPE_TRADE;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.photoview.PhotoviewBitmapDisplayer;
import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitPhoto;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.protocol.ZibitTalk;
import kr.cysavik.toytaku.android.utils.FragmentUtil;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

public class LifeTalkListFragment extends ZibitFragment {

    /**
     * Page size passed to every talk, talkMyPost and talkSearch request in this class.
     */
    private static final int LIFE_TALK_REQUEST_COUNT = 33;
    private View lifeTalkSearchWrapper;
    private EditText lifeTalkEditSearch;
    private Button lifeTalkCancelButton;
    private Button lifeTalkMyPostButton;
    private PullToRefreshListView lifeTalkListView;
    private TalkListAdapter talkListAdapter;
    private LinearLayout lifeTalkTransparent;
    private View lifeTalkListRoot;
    private LinearLayout lifeTalkBanner;
    private FrameLayout lifeTalkBannerWrapper;
    /**
     * Mode flags and paging state restored by init from the arguments; isMyPost and isSearch pick
     * which API the refresh and next-page calls use.
     */
    private boolean isMyPost;
    private boolean isSearch;
    /**
     * Cursor returned with each page and sent back to ask for the following one; null means no
     * more pages once a page has been received.
     */
    private String nextRequestKey;
    private String keyword;
    /**
     * Category filter for the main feed, set by the category icons and sent with next-page
     * requests; it stays 0 until an icon is tapped.
     */
    private int headerType;
    private LinearLayout endContentRoot;
    private ProgressBar endContentWaiting;
    private ImageView endContentImage;
    private LayoutInflater inflater;
    /**
     * Backing list read by TalkListAdapter through this field, so a reassignment is seen by the
     * adapter on its next notifyDataSetChanged.
     */
    private List<ZibitTalk> lifeTalks = new ArrayList<ZibitTalk>();

    private RelativeLayout talkCategoryLifeWrapper;
    private ImageView talkCategoryLifeIcon;
    private RelativeLayout talkCategoryInfoWrapper;
    private ImageView talkCategoryInfoIcon;
    private RelativeLayout talkCategoryQuestionWrapper;
    private ImageView talkCategoryQuestionIcon;
    private RelativeLayout talkCategoryHumorWrapper;
    private ImageView talkCategoryHumorIcon;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Options for post photos: a transparent placeholder, memory and disc caching, and RGB_565
     * bitmaps, which use 2 bytes per pixel instead of ARGB_8888's 4.
     */
    private DisplayImageOptions lifeTalkListViewDisplayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(android.R.color.transparent)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .delayBeforeLoading(0)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .displayer(new PhotoviewBitmapDisplayer()).build();

    /**
     * Toggles the search bar and the transparent overlay together, moving focus and the keyboard
     * along with the bar.
     */
    private View.OnClickListener talkListSearchIconOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (lifeTalkSearchWrapper.getVisibility() == View.VISIBLE) {
                lifeTalkSearchWrapper.setVisibility(View.GONE);
                lifeTalkTransparent.setVisibility(View.GONE);
                ZibitUtil.hideKeyboard(getActivity());
            } else {
                lifeTalkSearchWrapper.setVisibility(View.VISIBLE);
                lifeTalkEditSearch.requestFocus();
                ZibitUtil.showKeyboard(lifeTalkEditSearch);
                lifeTalkTransparent.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Merges a page result into lifeTalks; errors are ignored, so the list and cursor stay as they
     * were.
     */
    private ZibitAPI.ZibitAPIListener addLifeTalkListener = new ZibitAPI.ZibitAPIListener() {
        @Override
        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
        }

        @Override
        public void onComplete(ZibitResultSet resultSet, int requestTag) {
            // The cursor is taken even when the page has no talks, so a null key here ends further
            // paging.
            nextRequestKey = resultSet.info.nextRequestKey;
            if (resultSet.info.talks != null) {
                // An empty list means this is a first page, so the result list replaces it; the
                // adapter is created on the first page and set on the list view. Later pages are
                // appended instead.
                if (lifeTalks.size() == 0) {
                    lifeTalks = resultSet.info.talks;
                    if (talkListAdapter == null) {
                        talkListAdapter = new TalkListAdapter();
                        lifeTalkListView.setAdapter(talkListAdapter);
                    } else {
                        talkListAdapter.notifyDataSetChanged();
                    }
                } else {
                    lifeTalks.addAll(resultSet.info.talks);
                    talkListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // init must run first, because the mode flags and preloaded talks it restores decide the
        // banner, the title and whether a request is made below.
        init();
        this.inflater = inflater;
        // The footer is inflated without a parent; its spinner and end image are switched by
        // getView and loadItems.
        endContentRoot = (LinearLayout) inflater.inflate(R.layout.end_content, null);
        endContentWaiting = (ProgressBar) endContentRoot
                .findViewById(R.id.waiting);
        endContentImage = (ImageView) endContentRoot
                .findViewById(R.id.endContent);

        lifeTalkListRoot = inflater.inflate(R.layout.fragment_talk_list,
                container, false);

        lifeTalkSearchWrapper = lifeTalkListRoot
                .findViewById(R.id.life_talk_search_wrapper);
        lifeTalkEditSearch = (EditText) lifeTalkListRoot
                .findViewById(R.id.talk_editText_search);
        lifeTalkCancelButton = (Button) lifeTalkListRoot
                .findViewById(R.id.talk_cancel_button);
        lifeTalkMyPostButton = (Button) lifeTalkListRoot
                .findViewById(R.id.talk_my_post_look_button);
        lifeTalkListView = (PullToRefreshListView) lifeTalkListRoot
                .findViewById(R.id.life_talk_list_view);
        lifeTalkTransparent = (LinearLayout) lifeTalkListRoot
                .findViewById(R.id.life_talk_transparent);
        // The banner becomes the list header; in my-post and search mode only its inner wrapper is
        // hidden, so the header row itself stays in the list.
        lifeTalkBanner = (LinearLayout) this.inflater.inflate(
                R.layout.life_talk_banner, null);
        lifeTalkBannerWrapper = (FrameLayout) lifeTalkBanner
                .findViewById(R.id.life_talk_banner_wrapper);

        talkCategoryLifeWrapper = (RelativeLayout) lifeTalkListRoot
                .findViewById(R.id.talkCategoryLifeWrapper);
        talkCategoryLifeIcon = (ImageView) lifeTalkListRoot
                .findViewById(R.id.talkCategoryLifeIcon);
        talkCategoryInfoWrapper = (RelativeLayout) lifeTalkListRoot
                .findViewById(R.id.talkCategoryInfoWrapper);
        talkCategoryInfoIcon = (ImageView) lifeTalkListRoot
                .findViewById(R.id.talkCategoryInfoIcon);
        talkCategoryQuestionWrapper = (RelativeLayout) lifeTalkListRoot
                .findViewById(R.id.talkCategoryQuestionWrapper);
        talkCategoryQuestionIcon = (ImageView) lifeTalkListRoot
                .findViewById(R.id.talkCategoryQuestionIcon);
        talkCategoryHumorWrapper = (RelativeLayout) lifeTalkListRoot
                .findViewById(R.id.talkCategoryHumorWrapper);
        talkCategoryHumorIcon = (ImageView) lifeTalkListRoot
                .findViewById(R.id.talkCategoryHumorIcon);

        // Headers and footers are added before setAdapter, because ListView on older Android
        // versions does not accept them once an adapter is set.
        this.lifeTalkListView.getRefreshableView().addHeaderView(
                this.lifeTalkBanner);
        this.lifeTalkListView.getRefreshableView().addFooterView(endContentRoot);
        ((RootFragmentActivity) getActivity())
                .changeGnbTitle(getString(R.string.LIFE_TALK_LIST_VIEW_TITLE))
                .changeTalkGnb().setTalkSearchOnClickListener(
                talkListSearchIconOnClickListener);

        // My-post mode titles the bar with the user's nickname and search mode with the keyword;
        // the main feed keeps the list title and shows the banner.
        if (isMyPost) {
            this.lifeTalkBannerWrapper.setVisibility(View.GONE);
            ((RootFragmentActivity) getActivity())
                    .changeGnbTitle(this.pref.account.user.nickname)
                    .setTalkGnbMyPost();
        } else if (this.isSearch) {
            this.lifeTalkBannerWrapper.setVisibility(View.GONE);
            ((RootFragmentActivity) getActivity()).changeGnbTitle(keyword)
                    .setTalkGnbMyPost();
        } else {
            this.lifeTalkBannerWrapper.setVisibility(View.VISIBLE);
        }

        // Only an empty main feed fetches its first page here, with header type 0 and no cursor.
        // In other cases the talks restored by init are shown through a new adapter.
        if (isList()) {
            progressApi.talk(LIFE_TALK_REQUEST_COUNT,
                    LIFE_TALK_BOARD_ID, null, 0,
                    addLifeTalkListener);
        } else {
            if (talkListAdapter == null) {
                talkListAdapter = new TalkListAdapter();
            }
        }
        // In the fetching case the adapter may still be null here; addLifeTalkListener sets one
        // when the first page arrives.
        lifeTalkListView.setAdapter(talkListAdapter);

        lifeTalkListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // My-post and search refreshes reload page one and replace the list
                        // through lifeTalksOnRefreshListener.
                        if (isMyPost) {
                            asyncApi.talkMyPost(pref.account.user.id,
                                    LIFE_TALK_REQUEST_COUNT,
                                    LIFE_TALK_BOARD_ID, null,
                                    lifeTalksOnRefreshListener);
                        } else if (isSearch) {
                            asyncApi.talkSearch(keyword,
                                    LIFE_TALK_REQUEST_COUNT,
                                    LIFE_TALK_BOARD_ID, null,
                                    lifeTalksOnRefreshListener);
                        } else {
                            // The main feed refresh requests page one with header type 0 and then
                            // reuses addLifeTalkListener, so it must first empty the list.
                            asyncApi.talk(LIFE_TALK_REQUEST_COUNT,
                                    LIFE_TALK_BOARD_ID, null,
                                    0, new ZibitAPI.ZibitAPIListener() {
                                        @Override
                                        public void onError(int reuqestTag,
                                                            String errorMessage, int errorCode,
                                                            Exception ex) {
                                            addLifeTalkListener
                                                    .onError(reuqestTag,
                                                            errorMessage,
                                                            errorCode, ex);
                                            // The refresh indicator is dismissed on both outcomes;
                                            // addLifeTalkListener's own error handler does
                                            // nothing.
                                            lifeTalkListView.onRefreshComplete();

                                        }

                                        @Override
                                        public void onComplete(
                                                ZibitResultSet resultSet,
                                                int requestTag) {
                                            // Clearing the list and the cursor makes
                                            // addLifeTalkListener treat the result as a first page
                                            // and replace the list rather than append to it.
                                            lifeTalks.clear();
                                            if (talkListAdapter != null) {
                                                talkListAdapter.notifyDataSetChanged();
                                            }
                                            nextRequestKey = null;
                                            addLifeTalkListener.onComplete(
                                                    resultSet, requestTag);
                                            lifeTalkListView.onRefreshComplete();

                                        }
                                    });
                        }
                    }
                });

        // Forward touches on a category wrapper to its icon
        View.OnTouchListener talkCategoryWrapperClickListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v == talkCategoryLifeWrapper) {
                    talkCategoryLifeIcon.dispatchTouchEvent(event);
                } else if (v == talkCategoryInfoWrapper) {
                    talkCategoryInfoIcon.dispatchTouchEvent(event);
                } else if (v == talkCategoryQuestionWrapper) {
                    talkCategoryQuestionIcon.dispatchTouchEvent(event);
                } else if (v == talkCategoryHumorWrapper) {
                    talkCategoryHumorIcon.dispatchTouchEvent(event);
                }
                return true;
            }
        };

        talkCategoryLifeWrapper
                .setOnTouchListener(talkCategoryWrapperClickListener);
        talkCategoryInfoWrapper
                .setOnTouchListener(talkCategoryWrapperClickListener);
        talkCategoryQuestionWrapper
                .setOnTouchListener(talkCategoryWrapperClickListener);
        talkCategoryHumorWrapper
                .setOnTouchListener(talkCategoryWrapperClickListener);

        // Picking a category clears the list and asks for that category's first page with no
        // cursor. Because the list is then empty, addLifeTalkListener replaces it with the result.
        // The stored headerType also filters later next-page requests.
        View.OnClickListener talkCategoryIconClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == talkCategoryLifeIcon) {
                    headerType = TALK_HEADER_TYPE_LIFE;
                } else if (v == talkCategoryInfoIcon) {
                    headerType = TALK_HEADER_TYPE_INFO;
                } else if (v == talkCategoryHumorIcon) {
                    headerType = TALK_HEADER_TYPE_HUMOR;
                } else if (v == talkCategoryQuestionIcon) {
                    headerType = TALK_HEADER_TYPE_QUESTION;
                }
                lifeTalks.clear();
                if (talkListAdapter != null) {
                    talkListAdapter.notifyDataSetChanged();
                }
                progressApi.talk(LIFE_TALK_REQUEST_COUNT,
                        LIFE_TALK_BOARD_ID, null, headerType,
                        addLifeTalkListener);
                hideSearchWrapper();

            }
        };

        talkCategoryLifeIcon.setOnClickListener(talkCategoryIconClickListener);
        talkCategoryInfoIcon.setOnClickListener(talkCategoryIconClickListener);
        talkCategoryQuestionIcon
                .setOnClickListener(talkCategoryIconClickListener);
        talkCategoryHumorIcon
                .setOnClickListener(talkCategoryIconClickListener);

        lifeTalkCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSearchWrapper();

            }
        });

        // The empty listener makes the overlay clickable, so taps while the search bar is open are
        // consumed instead of reaching the list underneath.
        lifeTalkTransparent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Logged-out users get the login popup and no request. Otherwise the first page of the
        // user's posts is fetched and handed to a new instance of this fragment in my-post mode.
        lifeTalkMyPostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pref.isLogin() == false) {
                    ZibitUtil.showLoginPopup(getActivity());
                    return;
                }
                ZibitUtil.hideKeyboard(getActivity());
                progressApi.talkMyPost(pref.account.user.id,
                        LIFE_TALK_REQUEST_COUNT,
                        LIFE_TALK_BOARD_ID, null,
                        new ZibitAPI.ZibitAPIListener() {

                            @Override
                            public void onError(int reuqestTag,
                                                String errorMessage, int errorCode, Exception ex) {

                            }

                            @Override
                            public void onComplete(ZibitResultSet resultSet,
                                                   int requestTag) {
                                // putParcelableArrayList needs an ArrayList, hence the cast of the
                                // returned list; an empty list is passed when the result has no
                                // talks.
                                ArrayList<ZibitTalk> myLifeTalks = new ArrayList<ZibitTalk>();
                                if (resultSet.info.talks != null) {
                                    myLifeTalks = (ArrayList<ZibitTalk>) resultSet.info.talks;
                                }
                                LifeTalkListFragment lifeTalkListFragment = new LifeTalkListFragment();
                                Bundle args = new Bundle();
                                args.putBoolean("isMyPost", true);
                                args.putString("nextRequestKey",
                                        resultSet.info.nextRequestKey);
                                args.putParcelableArrayList("talks",
                                        myLifeTalks);
                                lifeTalkListFragment.setArguments(args);
                                // The fragment tag includes the user id, so each user's post list
                                // gets its own tag.
                                FragmentUtil.insertCenterFragment(getActivity()
                                                .getSupportFragmentManager(),
                                        lifeTalkListFragment, "LIFETALKMYPOST"
                                                + pref.account.user.id);
                            }

                        });
            }
        });

        // Only the ACTION_DOWN of Enter starts a search, so the matching ACTION_UP does not send a
        // second request.
        lifeTalkEditSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    ZibitUtil.hideKeyboard(getActivity());
                    progressApi.talkSearch(
                            lifeTalkEditSearch.getText().toString(),
                            LIFE_TALK_REQUEST_COUNT,
                            LIFE_TALK_BOARD_ID, null,
                            new ZibitAPI.ZibitAPIListener() {

                                @Override
                                public void onError(int reuqestTag,
                                                    String errorMessage, int errorCode,
                                                    Exception ex) {

                                }

                                @Override
                                public void onComplete(
                                        ZibitResultSet resultSet, int requestTag) {
                                    // The results and cursor are passed to a new search-mode
                                    // instance, which shows them without a new request because
                                    // isList is false there.
                                    ArrayList<ZibitTalk> searchResultLifeTalks = new ArrayList<ZibitTalk>();
                                    if (resultSet.info.talks != null) {
                                        searchResultLifeTalks = (ArrayList<ZibitTalk>) resultSet.info.talks;
                                    }

                                    LifeTalkListFragment lifeTalkListFragment = new LifeTalkListFragment();
                                    String keyword = lifeTalkEditSearch
                                            .getText().toString();
                                    Bundle args = new Bundle();
                                    args.putBoolean("isSearch", true);
                                    args.putString("keyword", keyword);
                                    args.putString("nextRequestKey",
                                            resultSet.info.nextRequestKey);
                                    args.putParcelableArrayList("talks",
                                            searchResultLifeTalks);
                                    lifeTalkListFragment.setArguments(args);
                                    FragmentUtil.insertCenterFragment(
                                            getActivity()
                                                    .getSupportFragmentManager(),
                                            lifeTalkListFragment,
                                            "LIFETALKSEARCH" + keyword);
                                    // The text is read for the keyword before it is cleared here.
                                    lifeTalkEditSearch.setText("");

                                }
                            });

                }
                // Returning false leaves the key event to the EditText's default handling,
                // including for Enter.
                return false;
            }
        });

        return lifeTalkListRoot;
    }

    /**
     * Used by the my-post and search refreshes: it swaps in the new first page and cursor only
     * when talks came back, and it always stops the refresh indicator.
     */
    private ZibitAPI.ZibitAPIListener lifeTalksOnRefreshListener = new ZibitAPI.ZibitAPIListener() {
        @Override
        public void onError(int reuqestTag, String errorMessage, int errorCode, Exception ex) {
            lifeTalkListView.onRefreshComplete();
        }

        @Override
        public void onComplete(ZibitResultSet resultSet, int requestTag) {
            if (resultSet.info.talks != null) {
                nextRequestKey = resultSet.info.nextRequestKey;
                lifeTalks = resultSet.info.talks;
                // The adapter is non-null in these modes because onCreateView creates it whenever
                // isList is false.
                talkListAdapter.notifyDataSetChanged();
            }
            lifeTalkListView.onRefreshComplete();
        }
    };

    /**
     * Clears the query, hides the bar and overlay, and closes the keyboard; it is shared by the
     * cancel button and the category picks.
     */
    private void hideSearchWrapper() {

        lifeTalkEditSearch.setText("");
        lifeTalkSearchWrapper.setVisibility(View.GONE);
        lifeTalkTransparent.setVisibility(View.GONE);
        ZibitUtil.hideKeyboard(getActivity());
    }

    /**
     * Copies the arguments into fields; each key is read only if present, so missing keys keep the
     * field defaults.
     */
    private void init() {
        final Bundle args = getArguments();

        if (args != null) {

            if (args.containsKey("talks")) {
                ArrayList<ZibitTalk> talks = args
                        .getParcelableArrayList("talks");
                if (talks != null) {
                    // A null list from the bundle is ignored, so lifeTalks always keeps a non-null
                    // list.
                    this.lifeTalks = talks;
                }
            }
            if (args.containsKey("isMyPost")) {
                this.isMyPost = args.getBoolean("isMyPost", false);
            }

            if (args.containsKey("isSearch")) {
                this.isSearch = args.getBoolean("isSearch", false);
            }

            if (args.containsKey("nextRequestKey")) {
                this.nextRequestKey = args.getString("nextRequestKey");
            }

            if (args.containsKey("keyword")) {
                this.keyword = args.getString("keyword");
            }

            // Clearing the arguments means a later onCreateView on this instance keeps the current
            // fields, with pages added since, instead of reapplying the original page.
            args.clear();

        }
    }

    /**
     * True only for the main feed with nothing loaded yet, which is the one case where
     * onCreateView requests the first page itself.
     */
    private boolean isList() {
        return this.lifeTalks != null && this.isMyPost == false
                && this.isSearch == false && this.lifeTalks.size() == 0;
    }

    /**
     * Adapts lifeTalks to list rows; every count and lookup reads the outer field, so it follows
     * any replacement of the list.
     */
    private class TalkListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lifeTalks.size();
        }

        @Override
        public Object getItem(int position) {
            return lifeTalks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the talk ids from the server.
            return lifeTalks.get(position).id;
        }

        /**
         * Shows the end-of-list image when the cursor is null. Otherwise it requests the next page
         * with the current cursor through the API that matches the mode, and addLifeTalkListener
         * appends the result.
         */
        private void loadItems(ZibitAPI.ZibitAPIListener listner) {
            GZLog.d("nextRequestKey " + nextRequestKey);
            GZLog.d("load list items!!!!");
            // The only caller passes addLifeTalkListener, so in practice a null cursor alone ends
            // paging.
            if (nextRequestKey == null && listner == addLifeTalkListener) {
                endContentWaiting.setVisibility(View.GONE);
                endContentImage.setVisibility(View.VISIBLE);

            } else {
                if (isMyPost) {
                    asyncApi.talkMyPost(pref.account.user.id,
                            LIFE_TALK_REQUEST_COUNT,
                            LIFE_TALK_BOARD_ID, nextRequestKey,
                            addLifeTalkListener);
                } else if (isSearch) {
                    asyncApi.talkSearch(keyword, LIFE_TALK_REQUEST_COUNT,
                            LIFE_TALK_BOARD_ID, nextRequestKey,
                            addLifeTalkListener);
                } else {
                    // Main feed pages keep the currently selected headerType.
                    asyncApi.talk(LIFE_TALK_REQUEST_COUNT,
                            LIFE_TALK_BOARD_ID, nextRequestKey,
                            headerType, addLifeTalkListener);
                }
            }


        }

        /**
         * Sets the icon and title for the four category types; other types leave both resource ids
         * at 0 and the views unchanged.
         */
        private void setTalkCategory(int type, ImageView imageView,
                                     TextView textView) {
            int imageResourceId = 0;
            int textResourceId = 0;

            switch (type) {
                case TALK_HEADER_TYPE_LIFE:
                    imageResourceId = R.drawable.lounge_life;
                    textResourceId = R.string.TALK_HEADER_TYPE_LIFE;
                    break;
                case TALK_HEADER_TYPE_INFO:
                    imageResourceId = R.drawable.lounge_info;
                    textResourceId = R.string.TALK_HEADER_TYPE_INFO;
                    break;
                case TALK_HEADER_TYPE_HUMOR:
                    imageResourceId = R.drawable.lounge_humor;
                    textResourceId = R.string.TALK_HEADER_TYPE_HUMOR;
                    break;
                case TALK_HEADER_TYPE_QUESTION:
                    imageResourceId = R.drawable.lounge_question;
                    textResourceId = R.string.TALK_HEADER_TYPE_QUESTION;
                    break;
            }
            if (imageResourceId == 0 || textResourceId == 0) {

            } else {
                imageView.setImageResource(imageResourceId);
                textView.setText(textResourceId);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused, so every field below is set again on each bind,
            // including the hidden or shown state.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_talk_item,
                        parent, false);

            }
            // Binding any of the last five rows asks for more: with 33 talks, positions 28 to 32
            // each call loadItems on every bind. The footer gets the background of index size,
            // which is the next position in the row color pattern, and shows the spinner.
            if (position >= lifeTalks.size() - 5) {
                endContentRoot.setBackgroundColor(ZibitUtil
                        .getTalkColorableBackground(lifeTalks.size()));
                endContentImage.setVisibility(View.GONE);
                endContentWaiting.setVisibility(View.VISIBLE);
                loadItems(addLifeTalkListener);
            }
            ImageView ivProfile = (ImageView) convertView
                    .findViewById(R.id.talkItemMyPicture);
            RelativeLayout talkCategoryWrapper = (RelativeLayout) convertView
                    .findViewById(R.id.talkCategoryWrapper);

            ZibitTalk zibitTalk = (ZibitTalk) getItem(position);

            // Posts of type none, give or trade get no category label; all other types go through
            // setTalkCategory.
            if (zibitTalk.headerType == TALK_HEADER_TYPE_NONE || zibitTalk.headerType == TALK_HEADER_TYPE_GIVE
                    || zibitTalk.headerType == TALK_HEADER_TYPE_TRADE) {
                talkCategoryWrapper.setVisibility(View.GONE);

            } else {
                ImageView talkCategoryIcon = (ImageView) convertView
                        .findViewById(R.id.talkCategoryIcon);
                TextView talkCategoryTitle = (TextView) convertView
                        .findViewById(R.id.talkCategoryTitle);

                setTalkCategory(zibitTalk.headerType, talkCategoryIcon,
                        talkCategoryTitle);
                talkCategoryWrapper.setVisibility(View.VISIBLE);

            }

            // Without a writer photo, a default profile image chosen from the writer id is shown.
            // Otherwise the thumbnail is loaded with rounded corners, showing that same default
            // image while it loads.
            if (zibitTalk.writer.photo == null) {
                ivProfile
                        .setImageResource(ZibitUtil
                                .getColorfulRoundedProfileDefaultImage(zibitTalk.writer.id));
            } else {

                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(
                                ZibitUtil
                                        .getColorfulRoundedProfileDefaultImage(zibitTalk.writer.id))
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .displayer(
                                new RoundedBitmapDisplayer(getResources()
                                        .getDimensionPixelSize(R.dimen.px_78),
                                        0)).build();
                imageLoader.displayImage(
                        zibitTalk.writer.photo
                                .getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_THUMBNAIL), ivProfile,
                        options);
            }

            TextView tvNickname = (TextView) convertView
                    .findViewById(R.id.talkItemMyName);
            TextView tvLifeTalkText = (TextView) convertView
                    .findViewById(R.id.zibit_item_item_name);
            ImageView ivLifeTalk = (ImageView) convertView
                    .findViewById(R.id.zibit_item_item_img);
            TextView tvLifeTalkLikeCount = (TextView) convertView
                    .findViewById(R.id.talkItemGoodCount);
            TextView tvLifeTalkCommentCount = (TextView) convertView
                    .findViewById(R.id.talkItemReplyCount);

            TextView talkItemMyLevel = (TextView) convertView
                    .findViewById(R.id.talkItemMyLevel);

            tvNickname.setText(zibitTalk.writer.nickname);
            talkItemMyLevel.setText(getString(R.string.USERINFO_LEVEL,
                    zibitTalk.writer.level));
            tvLifeTalkText.setText(zibitTalk.text);
            tvLifeTalkLikeCount.setText(zibitTalk.likeCount + "");
            tvLifeTalkCommentCount.setText(zibitTalk.commentCount + "");

            // The row background comes from the position, giving the alternating row colors that
            // the footer continues.
            convertView.setBackgroundColor(ZibitUtil
                    .getTalkColorableBackground(position));

            ViewGroup.LayoutParams layoutParams = ivLifeTalk
                    .getLayoutParams();

            ivLifeTalk.setLayoutParams(layoutParams);
            // Posts without a photo are set to transparent, so a recycled view does not keep the
            // previous post's image.
            if (zibitTalk.photo != null) {
                imageLoader.displayImage(
                        zibitTalk.photo.getUrl(ZibitPhoto.Type.PHOTO_DATA_TYPE_MEDIUM),
                        ivLifeTalk, lifeTalkListViewDisplayImageOptions);
            } else {
                ivLifeTalk.setImageResource(android.R.color.transparent);
            }
            // The talk is stored on the view so the click handler opens the talk bound at click
            // time, even after the row has been recycled.
            ivLifeTalk.setTag(zibitTalk);
            ivLifeTalk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // checkLogin returning false stops the navigation; otherwise the talk is
                    // passed to a detail fragment tagged with the talk id.
                    if (ZibitUtil.checkLogin(getActivity()) == false) {
                        return;

                    }
                    ZibitTalk zibitTalk = (ZibitTalk) v.getTag();
                    LifeTalkDetailFragment lifeTalkDetailFragment = new LifeTalkDetailFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("talk", zibitTalk);
                    lifeTalkDetailFragment.setArguments(args);
                    FragmentUtil
                            .insertCenterFragment(
                                    getActivity()
                                            .getSupportFragmentManager(),
                                    lifeTalkDetailFragment,
                                    "LifeTalkDetail"
                                            + zibitTalk.id);

                }
            });
            return convertView;
        }

    }
}
