package oaf.datahub.protocol;

/**
 * Holder of the firmware-update result codes.
 */
public class OtaEvent {
    public enum ResultCode {
        RESULT_SUCCESS,
        RESULT_UPDATING,
        ERR_FILE_NOT_EXIST,
        ERR_NOT_CONNECT,
        ERR_NOT_SUPPORT_OTA,
        ERR_OTHER
    }
}
