/*
 * Stores a CallBackOtherInterface given to setCallback; it declares no event handler methods.
 */
package com.dorvovan.oaf.smartpos;

import com.dorvovan.oaf.apiv2.CallBackOtherInterface;

public class OtherAPICallBack {

	private CallBackOtherInterface callback;

	public void setCallback(CallBackOtherInterface callback) {
		this.callback = callback;
	}

}
