/*
 * Receives print-result and device-info events through EventBus methods named onEventMainThread,
 * which greenrobot EventBus calls on the Android main thread. It forwards each one to the
 * CallBackDeviceInterface stored by setCallback. setCallback must run before a DeviceInfo event
 * arrives, because that handler uses the callback without checking it.
 */
package com.dorvovan.oaf.smartpos;

import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.Result1LPrint;

public class DeviceAPICallBack
{

	private CallBackDeviceInterface callBackDeviceInterface;

	public void onEventMainThread(DeviceInfo deviceInfo)
	{
		callBackDeviceInterface.onReceiveDeviceInfo(deviceInfo);
	}

	public void onEventMainThread(Result1LPrint result1LPrint)
	{
		if (callBackDeviceInterface == null || result1LPrint == null)
			return;
		// Each print instruction maps to one callback. PRINT_INIT and PRINT_MOVING_PAPER pass no
		// data, and the other instructions pass getResult().
		switch (result1LPrint.getInstruction())
		{
		case PRINT_INIT:
			callBackDeviceInterface.onReceviePrintInit();
			break;
		case PRINT_STATE:
			callBackDeviceInterface.onReceivePrintState(result1LPrint.getResult());
			break;
		case PRINT_MOVING_PAPER:
			callBackDeviceInterface.onReceivePrintMovingPaper();
			break;
		case PRINT_WRITE_CONTENT:
			callBackDeviceInterface.onReceivePrintWriteContent(result1LPrint.getResult());
			break;
		case PRINT_SET_SPACING_OFLINE:
			callBackDeviceInterface.onReceivePrintSetSpacingOfLine(result1LPrint.getResult());
			break;
		case PRINT_SET_CONCENTRATION:
			callBackDeviceInterface.onReceivePrintSetConcentration(result1LPrint.getResult());
			break;
		case PRINT_START_PRINT:
			callBackDeviceInterface.onReceiveStartPrint(result1LPrint.getResult());
			break;
		case PRINT_SET_TEXT_CONTENT:
			callBackDeviceInterface.onReceiveSetWriteTextContent(result1LPrint.getResult());
			break;
		case PRINT_SET_BITMAP_CONTENT:
			callBackDeviceInterface.onReceiveSetWriteBitmapContent(result1LPrint.getResult());
			break;
		// Any other instruction is ignored, so the callback hears nothing for it.
		default:
			break;
		}
	}

	public void setCallback(CallBackDeviceInterface callback)
	{
		this.callBackDeviceInterface = callback;
	}

}
