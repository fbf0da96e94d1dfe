/*
 * Sends key-management and PBOC parameter requests to the terminal. Each request builds a command
 * and parameter bytes and posts them as a HeaderBodyPair on the default EventBus, and replies are
 * left to the shared KeyEventHandler. When ConnectManager reports a K100 connection, AID and
 * public-key setup go straight to EmvL2 instead, and the result comes back at once through the
 * callback. setCallback passes the listener on to the shared handler; only that handler, not
 * KeyAPI itself, is registered on the bus.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.apiv2.RequestKeyInterface;
import com.dorvovan.oaf.key.CheckMAC;
import com.dorvovan.oaf.key.DesTmsKeyTranBytes;
import com.dorvovan.oaf.key.EncryptionDecrypt;
import com.dorvovan.oaf.key.FileBean;
import com.dorvovan.oaf.key.MACTranBytes;
import com.dorvovan.oaf.key.MasterKey;
import com.dorvovan.oaf.key.MasterKeyTranBytes;
import com.dorvovan.oaf.key.Param1LLVar;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.key.WorkingKeyTranBytes;
import com.dorvovan.oaf.key.WorkingKeys;

import de.greenrobot.event.EventBus;

import oaf.datahub.protocol.HeaderBodyPair;
import oaf.datahub.protocol.PackageUtils;

import org.scf4a.ConnectManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyAPI implements RequestKeyInterface {

    private Logger log;

    {
        log = LoggerFactory.getLogger(KeyAPI.class.getSimpleName());
    }

    /**
     * Static, so every KeyAPI shares one handler and one registration; unRegister and setCallback
     * act on it.
     */
    private static KeyEventHandler keyAPICallBack;

    /**
     * Set by setCallback with a non-null value; the K100 branches call it directly, so it has to
     * be set before them.
     */
    private CallBackKeyInterface callBackKeyInterface;

    /**
     * Creates the shared handler once and registers it only if it is not registered already.
     */
    public KeyAPI() {
        if (keyAPICallBack == null) {
            keyAPICallBack = new KeyEventHandler();
        }
        log.debug("connect to machine is k100: {}", ConnectManager.getInstance().isK100());
        if (!EventBus.getDefault().isRegistered(keyAPICallBack)) {
            EventBus.getDefault().register(keyAPICallBack);
        }
    }

    public static void unRegister() {
        EventBus.getDefault().unregister(keyAPICallBack);
    }

    /**
     * Only posts the pair on the bus; sending to the device is left to the HeaderBodyPair
     * subscriber.
     */
    private void writeData(byte[] command, byte[] param) {
        EventBus.getDefault().post(new HeaderBodyPair(command, param));
    }

    @Override
    public void requestUpdateMasterKey(int fromType, int index, byte[] key) {
        byte[] command = PackageUtils.UPDATE_MASTER_KEY_CMD;
        MasterKey mMasterKey = new MasterKey(fromType, index, key);
        writeData(command, MasterKeyTranBytes.toBytes(mMasterKey));
    }

    @Override
    public void requestCheckKey(int scheme, String checkModeIndex) {
        byte[] command = PackageUtils.CHECK_KEY_CMD;
        // Fixed at 17 bytes: the scheme, then the checkModeIndex bytes from offset 1, zero-padded;
        // more than 16 bytes makes arraycopy throw.
        byte[] param = new byte[17];
        param[0] = (byte) scheme;
        byte[] checkModeIndex_byte = ByteUtils.stringToBytes(checkModeIndex);
        System.arraycopy(checkModeIndex_byte, 0, param, 1, checkModeIndex_byte.length);

        writeData(command, param);
    }

    @Override
    public void requestUpdateWorkingKey(int type, int number, WorkingKeys.WorkingKey[] keys) {
        byte[] command = PackageUtils.UPDATE_WORKING_KEY_CMD;
        WorkingKeys mWorkingKey = new WorkingKeys(type, keys);

        writeData(command, WorkingKeyTranBytes.toBytes(mWorkingKey));
    }

    @Override
    public void requestUpdateEncMasterKey(int type, int masterLen, int indexMasterKey, int indexWorkingKey, byte[] data, byte[] key) {
        byte[] command = PackageUtils.UPDATE_ENC_MASTER_KEY_CMD;
        MasterKey masterKey = new MasterKey(type, data, indexMasterKey, masterLen, indexWorkingKey);

        // The extra key goes to MasterKeyTranBytes next to the bean instead of being stored in it.
        writeData(command, MasterKeyTranBytes.toBytes(masterKey, key));
    }

    @Override
    public void requestCheckMAC(int keyManageScheme, int macIndex, int macAlors, byte[] macBlock, byte[] iv, byte[] customerDate) {
        byte[] command = PackageUtils.CHECK_MAC_CMD;
        CheckMAC check = new CheckMAC(keyManageScheme, macIndex, macAlors, macBlock, iv, customerDate);

        writeData(command, MACTranBytes.toBytes(check));
    }

    @Override
    public void requestDataEncryptionAndDecrypt(int type, int scheme, int des, int methods, byte[] iv, byte[] data) {

    }

    @Override
    public void requestDesByTmsKey(EncryptionDecrypt param) {
        byte[] command = PackageUtils.CMD_DES_BY_TMS_KEY;

        writeData(command, DesTmsKeyTranBytes.toBytes(param));
    }

    @Override
    public void onRequestSetMac(byte[] initKey) {

    }

    @Override
    public void requestUpdatePrivateKey(int type, int id, FileBean file) {

    }

    @Override
    public void requestSetPKCertificate(int mark, byte[] data) {
        byte[] command = PackageUtils.SET_PK_CERTIFICATE_CMD;
        byte[] mParam = null;
        // Mark 1 sends just 0x01; mark 0 sends 0x00, a two-byte length and the data, so 3 data
        // bytes give 6 bytes in all; any other mark posts a null parameter.
        if (mark == 0x01) {
            mParam = new byte[]{0x01};
        } else if (mark == 0x00) {
            byte[] temp = new byte[2 + data.length];
            byte[] length = ByteUtils.intToTwoBytes(data.length);
            temp[0] = length[0];
            temp[1] = length[1];
            System.arraycopy(data, 0, temp, 2, data.length);
            data = temp;
            mParam = new byte[1 + data.length];
            mParam[0] = 0x00;
            System.arraycopy(data, 0, mParam, 1, data.length);
        }

        writeData(command, mParam);
    }

    @Override
    public void requestPbocSetAID(int type, byte[] aid) {

        byte[] command = PackageUtils.PBOC_SET_AID_CMD;
        // Built before the connection check but used only when the connection is not a K100.
        byte[] param = new Param1LLVar(type, aid).toBytes();

        // On a K100 the AID table is changed locally through EmvL2 and answered at once with a
        // one-byte result.
        if (!ConnectManager.getInstance().isK100()) {
            writeData(command, param);
        } else {
            switch (type) {
                //pboc delete parameter
                case 0x01:
                    // Type 1 clears all AIDs and always reports 0x01.
                    EmvL2.delAllAid();
                    callBackKeyInterface.onReceivePbocSetAID(new Result1LLVar(new byte[]{0x01}, 1));
                    break;
                //pboc add AID parameter
                case 0x02:
                    // A ret other than 1 is passed on as the failure state.
                    int ret = EmvL2.setAid(aid, aid.length);
                    if (1 == ret) {
                        callBackKeyInterface.onReceivePbocSetAID(new Result1LLVar(new byte[]{0x01}, 1));
                    } else {
                        callBackKeyInterface.onReceivePbocSetAID(new Result1LLVar(new byte[]{(byte) ret}, 1));
                    }
                    break;
                default:
                    // An unknown type reports a null result.
                    callBackKeyInterface.onReceivePbocSetAID(null);
                    break;
            }
        }
    }

    @Override
    public void requestPbocSetPublicKey(int type, byte[] key) {
        // pboc public key cmd
        byte[] command = PackageUtils.PBOC_SET_PUBLIC_KEY_CMD;
        // Same split as requestPbocSetAID, for CA public keys: type 1 clears them, type 2 adds
        // one, and any other type reports null.
        byte[] param = new Param1LLVar(type, key).toBytes();

        if (!ConnectManager.getInstance().isK100()) {
            writeData(command, param);
        } else {
            switch (type) {
                case 0x01:
                    EmvL2.delAllCapk();
                    callBackKeyInterface.onReceivePbocSetPublicKey(new Result1LLVar(new byte[]{0x01}, 1));
                    break;
                case 0x02:
                    int ret = EmvL2.setCapk(key, key.length);
                    if (1 == ret) {
                        callBackKeyInterface.onReceivePbocSetPublicKey(new Result1LLVar(new byte[]{0x01}, 1));
                    } else {
                        callBackKeyInterface.onReceivePbocSetPublicKey(new Result1LLVar(new byte[]{(byte) ret}, 1));
                    }
                    break;
                default:
                    callBackKeyInterface.onReceivePbocSetPublicKey(null);
                    break;
            }
        }
    }

    /**
     * A null callback unregisters the shared handler and leaves the stored callback unchanged;
     * otherwise this object and the handler take the new one, and the handler is registered again
     * if needed.
     */
    public void setCallback(CallBackKeyInterface callBackKeyInterface) {
        if (null == callBackKeyInterface) {
            unRegister();
        } else {
            this.callBackKeyInterface = callBackKeyInterface;
            keyAPICallBack.setCallback(this.callBackKeyInterface);
            if (!EventBus.getDefault().isRegistered(keyAPICallBack)) {
                EventBus.getDefault().register(keyAPICallBack);
            }
        }
    }
}
