/*
 * Plain bean with four string fields, each read and written through a getter and setter that
 * neither converts nor checks the value.
 */
package com.obdera.lib.update;

/**
 * 服务器上的版本信息, 各字段都按收到的字符串保存.
 */
public class Update {
	private String path;
	private String isForce;
	private String name;
	private String code;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getIsForce() {
		return isForce;
	}

	public void setIsForce(String isForce) {
		this.isForce = isForce;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
