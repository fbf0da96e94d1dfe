/*
 * Serves print and device-info requests by calling the Ddi thermal printer functions and posting
 * each outcome as a Result1LPrint or DeviceInfo event on EventBus. A shared static
 * DeviceAPICallBack is registered as an EventBus subscriber and handed the caller's callback
 * through setCallback. Printing happens in two phases: the text and bitmap setters append
 * PrinterData entries to a caller-owned list, wrapping long text by GBK byte count, and
 * onRequestStartPrint renders that list to an image file on a background thread, prints it and
 * clears the list. Requests that fail validation post -6 without touching the printer, and each
 * printer setting method opens the printer, acts and closes it.
 */
package com.dorvovan.oaf.smartpos;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.device.MultiLineAttributes;
import com.dorvovan.oaf.device.PrinterData;
import com.dorvovan.oaf.device.Result1LPrint;
import com.dorvovan.oaf.device.Result1LPrint.INSTRUCTION;
import com.obmelio.ddiinterface.Ddi;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAPI implements RequestDeviceInterface {
    /**
     * Static, so no more than one DeviceAPICallBack stays registered however many DeviceAPI
     * objects exist; the latest constructor's instance is the live one.
     */
    private static DeviceAPICallBack mCallBack;

    String TAG = "DEV";
    /**
     * Receives the wrapping and printing debug output; TAG is used only by the device-info
     * method's Android log lines.
     */
    Logger log = LoggerFactory.getLogger(getClass().getSimpleName());

    private CallBackDeviceInterface callback;

    public DeviceAPI() {
        // Each construction unregisters the previous static callback, then replaces and registers
        // it. unRegister removes the latest.
        if (mCallBack != null) EventBus.getDefault().unregister(mCallBack);
        mCallBack = new DeviceAPICallBack();
        EventBus.getDefault().register(mCallBack);
    }

    /**
     * Unregisters the subscriber created by the latest constructor; a later construction registers
     * a new one.
     */
    public static void unRegister() {
        EventBus.getDefault().unregister(mCallBack);
    }

    @Override
    public void onUpdatePosAppAndFirmware(String filePath) {
    }

    @Override
    public void onRequestPrintWriteContent(byte[] fontData, int len) {
    }

    @Override
    public void onRequestPrintState() {
        // Posts the raw status code from the printer driver, with no open or close around the
        // call.
        EventBus.getDefault().post(new Result1LPrint(Ddi.ddi_thmprn_get_status(), INSTRUCTION.PRINT_STATE));
    }

    @Override
    public void onRequestBatteryState() {
    }

    @Override
    public void requestPosDataAndTime() {
    }

    @Override
    public void onUpdateCore(String filePath, int nType) {
    }

    @Override
    public void onRequestGetSn() {
    }

    @Override
    public void onRequestSetSn(String strSn, String strPosVerInfo) {
    }

    @Override
    public void onRequestSetDefaultDisplay(String str) {
    }

    @Override
    public void requestCleanScreen() {
    }

    @Override
    public void onShowMultiLine(MultiLineAttributes multiLineAttributes) {
    }


    @Override
    public void onRequestDownloadFile(int nType, String filePath) {
    }

    @Override
    public void onRequestSetWriteTextContent(List data, String content, int textSize, int align, boolean isBoldFont, boolean isDerate) {
        // Posts -6 when data is null or content is empty; otherwise it appends one or more text
        // entries and posts 0. Text is wrapped only when isDerate is true and its GBK encoding is
        // longer than one line; otherwise content goes in as a single entry.
        if (data == null) {
            log.debug("------------------文本");
            EventBus.getDefault().post(new Result1LPrint(-6, INSTRUCTION.PRINT_SET_TEXT_CONTENT));
            return;
        }
        try {
            if (TextUtils.isEmpty(content)) {
                EventBus.getDefault().post(new Result1LPrint(-6, INSTRUCTION.PRINT_SET_TEXT_CONTENT));
            } else {

                log.debug("------------------加入文本");

                // Line width is counted in GBK bytes: an ASCII character takes one byte and a
                // Chinese character two.
                byte[] gbk = content.getBytes("GBK");

                int fontSize = 0;

                //根据字体大小计算每行可以打印的最多字数
                if (textSize == 0) {
                    // textSize 0 gives size 16, 1 gives 20, 2 gives 24, and any other value falls
                    // back to 20.
                    fontSize = 16;
                } else if (textSize == 1) {
                    fontSize = 20;
                } else if (textSize == 2) {
                    fontSize = 24;
                } else {
                    fontSize = 20;
                }

                // Integer division: 47 bytes per line at size 16, 38 at 20, 31 at 24.
                int eachLineCount = (760 / fontSize); /*每行可打印字符*/

                //判断是否需要换行
                if (gbk.length > eachLineCount && isDerate) {
                    // The piece count is the byte count divided by the line width, rounded up: 100
                    // bytes at 38 per line gives 2 remainder 24, so 3 pieces. number is the offset
                    // in gbk where the next piece starts.
                    int line;
                    if (gbk.length % eachLineCount == 0) {
                        line = gbk.length / eachLineCount;
                    } else {
                        line = gbk.length / eachLineCount + 1;
                    }
                    int number = 0;
                    for (int i = 0; i < line; i++) {
                        PrinterData printerData = new PrinterData();
                        printerData.setType(0);
                        printerData.setFontSize(fontSize);
                        printerData.setIsBoldFont(isBoldFont);
                        printerData.setFontAlign(align);

                        // Each non-final piece is eachLineCount bytes, or one fewer when its last
                        // byte would be the first half of a two-byte character, so no character is
                        // split; number advances by the bytes actually taken.
                        if (i == 0) {

                            byte[] bufferGBK = new byte[eachLineCount];
                            System.arraycopy(gbk, 0, bufferGBK, 0, eachLineCount);

                            log.debug("截取后的byte数组为：" + ByteUtils.bytesToHexString(bufferGBK));

                            boolean flag = endOfBytesIsOneGBK(bufferGBK);
                            log.debug("flag=" + flag);
                            if (flag) {
                                bufferGBK = new byte[eachLineCount - 1];
                                System.arraycopy(gbk, 0, bufferGBK, 0, eachLineCount - 1);
                                number = eachLineCount - 1;
                            } else {
                                number = eachLineCount;
                            }
                            printerData.setText(new String(bufferGBK, "GBK"));
                            log.debug("截取后的字符串为：" + new String(bufferGBK, "GBK"));


                        } else {
                            // The last piece takes every byte from number on. line was fixed
                            // before any piece was shortened, so this piece can exceed
                            // eachLineCount: 76 bytes at 38 per line with the first piece cut to
                            // 37 leaves 39.
                            if (i + 1 == line) {
                                byte[] bufferGBK = new byte[gbk.length - number];
                                System.arraycopy(gbk, number, bufferGBK, 0, (gbk.length - number));

                                log.debug("截取后的byte数组为：" + ByteUtils.bytesToHexString(bufferGBK));

                                printerData.setText(new String(bufferGBK, "GBK"));
                                log.debug("截取后的字符串为：" + new String(bufferGBK, "GBK"));

                            } else {
                                log.debug("数组下标为：" + number);
                                byte[] bufferGBK = new byte[eachLineCount];
                                System.arraycopy(gbk, number, bufferGBK, 0, eachLineCount);

                                log.debug("截取后的byte数组为：" + ByteUtils.bytesToHexString(bufferGBK));
                                boolean flag = endOfBytesIsOneGBK(bufferGBK);
                                log.debug("flag=" + flag);
                                if (flag) {
                                    bufferGBK = new byte[eachLineCount - 1];
                                    System.arraycopy(gbk, number, bufferGBK, 0, eachLineCount - 1);
                                    number = number + eachLineCount - 1;
                                } else {
                                    number = number + eachLineCount;
                                }
                                printerData.setText(new String(bufferGBK, "GBK"));
                                log.debug("截取后的字符串为：" + new String(bufferGBK, "GBK"));
                            }
                        }
                        data.add(printerData);
                    }


                } else {
                    PrinterData printerData = new PrinterData();
                    printerData.setType(0);
                    printerData.setFontSize(fontSize);
                    printerData.setIsBoldFont(isBoldFont);
                    printerData.setFontAlign(align);
                    printerData.setText(content);
                    data.add(printerData);
                }


                EventBus.getDefault().post(new Result1LPrint(0, INSTRUCTION.PRINT_SET_TEXT_CONTENT));
            }

        } catch (NullPointerException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (IllegalArgumentException e) {
        } catch (ArithmeticException e) {
        } catch (StringIndexOutOfBoundsException e) {
        } catch (Exception e) {
        }

    }

    /**
     * Returns true when the array ends in an odd-length run of negative bytes. Each byte with its
     * high bit set is treated as half of a two-byte GBK character, so an odd run leaves the final
     * byte unpaired. Null, empty, or a last byte of -1 or higher gives false. Example: 41 D6 D0 B9
     * has three high bytes after index 0, so the result is true.
     */
    public boolean endOfBytesIsOneGBK(byte[] bytes) {
        boolean flag = false;
        if (bytes == null || bytes.length == 0) {
            return flag;
        }
        log.debug("传入的byte数组长度是：" + bytes.length);
        if (bytes[bytes.length - 1] < -1) {
            // Stays -1 when every byte is negative, so counter equals the whole length.
            int index = -1;
            for (int i = bytes.length - 1; i >= 0; i--) {
                if (bytes[i] < 0) {

                } else {
                    index = i;
                    break;
                }
            }
            log.debug("ASCII字符位置是：" + index);
            int counter = bytes.length - index - 1;
            if (counter % 2 != 0) {
                flag = true;
            } else {
                flag = false;
            }

        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    public void onRequestInitPrinter() {

        // Applies ioctl command 2, the one onRequestSetSpacingOfLine uses, with value 4; the
        // printer is then closed and 0 posted whatever open returned.
        if (Ddi.ddi_thmprn_open() == 0) {
            Ddi.ddi_thmprn_ioctl(2, 4, 0);
        }
        Ddi.ddi_thmprn_close();
        EventBus.getDefault().post(new Result1LPrint(0, INSTRUCTION.PRINT_INIT));
    }

    @Override
    public void onRequestSetWriteBitmapContent(List data, Bitmap bmp, int align) {
        try {

            // Appends one image entry of type 1 whose size field holds the bitmap height, then
            // posts 0; a null bitmap or list posts -6.
            if (bmp != null && data != null) {
                log.debug("------------------加入图片");
                int fontSize = 0;
                fontSize = bmp.getHeight();
                PrinterData printerData = new PrinterData();
                printerData.setType(1);
                printerData.setBitmap(bmp);
                printerData.setFontSize(fontSize);
                printerData.setFontAlign(align);
                data.add(printerData);
                EventBus.getDefault().post(new Result1LPrint(0, INSTRUCTION.PRINT_SET_BITMAP_CONTENT));
            } else {
                log.debug("------------------图片");
                EventBus.getDefault().post(new Result1LPrint(-6, INSTRUCTION.PRINT_SET_BITMAP_CONTENT));
            }
        } catch (NullPointerException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (IllegalArgumentException e) {
        } catch (ArithmeticException e) {
        } catch (StringIndexOutOfBoundsException e) {
        } catch (Exception e) {
        }

    }

    @Override
    public void onRequestStartPrint(final List dataList) {
        // A null or empty list posts -6 at once; otherwise the work runs on a new thread and posts
        // its result from there.
        if (dataList == null || dataList.size() == 0) {
            log.debug("------------------打印");
            EventBus.getDefault().post(new Result1LPrint(-6, INSTRUCTION.PRINT_START_PRINT));
        } else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        BmpUtils bmpUtils = new BmpUtils();
                        // textToBitmap turns the whole list into one image file; a null file posts
                        // -11 and leaves the list untouched.
                        File bmp = bmpUtils.textToBitmap(dataList);
                        if (bmp == null) {
                            log.debug("------------------打印");
                            EventBus.getDefault().post(new Result1LPrint(-11, INSTRUCTION.PRINT_START_PRINT));
                            return;
                        }
                        log.debug("file:" + bmp.getAbsolutePath());
                        log.debug("图片路径数据" + ByteUtils.bytesToHexString(bmp.getAbsolutePath().getBytes()));
                        log.debug("图片路径数据长度" + bmp.getAbsolutePath().getBytes().length);

                        Ddi.ddi_thmprn_open();
                        // The driver takes the file path as bytes plus their length. The list is
                        // cleared right after this call, whether or not printing succeeded.
                        int ret = Ddi.ddi_thmprn_print_oneBitBMPImage(bmp.getAbsolutePath().getBytes(), bmp.getAbsolutePath().getBytes().length);
                        log.debug("打印文字图片返回值为：" + ret);
                        dataList.clear();

                        if (ret == 0) {
                            // Only a successful print feeds 100 units and waits; the posted code
                            // is the print result, not the feed result.
                            Ddi.ddi_thmprn_feed_paper(100);

                            // wait while the printer reports status 2
                            while (Ddi.ddi_thmprn_get_status() == 2) {
                            }
                        }
                        Ddi.ddi_thmprn_close();
                        EventBus.getDefault().post(new Result1LPrint(ret, INSTRUCTION.PRINT_START_PRINT));
                    } catch (NullPointerException e) {
                    } catch (ArrayIndexOutOfBoundsException e) {
                    } catch (IllegalArgumentException e) {
                    } catch (ArithmeticException e) {
                    } catch (StringIndexOutOfBoundsException e) {
                    } catch (Exception e) {
                    }
                }
            }.start();

        }


    }

    @Override
    public void onRequestPrintMovingPaper(int moveunit, int stepofunit) {
        // Rejects a step below 1, or a unit other than 0 or 1, with -6. Unit 1 passes the step
        // through; unit 0 multiplies it by 8, so a step of 3 feeds 24. The posted code is open's
        // result if open failed, else the feed result.
        int ret = -1;
        if (stepofunit < 1 || (moveunit != 1 && moveunit != 0)) {
            ret = -6;
            EventBus.getDefault().post(new Result1LPrint(ret, INSTRUCTION.PRINT_MOVING_PAPER));
            return;
        }
        ret = Ddi.ddi_thmprn_open();

        if (ret == 0) {
            if (moveunit == 1) {
                ret = Ddi.ddi_thmprn_feed_paper(stepofunit);
            } else {
                ret = Ddi.ddi_thmprn_feed_paper(stepofunit * 8);
            }

            // wait while the printer reports status 2
            while (Ddi.ddi_thmprn_get_status() == 2) {
            }
        }
        Ddi.ddi_thmprn_close();
        EventBus.getDefault().post(new Result1LPrint(ret, INSTRUCTION.PRINT_MOVING_PAPER));
    }

    @Override
    public void onRequestSetSpacingOfLine(int i) {
        // Accepts 0 to 15 and applies it through ioctl command 2, otherwise posts -6; the posted
        // code is open's result if open failed, else the ioctl result.
        int ret = -1;

        if (i < 0 || i > 15) {

            ret = -6;
            EventBus.getDefault().post(new Result1LPrint(ret, INSTRUCTION.PRINT_SET_SPACING_OFLINE));
            return;
        }

        ret = Ddi.ddi_thmprn_open();
        if (ret == 0) {
            ret = Ddi.ddi_thmprn_ioctl(2, i, 0);
        }

        Ddi.ddi_thmprn_close();
        EventBus.getDefault().post(new Result1LPrint(ret, INSTRUCTION.PRINT_SET_SPACING_OFLINE));
    }

    @Override
    public void printSetConcentration(int i) {
        // Accepts 0 to 2 and applies it through ioctl command 1, otherwise posts -6.
        int ret = -1;

        if (i < 0 || i > 2) {

            ret = -6;
            EventBus.getDefault().post(new Result1LPrint(ret, INSTRUCTION.PRINT_SET_CONCENTRATION));
            return;
        }

        ret = Ddi.ddi_thmprn_open();
        if (ret == 0) {
            ret = Ddi.ddi_thmprn_ioctl(1, i, 0);
        }

        Ddi.ddi_thmprn_close();
        EventBus.getDefault().post(new Result1LPrint(ret, INSTRUCTION.PRINT_SET_CONCENTRATION));
    }

    /**
     * 获取机器型号以及对应的SN号
     */
    @Override
    public void requestDeviceInfo() {
        // Bytes 0 and 1 are 0x00 and 0xFF; the model string starts at offset 2, serial at 18, core
        // version at 38 and boot version at 58, leaving room for 16, 20, 20 and 20 bytes. All four
        // are constants, so every call posts the same DeviceInfo.
        byte[] rsp = new byte[256];
        String PosType = "K2008888899";
        String CoreVerInfo = "COREV151223203";
        String BootVerInfo = "BOOTV151223203";
        String SN = "G870S151223203";
        Log.e(TAG, "Enter requestDeviceInfo!");

        rsp[0] = 0x00;
        rsp[1] = (byte) 0xff;
        System.arraycopy(PosType.getBytes(), 0, rsp, 2, PosType.length());
        System.arraycopy(SN.getBytes(), 0, rsp, 18, SN.length());
        System.arraycopy(CoreVerInfo.getBytes(), 0, rsp, 38, CoreVerInfo.length());
        System.arraycopy(BootVerInfo.getBytes(), 0, rsp, 58, BootVerInfo.length());
        Arrays.fill(rsp, 78, 143, (byte) 0);

        EventBus.getDefault().post(new DeviceInfo(rsp));
        Log.e(TAG, "Out requestDeviceInfo!");
    }

    /**
     * Also hands the callback to the static subscriber, which belongs to the most recent
     * construction, so calling this on an older DeviceAPI affects the newest subscriber.
     */
    public void setCallback(CallBackDeviceInterface callback) {
        this.callback = callback;
        mCallBack.setCallback(callback);
    }

    @Override
    public void requestResetMPos() {
    }
}
