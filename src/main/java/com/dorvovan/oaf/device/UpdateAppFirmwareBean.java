package com.dorvovan.oaf.device;

/**
 *
 * 更新复杂cpu固件数据包类
 *
 */
public class UpdateAppFirmwareBean {
	// 请求状态
	private int requestState;
	// 请求数据
	private byte[] content;

	/**
	 * 更新复杂cpu固件数据包类
	 *
	 * @param requestState 请求状态
	 * @param content 数据包内容
	 */
	public UpdateAppFirmwareBean(int requestState, byte[] content) {

		this.requestState = requestState;
		// The array is kept by reference, so later changes by the caller show through getContent.
		this.content = content;

	}

	/**
	 * 数据内容
	 * @return 数据包内容
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * 请求状态
	 * @return 状态
	 */
	public int getRequestState() {
		return requestState;
	}

}
