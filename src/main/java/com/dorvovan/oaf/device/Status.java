/*
 * Holds an integer status code that starts as OK unless one is given; hasSuccess is true only when
 * the code equals OK, here 0.
 */
package com.dorvovan.oaf.device;

public class Status {
	public static int OK = 0;
	public static int ERROR = 1;
	private int status;

	public Status() {
		status = OK;
	}

	public Status(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * 是否操作成功
	 * @return true为操作成功
	 */
	public boolean hasSuccess() {
		return status == OK;
	}
	
	public void setStatus(int status){
		this.status = status;
	}

}
