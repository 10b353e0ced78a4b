/*
 * Shows the members of one circle, whose code arrives in the launching intent's extras, and lets
 * the user pick one. A refresh calls getFriendInfoList, which posts the code through FriendClient,
 * parses the reply with Gson and stores the result as the full list. onDataChange copies a list
 * into mFriendInfoList, which is the same list object the adapter reads. Typing in the search box
 * rebuilds the shown rows from the full list by matching characters of each member's memo. Tapping
 * a row hands that member to the static mCallBackListener and closes the screen, and onPause drops
 * that listener once the activity is finishing.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.FriendClient.FriendInfo;
import com.velvidex.vinew.httpClient.FriendClient.FriendType;
import com.velvidex.vinew.impl.OnFriendClickCallBackListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员列表
 */
public class CircleManListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>
{
    /** 圈子的编码 */
    public static final String CIRCLE_CODE_KEY = "CircleCode";

    /** 回调接口 */
    private static OnFriendClickCallBackListener mCallBackListener;

    /** 搜索框 */
    private EditText mSearchEdit;

    /** 友人列表 */
    private PullToRefreshListView mRefreshListView;

    /** 友人列表(全部) */
    private List<FriendInfo> mAllFriendInfoList = new ArrayList<FriendClient.FriendInfo>();

    /** 友人列表(经过过滤的) */
    private List<FriendInfo> mFriendInfoList = new ArrayList<FriendClient.FriendInfo>();

    /** 会员列表适配器 */
    private LinkManListAdapter mAdapter;

    /** 提示对话框 */
    private Toast mToast;

    /** 圈子的编码 */
    private String mCircleCode = "";

    /**
     * 静态函数
     * 
     * @param listener
     */
    public static void setOnCallBackListener(OnFriendClickCallBackListener listener) {
        // The listener is static, so it is shared by every instance until the screen closes;
        // whoever opens this screen must set it beforehand, or tapping a member does nothing.
        mCallBackListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化布局显示
        setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_linkman_list));
        // 初始化
        Bundle bundle = getIntent().getExtras();
        // Without this extra, mCircleCode stays the empty string, and that empty string is what
        // the refresh request sends.
        if (bundle != null && bundle.containsKey(CircleManListActivity.CIRCLE_CODE_KEY)) {
            mCircleCode = bundle.getString(CIRCLE_CODE_KEY);
        }
        // 添加搜索事件
        mSearchEdit = (EditText) findViewById(R.id.edit_search_linkman);
        // 添加搜索事件
        mSearchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering always starts from mAllFriendInfoList, so deleting characters widens
                // the result again instead of narrowing a list that was already filtered.
                List<FriendInfo> data = new ArrayList<FriendInfo>();
                // Spaces are stripped, so a query of only spaces becomes empty. With an empty
                // query the inner loop never runs, every member passes and the full list is shown.
                String searchText = mSearchEdit.getText().toString().replace(" ", "");
                for (int i = 0; i < mAllFriendInfoList.size(); i++) {
                    FriendInfo friendInfo = mAllFriendInfoList.get(i);
                    boolean isContain = true;
                    // A member matches only if each query character occurs somewhere in its memo,
                    // in any order and not necessarily next to each other. Once one character is
                    // missing, isContain stays false. For example, the query "ab" matches a memo
                    // "bca" but not "bcd".
                    for (int j = 0; j < searchText.length(); j++) {
                        String tmpText = searchText.substring(j, j + 1);
                        if (isContain && friendInfo.getMemo().indexOf(tmpText) != -1) {
                            isContain = true;
                        } else {
                            isContain = false;
                        }
                    }
                    if (isContain == true) {
                        data.add(friendInfo);
                    }
                }
                onDataChange(data);
            }
        });
        // 列表添加事件
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.linkman_list);
        // 显示列表
        ListView actualListView = mRefreshListView.getRefreshableView();
        // The adapter keeps this exact list object, so onDataChange must refill mFriendInfoList in
        // place rather than assign a new list, or the rows would stop updating.
        mAdapter = new LinkManListAdapter(mFriendInfoList);
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
        // 隐藏掉拉条
        View sideBar = findViewById(R.id.linkman_list_sideBar);
        sideBar.setVisibility(View.GONE);
        // 设置刷新事件
        mRefreshListView.setOnRefreshListener(this);
        // Nothing else starts the first load. Putting the list into its refreshing state calls
        // onRefresh, which issues the request.
        mRefreshListView.setRefreshing();
    }

    @Override
    protected void onPause() {
        // Kept while the screen is only paused or recreated, dropped as it closes, before the
        // caller resumes and may set it again.
        if (isFinishing()) {
            mCallBackListener = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 会员列表适配器
     */
    public class LinkManListAdapter extends BaseAdapter
    {
        /** 显示项对象 */
        private List<FriendInfo> mList;

        /** 图片选项 */
        private DisplayImageOptions mOptions;

        /**
         * 设置友人列表
         * 
         * @param friendInfoList
         */
        public LinkManListAdapter(List<FriendInfo> friendInfoList) {
            // The list is kept by reference, not copied, so changes made by onDataChange appear
            // after notifyDataSetChanged.
            mList = friendInfoList;
            // 初始化图片选项
            mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public FriendInfo getItem(int position) {
            // Returns null for any position at or past the end, which lets setData and onItemClick
            // treat that position as nothing to show or pick.
            return (mList == null || position >= getCount()) ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. onItemClick ignores the id and works from the position
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendItemHolder holder;
            // Rows are recycled. A new row is inflated and its holder stored as the tag only when
            // there is no old view; otherwise the holder in the tag is reused.
            if (convertView == null) {
                convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_linkman_list);
                holder = new FriendItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (FriendItemHolder) convertView.getTag();
            }
            FriendInfo friendInfo = getItem(position);
            holder.setData(friendInfo);
            return convertView;
        }

        /**
         * 列表项
         */
        class FriendItemHolder
        {
            private TextView listDivider;
            private ImageView linkManImg;
            private TextView linkManName;

            public FriendItemHolder(View convertView) {
                listDivider = (TextView) convertView.findViewById(R.id.list_divider);
                linkManImg = (ImageView) convertView.findViewById(R.id.linkman_img);
                linkManName = (TextView) convertView.findViewById(R.id.linkman_name);
            }

            /**
             * 设置数据
             * 
             * @param friendInfo
             */
            public void setData(FriendInfo friendInfo) {
                // 判断非空
                if (friendInfo != null) {
                    // 标题为"1"表示群主
                    if (friendInfo.getTitle().equals("1")) {
                        listDivider.setText("群主");
                        listDivider.setVisibility(View.VISIBLE);
                    } else {
                        // The divider is hidden explicitly because a recycled row may still carry
                        // the owner header from an earlier member.
                        listDivider.setVisibility(View.GONE);
                    }
                    linkManName.setText(friendInfo.getMemo());
                    // Images are cached in memory and on disk, as set by the options built in the
                    // constructor.
                    ImageLoader.getInstance().displayImage(friendInfo.getImg(), linkManImg, mOptions);
                }
            }
        }
    }

    /**
     * 更新数据
     * 
     * @param data
     */
    private void onDataChange(List<FriendInfo> data) {
        // Clearing and then calling addAll keeps the list object the adapter holds. When called
        // from the response handler, data is the separate full list, so clearing the shown list
        // does not empty it.
        mFriendInfoList.clear();
        mFriendInfoList.addAll(data);
        // 更新列表
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 获取响应数据
     * 
     * @param circleCode
     */
    private void getFriendInfoList(String circleCode) {
        FriendClient.postGetFriend(FriendType.TYPE_GROUP, circleCode, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String content) {
                if (content == null || content.length() == 0) {
                    showToast("数据访问异常");
                    return;
                }
                Gson gson = new Gson();
                try {
                    // The reply is parsed in two steps. First comes an outer result object whose
                    // success flag decides the branch, then its JSON detail string is parsed as
                    // the member list.
                    ClientResultInfo resultInfo = gson.fromJson(content, new TypeToken<ClientResultInfo>()
                    {
                    }.getType());
                    if (resultInfo.isSuccess() == true) {
                        List<FriendInfo> data = gson.fromJson(resultInfo.getJsonDetail(), new TypeToken<List<FriendInfo>>()
                        {
                        }.getType());
                        if (data != null) {
                            // The parsed list replaces the full list as a new object, so later
                            // searches filter it while the shown list holds its own copy.
                            mAllFriendInfoList = data;
                            onDataChange(mAllFriendInfoList);
                        }
                    } else {
                        // Falls back to a generic message when the server sends no detail.
                        String message = resultInfo.getDetail() == null ? "数据访问异常" : resultInfo.getDetail();
                        showToast(message);
                    }
                } catch (JsonSyntaxException e) {
                    showToast("数据解析失败");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast("网络请求失败");
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the refresh indicator stops in every case,
                // including the early return for an empty body.
                mRefreshListView.onRefreshComplete();
            }
        });
    }

    /**
     * Toast提示框
     * 
     * @param msg
     */
    private void showToast(String msg) {
        // A NullPointerException while making or showing the toast is swallowed, so the message is
        // just dropped.
        try {
            mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 返回
        case R.id.topbar_btn_back:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 原始的数据
        FriendInfo friendInfo = mAdapter.getItem(position - 1);
        // Nothing happens unless both a member and a listener exist. After the callback the screen
        // closes, which finishes the activity and clears the listener in onPause.
        if (friendInfo != null && mCallBackListener != null) {
            mCallBackListener.onFriendClickCallBackListener(friendInfo);
            // 关闭当前界面
            this.onBackPressed();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The full list is emptied before the request while the shown rows stay. If the request
        // fails or parses nothing, searching has no members to match until a later refresh
        // succeeds.
        mAllFriendInfoList.clear();
        getFriendInfoList(mCircleCode);
    }
}
