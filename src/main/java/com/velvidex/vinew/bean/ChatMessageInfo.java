/*
 * Carries one chat message between server JSON, the local table and the chat screens. Most fields
 * are plain strings, so the group, type and id rules in the class comment are enforced by callers,
 * not by this class. Besides the persisted fields, it holds a per-conversation unread count and a
 * send status used only at runtime.
 */
package com.velvidex.vinew.bean;

import java.io.Serializable;

/**
 * 一条聊天消息。服务器以 JSON 下发(字段名即键)，本地存于 TbChatMessage 表(见 ChatMessageDAO)。
 * groupId 为 "0" 表示与 friendId 单聊，否则为群聊。type "0" 为文字，"1" 为图片地址。
 */
public class ChatMessageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 本机发出消息的发送状态
	 */
	public enum SendStatus {
		SEND_ING, SEND_SUCCESS, SEND_FAILURE
	}

	private String id;
	private String time;
	private String userId;
	private String userUrl;
	private String groupId;
	private String groupName;
	private String friendId;
	private String friendUrl;
	private String friendMemo;
	private String type;
	private String content;
	/**
	 * isFromMe and hasReaded are primitive booleans, so a message built without them reads as
	 * received and unread.
	 */
	private boolean isFromMe;
	private boolean hasReaded;
	/**
	 * 只有会话列表查询才会带出的未读数
	 */
	private int unreadedCount;
	/**
	 * 只在发送过程中有意义，不参与 JSON 解析，也不入库
	 */
	private transient SendStatus status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserUrl() {
		return userUrl;
	}

	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public String getFriendUrl() {
		return friendUrl;
	}

	public void setFriendUrl(String friendUrl) {
		this.friendUrl = friendUrl;
	}

	public String getFriendMemo() {
		return friendMemo;
	}

	public void setFriendMemo(String friendMemo) {
		this.friendMemo = friendMemo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isFromMe() {
		return isFromMe;
	}

	public void setIsFromMe(boolean isFromMe) {
		this.isFromMe = isFromMe;
	}

	public boolean hasReaded() {
		return hasReaded;
	}

	public void setHasReaded(boolean hasReaded) {
		this.hasReaded = hasReaded;
	}

	public int getUnreadedCount() {
		return unreadedCount;
	}

	public void setUnreadedCount(int unreadedCount) {
		this.unreadedCount = unreadedCount;
	}

	public SendStatus getStatus() {
		return status;
	}

	/**
	 * status is null on every new or deserialized message, because it is transient and has no
	 * initializer.
	 */
	public void setStatus(SendStatus status) {
		this.status = status;
	}
}
