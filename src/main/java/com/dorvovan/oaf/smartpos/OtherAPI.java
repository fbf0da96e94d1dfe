/*
 * Implements the record and file request interface with methods whose bodies are empty, so no
 * request reaches a device and no result comes back. The constructor replaces a static
 * OtherAPICallBack shared by all instances, and the static unRegister acts on that shared object.
 */
package com.dorvovan.oaf.smartpos;

import com.dorvovan.oaf.apiv2.CallBackOtherInterface;
import com.dorvovan.oaf.apiv2.RequestOtherInterface;
import com.dorvovan.oaf.other.GetRecord;
import com.dorvovan.oaf.other.WriteRecord;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtherAPI implements RequestOtherInterface {

	/**
	 * Static, so it always holds the object made by the most recently constructed OtherAPI.
	 */
	private static OtherAPICallBack mCallBack;
	private Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());
	private CallBackOtherInterface callback; // 回调接口

	public OtherAPI() {
		// Not registered on the bus: the callback has no event methods (EventBus would throw).
		mCallBack = new OtherAPICallBack();
	}

	/**
	 * Static, so it can be called without an instance; it targets whichever callback object the
	 * latest constructor created.
	 */
	public static void unRegister() {
		EventBus.getDefault().unregister(mCallBack);
	}

	/**
	 * Like every request method below, this does nothing and posts no event.
	 */
	@Override
	public void requestDeleteRecord(int i) {

	}

	@Override
	public void requestDownloadFile(int i, String s) {

	}

	@Override
	public void requestGetRecord(int i, GetRecord getRecord) {

	}

	@Override
	public void requestGetRecordCount() {

	}

	@Override
	public void requestWriteRecord(WriteRecord writeRecord) {

	}
}
