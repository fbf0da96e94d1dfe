/*
 * Drives a printer test screen. Button clicks call into a device request interface obtained in
 * onCreate, either issuing single printer requests or building a list of text and bitmap entries
 * for a test page or a sample sales slip and submitting it. The device answers through the
 * CallBackDeviceInterface methods implemented here. Those carrying printer results wrap a text in
 * a Message with what 0 and send it to a PrintHandler, which shows it in a dialog. The other
 * callbacks are empty.
 */
package com.synerio.bluetoothble.qppble.smartpos;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.device.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.PrinterData;
import com.dorvovan.oaf.device.UpdateProgress;
import com.synerio.bluetoothble.qppble.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SPOS_PrintActivity extends Activity implements CallBackDeviceInterface {
	public static String label = "DEVTAG";
	/**
	 * Set only in onCreate, so it is null until then; onClick and both print builders dereference
	 * it without a check.
	 */
	private RequestDeviceInterface device;
	/**
	 * Created together with the activity, so it uses the looper of the thread that constructs the
	 * activity. Callbacks post their text here rather than opening dialogs themselves.
	 */
	private Handler handler = new PrintHandler(this);

	/**
	 * Maps each button id to one device request. Feed, line spacing and concentration always send
	 * the same fixed arguments. Ids not listed match no case and do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sp_print:
			printTestPage();
			break;
		case R.id.sp_print_init:
			device.onRequestInitPrinter();
			break;
		case R.id.sp_print_feed:
			device.onRequestPrintMovingPaper(0, 50);
			break;
		case R.id.sp_print_state:
			device.onRequestPrintState();
			break;
		case R.id.sp_set_linespace:
			device.onRequestSetSpacingOfLine(10);
			break;
		case R.id.sp_set_concentration:
			device.printSetConcentration(0);
			break;
		case R.id.sp_print_xp:
			printBankSlip();
			break;

		}
	}

	/**
	 * Builds one list mixing three long text runs, an asset picture, short text lines, four more
	 * bitmaps and a hand-built entry, then submits the whole list in a single onRequestStartPrint
	 * call.
	 */
	private void printTestPage() {
		List<PrinterData> prtArray = new ArrayList<PrinterData>();
		Bitmap m1 = null;
		Bitmap m2 = null;
		Bitmap m3 = null;
		Log.d("-----------测试", "开始打印");

		// 小号字体
		device.onRequestSetWriteTextContent(prtArray,
				"测试测试测试测试测试测试测试测试测试测试10测试测试测试测试测试测试测试测试测试测试20测试测试测试测试4", 20, 0, false, true);
		// 中号字体
		device.onRequestSetWriteTextContent(prtArray,
				"测试测试测试测试测试测试测试测试测试测试10测试测试测试测试测试测试测试测试测试测试20测试测试测试测试4", 24, 2, true,
				true);

		// 大号字体
		device.onRequestSetWriteTextContent(prtArray,
				"测试测试测试测试测试测试测试测试测试测试10测试测试测试测试测试测试测试测试测试测试20测试测试测试测试4", 28, 1, false,
				true);

		// 打印图片
		Bitmap bmp = null;
		// Try-with-resources closes the stream. If the asset cannot be opened, only the stack
		// trace is printed and bmp stays null, yet it is still passed on below.
		try (InputStream in = this.getAssets().open("wy1.jpg", 0)) {
			bmp = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		device.onRequestSetWriteBitmapContent(prtArray, bmp, 2);

		device.onRequestSetWriteTextContent(prtArray, "银联签购单", 0, 6, false, true);
		device.onRequestSetWriteTextContent(prtArray, "  ", 1, 2, false, true);// 空白行
		device.onRequestSetWriteTextContent(prtArray, "银联签购单", 1, 2, false, true);
		device.onRequestSetWriteTextContent(prtArray, "银联签购单", 2, 1, false, true);
		device.onRequestSetWriteTextContent(prtArray, "银联签购单", 6, 1, false, true);

		// All three decodes share one try block. If one open fails, all three bitmaps stay null but
		// are still added to the list.
		try (InputStream in1 = this.getAssets().open("ums.bmp", 0); InputStream in3 = this.getAssets().open("ums.bmp", 0);
				InputStream in2 = this.getAssets().open("ums.bmp", 0)) {
			m1 = BitmapFactory.decodeStream(in1);
			m3 = BitmapFactory.decodeStream(in3);
			m2 = BitmapFactory.decodeStream(in2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The bitmaps are passed in the order m1, m3, m2 with last arguments 0, 2, 1. This differs
		// from the order in which they were decoded.
		device.onRequestSetWriteBitmapContent(prtArray, m1, 0);
		device.onRequestSetWriteBitmapContent(prtArray, m3, 2);
		device.onRequestSetWriteBitmapContent(prtArray, m2, 1);

		// Here the bitmap call is inside the try, so if ums1.bmp cannot be opened no call is made
		// for it, unlike the two blocks above.
		try (InputStream in = this.getAssets().open("ums1.bmp", 0)) {
			bmp = BitmapFactory.decodeStream(in);
			device.onRequestSetWriteBitmapContent(prtArray, bmp, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 空白行
		device.onRequestSetWriteTextContent(prtArray, "  ", 20, 0, false, true);// 空白行
		// This last entry is built by hand and added to the list directly, without a device
		// request call, so the list holds entries created both ways.
		PrinterData data = new PrinterData();
		data.setType(0);
		data.setFontSize(20);
		data.setIsBoldFont(false);
		data.setFontAlign(0);
		data.setText("单行测试---------------------------------------------------------------------");
		prtArray.add(data);

		// The finished list, in the order the calls above acted on it, is handed to the device in
		// one call.
		device.onRequestStartPrint(prtArray);
	}

	public void onReceivePosDataAndTime(DateTime dateTime) {
	}

	/**
	 * Paper feed finished: posts a fixed text with what 0, the only case PrintHandler handles.
	 */
	public void onReceivePrintMovingPaper() {
		// obtainMessage takes a pooled Message whose target is already this handler, so
		// sendMessage needs no further setup.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.obj = "走纸结束";
		handler.sendMessage(msg);
	}

	public void onReceivePrintWriteContent(int retCode) {

	}

	/**
	 * Return code 0 counts as success. Any other code is appended to the failure text; for
	 * example, retCode 3 shows the failure prefix followed by 3.
	 */
	public void onReceivePrintSetConcentration(int retCode) {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		if (retCode == 0) {
			msg.obj = "设置成功";
		} else {
			msg.obj = "设置失败 返回码：" + retCode;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Shows the raw state code as a number without interpreting it.
	 */
	public void onReceivePrintState(int retCode) {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.obj = "打印机状态为：" + retCode;
		handler.sendMessage(msg);

	}

	/**
	 * Initialization done: posts a fixed completion text.
	 */
	public void onReceviePrintInit() {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.obj = "初始化完成";
		handler.sendMessage(msg);

	}

	/**
	 * Builds a sample sales slip and sends it in one print call. It holds a header bitmap,
	 * labelled fields each followed by its value, a dashed rule, a remark, a signature area and a
	 * copy marker.
	 */
	private void printBankSlip() {

		List<PrinterData> prtArray = new ArrayList<PrinterData>();

		Bitmap bmp = null;
		// Unlike the other asset reads, this stream is closed by an explicit call. If the asset
		// cannot be opened, the slip is built without the header picture.
		try {
			AssetManager am = this.getAssets();
			InputStream is = am.open("umsprt.bmp", 0);
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			device.onRequestSetWriteBitmapContent(prtArray, bmp, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		device.onRequestSetWriteTextContent(prtArray, "  ", 32, 2, false, false);

		device.onRequestSetWriteTextContent(prtArray, "商户名称(MERCHANT NAME):", 20, 0,
				false, true);

		device.onRequestSetWriteTextContent(prtArray, "测试商户", 20, 0, false, true);
		device.onRequestSetWriteTextContent(prtArray, "商户编号(MERCHANT NO.):", 20, 0,
				false, true);
		device.onRequestSetWriteTextContent(prtArray, "898110270110808", 20, 0,
				false, true);
		device.onRequestSetWriteTextContent(prtArray, "终端编号(TERMINAL NO.):68981584",
				20, 0, false, true);

		device.onRequestSetWriteTextContent(prtArray, "操作员号(OPERATOR NO.):01", 20,
				0, false, true);

		device.onRequestSetWriteTextContent(prtArray, "发卡行(ISSUER):03100000", 20, 0,
				false, true);

		device.onRequestSetWriteTextContent(prtArray, "收单行(ACQUIRER):48031000", 20,
				0, false, true);

		device.onRequestSetWriteTextContent(prtArray, "卡号(CARD NO.):", 20, 0, false,
				true);
		// The card number is stored already masked; nothing in this method masks it.
		device.onRequestSetWriteTextContent(prtArray, "622521******9503", 28, 0, true,
				true);
		device.onRequestSetWriteTextContent(prtArray, "有效期(EXP DATA):2031/10", 20, 0,
				false, true);

		device.onRequestSetWriteTextContent(prtArray, "交易类别(TRANS TYPE):", 20, 0,
				false, true);

		device.onRequestSetWriteTextContent(prtArray, "  ", 10, 0, false, true);
		device.onRequestSetWriteTextContent(prtArray, "消费 /SALE  (S)", 34, 0, true,
				true);

		device.onRequestSetWriteTextContent(prtArray, "批次号(BATCH NO.):000126", 20,
				0, false, true);

		device.onRequestSetWriteTextContent(prtArray, "凭证号(VOUCHER NO.):", 20, 0,
				false, true);
		device.onRequestSetWriteTextContent(prtArray, "000022", 28, 1, true, true);
		device.onRequestSetWriteTextContent(prtArray, "授权码(AUTH NO.):", 20, 0, false,
				true);
		device.onRequestSetWriteTextContent(prtArray, "169705", 28, 1, true, true);

		device.onRequestSetWriteTextContent(prtArray, "参考号(REFER NO.):111817046092",
				20, 0, false, true);

		device.onRequestSetWriteTextContent(prtArray, "日期/时间(DATE/TIME):", 20, 0,
				false, true);
		device.onRequestSetWriteTextContent(prtArray, "2015/12/06 11:18:17", 20, 0,
				false, true);

		device.onRequestSetWriteTextContent(prtArray, "交易金额(AMOUNT):", 20, 0, false,
				true);
		device.onRequestSetWriteTextContent(prtArray, "RMB 0.02", 28, 0, true, true);

		// A literal row of dashes serves as the separator line.
		device.onRequestSetWriteTextContent(prtArray,
				"----------------------------------------------------", 20, 0,
				false, false);

		device.onRequestSetWriteTextContent(prtArray, "备注(REFERENCE):", 16, 0,
				false, true);

		device.onRequestSetWriteTextContent(prtArray,
				"持卡人签名(CARD HOLDER SIGNATURE):", 20, 0, false, true);

		device.onRequestSetWriteTextContent(prtArray, "  ", 20, 0, false, true);

		device.onRequestSetWriteTextContent(
				prtArray,
				"本人确认以上交易，同意将其记入本卡账户I ACKNOWLEDGE SATISFACTORY RECEIPT OF RELATIVE GOODS/SERVICES",
				16, 0, false, true);

		device.onRequestSetWriteTextContent(prtArray, "--商户存根 MERCHANT COPY--",
				20, 1, false, true);
		device.onRequestStartPrint(prtArray);
	}

	/**
	 * Same rule as the concentration reply: 0 shows the success text, and any other code is shown
	 * after the failure text.
	 */
	public void onReceivePrintSetSpacingOfLine(int retCode) {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		if (retCode == 0) {
			msg.obj = "设置成功";
		} else {
			msg.obj = "设置失败 返回码：" + retCode;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Reports a print outcome. Code 0 shows the success text; anything else shows the failure text
	 * with the code, so -1 appends -1.
	 */
	public void onReceiveStartPrint(int retCode) {
		Message msg = handler.obtainMessage();
		msg.what = 0;
		if (retCode == 0) {
			msg.obj = "打印成功";
		} else {
			msg.obj = "打印失败 返回码：" + retCode;
		}
		handler.sendMessage(msg);
	}

	/**
	 * This callback and all those after it have empty bodies, so those device events are ignored
	 * on this screen.
	 */
	public void onReceiveCardHolderInputPin(boolean flag, int pinLength) {

	}

	public void onReceiveDeviceInfo(DeviceInfo deviceInfo) {
	}

	public void onReceiveSetDefaultDisplay(int retCode) {

	}

	public void onReceiveSetWriteBitmapContent(int retCode) {

	}

	public void onReceiveSetWriteTextContent(int retCode) {

	}

	public void onReceiveSetSn(int retCode) {
	}

	public void onReceiveGetSn(String sn, String extra) {
	}

	public void onReceiveBatteryState(int state) {
	}

	public void onReceiveDownLoadFile(int retCode) {
	}

	public void onReceiveProcess(UpdateProgress progress) {
	}

	public void onReceiveUpdateCore(int retCode) {
	}

	public void onReceiveUpdatePosAppAndFirmware(int retCode) {
	}

	public void onReceiveShowMultiLine(boolean flag) {
	}

	public void onPinPress(byte key) {
	}

	/**
	 * Obtains the device interface by passing this activity, which implements the callback
	 * interface. This must run before any click reaches onClick.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spos__print);

		device = APIProxy.getDevice(this);
	}

}
