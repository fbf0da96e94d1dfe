/*
 * Runs card actions after a delay on this Handler's looper. Each schedule method first removes any
 * pending message of its own kind. So at most one of each kind waits, and calling a method twice
 * keeps only the later delay.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.os.Handler;
import android.os.Message;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.synerio.bluetoothble.qppble.util.TestStartEvent;

import de.greenrobot.event.EventBus;

/**
 * Delayed card actions keyed by message what: 0 posts a TestStartEvent, 1 starts a card check,
 * 2 powers on the IC card.
 */
class CheckCardHandler extends Handler {
	/**
	 * Obtained once, when the handler is created, and used for every check-card and power-on
	 * message.
	 */
	private RequestCardInterface card = APIProxy.getCard(null);

	public void scheduleEvent(long time){
		// Drops an earlier pending event, so only the newest request fires.
		removeMessages(0);
		Message event = obtainMessage(0);
		sendMessageDelayed(event,time);
	}

	public void scheduleCheckCard(long time) {
		removeMessages(1);
		Message event = obtainMessage(1);
		sendMessageDelayed(event, time);
	}

	public void schedulePowerOn(long time) {
		removeMessages(2);
		Message event = obtainMessage(2);
		sendMessageDelayed(event, time);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 0:{
				EventBus.getDefault().post(new TestStartEvent());
				break;
			}

			case 1:{
				card.requestCheckCard(2, 60, 0, 1);
				break;
			}

			case 2: {
				card.requestPowerOnIcc(0, 0, 1);
				break;
			}
		}
	}
}
