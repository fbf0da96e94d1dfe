/*
 * Runs keypad PIN entry through the native Ddi calls and reports progress as EventBus events.
 * requestAppointInputPIN starts device PIN input and stores the card number, timeout and key
 * selector. It then starts a thread that polls for a key press every 20 ms, posting a KeyValue for
 * each key and a ResultInputPIN once Enter is pressed. A static PeripheralAPICallBack, registered
 * by the constructor, receives those events on the main thread and passes them to the callback
 * given to setCallback. Card number and timeout are read by the worker thread through getters, so
 * they are shared mutable state.
 */
package com.dorvovan.oaf.smartpos;

import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;
import com.dorvovan.oaf.peripheral.KeyValue;
import com.dorvovan.oaf.peripheral.ResultInputPIN;
import com.obmelio.ddiinterface.Ddi;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeripheralAPI implements RequestPeripheralInterface {

  /**
   * Shared by all instances; each constructor swaps in a fresh registered object.
   */
  private static PeripheralAPICallBack mCallBack;
  private Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());
  private CallBackPeripheralInterface callback; // 回调接口
  private String cardNumber;                    // 卡号
  private int timeOut;                          // 超时时间
  private int keyOfWho;
  private byte[] pinblockdata;

  public PeripheralAPI() {
    // Unregistering the previous subscriber keeps exactly one object subscribed, so each posted
    // key or PIN result is forwarded once rather than once per constructed instance.
    if (mCallBack != null) EventBus.getDefault().unregister(mCallBack);
    mCallBack = new PeripheralAPICallBack();
    EventBus.getDefault().register(mCallBack);
  }

  /**
   * Read by the polling thread at the moment Enter is pressed, not when the request was made.
   */
  final String getCardNumber() {
    return cardNumber;
  }

  private int getKeyOfWho() {
    return keyOfWho;
  }

  /**
   * Builds the 8-byte account field for the PIN block. It returns null for a null number or one
   * shorter than 13 or longer than 19 characters. Otherwise it takes the 12 digits that end just
   * before the last digit, BCD-encodes them with ByteUtils.stringToBcd and copies them in from
   * byte 2, leaving bytes 0 and 1 zero. Example: for "6222021234567890123" (19 digits),
   * substring(6, 18) gives "123456789012". For a 13-digit number, substring(0, 12) is used.
   */
  final byte[] getPan(String sPan) {
    byte[] bAppAcctNum = new byte[8];
    if ((sPan == null) || (sPan.length() < 13) || (sPan.length() > 19))
      bAppAcctNum = null;
    else {
      String tmp = sPan.substring(sPan.length() - 13, sPan.length() - 13 + 12);
      byte[] bTmp = ByteUtils.stringToBcd(tmp);
      System.arraycopy(bTmp, 0, bAppAcctNum, 2, bTmp.length);
    }
    return bAppAcctNum;
  }

  final int getTimeOut() {
    return timeOut;
  }

  /**
   * Copies the account bytes into an 8-byte buffer and XORs them byte by byte with the fixed
   * pattern. It then encrypts the 8 bytes with an inner key whose index is 3*keyID+0x80, so keyID
   * 2 gives 0x86. bAppAcctNum must be non-null and at most 8 bytes long, or the copy throws. The
   * Ddi return code is returned unchanged.
   */
  private int getonlinepinblock(int keyID, int mode, byte[] bAppAcctNum, byte[] encryptedPINBlock) {
    byte[] szHashPinData = new byte[8];
    byte[] szBytAcctTutle = new byte[]{0x06, 0x12, 0x34, 0x56, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] szUnMACInput = new byte[8];
    System.arraycopy(bAppAcctNum, 0, szUnMACInput, 0, bAppAcctNum.length);
    for (int inx = 0; inx < szUnMACInput.length; inx++) {
      szHashPinData[inx] = (byte) (szUnMACInput[inx] ^ szBytAcctTutle[inx]);
    }
    // The inner-key session is opened just before encrypting and closed right after, whatever
    // encrypt returns.
    Ddi.ddi_innerkey_open();
    int ret = Ddi.ddi_innerkey_encrypt(1, 3 * keyID + 0 + 0x80, szHashPinData.length, szHashPinData, encryptedPINBlock);
    Ddi.ddi_innerkey_close();
    Log.i("PeripheralAPI", "getonlinepinblock ret =" + ret);
    return ret;
  }

  private void setPinblockdata(byte[] pinblockdata) {
    this.pinblockdata = pinblockdata;
  }

  public static void unRegister() {
    EventBus.getDefault().unregister(mCallBack);
  }

  @Override
  public void requestAppointInputAmount(int i, int i1, int i2, int i3, int i4) {

  }

  @Override
  public void requestAppointInputPIN(int timeOut, int minPinLen, int keyOfWho, int privateKeyIndex, int numOfTimes, String cardNumber) {
    // Device PIN entry is started before the polling thread exists, so ddi_pin_input_press has an
    // active input to read from.
    Ddi.ddi_pin_input(0, 12, timeOut, 0);

    // The polling thread re-reads cardNumber and timeOut through getters, so a second request made
    // while one is running changes the card number and deadline seen by the first. keyOfWho inside
    // run() is the captured parameter, so it stays fixed for each call.
    this.cardNumber = cardNumber;
    this.timeOut = timeOut;
    this.keyOfWho = keyOfWho;

    // The blocking poll runs off the caller's thread, and its results come back only as EventBus
    // posts.
    new Thread(new Runnable() {
      @Override
      public void run() {
        byte[] bEncryptedPINBlock = new byte[8];

        byte[] presskey = new byte[1];
        long begin = System.currentTimeMillis();// 开始的时间
        // Each pass sleeps 20 ms, checks the deadline, then polls one key. With timeOut 30 the
        // deadline is begin + 30000 ms; with timeOut 0 the first pass already times out.
        while (true) {
          try {
            Thread.sleep(20);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // Gives up after timeOut seconds; on timeout it posts key value -1.
          if (System.currentTimeMillis() >= begin + 1000 * getTimeOut()) {// 超时时间
            EventBus.getDefault().post(new KeyValue((byte) -1));
            break;
          }
          // The buffer is cleared so that a poll which returns without writing a key cannot reuse
          // the previous key code.
          Arrays.fill(presskey, (byte) 0);
          int ret = Ddi.ddi_pin_input_press(presskey);

          // A return of 0 means a key code was read. Returns -0x03 and any unlisted code keep
          // polling, -0x05 posts key 24 and ends the thread, and -0x02 posts -1 and ends it.
          switch (ret) {
            case 0:
              if (presskey[0] != 0x0d) {
                // Any key other than Enter is forwarded and input continues
                EventBus.getDefault().post(new KeyValue(presskey[0]));
                break;
              }
              // Enter itself is posted as a key before the PIN block is requested, so the listener
              // sees the Enter key before the PIN result.
              EventBus.getDefault().post(new KeyValue(presskey[0]));
              // The key index is 0x80 + 3*keyOfWho, so keyOfWho 1 gives 0x83. The account field
              // comes from getPan and is null when the card number is outside 13 to 19 characters.
              ret = Ddi.ddi_pin_getonlinepinblock(0, 0x80 + 3 * keyOfWho, 8, getPan(getCardNumber()), bEncryptedPINBlock);
              // On success the 8-byte encrypted block is posted with result 0 and codec 0. On
              // failure only the status is sent, as the two bytes {ret, 0}, with ret cut to a
              // byte; for example, -7 becomes 0xF9.
              if (ret == 0) {
                ResultInputPIN result = new ResultInputPIN();
                result.setResult((byte) ret);
                result.setCodec(0);
                result.setData(bEncryptedPINBlock);
                EventBus.getDefault().post(result);
              } else {
                EventBus.getDefault().post(new ResultInputPIN(new byte[]{(byte) ret, 0}));
              }
              // The thread ends after posting one PIN result.
              return;
            case -0x03:
              break;
            case -0x05:
              EventBus.getDefault().post(new KeyValue((byte) 24));
              return;
            case -0x02:
              EventBus.getDefault().post(new KeyValue((byte) -1));
              return;
            default:
              break;
          }
        }
      }
    }).start();
  }

  @Override
  public void requestAppointInputPIN(int timeOut, int minPinLen, int keyOfWho, int privateKeyIndex, int numOfTimes, byte[] cardNumber) {
    Ddi.ddi_pin_input(0, 12, timeOut, 0);

    // The card bytes become hex text, which then goes through getPan, so that text must be 13 to
    // 19 characters long for an account field to be built.
    this.cardNumber = ByteUtils.toHexString(cardNumber);
    this.timeOut = timeOut;
    this.keyOfWho = keyOfWho;

    // Same polling loop, key handling and result posting as the String overload.
    new Thread(new Runnable() {
      @Override
      public void run() {
        byte[] bEncryptedPINBlock = new byte[8];

        byte[] presskey = new byte[1];
        long begin = System.currentTimeMillis();// 开始的时间
        while (true) {
          try {
            Thread.sleep(20);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          if (System.currentTimeMillis() >= begin + 1000 * getTimeOut()) {// 超时时间
            EventBus.getDefault().post(new KeyValue((byte) -1));
            break;
          }
          Arrays.fill(presskey, (byte) 0);
          int ret = Ddi.ddi_pin_input_press(presskey);

          switch (ret) {
            case 0:
              if (presskey[0] != 0x0d) {
                // Any key other than Enter is forwarded and input continues
                EventBus.getDefault().post(new KeyValue(presskey[0]));
                break;
              }
              EventBus.getDefault().post(new KeyValue(presskey[0]));
              // The key index is 0x80 + 3*keyOfWho, as in the String overload.
              ret = Ddi.ddi_pin_getonlinepinblock(0, 0x80 + 3 * keyOfWho, 8, getPan(getCardNumber()), bEncryptedPINBlock);
              if (ret == 0) {
                ResultInputPIN result = new ResultInputPIN();
                result.setResult((byte) ret);
                result.setCodec(0);
                result.setData(bEncryptedPINBlock);
                EventBus.getDefault().post(result);
              } else {
                EventBus.getDefault().post(new ResultInputPIN(new byte[]{(byte) ret, 0}));
              }
              return;
            case -0x03:
              break;
            case -0x05:
              EventBus.getDefault().post(new KeyValue((byte) 24));
              return;
            case -0x02:
              EventBus.getDefault().post(new KeyValue((byte) -1));
              return;
            default:
              break;
          }
        }
      }
    }).start();
  }

  /**
   * Sets the callback on the static subscriber, which belongs to the most recently constructed
   * PeripheralAPI and not necessarily to this one.
   */
  public void setCallback(CallBackPeripheralInterface callback) {
    this.callback = callback;
    mCallBack.setCallback(callback);
  }
}
