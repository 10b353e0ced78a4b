/*
 * Shows the signed-in user's inbox and outbox as two paged lists and lets the user switch between
 * them, filter the inbox and open a letter. A radio group slides one list layout out and the other
 * in. Each pull-to-refresh list asks LetterClient for one page, starting at the current list size.
 * Its response handler parses the reply, appends the letters to the list shared with the adapter
 * and then ends the refresh spinner. Pulling down clears a list before the request, so the request
 * starts again at zero, and onResume forces this for both lists on every resume.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.TimeUtil;
import com.velvidex.utility.TimeUtil.TimeBiggerThanNowException;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.LetterInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.LetterClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MailboxActivity extends Activity implements OnClickListener {

    /**
     * Page size for every letter request, used as the limit in both pull-down and pull-up
     * handlers.
     */
    private static final int LIST_LIMIT = 20;

    private RadioGroup mChannelView;

    private View mInboxLayout;
    /**
     * Shows the current inbox filter label; its content description holds the filter code that is
     * sent with every inbox request.
     */
    private TextView mInboxType;
    private MailboxAdapter mInboxAdapter;

    private View mOutboxLayout;
    private MailboxAdapter mOutboxAdapter;

    private PullToRefreshListView mInboxRefreshListView;

    private PullToRefreshListView mOutboxRefreshListView;

    private List<LetterInfo> mInboxList = new ArrayList<LetterInfo>();

    private List<LetterInfo> mOutboxList = new ArrayList<LetterInfo>();

    /**
     * Created lazily on the first tap of the inbox type controls, so it is null until then.
     */
    private PopupWindow mPopupWindow;

    private View mPopup;

    private OnCheckedChangeListener mCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A layout is only animated when it is not already visible, so tapping the checked tab
            // again does nothing; the inbox slides in from the left and the outbox from the right.
            switch (checkedId) {
                case R.id.topbar_radio_inbox:
                    if (mInboxLayout.getVisibility() != View.VISIBLE) {
                        // Clearing any running animation first stops a half-finished slide from
                        // the previous switch from clashing with the new one.
                        mOutboxLayout.clearAnimation();
                        mOutboxLayout.setAnimation(AnimationUtils.loadAnimation(
                                group.getContext(), R.anim.slide_right_out));
                        mOutboxLayout.setVisibility(View.GONE);

                        mInboxLayout.clearAnimation();
                        mInboxLayout.setAnimation(AnimationUtils.loadAnimation(
                                group.getContext(), R.anim.slide_left_in));
                        mInboxLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.topbar_radio_outbox:
                    if (mOutboxLayout.getVisibility() != View.VISIBLE) {
                        mInboxLayout.clearAnimation();
                        mInboxLayout.setAnimation(AnimationUtils.loadAnimation(
                                group.getContext(), R.anim.slide_left_out));
                        mInboxLayout.setVisibility(View.GONE);

                        mOutboxLayout.clearAnimation();
                        mOutboxLayout.setAnimation(AnimationUtils.loadAnimation(
                                group.getContext(), R.anim.slide_right_in));
                        mOutboxLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // The inbox filter type ("0" all, "1" unread, "2" read) is kept in the content description
    private OnClickListener mInboxStatusClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_popup_all:
                    // Choosing the filter that is already active only closes the popup, so the
                    // list is not reloaded.
                    if (mInboxType.getContentDescription().toString().equals("0")) {
                        mPopupWindow.dismiss();
                        return;
                    }
                    mInboxType.setText("全部");
                    mInboxType.setContentDescription("0");
                    break;
                case R.id.btn_popup_unreaded:
                    if (mInboxType.getContentDescription().toString().equals("1")) {
                        mPopupWindow.dismiss();
                        return;
                    }
                    mInboxType.setText("未读");
                    mInboxType.setContentDescription("1");
                    break;
                case R.id.btn_popup_readed:
                    if (mInboxType.getContentDescription().toString().equals("2")) {
                        mPopupWindow.dismiss();
                        return;
                    }
                    mInboxType.setText("已读");
                    mInboxType.setContentDescription("2");
                    break;
                default:
                    break;
            }
            // Forcing pull-from-start mode before setRefreshing makes the library run the
            // pull-down handler, which clears the inbox and reloads it with the new filter code.
            mInboxRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
            mInboxRefreshListView.setRefreshing();
            mPopupWindow.dismiss();
        }
    };

    /**
     * Paging uses the list size as the start offset: with 20 letters loaded, a pull-up asks for
     * start 20, limit 20, while a pull-down clears first and so asks for start 0.
     */
    private OnRefreshListener2<ListView> mOnInboxRefreshListener = new OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // The list is cleared and the adapter notified before the request, so the old rows
            // vanish at once and the request offset becomes 0.
            mInboxList.clear();
            mInboxAdapter.notifyDataSetChanged();
            getInbox(mInboxType.getContentDescription().toString(), mInboxList.size(), LIST_LIMIT);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            getInbox(mInboxType.getContentDescription().toString(), mInboxList.size(), LIST_LIMIT);
        }
    };

    private OnRefreshListener2<ListView> mOnOutboxRefreshListener = new OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            mOutboxList.clear();
            mOutboxAdapter.notifyDataSetChanged();
            getOutbox(mOutboxList.size(), LIST_LIMIT);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            getOutbox(mOutboxList.size(), LIST_LIMIT);
        }
    };

    /**
     * Parses the reply in two stages: first the ClientResultInfo envelope, then its JSON detail
     * string as a list of letters. An empty reply, a server-side failure and bad JSON each show a
     * different toast.
     */
    private AsyncHttpResponseHandler mInboxResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String content) {
            if (content != null && content.length() != 0) {
                Gson gson = new Gson();
                ClientResultInfo mClientResultInfo = null;
                try {
                    mClientResultInfo = gson.fromJson(content,
                            new TypeToken<ClientResultInfo>() {
                            }.getType());
                    if (mClientResultInfo.isSuccess()) {
                        List<LetterInfo> inboxList = gson.fromJson(mClientResultInfo.getJsonDetail(),
                                new TypeToken<List<LetterInfo>>() {
                                }.getType());
                        onInboxChange(inboxList);
                    } else {
                        // When the server reports failure without a detail message, the generic
                        // access-error text is shown instead.
                        String message = mClientResultInfo.getDetail() == null
                                ? "数据访问异常"
                                : mClientResultInfo.getDetail();
                        showToast(message);
                    }
                } catch (JsonSyntaxException e) {
                    showToast("数据解析失败");
                }
            } else {
                showToast("数据访问异常");
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            showToast("网络请求失败");
        }

        // onFinish runs after both success and failure, so the pull-to-refresh spinner always
        // stops.
        @Override
        public void onFinish() {
            mInboxRefreshListView.onRefreshComplete();
        }
    };

    /**
     * Same two-stage parsing as the inbox handler, but results go to the outbox list and its
     * spinner.
     */
    private AsyncHttpResponseHandler mOutboxResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String content) {
            if (content != null && content.length() != 0) {
                Gson gson = new Gson();
                ClientResultInfo mClientResultInfo = null;
                try {
                    mClientResultInfo = gson.fromJson(content,
                            new TypeToken<ClientResultInfo>() {
                            }.getType());
                    if (mClientResultInfo.isSuccess()) {
                        List<LetterInfo> outboxList = gson.fromJson(mClientResultInfo.getJsonDetail(),
                                new TypeToken<List<LetterInfo>>() {
                                }.getType());
                        onOutboxChange(outboxList);
                    } else {
                        String message = mClientResultInfo.getDetail() == null
                                ? "数据访问异常"
                                : mClientResultInfo.getDetail();
                        showToast(message);
                    }
                } catch (JsonSyntaxException e) {
                    showToast("数据解析失败");
                }
            } else {
                showToast("数据访问异常");
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            showToast("网络请求失败");
        }

        @Override
        public void onFinish() {
            mOutboxRefreshListView.onRefreshComplete();
        }
    };

    private OnItemClickListener mOnInboxItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The click position counts the list's header row, so one is subtracted; getItem
            // returns null for out-of-range positions, such as the header (0 becomes -1), and that
            // click is ignored.
            LetterInfo inboxInfo = mInboxAdapter.getItem(position - 1);
            if (inboxInfo != null) {
                Intent intent = new Intent(MailboxActivity.this,
                        LetterDetailActivity.class);
                Bundle bundle = new Bundle();
                // The letter is passed whole as a Serializable extra under the "letterinfo" key.
                bundle.putSerializable("letterinfo", inboxInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    private OnItemClickListener mOnOutboxItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Same header offset as the inbox click handler.
            LetterInfo outboxInfo = mOutboxAdapter.getItem(position - 1);
            if (outboxInfo != null) {
                Intent intent = new Intent(MailboxActivity.this,
                        LetterDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("letterinfo", outboxInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PhoneDisplayAdapter.computeLayout inflates the layout; initContentView must follow,
        // because it looks the views up in that content.
        setContentView(PhoneDisplayAdapter.computeLayout(this,
                R.layout.activity_mailbox));
        initContentView();
        mChannelView.setOnCheckedChangeListener(mCheckedChangeListener);

        // The adapters hold the same list objects the response handlers append to, so
        // notifyDataSetChanged is enough to show new pages.
        mInboxAdapter = new MailboxAdapter(mInboxList,
                MailboxAdapter.TYPE_INBOX);
        mOutboxAdapter = new MailboxAdapter(mOutboxList,
                MailboxAdapter.TYPE_OUTBOX);
        ListView listView = mInboxRefreshListView.getRefreshableView();
        listView.setAdapter(mInboxAdapter);
        listView.setOnItemClickListener(mOnInboxItemClickListener);
        listView = mOutboxRefreshListView.getRefreshableView();
        listView.setAdapter(mOutboxAdapter);
        listView.setOnItemClickListener(mOnOutboxItemClickListener);

        mInboxRefreshListView.setOnRefreshListener(mOnInboxRefreshListener);
        mOutboxRefreshListView.setOnRefreshListener(mOnOutboxRefreshListener);
    }

    @Override
    protected void onResume() {
        // With no token the login screen is started, but this method still carries on and starts
        // both refreshes below.
        if (VinewConfig.TOKENING == null || VinewConfig.TOKENING.equals("")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // Both lists are reloaded from scratch on every resume, including return from a letter's
        // detail screen, so read status and new letters show up.
        mInboxRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
        mInboxRefreshListView.setRefreshing();
        mOutboxRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
        mOutboxRefreshListView.setRefreshing();
        super.onResume();
    }

    /**
     * Must run after setContentView; every field set here is used later without a null check.
     */
    private void initContentView() {
        mChannelView = (RadioGroup) findViewById(R.id.topbar_radiogroup);
        mInboxLayout = findViewById(R.id.inbox_layout);
        mInboxType = (TextView) findViewById(R.id.inbox_type);
        mOutboxLayout = findViewById(R.id.outbox_layout);
        mInboxRefreshListView = (PullToRefreshListView) findViewById(R.id.inbox_list);
        mOutboxRefreshListView = (PullToRefreshListView) findViewById(R.id.outbox_list);
    }

    private void initPopup() {
        // The popup's three buttons share mInboxStatusClickListener, which tells them apart by
        // view id.
        mPopup = PhoneDisplayAdapter.computeLayout(this,
                R.layout.popup_inbox_status_chose);
        mPopup.findViewById(R.id.btn_popup_all)
                .setOnClickListener(mInboxStatusClickListener);
        mPopup.findViewById(R.id.btn_popup_unreaded)
                .setOnClickListener(mInboxStatusClickListener);
        mPopup.findViewById(R.id.btn_popup_readed)
                .setOnClickListener(mInboxStatusClickListener);
        mPopupWindow = new PopupWindow(mPopup, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, false);
        // A background drawable is set so that, together with outside-touchable, a touch outside
        // the popup can dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();
    }

    /**
     * Ignores a null page. After appending, every letter in the inbox, not only the new ones, is
     * marked as sent to the user, and the adapter is notified.
     */
    private void onInboxChange(List<LetterInfo> inboxList) {
        if (inboxList != null) {
            mInboxList.addAll(inboxList);
            for (LetterInfo inboxInfo : mInboxList) {
                inboxInfo.setSendToMe(true);
            }
            mInboxAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as onInboxChange, but marks every outbox letter as not sent to the user.
     */
    private void onOutboxChange(List<LetterInfo> outboxList) {
        if (outboxList != null) {
            mOutboxList.addAll(outboxList);
            for (LetterInfo outboxInfo : mOutboxList) {
                outboxInfo.setSendToMe(false);
            }
            mOutboxAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_btn_back:
                onBackPressed();
                break;
            // The label text, the filter value and the shrink icon all toggle the same filter
            // popup.
            case R.id.inbox_type_txt:
            case R.id.inbox_type:
            case R.id.ic_inbox_type_shrink:
                if (mPopupWindow == null) {
                    initPopup();
                }
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    // The popup drops down below the filter label.
                    mPopupWindow.showAsDropDown(mInboxType);
                }
                break;
            case R.id.topbar_btn_edit:
                startActivity(new Intent(this, LetterEditActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Keeps a reference to the last toast that showToast created.
     */
    private Toast mToast;

    private void showToast(String msg) {
        try {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Requests one page of inbox letters with the given filter code; the response goes to
     * mInboxResponseHandler.
     */
    private void getInbox(String type, int start, int limit) {
        // The first argument is "0" here and "1" in getOutbox, which is how the two requests
        // differ.
        LetterClient.postGetLetter("0", type, start, limit, mInboxResponseHandler);
    }

    private void getOutbox(int start, int limit) {
        // The outbox request always sends filter code "0", because the outbox has no filter popup.
        LetterClient.postGetLetter("1", "0", start, limit, mOutboxResponseHandler);
    }

    /**
     * Binds a list of letters to rows. TYPE_INBOX rows show a status label; TYPE_OUTBOX rows hide
     * it.
     */
    public class MailboxAdapter extends BaseAdapter {

        public static final String TYPE_INBOX = "inbox";
        public static final String TYPE_OUTBOX = "outbox";

        private List<LetterInfo> mList;
        private String mMailType;
        private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true).build();

        public MailboxAdapter(List<LetterInfo> list, String MailType) {
            this.mList = list;
            this.mMailType = MailType;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public LetterInfo getItem(int position) {
            // Returns null instead of throwing for out-of-range positions, which the item click
            // handlers rely on to skip the header row.
            return position >= 0 && position < getCount() ? mList
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers go by position rather than id.
            return 0;
        }

        /**
         * Reuses convertView and its cached LetterHolder where possible, and inflates a new row
         * only when none is given.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            LetterHolder holder;
            if (view == null) {
                view = PhoneDisplayAdapter.computeLayout(parent.getContext(),
                        parent, R.layout.list_item_mailbox);
                holder = new LetterHolder(view);
                view.setTag(holder);
            } else {
                holder = (LetterHolder) view.getTag();
            }
            // set data
            if (position % 2 == 0) {
                view.setBackgroundColor(parent.getContext().getResources()
                        .getColor(R.color.list_item_bg_1));
            } else {
                view.setBackgroundColor(parent.getContext().getResources()
                        .getColor(R.color.list_item_bg_2));
            }
            holder.setData(getItem(position));
            // Shows a one-based row number, with three digits at most: position 998 shows "999"
            // and position 999 shows "...".
            holder.position.setText(position + 1 > 999 ? "..." : String
                    .valueOf(position + 1));
            return view;
        }

        /**
         * Holds the row's child views so getView finds them only once for each inflated row.
         */
        class LetterHolder {

            private ImageView img;
            private TextView position;
            private TextView title;
            private TextView time;
            private TextView status;
            private View attach;

            public LetterHolder(View convertView) {
                position = (TextView) convertView.findViewById(R.id.position);
                title = (TextView) convertView.findViewById(R.id.title);
                time = (TextView) convertView.findViewById(R.id.time);
                status = (TextView) convertView.findViewById(R.id.status);
                img = (ImageView) convertView.findViewById(R.id.img);
                attach = convertView.findViewById(R.id.attach);
            }

            /**
             * Does nothing for a null item, so a recycled row would keep its old text.
             */
            public void setData(LetterInfo item) {
                if (item != null) {
                    title.setText(item.getTitle() == null ? "" : item.getTitle());
                    try {
                        // Shows the time relative to now, parsing it with the given pattern; if
                        // parsing fails or the time is later than now, the raw time string is
                        // shown instead.
                        String timeString = TimeUtil.distanceBeforeNow(item
                                .getTime(), "yyyy-MM-dd HH:mm:ss.SSS");
                        time.setText(timeString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        time.setText(item.getTime());
                    } catch (TimeBiggerThanNowException e) {
                        e.printStackTrace();
                        time.setText(item.getTime());
                    }
                    if (mMailType.equals(TYPE_OUTBOX)) {
                        status.setVisibility(View.GONE);
                    } else if (mMailType.equals(TYPE_INBOX)) {
                        status.setVisibility(View.VISIBLE);
                        // An inbox letter whose type is "1" shows no label; any other type shows
                        // the unread label.
                        status.setText(item.getType().equals("1") ? "" : "未读");
                    }
                    // The company value is used as the image URI; an empty value hides the image
                    // view so recycled rows don't keep an old picture.
                    if (item.getCompany().isEmpty()) {
                        img.setVisibility(View.GONE);
                    } else {
                        img.setVisibility(View.VISIBLE);
                        // Images are cached in memory and on disc through mOptions, so scrolling
                        // back doesn't reload them.
                        ImageLoader.getInstance().displayImage(item.getCompany(), img, mOptions);
                    }
                    // The attachment marker is set both visible and gone, so a recycled row never
                    // keeps the previous letter's state.
                    if (item.haveImg()) {
                        attach.setVisibility(View.VISIBLE);
                    } else {
                        attach.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
