/*
 * Renders chat messages with two row layouts, list_item_chatto for the user's own messages and
 * list_item_chatfrom for received ones. getItemViewType picks between them, so the list only hands
 * back recycled rows of the matching layout. Each ChatMsgHolder shows the time and the avatar of
 * whichever side sent the message. It also shows either text passed through FaceConversionUtil
 * (type "0") or an image loaded by URL (type "1"). The user's own messages use the send status to
 * drive a progress bar and a failure label, and image loading drives the same bar through the
 * holder's listener.
 */
package com.velvidex.vinew.adapter;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvidex.utility.FaceConversionUtil;
import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.ChatMessageInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ChattingListAdapter extends BaseAdapter {

	private List<ChatMessageInfo> mChatMessageInfoList;
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

	public ChattingListAdapter(List<ChatMessageInfo> list) {
		mChatMessageInfoList = list;
	}
	
	@Override
	public int getCount() {
		return mChatMessageInfoList == null ? 0 : mChatMessageInfoList.size();
	}

	@Override
	public ChatMessageInfo getItem(int position) {
		// A null list or a position at or past the end gives null.
		return mChatMessageInfoList == null || position >= getCount() ? null : mChatMessageInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, whose values 0 and 1 fall within the range the list expects from
		// getItemViewType.
		return ChatMsgType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		ChatMessageInfo info = getItem(position);
		// A missing message counts as received, so it still maps to a valid layout.
		return info == null ? ChatMsgType.CHAT_FROM.value : (info.isFromMe() ? ChatMsgType.CHAT_TO.value : ChatMsgType.CHAT_FROM.value);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgHolder holder;
		
		if (convertView == null) {
			// The view type decides the layout only when a row is first inflated; a recycled row
			// already has the matching layout.
			if (getItemViewType(position) == ChatMsgType.CHAT_TO.value) {
				convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_chatto);
			} else if (getItemViewType(position) == ChatMsgType.CHAT_FROM.value) {
				convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_chatfrom);
			}
			
			holder = new ChatMsgHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChatMsgHolder) convertView.getTag();
		}
		
		holder.setData(getItem(position));
		
		return convertView;
	}

	class ChatMsgHolder {
		
		private TextView time;
		private ImageView img;	//头像
		private TextView contentTxt;	//内容(文字)
		private ProgressBar progressBar;	//消息发送的进度条
		private ImageView contentImg;	//内容(图片)
		private TextView status;
		
		public ChatMsgHolder(View root) {
			time = (TextView) root.findViewById(R.id.chat_item_time);
			img = (ImageView) root.findViewById(R.id.chat_item_person_img);
			contentTxt = (TextView) root.findViewById(R.id.chat_item_content_txt);
			contentImg = (ImageView) root.findViewById(R.id.chat_item_content_img);
			progressBar = (ProgressBar) root.findViewById(R.id.chat_item_progressBar);
			status = (TextView) root.findViewById(R.id.chat_item_status);
		}
		
		private void setData(ChatMessageInfo info) {
			
			if (info != null) {
				
				time.setText(info.getTime());

				// Own messages show the user's avatar and received ones the friend's.
				ImageLoader.getInstance().displayImage(info.isFromMe() ? info.getUserUrl() : info.getFriendUrl(), img, mOptions);

				// Both content views are hidden first so a recycled row keeps neither the text nor
				// the image of an earlier message; a type other than "0" or "1" shows neither.
				contentTxt.setVisibility(View.GONE);
				contentImg.setVisibility(View.GONE);

				if (info.getType().equals("0")) {
					contentTxt.setVisibility(View.VISIBLE);
					SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(contentTxt.getContext(), info.getContent());
					contentTxt.setText(spannableString);
				} else if (info.getType().equals("1")) {
					contentImg.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(info.getContent(), contentImg, mOptions, loadingListener);
				}
				
				//初始化发送状态
				status.setVisibility(View.GONE);
				// Reset on every bind; for image messages the loading listener started just above
				// can change this same bar again once loading begins or ends.
				progressBar.setVisibility(View.GONE);
				if (info.isFromMe()) {
					if (info.getStatus() == ChatMessageInfo.SendStatus.SEND_ING) {
						progressBar.setVisibility(View.VISIBLE);
					} else if (info.getStatus() == ChatMessageInfo.SendStatus.SEND_SUCCESS) {
						progressBar.setVisibility(View.GONE);
					} else if (info.getStatus() == ChatMessageInfo.SendStatus.SEND_FAILURE) {
						progressBar.setVisibility(View.GONE);
						status.setVisibility(View.VISIBLE);
						status.setText("发送失败");
					}
				}
			}
		}
		
		/**
		 * Each holder has its own listener, because it changes that holder's progressBar.
		 */
		private ImageLoadingListener loadingListener = new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				progressBar.setVisibility(View.GONE);
			}
		};
	}
	
	enum ChatMsgType {
		
		CHAT_FROM(0), //接收的消息
		CHAT_TO(1);	//发出的消息
		
		public final int value;
		
		private ChatMsgType(int value) {
			this.value = value;
		}
		
		/**
		 * fromValue(1) returns CHAT_TO, and any value other than 0 or 1 falls through the loop to
		 * the default.
		 */
		public static ChatMsgType fromValue(int value) {
			for (ChatMsgType type : ChatMsgType.values()) {
				if (type.value == value)
					return type;
			}
			return ChatMsgType.CHAT_FROM; //默认为接收消息
		}
	}
}
