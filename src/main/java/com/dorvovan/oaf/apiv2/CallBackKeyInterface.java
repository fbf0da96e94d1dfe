/*
 * Key-management results for the listener that APIProxy.getKey passes to setCallback. Key updates
 * and MAC checks report int codes, while encryption, certificate, AID and public-key steps return
 * a Result1LLVar. MAC and TMS-key results come as raw bytes.
 */
package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;

public interface CallBackKeyInterface {
    void onReceiveUpdatePrivateKey(int nResult);

    void onReceiveUpdateWorkingKey(int nResult);

    void onReceiveUpdateMasterKey(int nResult);

    void onReceiveLoadEncryptMKey(int nResult);

    void onReceiveDataEncryptionAndDecrypt(Result1LLVar result);

    void onReceiveCheckMAC(int nResult);

    void onReceiveSetPKCertificate(Result1LLVar result);

    void onReceivePbocSetAID(Result1LLVar result);

    void onReceivePbocSetPublicKey(Result1LLVar result);

    void onReceiveSetMac(byte[] sMac);

    void onReceiveDesByTmsKey(byte[] sRet);

    void onReceiveCheckKeyResult(CheckKeyResult result);
}
