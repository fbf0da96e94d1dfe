package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.other.GetRecord;
import com.dorvovan.oaf.other.WriteRecord;

/**
 * Record and file download requests; replies come through CallBackOtherInterface.
 */
public interface RequestOtherInterface {
    void requestDeleteRecord(int size);

    /**
     * The device's final status comes back in CallBackOtherInterface.onReceiveDownloadFile, 0 =
     * ok.
     */
    void requestDownloadFile(int type, String path);

    void requestGetRecord(int block, GetRecord getRecord);

    void requestGetRecordCount();

    void requestWriteRecord(WriteRecord writeRecord);
}
