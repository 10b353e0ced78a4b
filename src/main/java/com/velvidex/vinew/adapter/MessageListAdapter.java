/*
 * Shows chat conversation summaries, each row getting an avatar, a name, the latest content, a
 * relative time and an unread badge from a ChatMessageInfo. Rows are recycled through a
 * MessageItemHolder kept in the view tag. setData picks one-to-one or group presentation by the
 * group id.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.utility.TimeUtil;
import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.ChatMessageInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.List;

/**
 * 消息记录 适配器
 */
public class MessageListAdapter extends BaseAdapter {
	private List<ChatMessageInfo> mChatMessageInfoList;
	private DisplayImageOptions mOptions;

	public MessageListAdapter(List<ChatMessageInfo> chatMessageInfoList) {
		mChatMessageInfoList = chatMessageInfoList;
		// Loaded images are cached both in memory and on disk, and this one options object is
		// reused for every row.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	@Override
	public int getCount() {
		return mChatMessageInfoList == null ? 0 : mChatMessageInfoList.size();
	}

	@Override
	public ChatMessageInfo getItem(int position) {
		if (mChatMessageInfoList == null || position >= getCount()) {
			return null;
		}
		return mChatMessageInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageItemHolder holder = null;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), parent, R.layout.list_item_record_msg);
			holder = new MessageItemHolder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (MessageItemHolder) convertView.getTag();
		}

		holder.setData(getItem(position));
		return convertView;
	}

	class MessageItemHolder {
		private ImageView img;
		private TextView name;
		private TextView time;
		private TextView content;
		private TextView unreadedCount;// 未读消息数量

		public MessageItemHolder(View convertView) {
			img = (ImageView) convertView.findViewById(R.id.link_man_img);
			name = (TextView) convertView.findViewById(R.id.name);
			time = (TextView) convertView.findViewById(R.id.msg_time);
			content = (TextView) convertView.findViewById(R.id.msg_content);
			unreadedCount = (TextView) convertView
					.findViewById(R.id.unreaded_count);
		}

		public void setData(ChatMessageInfo info) {
			if (info != null) {
				// A group id of "0" marks a one-to-one chat, which shows the friend's avatar from
				// its URL and the friend's memo; any other id shows the launcher icon and the
				// group name.
				if (info.getGroupId().equals("0")) {// 单聊
					ImageLoader.getInstance().displayImage(info.getFriendUrl(),
							img, mOptions);
					name.setText(info.getFriendMemo());
				} else {// 群聊
					img.setImageResource(R.drawable.ic_launcher);
					name.setText(info.getGroupName());
				}
				if (info.getUnreadedCount() == 0){
					unreadedCount.setVisibility(View.GONE);
				}else {
					// 显示未读消息数量
					unreadedCount.setVisibility(View.VISIBLE);
					String unreadedCountTxt = "";
					// Counts below 100 show as the number and larger ones are capped, so 42 shows
					// "42" and 150 shows "99+". A count of 0 hides the badge, and it is made
					// visible again above because a recycled row may have hidden it.
					if (info.getUnreadedCount() < 100) {
						unreadedCountTxt = String.valueOf(info
								.getUnreadedCount());
					} else {
						unreadedCountTxt = "99+";
					}
					unreadedCount.setText(unreadedCountTxt);
				}
				// 显示内容
				String contentTxt = "";
				// Type "0" shows the message text, type "1" a fixed image placeholder, and any
				// other type leaves the content empty.
				if (info.getType().equals("0")) {
					contentTxt = info.getContent();
				} else if (info.getType().equals("1")) {
					contentTxt = "[图片]";
				}
				content.setText(contentTxt);

				try {
					String timeString = TimeUtil.distanceBeforeNow(
							info.getTime(), "yyyy-MM-dd HH:mm");
					time.setText(timeString);
				} catch (ParseException e) {
					e.printStackTrace();
					time.setText(info.getTime());
				} catch (TimeUtil.TimeBiggerThanNowException e) {
					e.printStackTrace();
					time.setText(info.getTime());
				}
			}
		}
	}
}
