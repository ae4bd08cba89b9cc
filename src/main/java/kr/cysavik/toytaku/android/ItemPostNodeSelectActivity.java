/*
 * Lets the user choose a brand, a model name or up to five tags, either by browsing a node tree
 * fetched level by level or by typing a search, and hands the choice back through the activity
 * result. The "type" intent extra sets the mode in onCreate. Browsing goes through
 * requestNodeListInfo, which pushes the list it replaces onto nodeListStack so the back row can
 * pop it. Every edit of the search field goes through requestSearch, which switches to the search
 * list and drops any reply whose keyword is no longer the one being searched. Brand and model
 * picks end the activity at once with a "node" extra, while tag picks go through addTagNode into
 * tagNodes, which setItemTags and populateViews redraw as removable buttons in wrapped rows, and
 * the done button returns them as "nodes". Both adapters read the activity's list fields directly,
 * so each list change must be followed by notifyDataSetChanged.
 */
package kr.cysavik.toytaku.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kr.cysavik.toytaku.android.protocol.ZibitAPI;
import kr.cysavik.toytaku.android.protocol.ZibitNode;
import kr.cysavik.toytaku.android.protocol.ZibitResultSet;
import kr.cysavik.toytaku.android.utils.ZibitPref;
import kr.cysavik.toytaku.android.utils.ZibitUtil;
import kr.cysavik.toytaku.util.GZLog;

/**
 * Only one of the browse list and the search list is visible at a time; setSearchViewMode flips
 * between them, and the server callbacks write the shared list fields below.
 */
public class ItemPostNodeSelectActivity extends Activity {
    ListView postItemNodeSelectNodeListView;
    ListView postItemNodeSelectSearchResultListView;
    NodeListAdapter nodeListAdapter;
    SearchResultNodeListAdapter searchResultNodeListAdapter;
    EditText postItemNodeSelectSearchEditText;
    LinearLayout postItemNodeSelectNodeListViewBackButton;
    Button postItemNodeSelectSearchCancelButton;
    LinearLayout postItemNodeSelectSearchCancelButtonLayout;
    ImageButton itemPostNodeSelectCancelButton;
    ImageButton itemPostNodeSelectDoneButton;

    /**
     * List shown by NodeListAdapter while browsing; each successful requestNodeListInfo replaces
     * it, and the back row restores it from nodeListStack.
     */
    List<ZibitNode> currentNodeList;
    /**
     * Main search results; SearchResultNodeListAdapter lists these first and shows no rows at all
     * while this is null, even if suggestions remain in naverSearchResultNodeList.
     */
    List<ZibitNode> searchResultNodeList;
    /**
     * Name-only suggestion nodes from the second search made in model mode, listed after
     * searchResultNodeList.
     */
    List<ZibitNode> naverSearchResultNodeList;
    TextView itemPostNodeSelectTitleTextView;
    /**
     * Tags picked so far, in pick order; may be replaced by the list passed in the "nodes" extra,
     * and is returned as "nodes" by the done button.
     */
    ArrayList<ZibitNode> tagNodes;
    LinearLayout postItemNodeSelectTagsLayout;
    LinearLayout postItemNodeSelectTagsView;

    /**
     * Limit checked by addTagNode before each add; tags passed in through the intent are shown
     * without this check.
     */
    private static final int MAX_TAG_COUNT = 5;
    private LayoutInflater inflater;
    /**
     * Indexed by nodeType, so the NodeSelectType constants below must stay 0 to 3 in this order;
     * the chosen string is sent as the search type. Inside onCreate a local of the same name
     * shadows this field.
     */
    private String[] typeStr = new String[]{"all","brand","model","tag"};
    public static final int NodeSelectTypeAll = 0;
    public static final int NodeSelectTypeBrand = 1;
    public static final int NodeSelectTypeModel = 2;
    public static final int NodeSelectTypeTag = 3;

    /**
     * Stays model when the intent carries no recognised "type" extra.
     */
    private int nodeType = NodeSelectTypeModel;
    private int categoryId = 0;
    /**
     * Set false when a search starts and true when its main results arrive; the suggestion
     * callback stores its list only once this is true.
     */
    private boolean zibitSearchCompleted = false;
    /**
     * Keyword of the newest search; callbacks compare their own keyword with it to discard replies
     * to older keywords, and null makes them discard all pending replies.
     */
    private String searchingKeyword = null;
    /**
     * Stays null when the preference read in onCreate is "no", and then no suggestion request is
     * made.
     */
    private String naverSearchUrl = null;
    /**
     * Lists of the levels above the current one, the last entry being the direct parent level;
     * checkBackButton shows the back row whenever it is non-empty.
     */
    ArrayList<List<ZibitNode>> nodeListStack;

    /**
     * Creates the stack and the tag list up front so neither is null when onCreate or a click
     * handler first touches them.
     */
    public ItemPostNodeSelectActivity() {
        super();
        nodeListStack = new ArrayList<List<ZibitNode>>();
        tagNodes = new ArrayList<ZibitNode>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_post_node_select);
        inflater = LayoutInflater.from(this);

        ZibitPref pref = ZibitPref.getInstance();
        // Any value other than "no", compared ignoring case, enables the model-name suggestion
        // search by loading its URL.
        if (!pref.getNaverSearchNo().toLowerCase().equals("no")) {
            naverSearchUrl = pref.getNaverSearchUrl();
        }

        // 레이아웃 항목들 리스너 등록
        itemPostNodeSelectTitleTextView = (TextView)findViewById(R.id.itemPostNodeSelectTitleTextView);

        // Cancel finishes without setting a result, so tag changes made here are not returned.
        itemPostNodeSelectCancelButton = (ImageButton)findViewById(R.id.itemPostNodeSelectCancelButton);
        itemPostNodeSelectCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        itemPostNodeSelectDoneButton = (ImageButton)findViewById(R.id.itemPostNodeSelectDoneButton);
        // The done button is hidden in brand and model modes; in tag mode it returns the whole tag
        // list, even an empty one. Other modes finish with no result set, so the caller sees the
        // default canceled result.
        itemPostNodeSelectDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nodeType == NodeSelectTypeTag) {
                    // 선택된 태그가 있을 수도 있는 상태이므로 리절트에 선택된 태그 정보를 넣어준다.
                    Intent resultIntent = new Intent();
                    resultIntent.putParcelableArrayListExtra("nodes", tagNodes);
                    setResult(RESULT_OK, resultIntent);
                }
                finish();
            }
        });

        postItemNodeSelectSearchCancelButtonLayout = (LinearLayout)findViewById(R.id.postItemNodeSelectSearchCancelButtonLayout);
        postItemNodeSelectSearchCancelButton = (Button)findViewById(R.id.postItemNodeSelectSearchCancelButton);
        // Clearing the text fires afterTextChanged with an empty string, so requestSearch already
        // leaves search mode and forgets searchingKeyword; the calls that follow then hide the
        // cancel row and the keyboard.
        postItemNodeSelectSearchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postItemNodeSelectSearchEditText.setText(null);
                setSearchViewMode(false);
                postItemNodeSelectSearchCancelButtonLayout.setVisibility(View.GONE);
                ZibitUtil.hideKeyboard(ItemPostNodeSelectActivity.this);
            }
        });

        postItemNodeSelectSearchEditText = (EditText)findViewById(R.id.postItemNodeSelectSearchEditText);
        postItemNodeSelectSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                requestSearch(keyword);
            }
        });
        postItemNodeSelectSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter is consumed, on key down and on other key actions alike, so the field
                // never handles it itself. Other keys, Back among them, are passed on.
                boolean retValue = keyCode == KeyEvent.KEYCODE_ENTER;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // 검색 결과 중에서 이름이 같은 것을 찾아보고, 만일 있으면 그걸 선택한 것으로, 없으면 직접 입력
                        String keyword = postItemNodeSelectSearchEditText.getText().toString();
                        if (keyword != null && !keyword.equals("")) {
                            ZibitNode selectedNode = null;
                            // Only searchResultNodeList is checked, with a case-sensitive exact
                            // match; suggestion rows are never matched, so typing a suggested name
                            // builds a new name-only node.
                            if (searchResultNodeList != null) {
                                // 결과 중에서 이름이 일치하는 것이 있는지 찾아본다.
                                for (int i=0;i<searchResultNodeList.size();i++) {
                                    ZibitNode searchNode = searchResultNodeList.get(i);
                                    if (keyword.equals(searchNode.name)) {
                                        // 이 걸 선택한 것으로 친다.
                                        selectedNode = searchNode;
                                        break;
                                    }
                                }
                            }
                            // With no match, a node carrying only the typed name lets free text be
                            // returned as a brand or model, or be added as a tag.
                            if (selectedNode == null) {
                                selectedNode = new ZibitNode();
                                selectedNode.name = keyword;
                            }
                            //기존의 태크 입력값을 위해 처리 그다음 그냥 입력의 경우를 위해 처리함.
                            if (nodeType == NodeSelectTypeTag) {
                                addTagNode(selectedNode);
                                // addTagNode already clears the field on success, which also
                                // leaves search mode; repeating it here makes a refused tag return
                                // to the browse list too, though the typed text stays.
                                setSearchViewMode(false);
                                postItemNodeSelectSearchCancelButtonLayout.setVisibility(View.GONE);
                                ZibitUtil.hideKeyboard(ItemPostNodeSelectActivity.this);
                            }
                            else if (nodeType == NodeSelectTypeBrand || nodeType == NodeSelectTypeModel) {
                                finishWithNode(selectedNode);
                            }
                        }
                    } else {
                        retValue = false;
                    }
                }
                return retValue;
            }
        });

        searchResultNodeListAdapter = new SearchResultNodeListAdapter();
        postItemNodeSelectSearchResultListView = (ListView)findViewById(R.id.postItemNodeSelectSearchResultListView);
        postItemNodeSelectSearchResultListView.setAdapter(searchResultNodeListAdapter);
        postItemNodeSelectSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The two lists act as one: the first searchResultSize rows are main results and
                // the rest are suggestions. With 3 results and 2 suggestions, position 4 maps to
                // suggestion index 4 - 3 = 1; a position past both lists does nothing.
                int searchResultSize = 0;
                int naverResultSize = 0;
                if (searchResultNodeList != null) {
                    searchResultSize = searchResultNodeList.size();
                }
                if (naverSearchResultNodeList != null) {
                    naverResultSize = naverSearchResultNodeList.size();
                }

                if (position < searchResultSize) {
                    ZibitNode selectedNode = searchResultNodeList.get(position);
                    if (nodeType == NodeSelectTypeTag) {
                        addTagNode(selectedNode);
                        setSearchViewMode(false);
                        postItemNodeSelectSearchCancelButtonLayout.setVisibility(View.GONE);
                        ZibitUtil.hideKeyboard(ItemPostNodeSelectActivity.this);
                    } else if (nodeType == NodeSelectTypeBrand || nodeType == NodeSelectTypeModel) {
                        finishWithNode(selectedNode);
                    }
                } else if ((position - searchResultSize) < naverResultSize) {
                    ZibitNode selectedNode = naverSearchResultNodeList.get(position - searchResultSize);
                    if (nodeType == NodeSelectTypeTag) {
                        addTagNode(selectedNode);
                        setSearchViewMode(false);
                        postItemNodeSelectSearchCancelButtonLayout.setVisibility(View.GONE);
                        ZibitUtil.hideKeyboard(ItemPostNodeSelectActivity.this);
                    } else if (nodeType == NodeSelectTypeBrand || nodeType == NodeSelectTypeModel) {
                        finishWithNode(selectedNode);
                    }
                }
            }
        });

        nodeListAdapter = new NodeListAdapter();
        postItemNodeSelectNodeListView = (ListView)findViewById(R.id.postItemNodeSelectNodeListView);
        postItemNodeSelectNodeListView.setAdapter(nodeListAdapter);
        postItemNodeSelectNodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null list, or a position outside the current list, is ignored.
                if (currentNodeList != null) {
                    if (currentNodeList.size() > position) {
                        ZibitNode selectedNode = currentNodeList.get(position);
                        // isTerminal 0 marks an inner node, and clicking it loads its children
                        // instead of selecting it; any other value is treated as selectable.
                        if (selectedNode.isTerminal == 0) {
                            // go sub
                            requestNodeListInfo(selectedNode);
                        }
                        else {
                            // select
                            if (nodeType == NodeSelectTypeTag) {
                                addTagNode(selectedNode);
                                setSearchViewMode(false);
                                postItemNodeSelectSearchCancelButtonLayout.setVisibility(View.GONE);
                                ZibitUtil.hideKeyboard(ItemPostNodeSelectActivity.this);
                            }
                            else if (nodeType == NodeSelectTypeBrand || nodeType == NodeSelectTypeModel) {
                                finishWithNode(selectedNode);
                            }
                        }
                    }
                }
            }
        });

        postItemNodeSelectTagsLayout = (LinearLayout)findViewById(R.id.postItemNodeSelectTagsLayout);
        postItemNodeSelectTagsView = (LinearLayout)findViewById(R.id.postItemNodeSelectTagsView);

        postItemNodeSelectNodeListViewBackButton = (LinearLayout)findViewById(R.id.postItemNodeSelectNodeListViewBackButton);
        postItemNodeSelectNodeListViewBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the parent level back into view, and with an empty stack the list is
                // cleared instead. The popped list is not kept, so going down again fetches it
                // anew.
                int stackSize = nodeListStack.size();
                if (stackSize > 0) {
                    List<ZibitNode> prevNodeList = nodeListStack.remove(stackSize - 1);
                    currentNodeList = prevNodeList;
                }
                else {
                    currentNodeList = null;
                }
                nodeListAdapter.notifyDataSetChanged();
                checkBackButton();
            }
        });

        // 인텐트로 타입 정보 받아서...
        Intent requestIntent = getIntent();
        if (requestIntent != null) {
            // Only "brand", "tag" and "model" are recognised; for anything else the layout stays
            // as inflated while nodeType keeps its model default.
            String typeStr = requestIntent.getStringExtra("type");
            if (typeStr != null) {
                if (typeStr.equals("brand")) {
                    nodeType = NodeSelectTypeBrand;
                    itemPostNodeSelectTitleTextView.setText(getString(R.string.MAKER_SELECT_VIEW_TITLE));
                    postItemNodeSelectSearchEditText.setHint(R.string.POST_MAKER_DIRECT_INPUT_PLACEHOLDER);
                    postItemNodeSelectTagsLayout.setVisibility(View.GONE);
                    itemPostNodeSelectDoneButton.setVisibility(View.GONE);
                } else if (typeStr.equals("tag")) {
                    nodeType = NodeSelectTypeTag;
                    itemPostNodeSelectTitleTextView.setText(getString(R.string.TAG_SELECT_VIEW_TITLE));
                    postItemNodeSelectSearchEditText.setHint(R.string.POST_TAG_DIRECT_INPUT_PLACEHOLDER);
                    // Tag mode starts from the tags the caller passed, so the done button returns
                    // them too unless the user removes them.
                    ArrayList<ZibitNode> nodes = requestIntent.getParcelableArrayListExtra("nodes");
                    if (nodes != null) {
                        tagNodes = nodes;
                        setItemTags(postItemNodeSelectTagsView, tagNodes, getResources().getDimensionPixelSize(R.dimen.px_3), getResources().getDimensionPixelSize(R.dimen.px_30));
                    }
                } else if (typeStr.equals("model")) {
                    nodeType = NodeSelectTypeModel;
                    itemPostNodeSelectTitleTextView.setText(getString(R.string.MODEL_NAME_SELECT_VIEW_TITLE));
                    postItemNodeSelectSearchEditText.setHint(getString(R.string.POST_MODEL_NAME_DIRECT_INPUT_PLACEHOLDER));
                    postItemNodeSelectTagsLayout.setVisibility(View.GONE);
                    // Model mode never browses: the search list replaces the node list from the
                    // start, and no root list is requested below.
                    postItemNodeSelectNodeListView.setVisibility(View.GONE);
                    postItemNodeSelectSearchResultListView.setVisibility(View.VISIBLE);
                    itemPostNodeSelectDoneButton.setVisibility(View.GONE);
                }
            }
            // A missing extra gives category 0; in model mode requestSearch overwrites this with 0
            // before each search anyway.
            categoryId = requestIntent.getIntExtra("categoryId", 0);
        }

        // Loads the root level (parent id 0) for the two browsable modes; the reply becomes
        // currentNodeList without touching the stack.
        if (nodeType == NodeSelectTypeBrand || nodeType == NodeSelectTypeTag) {
            requestNodeListInfo(null);
        }
    }

    /**
     * A null node finishes without setting a result, so the caller gets the default canceled
     * result.
     */
    public void finishWithNode(ZibitNode retNode) {
        if (retNode != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("node", retNode);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * Entering search mode hides every browse widget. Leaving it drops the main results, which
     * empties the search list because its adapter counts nothing while searchResultNodeList is
     * null. Browse widgets come back only in brand and tag modes, since model mode has none.
     */
    public void setSearchViewMode(boolean searching) {
        if (searching) {
            postItemNodeSelectSearchCancelButtonLayout.setVisibility(View.VISIBLE);
            postItemNodeSelectSearchResultListView.setVisibility(View.VISIBLE);
            postItemNodeSelectNodeListView.setVisibility(View.GONE);
            postItemNodeSelectNodeListViewBackButton.setVisibility(View.GONE);
            postItemNodeSelectTagsLayout.setVisibility(View.GONE);
        }
        else {
            searchResultNodeList = null;
            searchResultNodeListAdapter.notifyDataSetChanged();
            if (nodeType == NodeSelectTypeBrand) {
                postItemNodeSelectSearchResultListView.setVisibility(View.GONE);
                postItemNodeSelectNodeListView.setVisibility(View.VISIBLE);
                checkBackButton();
            }
            else if (nodeType == NodeSelectTypeTag) {
                postItemNodeSelectSearchResultListView.setVisibility(View.GONE);
                postItemNodeSelectNodeListView.setVisibility(View.VISIBLE);
                postItemNodeSelectTagsLayout.setVisibility(View.VISIBLE);
                checkBackButton();
            }
        }
    }

    /**
     * An empty or null keyword leaves search mode. Otherwise the main search is sent, and in model
     * mode with a configured URL a suggestion search is sent beside it. Each reply is applied only
     * while its keyword still equals searchingKeyword.
     */
    public void requestSearch(final String searchKeyword) {
        if (searchKeyword != null && searchKeyword.length() != 0) {
            setSearchViewMode(true);

            GZLog.i(String.format("searching = %s", searchKeyword));

            zibitSearchCompleted = false;
            searchingKeyword = searchKeyword;

            // Model searches always run with category 0, whatever the intent passed, and the field
            // keeps that 0 afterwards.
            if (nodeType == NodeSelectTypeModel) {
                categoryId = 0;
            }

            ZibitAPI api = new ZibitAPI();
            api.search_info(typeStr[nodeType], categoryId, 0, searchKeyword, new ZibitAPI.ZibitAPIListener() {
                @Override
                public void onComplete(ZibitResultSet resultSet, int requestTag) {
                    // Typing "ab" then "abc" sends two requests; if the "ab" reply arrives last it
                    // fails this check and leaves the "abc" results in place.
                    if (searchKeyword.equals(searchingKeyword)) {
                        GZLog.i(String.format("zibit searched = %s", searchKeyword));

                        zibitSearchCompleted = true;

                        // Replaces rather than merges; onError below leaves the lists as they are,
                        // so a failed search keeps the previous keyword's rows.
                        searchResultNodeList = resultSet.info.nodes;
                        searchResultNodeListAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(int requestTag, String errorMessage, int errorCode, Exception exception) {

                }
            });

            if (nodeType == NodeSelectTypeModel) {
                if (naverSearchUrl != null) {
                    api.search_naver_model_name(naverSearchUrl, searchKeyword, new ZibitAPI.ZibitAPIListener() {
                        @Override
                        public void onComplete(ZibitResultSet resultSet, int requestTag) {
                            if (searchKeyword.equals(searchingKeyword)) {
                                GZLog.i(String.format("zibit searched = %s", searchKeyword));

                                // The raw reply text is parsed into plain strings, and each is
                                // wrapped as a node with only a name, so picking one returns or
                                // adds a name-only node.
                                List<String> naverResultList = ZibitUtil.parseNaverSuggestions(resultSet._resultString);
                                if (naverResultList.size() > 0) {
                                    ArrayList<ZibitNode> nodeArrayList = new ArrayList<ZibitNode>();
                                    for (String word : naverResultList) {
                                        ZibitNode node = new ZibitNode();
                                        node.name = word;
                                        nodeArrayList.add(node);
                                    }

                                    // Suggestions are stored only once the main search for this
                                    // same keyword has completed; when they come back before it,
                                    // they are not kept.
                                    if (zibitSearchCompleted) {
                                        naverSearchResultNodeList = nodeArrayList;
                                        searchResultNodeListAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // An empty suggestion reply clears suggestions left from an
                                    // earlier keyword, under the same completion condition.
                                    if (zibitSearchCompleted) {
                                        naverSearchResultNodeList = null;
                                        searchResultNodeListAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(int requestTag, String errorMessage, int errorCode, Exception exception) {

                        }
                    });
                }
            }
        }
        else {
            // Nulling searchingKeyword makes every reply still in flight fail its keyword check.
            setSearchViewMode(false);
            searchingKeyword = null;
        }
    }

    /**
     * A null parent means the root, sent as id 0. The reply pushes the list it replaces onto
     * nodeListStack, so each successful call goes one level deeper.
     */
    public void requestNodeListInfo(ZibitNode parentNode) {
        int id = 0;
        if (parentNode != null) {
            id = parentNode.id;
        }

        // 해당 id 에 포함된 id, name 을 가져온다
        ZibitAPI api = new ZibitAPI(this);
        api.search_info(typeStr[nodeType], categoryId, id, null, new ZibitAPI.ZibitAPIListener() {
            @Override
            public void onComplete(ZibitResultSet resultSet, int requestTag) {
                // 기존리스트를 스택에 넣는다.
                if (currentNodeList != null) {
                    // Nothing is pushed on the first load, while currentNodeList is still null, so
                    // the stack size equals how many levels below the root the user is.
                    nodeListStack.add(currentNodeList);
                }

                currentNodeList = resultSet.info.nodes;
                nodeListAdapter.notifyDataSetChanged();
                checkBackButton();
            }

            @Override
            public void onError(int requestTag, String errorMessage, int errorCode, Exception exception) {
                // On failure the current list and the stack stay as they were.
                Toast.makeText(ItemPostNodeSelectActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The back row shows only while there is a level to return to, and after each level change the
     * list is scrolled back to its first row.
     */
    public void checkBackButton() {
        if (nodeListStack.size() == 0) {
            postItemNodeSelectNodeListViewBackButton.setVisibility(View.GONE);
        }
        else {
            postItemNodeSelectNodeListViewBackButton.setVisibility(View.VISIBLE);
        }
        postItemNodeSelectNodeListView.setSelectionAfterHeaderView();
    }

    /**
     * Refuses once MAX_TAG_COUNT tags are held. A node with id 0 is a duplicate when a held tag
     * has the same name; any other node is a duplicate only when a held tag has the same id. With
     * a held tag {id 7, "robot"}, a node {id 0, "robot"} is refused by name, while {id 9, "robot"}
     * is accepted because only ids are compared.
     */
    private void addTagNode(ZibitNode node) {
        if (tagNodes.size() < MAX_TAG_COUNT) {
            boolean alreadySelected = false;
            for (int i=0;i<tagNodes.size();i++) {
                ZibitNode tagNode = tagNodes.get(i);
                if (node.id == 0) {
                    if (tagNode.name != null && tagNode.name.equals(node.name)) {
                        alreadySelected = true;
                        break;
                    }
                } else {
                    if (node.id == tagNode.id) {
                        alreadySelected = true;
                        break;
                    }
                }
            }
            if (alreadySelected == false) {
                // Clearing the field before adding fires afterTextChanged, which leaves search
                // mode; the rows are then rebuilt with the new tag.
                postItemNodeSelectSearchEditText.setText("");
                tagNodes.add(node);
                setItemTags(postItemNodeSelectTagsView, tagNodes, getResources().getDimensionPixelSize(R.dimen.px_3), getResources().getDimensionPixelSize(R.dimen.px_30));
            } else {
                Toast.makeText(this, R.string.POST_ERROR_MESSAGE_TAG_ALREADY_SELECTED, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.POST_ERROR_MESSAGE_TAG_EXCEED_MAX_COUNT, MAX_TAG_COUNT), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty list hides the tag area but keeps its space. Otherwise one button is built per
     * named tag, each holding its node as its view tag, and populateViews arranges them in rows;
     * tags with empty names stay in the list but get no button.
     */
    private void setItemTags(LinearLayout layoutItemTags, List<ZibitNode> tagNodes, int minSpacingInPixel, int goodSpacingInPixel) {
        if (tagNodes == null || tagNodes.size() == 0) {
            layoutItemTags.setVisibility(View.INVISIBLE);
        }
        else {
            layoutItemTags.setVisibility(View.VISIBLE);
            // 기존 자식들은 제거한다.
            if (layoutItemTags.getChildCount() > 0) {
                layoutItemTags.removeAllViews();
            }

            // 새롭게 생성해서 붙여준다.
            LinearLayout.LayoutParams tagButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagButtonLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.px_20);
            tagButtonLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.px_14);

            int padding10 = getResources().getDimensionPixelSize(R.dimen.px_10);
            List<View> tagButtonList = new ArrayList<View>();

            for (int i = 0; i < tagNodes.size(); i++) {
                ZibitNode tagNode = tagNodes.get(i);
                String tagName = tagNode.name;
                if (!TextUtils.isEmpty(tagName)) {
                    final Button tagButton = new Button(this);
                    tagButton.setText(tagName);
                    tagButton.setTag(tagNode);
                    tagButton.setTextColor(getResources().getColor(android.R.color.white));
                    tagButton.setTypeface(null, Typeface.BOLD);
                    tagButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
                    tagButton.setBackgroundColor(Color.parseColor("#B4B4B4"));
                    tagButton.setInputType(InputType.TYPE_CLASS_TEXT);
                    tagButton.setPadding(padding10, 0, padding10, 0);
                    tagButton.setLayoutParams(tagButtonLayoutParams);
                    // Clicking a button removes its own node from the activity's tag list and
                    // redraws all buttons.
                    tagButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 아이템을 지워준다
                            for (int i = 0; i < ItemPostNodeSelectActivity.this.tagNodes.size(); i++) {
                                ZibitNode tagNode = ItemPostNodeSelectActivity.this.tagNodes.get(i);
                                // Compared by reference, so only the very node this button was
                                // built for is removed; if that node is no longer held, nothing
                                // happens.
                                if (v.getTag() == tagNode) {
                                    ItemPostNodeSelectActivity.this.tagNodes.remove(v.getTag());
                                    setItemTags(postItemNodeSelectTagsView, ItemPostNodeSelectActivity.this.tagNodes, getResources().getDimensionPixelSize(R.dimen.px_3), getResources().getDimensionPixelSize(R.dimen.px_30));

                                    return;
                                }
                            }
                        }
                    });

                    tagButtonList.add(tagButton);
                }
            }

            populateViews(layoutItemTags, tagButtonList, this);
        }
    }

    /**
     * Rows wrap by a running sum of button widths. Each button is measured unconstrained and put
     * in its own horizontal wrapper; once the sum reaches maxWidth, the current row is closed and
     * that button starts the next one. With maxWidth 600 and buttons 250, 250 and 200 wide, the
     * third brings the sum to 700, so the first row holds two buttons and the second starts with
     * the third.
     */
    private void populateViews(LinearLayout linearLayout, List<View> views, Context context) {
        linearLayout.removeAllViews();

        // 남은 길이
        int maxWidth = ZibitPref.getInstance().getDeviceWidth() - getResources().getDimensionPixelSize(R.dimen.px_120);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout newLL = new LinearLayout(context);
        newLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        newLL.setGravity(Gravity.LEFT);
        newLL.setOrientation(LinearLayout.HORIZONTAL);

        int widthSoFar = 0;

        for (int i = 0; i < views.size(); i++) {
            LinearLayout LL = new LinearLayout(context);
            LL.setOrientation(LinearLayout.HORIZONTAL);
            LL.setGravity(Gravity.LEFT);
            LL.setLayoutParams(new AbsListView.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            View view = views.get(i);
            // measure(0, 0) passes an unspecified spec, which gives the button's natural size
            // before it is attached.
            view.measure(0,0);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.px_20), getResources().getDimensionPixelSize(R.dimen.px_14), 0);
            LL.addView(view);
            LL.measure(0, 0);
            // Only the measured button width is added to this sum, not its margins.
            widthSoFar += view.getMeasuredWidth();

            if (widthSoFar >= maxWidth) {
                linearLayout.addView(newLL);

                newLL = new LinearLayout(context);
                newLL.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                newLL.setOrientation(LinearLayout.HORIZONTAL);
                newLL.setGravity(Gravity.LEFT);

                // The wrapper opens the new row at its own measured size, and the sum restarts
                // from that width.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LL.getMeasuredWidth(), LL.getMeasuredHeight());
                newLL.addView(LL, params1);
                widthSoFar = LL.getMeasuredWidth();
            } else {
                newLL.addView(LL);
            }
        }
        // Adds the last open row; with an empty views list this is a single empty row.
        linearLayout.addView(newLL);
    }

    /**
     * Reads currentNodeList directly; getItem and getItemId return placeholders because the click
     * handlers index the lists themselves.
     */
    public class NodeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return currentNodeList != null ? currentNodeList.size() : 0;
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

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_node_select, parent, false);
            }
            TextView nameTextView = (TextView)convertView.findViewById(R.id.listview_item_node_select_textview);
            ZibitNode node = currentNodeList.get(position);
            if (node != null) {
                nameTextView.setText(node.name);
            } else {
                nameTextView.setText("");
            }
            LinearLayout arrowLayout = (LinearLayout)convertView.findViewById(R.id.listview_item_node_select_arrow);
            // The arrow marks nodes that open a sublevel, and only isTerminal 1 hides it, whereas
            // the click handler descends only on 0.
            if (node.isTerminal == 1) {
                arrowLayout.setVisibility(View.INVISIBLE);
            } else {
                arrowLayout.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * The row count is main results plus suggestions, but zero whenever the main results are null.
     * For example, 3 results and 2 suggestions give 5 rows, an empty non-null result list with 2
     * suggestions gives 2, and a null result list gives 0.
     */
    public class SearchResultNodeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchResultNodeList != null ?
                    ( naverSearchResultNodeList != null ? searchResultNodeList.size() + naverSearchResultNodeList.size() : searchResultNodeList.size() )
                    : 0;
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
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_node_select, parent, false);
            }
            TextView nameTextView = (TextView)convertView.findViewById(R.id.listview_item_node_select_textview);
            int searchResultSize = 0;
            int naverResultSize = 0;
            if (searchResultNodeList != null) {
                searchResultSize = searchResultNodeList.size();
            }
            if (naverSearchResultNodeList != null) {
                naverResultSize = naverSearchResultNodeList.size();
            }
            if (position < searchResultSize) {
                ZibitNode node = searchResultNodeList.get(position);
                if (node != null) {
                    nameTextView.setText(node.name);
                } else {
                    nameTextView.setText("");
                }
            } else {
                if ((position - searchResultSize) < naverResultSize) {
                    ZibitNode node = naverSearchResultNodeList.get(position - searchResultSize);
                    if (node != null) {
                        nameTextView.setText(node.name);
                    } else {
                        nameTextView.setText("");
                    }
                } else {
                    // A position beyond both lists shows a blank row.
                    nameTextView.setText("");
                }
            }
            // Search rows are always picked directly and never opened, so the arrow is hidden on
            // every row.
            convertView.findViewById(R.id.listview_item_node_select_arrow).setVisibility(View.INVISIBLE);
            return convertView;
        }
    }
}
