/*
 * Holds one quiz question and its options. Each QuestionOption marks itself correct through its
 * right string, and isRight turns that string into a boolean. Numeric values such as overTime and
 * rate stay strings, so callers parse them.
 */
package com.velvidex.vinew.bean;

import java.util.List;

/**
 * 答题游戏的一道题。type "1" 为判断题(options 依次为“对”“错”)，"2" 为单选题(最多四个选项)。
 * overTime 为答题秒数，rate 为进度百分比，adurl 为题目上方的广告图。
 */
public class GameQuestionInfo {

	private String id;
	private String type;
	private String title;
	private String overTime;
	private String rate;
	private String adurl;
	/**
	 * May be null when the JSON has no options. The option counts given in the class comment are
	 * not enforced here.
	 */
	private List<QuestionOption> options;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOverTime() {
		return overTime;
	}

	public void setOverTime(String overTime) {
		this.overTime = overTime;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getAdurl() {
		return adurl;
	}

	public void setAdurl(String adurl) {
		this.adurl = adurl;
	}

	public List<QuestionOption> getOptions() {
		return options;
	}

	public void setOptions(List<QuestionOption> options) {
		this.options = options;
	}

	/**
	 * 题目的一个选项。right 为 "1" 表示这是正确答案。
	 */
	public static class QuestionOption {

		private String id;
		private String value;
		private String right;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getRight() {
			return right;
		}

		public void setRight(String right) {
			this.right = right;
		}

		public boolean isRight() {
			// The literal is the receiver, so a null right gives false. Only exactly "1" counts; "
			// 1" or "true" give false.
			return "1".equals(right);
		}
	}
}
