/*
 * Posts the quiz game requests: fetching questions, fetching rankings and submitting answers. It
 * also defines the models and code enums those requests use. Each request method builds a
 * RequestParams with the VinewConfig token (empty when unset), the enum's wire code and a "method"
 * name, then posts asynchronously through the shared MyAsyncHttpClient. Results go only to the
 * caller's handler. RankingList and RankingListItem are Gson targets for the ranking response, and
 * UserAnswer objects are turned into JSON when answers are submitted.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class GameClient {

	/**
	 * 排行榜
	 */
	public static class RankingList {
		/**
		 * toplist holds the ranking entries, while umytop holds the caller's own rank as a
		 * separate string.
		 */
		@SerializedName("toplist")
		private List<RankingListItem> rankList;
		@SerializedName("umytop")
		private String myRanking;

		public String getMyRanking() {
			return myRanking;
		}

		public void setMyRanking(String myRanking) {
			this.myRanking = myRanking;
		}

		public List<RankingListItem> getRankList() {
			return rankList;
		}

		public void setRankList(List<RankingListItem> rankList) {
			this.rankList = rankList;
		}
	}

	/**
	 * 排行榜条目
	 */
	public static class RankingListItem {
		@SerializedName("uid")
		private String id;
		@SerializedName("uname")
		private String name;
		@SerializedName("uimg")
		private String img;
		@SerializedName("uisme")
		private String isMe;
		@SerializedName("uvalue")
		private String value;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getImg() {
			return img;
		}

		public void setImg(String img) {
			this.img = img;
		}

		public String getIsMe() {
			return isMe;
		}

		/**
		 * True only when the raw flag is exactly "1"; isMe must be set before calling, since
		 * equals is invoked on it.
		 */
		public boolean isMine() {
			return isMe.equals("1");
		}

		public void setIsMe(String isMe) {
			this.isMe = isMe;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * 用户选择的答案
	 */
	public static class UserAnswer {
		/**
		 * There is no SerializedName here, so Gson writes these fields under their own names, qid,
		 * oid and oright, when postSendChoice serializes the list.
		 */
		private String qid;
		private String oid;
		private String oright;

		public UserAnswer(String qid, String oid, String oright) {
			super();
			this.qid = qid;
			this.oid = oid;
			this.oright = oright;
		}

		public String getQid() {
			return qid;
		}

		public void setQid(String qid) {
			this.qid = qid;
		}

		public String getOid() {
			return oid;
		}

		public void setOid(String oid) {
			this.oid = oid;
		}

		public String getOright() {
			return oright;
		}

		public void setOright(String oright) {
			this.oright = oright;
		}

	}

	/**
	 * fromValue returns MODE_PROMOTION for any code it does not recognise, including null.
	 */
	public static enum GameMode {
		MODE_PROMOTION("81"), MODE_ADVENTURE("83");

		public final String value;

		private GameMode(String value) {
			this.value = value;
		}

		public static GameMode fromValue(String value) {
			for (GameMode tyle : GameMode.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return MODE_PROMOTION;
		}
	}

	/**
	 * The codes skip "2", so fromValue("2") falls back to TYPE_LEVEL like any other unknown code.
	 */
	public static enum RankingType {
		TYPE_LEVEL("0"), TYPE_VNB("1"), TYPE_TIME("3");

		public final String value;

		private RankingType(String value) {
			this.value = value;
		}

		public static RankingType fromValue(String value) {
			for (RankingType tyle : RankingType.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return TYPE_LEVEL;
		}
	}

	/**
	 * Unknown or null codes fall back to RANGE_ALL.
	 */
	public static enum RankingRange {
		RANGE_ALL("0"), RANGE_FRIEND("1");

		public final String value;

		private RankingRange(String value) {
			this.value = value;
		}

		public static RankingRange fromValue(String value) {
			for (RankingRange tyle : RankingRange.values()) {
				if (tyle.value.equals(value)) {
					return tyle;
				}
			}
			return RANGE_ALL;
		}
	}

	/**
	 * 获取题目
	 * 
	 * @param gameMode
	 * @param responseHandler
	 */
	public static void postGetQuestion(GameMode gameMode,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("type", gameMode.value);
		params.put("method", "vgetquestion");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 晋级排行榜
	 * 
	 * @param type
	 *            0_按等级排序 1_按vb排序 3_按闯关总用时
	 * @param level
	 *            0_总排行 1_好友排行
	 * @param responseHandler
	 *            {@link RankingListItem 排行榜} 或 排名名次
	 */
	public static void postGetMyLevel(RankingType type,
			RankingRange level,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("type", type.value);
		// The range goes under the "level" key even though the parameter is a RankingRange.
		params.put("level", level.value);
		params.put("method", "vgetmylevel");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

	/**
	 * 提交用户选择的答案
	 * 
	 * @param gameMode
	 * @param answerList
	 *            {@link UserAnswer}
	 * @param responseHandler
	 */
	public static void postSendChoice(GameMode gameMode,
			 List<UserAnswer> answerList,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("tokening",
				(VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING));
		params.put("type", gameMode.value);
		// The whole answer list is encoded as one JSON array string in "setky", for example
		// [{"qid":"5","oid":"2","oright":"1"}] for a single answer; Gson skips null fields by
		// default, so an unset field is left out of its object.
		params.put("setky", new Gson().toJson(answerList));
		params.put("method", "vsendmychoice");
		MyAsyncHttpClient.getInstance().post(
				"https://appsub.example:35158/comm/appsub.php", params, responseHandler);
	}

}
