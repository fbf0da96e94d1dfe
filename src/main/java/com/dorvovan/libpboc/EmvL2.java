/*
 * Connects the native EMV routines declared here to app-level event handlers. Each string callback
 * posts a request event on the default EventBus, then blocks its own thread on a new AsyncSubject
 * until a matching result event arrives. The result handlers run on EventBus background threads.
 * They store any reply text in jniResponseData, push OK or FAIL into the subject and complete it,
 * which wakes the waiting callback. init must run first so the singleton receives those results,
 * and uninit unregisters it together with FetchDataDeal. All callbacks share the one subject field
 * and the one jniResponseData field.
 */
package com.dorvovan.libpboc;

import com.dorvovan.libpboc.event.AppInfo;
import com.dorvovan.libpboc.event.CardNoInfo;
import com.dorvovan.libpboc.event.CerInfo;
import com.dorvovan.libpboc.event.CerVerifyResult;
import com.dorvovan.libpboc.event.ConfirmCardNoResult;
import com.dorvovan.libpboc.event.InputPwdInfo;
import com.dorvovan.libpboc.event.InputPwdResult;
import com.dorvovan.libpboc.event.PinTryResult;
import com.dorvovan.libpboc.event.TRiskManageInfo;
import com.dorvovan.libpboc.event.TRiskManageResult;
import com.dorvovan.libpboc.fetchdata.FetchDataDeal;
import com.dorvovan.util.ByteUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmvL2 {
    /**
     * Created eagerly when the class loads, which also runs the private constructor that sets the
     * static logger.
     */
    private static EmvL2 ourInstance = new EmvL2();

    /**
     * A callback sets this just before posting its request and clears it after waking, and
     * handlers that find it null drop their result. It is volatile so that background handler
     * threads see the newly created subject.
     */
    private static volatile rx.subjects.AsyncSubject subject;
    /**
     * Reply text that result handlers write before completing the subject and that the woken
     * callback reads. It keeps its last value between requests.
     */
    private static String jniResponseData = "";
    private static Logger log;

    public static EmvL2 getInstance() {
        return ourInstance;
    }

    private EmvL2() {
        log = LoggerFactory.getLogger(this.getClass().getSimpleName());
    }

    public void init() {
        // Registering the singleton turns on the onEventBackgroundThread handlers below. Without
        // this no result reaches the subject, and a callback that posted a request blocks with no
        // end.
        EventBus.getDefault().register(ourInstance);
        FetchDataDeal.getInstance().register();
    }

    //----------------------------JNI start
    public static native void setAppId(String appId);

    public static native int setTerminalAttribute(byte[] terminalAttr, int len);

    public static native int setAid(byte[] aid, int len);

    public static native void delAllAid();

    public static native int setCapk(byte[] capk, int len);

    public static native void delAllCapk();

    public static native int setIccConfigTLV(byte[] iccConfigData, byte[] emvParamAdv, int len);

    public static native byte[] startPBOC(byte[] tagArry, int tagCount, boolean isBalance, byte[] balance);

    public static native byte[] getIccReadTLV(byte[] tag, boolean isICVerifySuccess);

    public static native int DealPlainTrack(byte[] TrackData,int TrackDataLen,byte KeyType,byte[] TrackNo,byte[] TrackRnadData,boolean isICVerifySuccess);

    public static native int transFlow1(byte[] aids, int len, boolean isnotecash);

    public static native byte[] secondAuthorize(byte[] kerType, int type);

    public static native byte[][] readEcLog(boolean bClear);

    public static native void clearLog();
    //---------------------------JNI end

    //---------------------------------JNI CALLBACK START
    public String jniSelApp(byte[] appList) {
        log.debug("call jniSelApp");
        // With no subscriber there is nobody to answer, so the method returns -1 at once instead
        // of blocking.
        if (EventBus.getDefault().hasSubscriberForEvent(AppInfo.class)) {
            // The data must hold at least the flag byte plus the two length bytes; anything
            // shorter cannot be parsed.
            if (appList == null || appList.length < 3) {
                log.error("jniSelApp invalid app list");
                return "-1";
            }
            List<String> apps = new ArrayList<>();
            AppInfo appInfo = new AppInfo();
            // The first byte is a flag: only exactly 0x01 sets multiApp to true.
            appInfo.setMultiApp(appList[0] == 0x01);
            // Drops the flag byte so that temp starts at the two length bytes.
            byte[] temp = new byte[appList.length - 1];
            System.arraycopy(appList, 1, temp, 0, appList.length - 1);
            // two length bytes followed by 16-byte application entries
            int len = ByteUtil.bytesToInt(temp[0], temp[1]) / 16;
            // The length field counts bytes, so dividing it by 16 gives entries, and maxLen is how
            // many whole entries the remaining bytes hold. Example: a 35-byte appList gives a
            // 34-byte temp and maxLen 2. A length of 48 would claim 3 entries, so the check below
            // cuts len to 2 and keeps arraycopy inside temp.
            int maxLen = (temp.length - 2) / 16;
            if (len < 0 || len > maxLen) {
                log.error("jniSelApp app count {} exceeds data, limited to {}", len, maxLen);
                len = len < 0 ? 0 : maxLen;
            }
            for (int i = 0; i < len; i++) {
                byte[] app = new byte[16];
                // Entry i starts at offset 2 + 16*i, just past the length bytes.
                System.arraycopy(temp, 16 * i + 2, app, 0, 16);
                apps.add(ByteUtil.bytesToString(app));
            }
            appInfo.setAids(apps);

            // The subject is created before posting so that a handler which answers at once still
            // finds a subject to complete.
            subject = rx.subjects.AsyncSubject.create();
            EventBus.getDefault().post(appInfo);
            // Blocks until the subject completes. AsyncSubject gives only its last value, and a
            // completion with no value yields FAIL.
            Outcome ret = (Outcome) subject.toBlocking().lastOrDefault(Outcome.FAIL);
            // Clearing the field makes the handlers ignore results that arrive later, when no
            // callback is waiting.
            subject = null;
            log.debug("jniSelApp ret {}", ret);
            switch (ret) {
                case OK:
                    // Returns the shared reply text as it stands when the wait ends.
                    return jniResponseData;
                case FAIL:
                    return "-1";
                // END, or any other outcome, falls through to the final -1.
                default:
                    break;
            }
        } else {
            log.error("no subscriber for AppInfo.class");
        }
        return "-1";
    }

    public String jniCerVerify(String cerData, String cerKey) {
        log.debug("call jniCerVerify");
        if (EventBus.getDefault().hasSubscriberForEvent(CerInfo.class)) {
            CerInfo info = new CerInfo();
            info.setCerData(cerData);
            info.setCerKey(cerKey);
            subject = rx.subjects.AsyncSubject.create();
            EventBus.getDefault().post(info);
            Outcome ret = (Outcome) subject.toBlocking().lastOrDefault(Outcome.FAIL);
            subject = null;
            log.debug("jniCerVerify ret {}", ret);
            switch (ret) {
                case OK:
                    // A successful CerVerifyResult is reported as "1"; every other outcome becomes
                    // "-1".
                    return "1";
                case FAIL:
                    return "-1";
                default:
                    break;
            }
        } else {
            log.error("no subscriber for CerInfo.class");
        }
        return "-1";
    }

    public String jniConfirmCardNo(String cardNo) {
        log.debug("call jniConfirmCardNo");
        if (EventBus.getDefault().hasSubscriberForEvent(CardNoInfo.class)) {
            CardNoInfo info = new CardNoInfo();
            info.setCardNo(cardNo);
            subject = rx.subjects.AsyncSubject.create();
            EventBus.getDefault().post(info);
            Outcome ret = (Outcome) subject.toBlocking().lastOrDefault(Outcome.FAIL);
            subject = null;
            log.debug("jniConfirmCardNo ret {}", ret);
            switch (ret) {
                case OK:
                    return "1";
                case FAIL:
                    return "-1";
                default:
                    break;
            }
        } else {
            log.error("no subscriber for CardNoInfo.class");
        }
        return "-1";
    }

    public String jniInputPwd(String cardNo, int minLen, int maxLen) {
        log.debug("call jniInputPwd");
        if (EventBus.getDefault().hasSubscriberForEvent(InputPwdInfo.class)) {
            InputPwdInfo info = new InputPwdInfo();
            info.setCardNo(cardNo);
            info.setPinMinLength(minLen);
            info.setPinMaxLength(maxLen);
            subject = rx.subjects.AsyncSubject.create();
            EventBus.getDefault().post(info);
            Outcome ret = (Outcome) subject.toBlocking().lastOrDefault(Outcome.FAIL);
            subject = null;
            log.debug("jniInputPwd ret {}", ret);
            switch (ret) {
                case OK:
                    // jniResponseData holds "0" if the InputPwdResult asked for bypass and "1"
                    // otherwise. If a PinTryResult answers this wait instead, it holds the try
                    // count.
                    return "" + jniResponseData;
                case FAIL:
                    return "-1";
                default:
                    break;
            }
        } else {
            log.error("no subscriber for InputPwdInfo.class");
        }
        return "-1";
    }

    public String jniTRiskManage(String pdol, String caps) {
        log.debug("call jniTRiskManage");
        if (EventBus.getDefault().hasSubscriberForEvent(TRiskManageInfo.class)) {
            subject = rx.subjects.AsyncSubject.create();
            // The pdol and caps strings go out in the event, and the reply text comes back through
            // TRiskManageResult.
            EventBus.getDefault().post(new TRiskManageInfo(pdol, caps));
            Outcome ret = (Outcome) subject.toBlocking().lastOrDefault(Outcome.FAIL);
            subject = null;
            log.debug("jniTRiskManage ret {}", ret);
            switch (ret) {
                case OK:
                    return "" + jniResponseData;
                case FAIL:
                    return "-1";
                default:
                    break;
            }
        } else {
            log.error("no subscriber for TRiskManageInfo.class");
        }
        return "-1";
    }

    //---------------------------------JNI CALLBACK END

    //---------------------------------JAVA CALLBACK START
    public void onEventBackgroundThread(CerVerifyResult result) {
        // Results that arrive while no callback is waiting are dropped.
        if (subject != null) {
            log.debug("CerVerifyResult status {}", result.isSuccess());
            // The order is onNext, then onCompleted: the AsyncSubject releases the blocked
            // callback only on completion, and it then emits this last value.
            subject.onNext(result.isSuccess() ? Outcome.OK : Outcome.FAIL);
            subject.onCompleted();
        }
    }

    public void onEventBackgroundThread(ConfirmCardNoResult result) {
        if (subject != null) {
            log.debug("ConfirmCardNoResult status {}", result.isSuccess());
            subject.onNext(result.isSuccess() ? Outcome.OK : Outcome.FAIL);
            subject.onCompleted();
        }
    }

    public void onEventBackgroundThread(InputPwdResult result) {
        if (subject != null) {
            log.debug("InputPwdResult status {},isBypass {}", result.isSuccess(), result.isBypass());
            // Written before the subject completes so that the woken jniInputPwd reads the new
            // value.
            jniResponseData = result.isBypass() ? "0" : "1";
            subject.onNext(result.isSuccess() ? Outcome.OK : Outcome.FAIL);
            subject.onCompleted();
        }
    }

    public void onEventBackgroundThread(PinTryResult result) {
        if (subject != null) {
            log.debug("ConfirmCardNoResult status {}", result.isSuccess());
            // The try count is stored as decimal text, so 3 becomes "3".
            jniResponseData = String.valueOf(result.getPinTries());
            subject.onNext(result.isSuccess() ? Outcome.OK : Outcome.FAIL);
            subject.onCompleted();
        }
    }

    public void onEventBackgroundThread(TRiskManageResult result) {
        if (subject != null) {
            // Stored before completion so the woken jniTRiskManage returns this text when the
            // outcome is OK.
            jniResponseData = result.getResult();
            log.debug("TRiskManageResult result {}", result.getResult());
            subject.onNext(result.isSuccess() ? Outcome.OK : Outcome.FAIL);
            subject.onCompleted();
        }
    }
//---------------------------------JAVA CALLBACK END


    public void uninit() {
        // After this, handlers no longer receive results, so a callback that waits afterwards gets
        // no reply.
        EventBus.getDefault().unregister(ourInstance);
        FetchDataDeal.getInstance().unregister();
    }
}
