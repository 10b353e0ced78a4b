/*
 * Builds the member tab: a grid of eight entries whose item ids choose the screen to open, plus
 * badges for unread chat messages and letters. Grid taps and the host activity's top-bar taps
 * follow one rule. When VinewConfig.TOKENING is null or empty, the target Intent is handed to
 * LoginActivity and the login screen opens instead. onLoginCallBackListener later starts that
 * parked Intent. The fragment registers with VinewApplication for chat-count changes in
 * onActivityCreated and unregisters in onDestroy, and onResume re-reads the count so the badge is
 * right each time the tab returns.
 */
package com.velvidex.vinew.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.AccountBalanceListActivity;
import com.velvidex.vinew.AccountTransactionActivity;
import com.velvidex.vinew.ComplaintsShopActivity;
import com.velvidex.vinew.CouponListActivity;
import com.velvidex.vinew.LoginActivity;
import com.velvidex.vinew.MailboxActivity;
import com.velvidex.vinew.MainActivity;
import com.velvidex.vinew.MessageListActivity;
import com.velvidex.vinew.NearbyShopTypeActivity;
import com.velvidex.vinew.R;
import com.velvidex.vinew.ShopDiscountActivity;
import com.velvidex.vinew.UserQRCodeCardActivity;
import com.velvidex.vinew.VinewApplication;
import com.velvidex.vinew.WebActivity;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.VipGridItem;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.impl.OnChatMessageChangeListener;

public class TabVipFragment extends Fragment implements MainActivity.OnFragmentsItemClickListener,
        OnChatMessageChangeListener, LoginActivity.OnLoginCallBackListener {
    /**
     * Android re-creates fragments through a public no-argument constructor, so this must stay
     * even though it does nothing.
     */
    public TabVipFragment() {
    }

    /**
     * Reads straight from the outer mGridItems array, so the grid's size and order always follow
     * that array; being an inner class is what gives it that access.
     */
    class VipGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mGridItems.length;
        }

        @Override
        public VipGridItem getItem(int position) {
            return mGridItems[position];
        }

        @Override
        public long getItemId(int position) {
            // Returns the item's own id rather than its position; the click handler branches on
            // this id, so an entry keeps its destination even if the array is reordered.
            return mGridItems[position].getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled: a layout is built only when convertView is null. Every field
            // below is therefore set on each call, so a reused cell never keeps the previous
            // item's icon, name or badge.
            if (convertView == null) {
                convertView = PhoneDisplayAdapter
                        .computeLayout(parent.getContext(), parent, R.layout.grid_item_viptab);
            }
            final View icon = convertView.findViewById(R.id.vip_item_ic);
            final TextView name = (TextView) convertView.findViewById(R.id.vip_item_name);
            final View icHasMsg = convertView.findViewById(R.id.ic_item_has_msg);

            icon.setBackgroundResource(getItem(position).getRes());
            name.setText(getItem(position).getName());
            // GONE rather than INVISIBLE, so a hidden dot takes no layout space.
            icHasMsg.setVisibility(getItem(position).hasMsg() ? View.VISIBLE : View.GONE);

            return convertView;
        }


    }

    private Toast mToast;
    private GridView mGridView;
    private VipGridAdapter mAdapter;

    /**
     * The ids 0 to 7 must match the branches in the click handler, because that handler sees only
     * the id. Every entry starts with hasMsg false, so no item dot shows.
     */
    private VipGridItem[] mGridItems = {
            new VipGridItem(0, "现金券", R.drawable.ic_vip_item_xjq, false),
            new VipGridItem(1, "商户特惠", R.drawable.ic_vip_item_scth, false),
            new VipGridItem(2, "账号余额", R.drawable.ic_vip_item_zhye, false),
            new VipGridItem(3, "账号交易", R.drawable.ic_vip_item_zhjy, false),
            new VipGridItem(4, "意见反馈", R.drawable.ic_vip_item_wdts, false),
            new VipGridItem(5, "我的名片", R.drawable.ic_vip_item_wdmp, false),
            new VipGridItem(6, "会员活动", R.drawable.ic_vip_item_sqhy, false),
            new VipGridItem(7, "附近商家", R.drawable.ic_vip_item_fjsj, false) };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PhoneDisplayAdapter.computeLayout(container.getContext(), inflater, R.layout.fragment_tab_vip);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((VinewApplication) getActivity().getApplication()).setOnChatMessageChangeListener(this);

        // getView() is non-null here because onCreateView has already returned the layout that
        // holds the grid.
        mGridView = (GridView) getView().findViewById(R.id.vip_item_grid);
        mAdapter = new VipGridAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Login state is read at each tap: the user counts as logged in only when the
                // token is non-null and not the empty string.
                final boolean isOnLine = VinewConfig.TOKENING != null && !VinewConfig.TOKENING.equals("");

                Intent intent = null;

                // id is the value from getItemId, i.e. the VipGridItem id, not the cell position.
                if (id == 0) {
                    intent = new Intent(TabVipFragment.this.getActivity().getApplicationContext(),
                            CouponListActivity.class);
                }
                else if (id == 1) {
                    intent = new Intent(TabVipFragment.this.getActivity().getApplicationContext(),
                            ShopDiscountActivity.class);
                }
                else if (id == 2) {
                    intent = new Intent(TabVipFragment.this.getActivity().getApplicationContext(),
                            AccountBalanceListActivity.class);
                }
                else if (id == 3) {
                    intent = new Intent(TabVipFragment.this.getActivity().getApplicationContext(),
                            AccountTransactionActivity.class);
                }
                else if (id == 4) {
                    intent = new Intent(TabVipFragment.this.getActivity().getApplicationContext(),
                            ComplaintsShopActivity.class);
                }
                else if (id == 5) {
                    intent = new Intent(TabVipFragment.this.getActivity().getApplicationContext(),
                            UserQRCodeCardActivity.class);
                }
                else if (id == 6) {
                    intent = new Intent(TabVipFragment.this.getActivity().getApplicationContext(), WebActivity.class);
                    // The address is built with whatever token exists at tap time; if the user is
                    // logged out, onLoginCallBackListener rewrites this extra once login has
                    // produced a token.
                    intent.putExtra("urlkey", "https://www.member.example/memberact.asp?uid=" + VinewConfig.TOKENING);
                }
                else if (id == 7) {
                    intent = new Intent(TabVipFragment.this.getActivity().getApplicationContext(),
                            NearbyShopTypeActivity.class);
                }

                // Any id outside 0 to 7 leaves intent null, so such a tap does nothing.
                if (intent != null) {
                    // nearby shops are reachable without login
                    if (!isOnLine && id != 7) {
                        // The pending Intent must be registered before LoginActivity starts, since
                        // LoginActivity hands it back through onLoginCallBackListener. For
                        // example, a logged-out tap on id 3 parks the AccountTransactionActivity
                        // Intent and shows the login screen, while id 7 opens
                        // NearbyShopTypeActivity directly.
                        LoginActivity.setOnLoginCallBackListener(TabVipFragment.this, intent);
                        TabVipFragment.this.getActivity().startActivity(
                                new Intent(TabVipFragment.this.getActivity().getApplicationContext(), LoginActivity.class));
                    }
                    else {
                        TabVipFragment.this.getActivity().startActivity(intent);
                    }
                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken from the application on every resume: a count of 0 hides the chat dot, and any
        // other value, such as 2, shows it.
        final int chatMessageCount = ((VinewApplication) getActivity().getApplication()).getUnreadedChatMsgCount();
        getView().findViewById(R.id.ic_has_chat_msg).setVisibility(chatMessageCount == 0 ? View.GONE : View.VISIBLE);

        final int letterCount = 0;
        getView().findViewById(R.id.ic_has_letter).setVisibility(letterCount == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated. Without it the application would keep
        // calling onChatMessageChangeListener, which needs getView(), after the fragment is gone.
        super.onDestroy();
        ((VinewApplication) getActivity().getApplication()).deleteOnChatMessageChangeListener(this);
    }

    private void showToast(String msg) {
        try {
            mToast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
        catch (NullPointerException e) {

        }
    }

    @Override
    public void onFragmentsItemClickListener(View v) {
        // Same login test as the grid's click handler.
        final boolean isOnLine = VinewConfig.TOKENING != null && !VinewConfig.TOKENING.equals("");

        // Only the two top-bar buttons are handled; clicks on any other view id fall through and
        // are ignored.
        switch (v.getId()) {
        case R.id.topbar_btn_msg:
            final Intent intent = new Intent(getActivity().getApplicationContext(), MessageListActivity.class);
            if (isOnLine) {
                getActivity().startActivity(intent);
            }
            else {
                // As in the grid, the target is parked with LoginActivity first and then the login
                // screen opens; the mailbox branch below repeats this pattern.
                LoginActivity.setOnLoginCallBackListener(this, intent);
                getActivity().startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
            }
            break;
        case R.id.topbar_btn_letter:
            final Intent intent2 = new Intent(getActivity().getApplicationContext(), MailboxActivity.class);
            if (isOnLine) {
                getActivity().startActivity(intent2);
            }
            else {
                LoginActivity.setOnLoginCallBackListener(this, intent2);
                getActivity().startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
            }
            break;
        }
    }

    @Override
    public void onChatMessageChangeListener(int chatMessageCount) {
        // Called by VinewApplication whenever the unread chat count changes, so the dot updates
        // without waiting for onResume; 0 hides it and any other count shows it.
        getView().findViewById(R.id.ic_has_chat_msg).setVisibility(chatMessageCount == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoginCallBackListener(Intent intent) {
        // The member activity page was asked for before the login: its address takes the new token.
        if (intent.hasExtra("urlkey")) {
            intent.putExtra("urlkey", "https://www.member.example/memberact.asp?uid=" + VinewConfig.TOKENING);
        }
        // Starts whichever Intent was parked through setOnLoginCallBackListener, whether it came
        // from the grid or the top bar.
        getActivity().startActivity(intent);
    }

}
