/*
 * A plain holder for one game round's result. Every value, including counts, rate, reward and
 * rank, stays a string as received, and nothing here converts or checks it.
 */
package com.velvidex.vinew.bean;

/**
 * 一轮答题游戏的结果：玩家、用时、正确率、答对题数、奖励的币、排名、等级和说明。
 */
public class GameResultInfo {

	private String man;
	private String manSrc;
	/**
	 * time, rate and count carry no unit or format check, so callers parse them and must cope with
	 * null.
	 */
	private String time;
	private String rate;
	private String count;
	private String vinewb;
	private String position;
	private String level;
	private String memo;

	public String getMan() {
		return man;
	}

	public void setMan(String man) {
		this.man = man;
	}

	public String getManSrc() {
		return manSrc;
	}

	public void setManSrc(String manSrc) {
		this.manSrc = manSrc;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getVinewb() {
		return vinewb;
	}

	public void setVinewb(String vinewb) {
		this.vinewb = vinewb;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
