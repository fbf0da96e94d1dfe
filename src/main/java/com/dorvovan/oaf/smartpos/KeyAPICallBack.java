/*
 * Receives key-related result events through greenrobot EventBus main-thread handlers and forwards
 * them to the CallBackKeyInterface set by setCallback. Both handlers drop the event when the
 * callback or the event is null.
 */
package com.dorvovan.oaf.smartpos;

import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;

public class KeyAPICallBack {

	private CallBackKeyInterface callBackKeyInterface;

	public void onEventMainThread(CheckKeyResult checkKeyResult) {
		/* 密钥鉴权 */
		if (callBackKeyInterface == null) return;
		if (checkKeyResult == null) return;
		callBackKeyInterface.onReceiveCheckKeyResult(checkKeyResult);
	}
	public void onEventMainThread(Result1LLVar result1LLVar) {
		if(callBackKeyInterface == null) return;
		if(result1LLVar == null) return;
		// Some instructions forward the whole Result1LLVar, update and MAC results forward only
		// getState(), and DEVICE_DESBYTMSKEY forwards getVar(). There is no default branch, so any
		// other instruction produces no callback.
		switch (result1LLVar.getInstruction()) {
			case SET_PUBLIC_KEY:
				/* pboc 公钥获取结果 */
				callBackKeyInterface.onReceivePbocSetPublicKey(result1LLVar);
				break;
			case SET_AID:
				/* pboc AID获取结果 */
				callBackKeyInterface.onReceivePbocSetAID(result1LLVar);
				break;
			case UPDATE_MASTER_KEY:
				/* 添加或更新主密钥结果 */
				callBackKeyInterface.onReceiveUpdateMasterKey(result1LLVar.getState());
				break;
			case UPDATE_WORKING_KEY:
				/* 添加或更新工作密钥结果 */
				callBackKeyInterface.onReceiveUpdateWorkingKey(result1LLVar.getState());
				break;
			case DEVICE_CHECK_MAC:
				/* 验证mac 结果 */
				callBackKeyInterface.onReceiveCheckMAC(result1LLVar.getState());
				break;
			case SET_PK_CERTIFICATE:
				/* pboc 证书公钥获取结果 */
				callBackKeyInterface.onReceiveSetPKCertificate(result1LLVar);
				break;
			case DEVICE_DESBYTMSKEY:
				//通过tms主密钥3key解密后的密文
				callBackKeyInterface.onReceiveDesByTmsKey(result1LLVar.getVar());
				break;
		}
	}

	public void setCallback(CallBackKeyInterface callback) {
		this.callBackKeyInterface = callback;
	}



}
