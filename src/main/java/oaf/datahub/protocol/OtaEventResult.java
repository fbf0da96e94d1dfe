/*
 * Pairs an OtaEvent with the ResultCode reported for it, so both can be handed on as one object.
 */
package oaf.datahub.protocol;

public class OtaEventResult{
    OtaEvent event;
    OtaEvent.ResultCode resultCode;

    /**
     * The result code comes first and the event second, the reverse of the field order.
     */
    public OtaEventResult(OtaEvent.ResultCode resultCode, OtaEvent event)
    {
        this.event = event;
        this.resultCode = resultCode;
    }

    public OtaEvent getEvent() {
        return event;
    }

    public OtaEvent.ResultCode getResultCode() {
        return resultCode;
    }
}
