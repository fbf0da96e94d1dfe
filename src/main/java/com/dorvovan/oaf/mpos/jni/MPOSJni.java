/*
 * Relays card-reader work over the default EventBus. A TextPayload hex command is split into a
 * two-byte tag and an APDU and sent through CardAPI, and an EmptyEvent requests the IC track. The
 * ApduResult and IcTrackInfo replies are reposted as ApduRecvEvent and IcTrackResponseEvent,
 * carrying ResultBase.FAILURE_CODE when they fail. One instance is built at class load, and it
 * handles events only between init() and uninit().
 */
package com.dorvovan.oaf.mpos.jni;

import com.dorvovan.libpboc.ResultBase;
import com.dorvovan.libpboc.fetchdata.ApduRecvEvent;
import com.dorvovan.libpboc.fetchdata.EmptyEvent;
import com.dorvovan.libpboc.fetchdata.IcTrackResponseEvent;
import com.dorvovan.libpboc.fetchdata.TextPayload;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.IcTrackInfo;
import com.dorvovan.oaf.mpos.CardAPI;
import com.dorvovan.util.ByteUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.greenrobot.event.EventBus;
import rx.subjects.BehaviorSubject;

public class MPOSJni {
    public static String jniICATRResponseData = "";
    public static String jniICApduResponseData = "";
    public static BehaviorSubject subject;
    /**
     * Built during static initialisation, before the static block loads the native libraries; the
     * constructor's assignment to log stands because log has no initializer of its own.
     */
    private static MPOSJni ourInstance = new MPOSJni();

    static {
        System.loadLibrary("emvandroid");
        System.loadLibrary("sdkmpos");
        System.loadLibrary("");
    }

    private RequestCardInterface cardInterface;
    private static Logger log;

    private MPOSJni() {
        log = LoggerFactory.getLogger(this.getClass().getSimpleName());
        cardInterface = APIProxy.getCard();
    }

    public static MPOSJni getInstance() {

        return ourInstance;
    }

    public void init() {
        EventBus.getDefault().register(ourInstance);
    }

    /**
     * Example: "1234ABCD" gives tag 12 34 and APDU AB CD with length 2; exactly two bytes sends an
     * empty APDU, and fewer makes copyOfRange throw. The cast needs APIProxy.getCard() to have
     * returned a CardAPI.
     */
    public void onEventBackgroundThread(TextPayload event) {
        log.debug("");
        String s = event.getText();
        byte[] cmd = ByteUtils.hexToBytes(s);

        // the first two bytes are passed separately from the APDU itself
        byte[] tag = Arrays.copyOf(cmd, 2);
        byte[] apduCmd = Arrays.copyOfRange(cmd, 2, cmd.length);

        ((CardAPI) cardInterface).requestSendApduEx(0, apduCmd, apduCmd.length, tag, tag.length);
    }

    public void onEventBackgroundThread(EmptyEvent event) {
        log.debug("MPOSJni IcTrackRequest");
        ((CardAPI) cardInterface).requestIcTrack();
    }

    public void onEventBackgroundThread(ApduResult event) {
        if (event.hasSuccess()) {
            log.debug("");
            EventBus.getDefault().post(new ApduRecvEvent(ByteUtils.bytesToHex(event.getRespondData())));
        } else {
            log.debug("");
            EventBus.getDefault().post(new ApduRecvEvent(ResultBase.FAILURE_CODE));
        }
    }

    public void onEventBackgroundThread(IcTrackInfo event) {
        if (event.hasSuccess()) {
            IcTrackResponseEvent track = new IcTrackResponseEvent(event.getTrack());

            log.debug("IcTrackRequest sucess");

            // A track of exactly "0000" is reported as a failure, the same as an unsuccessful
            // read.
            if (track.getData().equals("0000")) {
                EventBus.getDefault().post(new IcTrackResponseEvent(ResultBase.FAILURE_CODE));
            } else {
                EventBus.getDefault().post(track);
            }
        } else {
            log.debug("IcTrackRequest Fail");
            EventBus.getDefault().post(new IcTrackResponseEvent(ResultBase.FAILURE_CODE));
        }

    }


    public void uninit() {

        EventBus.getDefault().unregister(ourInstance);
    }
}
