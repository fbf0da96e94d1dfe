/*
 * Key-management requests on the implementation from APIProxy.getKey. They load private, working
 * and master keys, encrypt or decrypt data, check a MAC, set a PIN certificate, add PBOC AIDs and
 * public keys, and run TMS-key DES and key checks. Each returns void, and most pair by name with
 * an onReceive method in CallBackKeyInterface.
 */
package com.dorvovan.oaf.apiv2;

import com.dorvovan.oaf.key.EncryptionDecrypt;
import com.dorvovan.oaf.key.FileBean;
import com.dorvovan.oaf.key.WorkingKeys;

public interface RequestKeyInterface {
    void requestUpdatePrivateKey(int keyAlgType, int keyIndex, FileBean fileBean);

    void requestUpdateWorkingKey(int keyLen, int keyCount, WorkingKeys.WorkingKey[] keysBean);

    void requestUpdateEncMasterKey(int oldMKeyIndex, int newMKeyIndex, int keyLen,
                                   int iAlgLen, byte[] sEfficacyOld, byte[] sNewMasterKey);

    void requestUpdateMasterKey(int keyLen, int nMKeyIndex, byte[] sNewMasterKey);

    void requestDataEncryptionAndDecrypt(int decFlag, int nWKeyIndex, int nType,
                                         int inDataLen, byte[] in, byte[] IV);

    void requestCheckMAC(int nMKeyIndex, int nWKeyIndex, int nType,
                         byte[] in, byte[] IV, byte[] pCheckValue);

    void requestSetPKCertificate(int nType, byte[] PINPublicKey);

    void requestPbocSetAID(int flag_add, byte[] RID_AIDContent);

    void requestPbocSetPublicKey(int flag_Add, byte[] pbocPublicKey);

    void onRequestSetMac(byte[] bytes);

    void requestDesByTmsKey(EncryptionDecrypt key);

    void requestCheckKey(int keyIndex, String desKeyValue);
}
