/*
 * Carries one server reply: the transport status code fixed by the constructor, plus a result
 * status, message, count and an untyped payload object that callers set afterwards.
 */
package com.obdera.jianshe.bbs.net;

/**
 * 文件名: ResponseMessage.java 描述: 封装服务器返回的数据
 */
public class ResponseMessage {
	public static final int RESULT_OK = 0;
	public static final int RESULT_MAINTAINS = 99;
	public static final int RESULT_INVALID_PARAMS = 101;
	public static final int RESULT_BAD_REQUEST = 102;
	public static final int RESULT_UNAUTHORIZED = 103;

	private int nums;
	/**
	 * Stays -1 until setStatus is called, so a reply that never received a server result reads -1.
	 */
	private int status = -1;
	private long uid = 0;
	private String did = null;
	private String sid = null;
	private String message = null;
	private int statusCode = 0;
	/**
	 * Untyped, so readers must cast it to whatever type the producer stored.
	 */
	private Object obj = null;

	public ResponseMessage(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getNums() {
		return nums;
	}

	public void setNums(int nums) {
		this.nums = nums;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getUid() {
		return uid;
	}

	public String getDid() {
		return did;
	}

	public String getSid() {
		return sid;
	}

	public String getMessage() {
		return message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

}
