package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.other.ResultRecord;
import com.dorvovan.oaf.other.ResultRecordCount;

/**
 * Record and file download results for OtherAPI.
 */
public interface CallBackOtherInterface {
    void onReceiveWriteRecord(int result);

    /**
     * The reply to RequestOtherInterface.requestGetRecord.
     */
    void onReceiveGetRecord(ResultRecord record);

    /**
     * The reply to RequestOtherInterface.requestGetRecordCount.
     */
    void onReceiveGetRecordCount(ResultRecordCount count);

    void onReceiveDeleteRecord(int result);

    /**
     * result is the status the device reports at the end of the download, 0 = ok.
     */
    void onReceiveDownloadFile(int result);
}
