package oaf.datahub.protocol;

/**
 * Carries an OTA event together with its result code as one posted object.
 */
public class OtaEventResult{
    OtaEvent2 event;
    OtaEvent.ResultCode resultCode;

    public OtaEventResult(OtaEvent.ResultCode resultCode, OtaEvent2 event)
    {
        this.event = event;
        this.resultCode = resultCode;
    }

    public OtaEvent2 getEvent() {
        return event;
    }

    public OtaEvent.ResultCode getResultCode() {
        return resultCode;
    }
}
