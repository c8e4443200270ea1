package com.welnorel.procam.models;

/**
 * One camera command and its state, as parsed from the camera's XML reply; arraysR names the
 * string array whose entries the status indexes.
 */
public class CmdModel {
	private int cmd;
	private int status;
	private String value;
	private String string;
	private String name;
	private int arraysR;

	public int getCmd() {
		return cmd;
	}
	public void setCmd(int cmd) {
		this.cmd = cmd;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * value and string are written here but only read by toString.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	public void setString(String string) {
		this.string = string;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getArraysR() {
		return arraysR;
	}
	public void setArraysR(int arraysR) {
		this.arraysR = arraysR;
	}

	@Override
	public String toString() {
		// arraysR is left out of this text.
		return "CmdModel [cmd=" + cmd + ", status=" + status + ", value=" + value
				+ ", string=" + string + ", name=" + name + "]";
	}
}
