/*
 * An immutable pairing of a pass flag and a message; both fields are final and set only in the
 * constructor.
 */
package com.velvidex.vinew.bean;

/**
 * 一次输入校验的结果：是否通过，以及不通过时给用户看的提示(通过时为空串)。
 */
public class CheckMessage {

	private final boolean pass;
	private final String message;

	public CheckMessage(boolean pass, String message) {
		this.pass = pass;
		this.message = message;
	}

	public boolean isPass() {
		return pass;
	}

	public String getMessage() {
		return message;
	}
}
