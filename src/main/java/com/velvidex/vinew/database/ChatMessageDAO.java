package com.velvidex.vinew.database;

import android.database.Cursor;

import com.velvidex.vinew.bean.ChatMessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for TbChatMessage. Every query filters on muid, so one table holds the history of
 * several local accounts. A row with mgid '0' belongs to a one-to-one chat keyed by mfid; any
 * other mgid is a group chat keyed by mgid.
 */
public class ChatMessageDAO {
	public final static String TABLE_NAME = "TbChatMessage";

	public final static String ITEM_ID = "mid";
	public final static String ITEM_TIME = "mtime";
	public final static String ITEM_USER_ID = "muid";
	public final static String ITEM_USER_URL = "muurl";
	public final static String ITEM_GROUP_ID = "mgid";
	public final static String ITEM_GROUP_NAME = "mgname";
	public final static String ITEM_FRIEND_ID = "mfid";
	public final static String ITEM_FRIEND_URL = "mfurl";
	public final static String ITEM_FRIEND_MEMO = "mfmemo";
	public final static String ITEM_TYPE = "mmsgtype";
	public final static String ITEM_CONTENT = "mmsgcontent";
	public final static String ITEM_IS_FROM_ME = "misfromme";
	public final static String ITEM_HAS_READED = "mhasreaded";
	/**
	 * This is not a table column. It is an alias produced by the conversation-list and
	 * unread-count queries, and pack reads it only where such a query supplies it.
	 */
	public final static String UNREADED_COUNT = "unreadedcount";

	/**
	 * SQL_INSERT always binds mtime, so the DEFAULT applies only to inserts that leave the column
	 * out.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE [TbChatMessage] ("//
			+ "[mid] TEXT NOT NULL, "//
			+ "[mtime] DATETIME NOT NULL DEFAULT (DATETIME('NOW','LOCALTIME')),"//
			+ "[muid] TEXT NOT NULL, "//
			+ "[muurl] TEXT NOT NULL, "//
			+ "[mgid] TEXT NOT NULL, "//
			+ "[mgname] TEXT, "//
			+ "[mfid] TEXT NOT NULL, "//
			+ "[mfurl] TEXT NOT NULL, "//
			+ "[mfmemo] TEXT, "//
			+ "[mmsgtype] TEXT NOT NULL, "//
			+ "[mmsgcontent] TEXT,"//
			+ "[misfromme] INTEGER NOT NULL, "//
			+ "[mhasreaded] INTEGER NOT NULL"//
			+ ");";
	public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS [TbChatMessage];";

	/**
	 * The thirteen placeholders follow this column order. Both insert methods pass their arguments
	 * in the same order.
	 */
	private final static String SQL_INSERT = "INSERT INTO [TbChatMessage]"//
			+ "([mid],[mtime],[muid],[muurl],[mgid],[mgname],[mfid],[mfurl],[mfmemo],[mmsgtype],[mmsgcontent],[misfromme],[mhasreaded]) VALUES"//
			+ "(?,?,?,?,?,?,?,?,?,?,?,?,?)" //
			+ " ;";

	// 查找该用户聊天记录的最大标号
	private final static String SQL_SELECT_MAX_MSG_ID = "SELECT MAX(CAST([mid] AS INTEGER)) FROM [TbChatMessage] "//
			+ "WHERE [muid]=? " //
			+ ";";

	/**
	 * Returns one row per conversation: the row with the highest mid for each group, and for each
	 * friend among one-to-one rows. The CASE adds that conversation's unread count. userId is
	 * bound five times, so any change to the placeholders must be matched in getChatMessageList.
	 */
	private final static String SQL_GET_MESSAGE_LIST = "SELECT *,"//
			+ "(CASE WHEN [mgid]='0' THEN (SELECT COUNT([mgid]) FROM [TbChatMessage] t WHERE t.[mfid]=[TbChatMessage].[mfid] AND t.[mhasreaded]=0 AND t.[mgid]=0 AND [muid]=?) ELSE (SELECT COUNT([mid]) FROM [TbChatMessage] t WHERE t.[mgid]=[TbChatMessage].[mgid] AND t.[mhasreaded]=0 AND [muid]=?) END)"//
			+ " AS [unreadedcount] FROM [TbChatMessage]"//
			+ " WHERE ([mid] IN(SELECT MAX(CAST([mid] AS INTEGER)) FROM [TbChatMessage] WHERE [muid]=? AND [mgid]!='0' GROUP BY [mgid]) OR [mid] IN(SELECT MAX(CAST([mid] AS INTEGER)) FROM [TbChatMessage] WHERE [muid]=? AND [mgid]='0' GROUP BY [mfid]))"//
			+ "AND [muid]=? ORDER BY CAST([mid] AS INTEGER) DESC"//
	;

	/**
	 * Because of GROUP BY, no row comes back when nothing is unread. findUnreadCount then keeps
	 * its default of 0.
	 */
	private final static String SQL_FIND_UNREADED_COUNT = "SELECT COUNT([mhasreaded]) AS [unreadedcount] FROM [TbChatMessage] " //
			+ "WHERE [mfid]=? AND [muid]=? AND [mhasreaded]=0 AND [misfromme]=0 " //
			+ "GROUP BY [mfid]" //
			+ " ;";

	/**
	 * Counts only incoming messages. With no GROUP BY, this always yields exactly one row.
	 */
	private final static String SQL_FIND_ALL_UNREADED_COUNT = "SELECT COUNT([mhasreaded]) AS [unreadedcount] FROM [TbChatMessage] " //
			+ "WHERE [muid]=? AND [mhasreaded]=0 AND [misfromme]=0 AND [mfid] IS NOT NULL" //
			+ " ;";

	/**
	 * The mhasreaded=0 guard makes repeated calls on an already-read row change nothing.
	 */
	private static final String SQL_SET_READED = "UPDATE [TbChatMessage] SET [mhasreaded]=1 WHERE [mid]=? AND [mhasreaded]=0;";
	private static final String SQL_SET_READED_BY_LINK_MAN_ID = "UPDATE [TbChatMessage] SET [mhasreaded]=1 WHERE [mfid]=? AND [muid]=? AND [mhasreaded]=0 AND [misfromme]=0;";
	/**
	 * Placeholders are userId, groupId, linkId. linkId narrows the rows only when mgid is 0. For a
	 * group, every unread row in it is marked, with no filter on misfromme.
	 */
	private static final String SQL_SET_READED_BY_LINK_ID = "UPDATE [TbChatMessage] SET [mhasreaded]=1 WHERE [muid]=? AND [mgid]=? AND"
			+ "(CASE WHEN [mgid]==0 THEN [mid] IN(SELECT [mid] FROM [TbChatMessage] t WHERE t.[muid]=[TbChatMessage].[muid] AND t.[mfid]=? AND t.[mgid]=[TbChatMessage].[mgid] AND [mhasreaded]=0) "//
			+ "ELSE [mid] IN(SELECT [mid] FROM [TbChatMessage] t WHERE t.[muid]=[TbChatMessage].[muid] AND t.[mgid]=[TbChatMessage].[mgid] AND [mhasreaded]=0) END)";
	private static final String SQL_DELETE_DIALOG_BY_LINK_MAN_ID = "DELETE FROM [TbChatMessage] WHERE [mfid]=? AND [muid]=? ;";
	private static final String SQL_DELETE_MESSAGE_BY_MSG_ID = "DELETE FROM [TbChatMessage] WHERE [mid]=? ;";

	/**
	 * The inner LIMIT ?,? is offset then count over the newest-first mids, and the outer ORDER BY
	 * flips the page back to oldest-first. For example, with mids 1 to 50, start 0 and limit 20
	 * select 31 to 50, returned in ascending order. Each CASE branch has its own LIMIT pair, so
	 * start and limit are bound twice.
	 */
	private static final String SQL_GET_DIALOG_LIST_BY_LIMIT = "SELECT * FROM [TbChatMessage] WHERE [muid]=? AND [mgid]=? AND"
			+ "(CASE WHEN [mgid]=='0' THEN [mid] IN(SELECT [mid] FROM [TbChatMessage] t WHERE t.[muid]=[TbChatMessage].[muid] AND t.[mfid]=? AND t.[mgid]=[TbChatMessage].[mgid] ORDER BY CAST(t.[mid] AS INTEGER) DESC LIMIT ?,?) "//
			+ "ELSE [mid] IN(SELECT [mid] FROM [TbChatMessage] t WHERE t.[muid]=[TbChatMessage].[muid] AND t.[mgid]=[TbChatMessage].[mgid] ORDER BY CAST(t.[mid] AS INTEGER) DESC LIMIT ?,?) END) "//
			+ " ORDER BY CAST([mid] AS INTEGER) ASC";
	/**
	 * Same shape as the paged query, but limited to unread rows and without paging. linkId matters
	 * only for one-to-one chats.
	 */
	private static final String SQL_GET_UNREADED_DIALOG_LIST = "SELECT * FROM [TbChatMessage] WHERE [muid]=? AND [mgid]=? AND"
			+ "(CASE WHEN [mgid]=='0' THEN [mid] IN(SELECT [mid] FROM [TbChatMessage] t WHERE t.[muid]=[TbChatMessage].[muid] AND t.[mfid]=? AND t.[mgid]=[TbChatMessage].[mgid] AND t.[mhasreaded]=0) "//
			+ "ELSE [mid] IN(SELECT [mid] FROM [TbChatMessage] t WHERE t.[muid]=[TbChatMessage].[muid] AND t.[mgid]=[TbChatMessage].[mgid] AND t.[mhasreaded]=0) END) "//
			+ " ORDER BY CAST([mid] AS INTEGER) ASC";

	private final static String SQL_UPDATE_GROUP_NAME = "UPDATE [TbChatMessage] SET [mgname]=? WHERE [muid]=? AND [mgid]=?";
	private final static String SQL_UPDATE_FRIEND_MEMO = "UPDATE [TbChatMessage] SET [mfmemo]=? WHERE [muid]=? AND [mfid]=?";
	/**
	 * GROUP BY collapses all rows of the group into one, and the name comes from one of them.
	 * updateGroupName rewrites every row so they all agree.
	 */
	private final static String SQL_GET_GROUP_NAME = "SELECT [mgname] FROM [TbChatMessage] WHERE [muid]=? AND [mgid]=? GROUP BY [mgid]";
	private final static String SQL_GET_FRIEND_MEMO = "SELECT [mfmemo] FROM [TbChatMessage] WHERE [muid]=? AND [mfid]=? GROUP BY [mfid]";

	private DatabaseProvider mDatabaseProvider;

	public ChatMessageDAO(DatabaseProvider databseProvider) {
		super();
		mDatabaseProvider = databseProvider;
	}

	/**
	 * 插入一条数据
	 * 
	 * @param item
	 *            数据model
	 * @return 是否成功
	 */
	public boolean insert(ChatMessageInfo item) {
		boolean result = false;
		// If execSQL throws, setTransactionSuccessful is skipped, endTransaction rolls back, and
		// false is returned.
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(//
					SQL_INSERT,//
					item.getId(),//
					item.getTime(),//
					item.getUserId(),//
					item.getUserUrl(),//
					item.getGroupId(),//
					item.getGroupName(),//
					item.getFriendId(),//
					item.getFriendUrl(),//
					item.getFriendMemo(),//
					item.getType(),//
					item.getContent(),//
					item.isFromMe() ? 1 : 0,//
					item.hasReaded() ? 1 : 0//
					);
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	/**
	 * 插入多条数据
	 * 
	 * @param items
	 *            数据model列表
	 * @return 是否成功
	 */
	public boolean insert(List<ChatMessageInfo> items) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			// The whole batch is one transaction, so a single failing item rolls back every row.
			// An empty list commits nothing and returns true.
			for (ChatMessageInfo item : items) {
				mDatabaseProvider.execSQL(//
						SQL_INSERT,//
						item.getId(),//
						item.getTime(),//
						item.getUserId(),//
						item.getUserUrl(),//
						item.getGroupId(),//
						item.getGroupName(),//
						item.getFriendId(),//
						item.getFriendUrl(),//
						item.getFriendMemo(),//
						item.getType(),//
						item.getContent(),//
						item.isFromMe() ? 1 : 0,//
						item.hasReaded() ? 1 : 0//
						);
			}
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	/**
	 * 设置这条数据已读
	 * 
	 * @param id
	 *            聊天记录ID
	 * @return 是否成功
	 */
	public boolean setReaded(String id) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(//
					SQL_SET_READED,//
					id);
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	/**
	 * 设置这几条数据为已读
	 * 
	 * @param ids
	 *            聊天记录ID列表
	 * @return 是否成功
	 */
	public boolean setReaded(List<String> ids) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			// All ids are marked in one transaction, so one failure leaves all of them unread.
			for (String id : ids) {
				mDatabaseProvider.execSQL(//
						SQL_SET_READED,//
						id);
			}
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	/**
	 * 根据与自己发生聊天的用户ID设置这些发给自己的聊天记录为已读
	 * 
	 * @param linkManId
	 *            与自己聊天的用户ID
	 * @param userId
	 *            自己的用户ID
	 * @return 是否成功
	 */
	public boolean setReadedByLinkManId(String linkManId, String userId) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			// String.valueOf turns a null argument into the text "null", which is bound like any
			// other id.
			mDatabaseProvider.execSQL(//
					SQL_SET_READED_BY_LINK_MAN_ID,//
					String.valueOf(linkManId),//
					String.valueOf(userId));
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	/**
	 * 根据与自己发生聊天的用户ID查找有多少未读的
	 * 
	 * @param linkManId
	 *            与自己聊天的用户ID
	 * @param userId
	 *            自己的ID
	 * @return 未读个数
	 */
	public int findUnreadCount(String linkManId, String userId) {
		int result = 0;
		Cursor c = mDatabaseProvider.rawQuery(//
				SQL_FIND_UNREADED_COUNT,//
				linkManId, userId);
		// With no unread rows the cursor is empty, so 0 is returned.
		if (c.moveToNext()) {
			result = c.getInt(c.getColumnIndex(UNREADED_COUNT));
		}
		c.close();
		return result;
	}

	/**
	 * 查找所有未读的个数
	 * 
	 * @param userId
	 *            自己的ID
	 * @return 未读个数
	 */
	public int findUnreadCount(String userId) {
		int result = 0;
		Cursor c = mDatabaseProvider.rawQuery(//
				SQL_FIND_ALL_UNREADED_COUNT,//
				userId);
		if (c.moveToNext()) {
			result = c.getInt(c.getColumnIndex(UNREADED_COUNT));
		}
		c.close();
		return result;
	}

	/**
	 * 删除与自己发生聊天的用户ID的聊天记录
	 * 
	 * @param linkManId
	 *            与自己聊天的用户ID
	 * @param userId
	 *            自己的ID
	 * @return 是否成功
	 */
	public boolean deleteDialogByLinkManId(String linkManId, String userId) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(//
					SQL_DELETE_DIALOG_BY_LINK_MAN_ID, //
					linkManId, userId);
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDatabaseProvider.endTransaction();
		return result;
	}

	/**
	 * 删除这条数据
	 * 
	 * @param msgId
	 *            聊天记录ID
	 * @return 是否成功
	 */
	public boolean deleteMessageByMsgId(String msgId) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(//
					SQL_DELETE_MESSAGE_BY_MSG_ID, //
					msgId);
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDatabaseProvider.endTransaction();
		return result;
	}

	/**
	 * 取出这个用户与所有有过聊天的用户(或群)的最新一条记录
	 * 
	 * @param userId
	 *            当前用户ID
	 * @return 聊天列表
	 */
	public List<ChatMessageInfo> getChatMessageList(String userId) {
		List<ChatMessageInfo> list = new ArrayList<ChatMessageInfo>();
		Cursor c = mDatabaseProvider.rawQuery(//
				SQL_GET_MESSAGE_LIST, //
				userId, userId, userId, userId, userId);
		while (c.moveToNext()) {
			ChatMessageInfo info = pack(c);
			list.add(info);
		}
		c.close();
		return list;
	}

	/**
	 * 取出这个用户与根据好友或群ID分页取出聊天记录
	 * 
	 * @param userId
	 *            当前用户ID
	 * @param groupId
	 *            群的ID
	 * @param linkId
	 *            朋友的ID
	 * @param start
	 *            起始位置
	 * @param limit
	 *            条数
	 * @return 聊天列表
	 */
	public List<ChatMessageInfo> getChatMessageList(String userId, String groupId, String linkId, int start, int limit) {
		List<ChatMessageInfo> list = new ArrayList<ChatMessageInfo>();
		Cursor c = mDatabaseProvider.rawQuery(//
				SQL_GET_DIALOG_LIST_BY_LIMIT, //
				userId, groupId, linkId, String.valueOf(start), String.valueOf(limit), String.valueOf(start), String.valueOf(limit));
		if (c != null) {
			while (c.moveToNext()) {
				ChatMessageInfo info = pack(c);
				list.add(info);
			}
			c.close();
		}
		return list;
	}

	/**
	 * 取出未阅读的聊天记录
	 * 
	 * @param userId
	 *            当前用户ID
	 * @param groupId
	 *            群的ID
	 * @param linkId
	 *            朋友的ID
	 * @return 聊天列表
	 */
	public List<ChatMessageInfo> getUnreadedChatMessageList(String userId, String groupId, String linkId) {
		List<ChatMessageInfo> list = new ArrayList<ChatMessageInfo>();
		Cursor c = mDatabaseProvider.rawQuery(//
				SQL_GET_UNREADED_DIALOG_LIST, //
				userId, groupId, linkId);
		if (c != null) {
			while (c.moveToNext()) {
				ChatMessageInfo info = pack(c);
				list.add(info);
			}
			c.close();
		}
		return list;
	}

	/**
	 * 根据朋友或群的ID设置聊天记录为已读
	 * 
	 * @param userId
	 *            当前用户ID
	 * @param groupId
	 *            群的ID
	 * @param linkId
	 *            朋友的ID
	 * @return 是否成功
	 */
	public boolean setReadedByLinkId(String userId, String groupId, String linkId) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(//
					SQL_SET_READED_BY_LINK_ID,//
					userId, groupId, linkId);
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	/**
	 * 更新朋友备注
	 * 
	 * @param memo
	 *            备注
	 * @param userId
	 *            当前用户ID
	 * @param linkId
	 *            朋友的ID
	 * @return 是否成功
	 */
	public boolean updateFriendMemo(String memo, String userId, String linkId) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(//
					SQL_UPDATE_FRIEND_MEMO,//
					memo, userId, linkId);
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	/**
	 * 更新群名称
	 * 
	 * @param memo
	 *            群名称
	 * @param userId
	 *            当前用户ID
	 * @param linkId
	 *            群的ID
	 * @return 是否成功
	 */
	public boolean updateGroupName(String memo, String userId, String linkId) {
		boolean result = false;
		mDatabaseProvider.beginTransaction();
		try {
			mDatabaseProvider.execSQL(//
					SQL_UPDATE_GROUP_NAME,//
					memo, userId, linkId);
			mDatabaseProvider.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDatabaseProvider.endTransaction();
		}
		return result;
	}

	/**
	 * 得到这个朋友的备注
	 * 
	 * @param userId
	 *            当前用户ID
	 * @param linkId
	 *            朋友的ID
	 * @return 备注
	 */
	public String getFriendMemo(String userId, String linkId) {
		String result = "";
		Cursor c = mDatabaseProvider.rawQuery(//
				SQL_GET_FRIEND_MEMO, //
				userId, linkId);
		if (c != null) {
			while (c.moveToNext()) {
				// GROUP BY gives at most one row, and the loop keeps the last value read. With no
				// row, "" is returned; a NULL memo comes back as null.
				result = c.getString(0);
			}
			c.close();
		}
		return result;
	}

	/**
	 * 得到这个群的名称
	 * 
	 * @param userId
	 *            当前用户ID
	 * @param linkId
	 *            群的ID
	 * @return 群名称
	 */
	public String getGroupName(String userId, String linkId) {
		String result = "";
		Cursor c = mDatabaseProvider.rawQuery(//
				SQL_GET_GROUP_NAME, //
				userId, linkId);
		if (c != null) {
			while (c.moveToNext()) {
				// As with the memo: "" when the group has no rows, and null when the stored name
				// is NULL.
				result = c.getString(0);
			}
			c.close();
		}
		return result;
	}

	/**
	 * 查找该用户聊天记录的最大标号
	 * 
	 * @param userId
	 *            当前用户ID
	 * @return 最大标号
	 */
	public String getMaxMsgIdByUser(String userId) {
		int maxMsgId = 0;
		Cursor c = mDatabaseProvider.rawQuery(//
				SQL_SELECT_MAX_MSG_ID, //
				userId);
		if (c.moveToNext()) {
			// MAX over no matching rows is NULL, which getInt reads as 0, so a user with no
			// messages gets "0". The value passes through int before becoming text again.
			maxMsgId = c.getInt(0);
		}
		c.close();
		return String.valueOf(maxMsgId);
	}

	/**
	 * 将游标当前指向的数据拆包成model
	 * 
	 * @param c
	 *            游标
	 * @return 聊天记录, 游标无效时为null
	 */
	public ChatMessageInfo pack(Cursor c) {
		ChatMessageInfo item = null;
		// Returns null unless the cursor sits on an actual row.
		if (c != null && !c.isAfterLast() && !c.isBeforeFirst()) {
			item = new ChatMessageInfo();
			try {
				// The id is read as an integer and converted back to decimal text.
				item.setId(String.valueOf(c.getInt(c.getColumnIndex(ITEM_ID))));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setTime(c.getString(c.getColumnIndex(ITEM_TIME)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setUserId(c.getString(c.getColumnIndex(ITEM_USER_ID)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setUserUrl(c.getString(c.getColumnIndex(ITEM_USER_URL)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setGroupId(c.getString(c.getColumnIndex(ITEM_GROUP_ID)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setGroupName(c.getString(c.getColumnIndex(ITEM_GROUP_NAME)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setFriendId(c.getString(c.getColumnIndex(ITEM_FRIEND_ID)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setFriendUrl(c.getString(c.getColumnIndex(ITEM_FRIEND_URL)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setFriendMemo(c.getString(c.getColumnIndex(ITEM_FRIEND_MEMO)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setType(c.getString(c.getColumnIndex(ITEM_TYPE)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setContent(c.getString(c.getColumnIndex(ITEM_CONTENT)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setHasReaded(c.getInt(c.getColumnIndex(ITEM_HAS_READED)) == 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				item.setIsFromMe(c.getInt(c.getColumnIndex(ITEM_IS_FROM_ME)) == 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// Only rows from the conversation-list query carry this alias. Each field has its own
			// try block, so a failed read leaves just that field unset and the others are still
			// filled.
			try {
				item.setUnreadedCount(c.getInt(c.getColumnIndex(UNREADED_COUNT)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return item;
	}

}
