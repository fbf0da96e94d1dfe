/*
 * Serves key-management requests by driving the Ddi inner-key device and the EmvL2 tables, and
 * reports each outcome by posting a result object on the default EventBus instead of returning it.
 * Most device requests close the inner-key device, reopen it, run encrypt, decrypt or inject
 * calls, close it again, and post a payload whose first byte is the status: 0 on success,
 * otherwise a driver or library code or -1. Key slots follow one layout: 8-byte master keys sit at
 * their index, 16-byte master keys at index plus 102, and 3DES working-key group n uses slots
 * 128+3n to 130+3n. A constructor must run before setCallback, because both use the static
 * KeyAPICallBack. Static RSA, Base64 and software DES helpers built on the Java crypto API sit
 * alongside.
 */
package com.dorvovan.oaf.smartpos;

import android.util.Base64;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.apiv2.RequestKeyInterface;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.EncryptionDecrypt;
import com.dorvovan.oaf.key.FileBean;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.key.WorkingKeys;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.model.DoubleBuffer;

import de.greenrobot.event.EventBus;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyAPI implements RequestKeyInterface{

    private String TAG = "KEY_API";

    private Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());

    private CallBackKeyInterface callback;

    /**
     * Shared by every instance: each constructor overwrites it with a newly registered object, and
     * unRegister and setCallback act only on the one held last.
     */
    private static KeyAPICallBack mCallBack;

    private static final String PRIVATE_KEY = "RSAPrivateKey";
    private static final String PUBLIC_KEY = "RSAPublicKey";
    public static final String KEY_ALGORITHM = "RSA";
    public static final String SIGNATURE_ALGORITHM = "";

    /**
     * FLAG_DES and FLAG_3DES are passed as the algorithm argument of the Ddi encrypt and decrypt
     * calls; FLAG_MK and FLAG_WK pick the master or working key class in the inject calls.
     */
    private static final int FLAG_DES = 0;
    private static final int FLAG_3DES = 1;
    private static final int FLAG_MK = 0;
    private static final int FLAG_WK = 1;


    private static final int FLAG_MK_3DES_AREA = 102;   //3Des主密钥存放区域偏移
    /**
     * Base slot of the 3DES working keys: group n takes 128+3n, 129+3n and 130+3n, which
     * requestCheckKey reads in PIN, MAC, data order; for group 2 that is 134, 135 and 136.
     */
    private static final int FLAG_WK_3DES_AREA = 128;

    private static final String TEST_PRV = "";

    /**
     * 注册EventBus回调
     */
    public KeyAPI(){

        mCallBack = new KeyAPICallBack();

        // Registration lets the subscriber methods of KeyAPICallBack receive events posted on the
        // default bus.
        EventBus.getDefault().register(mCallBack);
    }

    /**
     * Unregisters only the object currently in mCallBack; objects registered by earlier
     * constructors stay on the bus.
     */
    public static void unRegister(){
        EventBus.getDefault().unregister(mCallBack);
    }

    /**
     * 数据异或
     * @param bt1 参数1
     * @param bt2 参数2
     * @return 返回异或后的结果
     */
    public static byte[] XOR(byte[] bt1,byte[] bt2){
        // Output is always 8 bytes and only the first 8 of each input are read, so both arrays
        // need at least 8 bytes or an ArrayIndexOutOfBoundsException follows.
        byte[] bt = new byte[8];

        for(int i = 0,len = bt.length;i < len;i++){
            bt[i] =  (byte) (bt1[i] ^ bt2[i]);
        }

        return bt;
    }

    /**
     * MAC算法，ECB
     * @param dataBuffer 数据缓冲区
     * @param dataLen 数据实际长度
     * @param keyIndex 密钥索引
     * @return 8字节的MAC
     */
    public byte[] umMacEcb(byte[] dataBuffer,int dataLen,int keyIndex){

        // dataBlock is reused three times: for each input block, then for the second half of the
        // hex text, and finally as the returned MAC.
        byte[] dataBlock = new byte[8];
        byte[] mac = new byte[8];
        int offset = 0;

        // Block count rounds up: dataLen 13 gives 2 blocks, the second holding bytes 8 to 12
        // followed by three zero bytes; dataLen 0 skips the loop and leaves mac all zeros.
        int times = (dataLen + 7)/8;

        for (int i = 0; i < times; i++) {
            // Full blocks are copied whole; the last one is zero-filled first so short input is
            // padded with zeros. dataBuffer must hold at least dataLen bytes.
            if(i != times - 1) {
                System.arraycopy(dataBuffer,offset, dataBlock, 0, 8);
                offset += 8;
            }else{
                Arrays.fill(dataBlock,(byte)0);
                System.arraycopy(dataBuffer,offset, dataBlock, 0, dataLen - offset);
            }
            // Each block is XORed into the running value, so mac ends as the XOR of all padded
            // blocks.
            mac = XOR(mac,dataBlock);
        }

        // The 8-byte XOR becomes 16 uppercase hex characters, and getBytes turns them into 16
        // ASCII bytes.
        String macString = ByteUtils.bytesToHexString(mac).toUpperCase();
        Log.d(TAG,"" + macString);
        byte[] a = macString.getBytes();
        Log.d(TAG,"异或后的BYTE转asc转byte：" + ByteUtils.bytesToHexString(a).toUpperCase());
        // Keeps ASCII bytes 8 to 15 for the second round; the first encrypt call is passed a with
        // length 8, its first half.
        System.arraycopy(a,8,dataBlock,0,8);

        Ddi.ddi_innerkey_open();

        Log.d(TAG,"1、加密前半段：" + ByteUtils.bytesToHexString(a).toUpperCase());
        // Slot keyIndex*3+1+128 is the group's MAC key in the layout requestCheckKey uses; the
        // result is written into mac.
        Ddi.ddi_innerkey_encrypt(FLAG_3DES, keyIndex * 3 + 1 + FLAG_WK_3DES_AREA , 8 , a, mac);
        Log.d(TAG,"1、加密后数据：" + ByteUtils.bytesToHexString(mac).toUpperCase());
        // The encrypted first half is XORed with the ASCII second half and encrypted again under
        // the same key.
        a = XOR(mac,dataBlock);
        Log.d(TAG,"2、加密后半段：" + ByteUtils.bytesToHexString(a).toUpperCase());
        Ddi.ddi_innerkey_encrypt(FLAG_3DES, keyIndex * 3 + 1 + FLAG_WK_3DES_AREA , 8 , a, mac);
        macString = ByteUtils.bytesToHexString(mac).toUpperCase();
        Log.d(TAG,"2、加密后数据：" + macString);

        a = macString.getBytes();

        // Only the first 8 ASCII characters of the final hex are returned: an encrypted result
        // shown as 1A2B3C4D5E6F7081 yields the bytes of "1A2B3C4D".
        System.arraycopy(a,0,dataBlock,0,8);

        Log.d(TAG, "" + ByteUtils.bytesToHexString(dataBlock));

        Ddi.ddi_innerkey_close();
        return dataBlock;
    }//mac end...

    /**
     * 磁道数据加密算法
     * @param track1 磁道1數據
     * @param track2 磁道2數據
     * @param keyIndex 密鑰索引
     * @return 每个磁道以长度字节开头的加密后数据
     */

    public byte[]  umTrackDataEncrypt(String track1, String track2, int keyIndex){

        // Each accepted track adds one length byte plus its packed bytes; the 256-byte buffer
        // bounds the combined output.
        byte[] buffer = new byte[256]; //最大只支持兩個磁道
        int    bufferIndex = 0;   //輸出緩沖區的索引

        byte[] block = new byte[8];
        byte[] workBlock = new byte[8];
        byte[] temp1 = new byte[64];
        byte[] temp2 = new byte[128];
        int dataLen;


        Ddi.ddi_innerkey_open();

        // 首先检查磁道1数据是否为空或者无效

        if((track1 != null) && (track1.length() > 18)) {

            // A null track or one of 18 characters or fewer is skipped and adds nothing; with both
            // tracks skipped the result is an empty array.
            Arrays.fill(temp1,(byte)0);
            // '=' separators are dropped and the rest is packed as hex digits, two per byte;
            // dataLen rounds up, so 37 digits give 19 bytes.
            String digits = track1.replaceAll("=","");
            dataLen = digits.length()/2 + digits.length() % 2;  //字符串转ASC时 奇数个字符转换后将会多一个字节
            byte[] asc = ByteUtils.hexStringToBytes(digits);

            //取最后一个字节之前的8字节进行加密
            System.arraycopy(asc, dataLen -1 - 8 ,block,0,8);

            // Encrypts the 8 bytes just before the last packed byte with the group's data key at
            // keyIndex*3+2+128; for dataLen 19 that is bytes 10 to 17, and the final byte stays
            // unencrypted.
            Ddi.ddi_innerkey_encrypt(FLAG_3DES, keyIndex * 3 + 2 + FLAG_WK_3DES_AREA , 8 , block, workBlock);
            System.arraycopy(workBlock, 0, asc, dataLen - 1 - 8, 8);    //转回去

            // The ciphertext replaced the same 8 positions, so the length byte still equals
            // dataLen; it fits an unsigned byte only up to 255.
            buffer[bufferIndex] = (byte)dataLen;
            bufferIndex++;
            System.arraycopy(asc,0, buffer, bufferIndex,dataLen);
            bufferIndex += dataLen;

        }

        // 然后检查磁道2 数据是否为空或非法
        if((track2 != null) && (track2.length() > 18)) {

            // Track 2 goes through the same steps and lands right after track 1's bytes, so the
            // output is split by reading each length byte in turn.
            Arrays.fill(temp2,(byte)0);
            String digits = track2.replaceAll("=","");
            dataLen = digits.length()/2 + digits.length() % 2;  //字符串转ASC时 奇数个字符转换后将会多一个字节
            byte[] asc = ByteUtils.hexStringToBytes(digits);

            //取最后一个字节之前的8字节进行加密
            System.arraycopy(asc, dataLen -1 - 8 ,block,0,8);

            Ddi.ddi_innerkey_encrypt(FLAG_3DES, keyIndex * 3 + 2 + FLAG_WK_3DES_AREA , 8 , block, workBlock);
            System.arraycopy(workBlock, 0, asc, dataLen - 1 - 8, 8);    //转回去

            buffer[bufferIndex] = (byte)dataLen;
            bufferIndex++;
            System.arraycopy(asc,0, buffer, bufferIndex,dataLen);
            bufferIndex += dataLen;
        }


        Ddi.ddi_innerkey_close();


        // Trims the output to the bytes actually written.
        byte[] back = new byte[bufferIndex];
        System.arraycopy(buffer,0,back,0,bufferIndex);


        return back;
    }

    @Override
    public void requestDataEncryptionAndDecrypt(int type, int keyIndex, int sourceBuffer, int sourceSize, byte[] targetBuffer, byte[] inputBuffer) {
    }

    @Override
    public void onRequestSetMac(byte[] buffer) {

    }
    @Override
    public void requestCheckMAC(int keyIndex, int mode, int type, byte[] inputBuffer, byte[] extraBuffer, byte[] buffer) {
        // The MAC is computed over all of buffer with key group keyIndex and compared with the
        // first 8 bytes of inputBuffer, which must hold at least 8 bytes.
        Log.d(TAG,"传进来的数据长度：" + Integer.toString(buffer.length));
        byte[] bt2 = umMacEcb(buffer, buffer.length, keyIndex);

        Log.d(TAG,"" + ByteUtils.bytesToHexString(inputBuffer));
        Log.d(TAG,"" + ByteUtils.bytesToHexString(bt2));

        // A match posts 9 bytes, status 0 followed by the MAC; a mismatch posts {-1, 0}.
        if(byteArrayCompare(bt2,inputBuffer,8)){
            byte[] back = new byte[9];
            back[0] = 0;
            System.arraycopy(bt2,0,back,1,8);
            EventBus.getDefault().post(new Result1LLVar(back,0, Result1LLVar.INSTRUCTION.DEVICE_CHECK_MAC));
        }else {
            EventBus.getDefault().post(new Result1LLVar(new byte[]{-1,0},0, Result1LLVar.INSTRUCTION.DEVICE_CHECK_MAC));
        }

    }

    /**
     * Compares only the first size bytes and stops at the first difference; both arrays must have
     * at least size bytes, and size 0 returns true.
     */
    private boolean byteArrayCompare(byte[] arg1, byte[] arg2 ,int size)  {
        boolean result = true;  //默认比较结果为相等

        for (int i = 0; i < size; i++) {
            if (arg1[i] != arg2[i]){
                result = false;
                break;
            }
        }

        return result;
    }


    @Override
    public void requestCheckKey(int sourceBuffer, String kcvBuffer) {
        // 密钥组 sourceBuffer 的 PIN、MAC、数据密钥和主密钥的校验值（各加密8字节全零）；驱动缺少任一密钥即失败
        int[] index = {sourceBuffer * 3 + FLAG_WK_3DES_AREA, sourceBuffer * 3 + 1 + FLAG_WK_3DES_AREA,
                sourceBuffer * 3 + 2 + FLAG_WK_3DES_AREA, sourceBuffer + FLAG_MK_3DES_AREA};
        // Four slots of 8 bytes each fill the 32-byte reply; sourceBuffer 1 reads slots 131, 132,
        // 133 and master slot 103.
        byte[] checkValues = new byte[32];
        byte[] checkValue = new byte[8];

        // Closing before opening starts from a closed device whatever earlier calls left open.
        Ddi.ddi_innerkey_close();
        int ret = Ddi.ddi_innerkey_open();
        // The loop stops at the first non-zero driver code, so later slots are not tried once one
        // fails.
        for (int i = 0; i < index.length && ret == 0; i++) {
            ret = Ddi.ddi_innerkey_encrypt(FLAG_3DES, index[i], 8, new byte[8], checkValue);
            System.arraycopy(checkValue, 0, checkValues, i * 8, 8);
        }
        Ddi.ddi_innerkey_close();

        // Success sends the 32 check bytes; failure sends only the driver code cast to one byte.
        EventBus.getDefault().post(new CheckKeyResult(ret == 0 ? checkValues : new byte[]{(byte) ret}));
    }

    @Override
    public void requestUpdateWorkingKey(int index, int num, WorkingKeys.WorkingKey[] buffer) {

        // Receives the decrypted key text, then is replaced by a fresh 16-byte zero buffer before
        // the check step.
        byte[] checkValue = new byte[32];
        int ret = 0;

        Ddi.ddi_innerkey_close();
        ret = Ddi.ddi_innerkey_open();

        if(ret == 0){
            Log.d(TAG,"打开设备成功！");

            for (int i = 0 ;i < num ; i++){

                // Each working key is decrypted under master slot 102+index with the DES flag; a
                // non-zero code stops the loop and posts {code, 0}.
                ret = Ddi.ddi_innerkey_decrypt(FLAG_DES,FLAG_MK_3DES_AREA + index ,buffer[i].getText().length,buffer[i].getText(),checkValue);

                if (ret == 0)
                {
                    // 用临时工作密钥加密全零数据得到校验值
                    checkValue = new byte[16];
                    // The 16 zero bytes go in as buffer1 and the result is read back from buffer2.
                    DoubleBuffer checkBuffer = new DoubleBuffer();
                    checkBuffer.setBuffer1(checkValue);
                    checkBuffer.setSize(checkValue.length);
                    ret = Ddi.ddi_innerkey_ioctl_tkey_encrypt(checkBuffer);
                    checkValue = checkBuffer.getBuffer2();
                    Log.d(TAG,"临时工作密钥加密（" + Integer.toString(ret) + "");
                    Log.d(TAG,"" + ByteUtils.bytesToHexString(checkValue));

                    // Only the first 4 bytes of the computed check value are compared with the
                    // supplied one; a mismatch posts {-1, 0} and stops, with keys from earlier
                    // iterations of this call already injected.
                    if (byteArrayCompare(checkValue,buffer[i].getCheckValue(),4) == false){
                        Log.d(TAG,"Check Value 不正确");
                        EventBus.getDefault().post(new Result1LLVar(new byte[]{-1,0},0, Result1LLVar.INSTRUCTION.UPDATE_WORKING_KEY));
                        return;

                    }

                    // 计算工作密钥的存放索引
                    ret = buffer[i].getFlag() - 1 + index * 3;


                    // The slot is flag - 1 + index*3, plus 128 for non-DES types: flag 2 in group
                    // 1 gives slot 4, or 132 for a 3DES key.
                    if (buffer[i].getType() != WorkingKeys.TYPE_DES){
                        ret = ret + FLAG_WK_3DES_AREA;
                    }

                    Log.d(TAG,"写入工作密钥在索引（" + Integer.toString(ret) + "");
                    // Injects as a working key into that slot; a non-zero code posts {code, 3} and
                    // stops.
                    ret = Ddi.ddi_innerkey_ioctl_tkey_inject(FLAG_WK,ret);
                    if (ret != 0){
                        Log.d(TAG,"" + Integer.toString(ret) + "");
                        EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret,3},0, Result1LLVar.INSTRUCTION.UPDATE_WORKING_KEY));
                        return;
                    }
                }else{//解密数据时出错

                    Log.d(TAG,"" + Integer.toString(ret) + "");
                    EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret,0},0, Result1LLVar.INSTRUCTION.UPDATE_WORKING_KEY));
                    return;

                }

            }

            // After the loop ret is 0, being the last inject code or, when num is 0, the open
            // code, so success posts {0, 0}; the device is closed after posting.
            EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret,0},0, Result1LLVar.INSTRUCTION.UPDATE_WORKING_KEY));

            ret = Ddi.ddi_innerkey_close();

            return ;


        }else{

            // An open failure posts {code, 3}.
            EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret,3},0, Result1LLVar.INSTRUCTION.UPDATE_WORKING_KEY));

        }

    }

    @Override
    public void requestUpdateEncMasterKey(int sourceBuffer, int encMasterKeyIndex, int targetMasterKeyIndex, int desENC, byte[] encMasterKeyBuffer, byte[] kcvBuffer) {
        // Reports failure {-1, 0} for every call without touching the device.
        EventBus.getDefault().post(new Result1LLVar(new byte[]{-1,0},0, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
    }

    @Override
    public void requestUpdateMasterKey(int index, int mode, byte[] buffer) {

        Ddi.ddi_innerkey_close();
        int ret = Ddi.ddi_innerkey_open();

        // An open failure posts {code, 3}; every branch below also closes the device before
        // returning.
        if(ret != 0){
            EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret,3},0, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
            Ddi.ddi_innerkey_close();
        }else if(mode == 0){
            // 主密钥经RSA加密，先用私钥解密
            try {
                // Mode 0 takes an RSA-encrypted key, decrypted by decryptByPrivateKey with PKCS#1
                // padding; any exception on that path posts {-1, 0}.
                byte[] tmk = decryptByPrivateKey(buffer, "");
                Log.d(TAG,"" + Integer.toString(tmk.length));

                // Only 8- or 16-byte keys are injected: 8 bytes go to slot index and 16 bytes to
                // index+102, so index 2 yields slot 104 for a 16-byte key. The inject code is
                // posted with second byte 0.
                if(tmk.length != 16 && tmk.length != 8){
                    Log.e(TAG,"TMK Len error!");
                    EventBus.getDefault().post(new Result1LLVar(new byte[]{-1,0},0, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
                    Ddi.ddi_innerkey_close();
                }else{
                    // 16字节密钥存放在3DES区域
                    int result = tmk.length == 8 ? Ddi.ddi_innerkey_inject(FLAG_MK, index, tmk)
                            : Ddi.ddi_innerkey_inject(FLAG_MK, index + FLAG_MK_3DES_AREA, tmk);
                    EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) result,0},0, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
                    Ddi.ddi_innerkey_close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"私钥解密出错!");
                EventBus.getDefault().post(new Result1LLVar(new byte[]{-1,0},0, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
                Ddi.ddi_innerkey_close();
            }
        }else{
            // Mode 1 injects buffer as given, with the same length rule and slots as mode 0.
            if(mode == 1){
                if(buffer.length != 16 && buffer.length != 8){
                    // ret is still 0 from the open here, so a bad length posts {0, 1}.
                    EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret,1},0, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
                    Ddi.ddi_innerkey_close();
                    return;
                }
                int result = buffer.length == 8 ? Ddi.ddi_innerkey_inject(FLAG_MK, index, buffer)
                        : Ddi.ddi_innerkey_inject(FLAG_MK, index + FLAG_MK_3DES_AREA, buffer);
                EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) result,0},0, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
            }else{
                // Any mode other than 0 or 1 posts {0, 3}, ret again being the open code 0.
                EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret,3},0, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
            }
            Ddi.ddi_innerkey_close();
        }
    }


    @Override
    public void requestPbocSetAID(int operateType, byte[] inputBuffer) {
        int ret = 0;
        // Type 1 clears all AIDs and reports 0, type 2 adds the AID in inputBuffer and reports its
        // code, and any other type posts {0, 0} without a change.
        if(operateType == 1){
            EmvL2.delAllAid();
            ret = 0;
        }else if(operateType == 2){
            ret = EmvL2.setAid(inputBuffer,inputBuffer.length);
        }

        EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret, 0},0, Result1LLVar.INSTRUCTION.SET_AID));

    }

    @Override
    public void requestPbocSetPublicKey(int updateType, byte[] buffer) {
        Log.d(TAG, "Enter requestPbocSetPublicKey         !!!!!!!!!!!!!!!!!");
        int ret = 0;
        // Same scheme as requestPbocSetAID for CA public keys; types 2 and 3 make the same setCapk
        // call.
        if(updateType == 1){
            EmvL2.delAllCapk();
            ret = 0;
        }else if(updateType == 2){
            ret = EmvL2.setCapk(buffer,buffer.length);
        }else if(updateType == 3){
            ret = EmvL2.setCapk(buffer,buffer.length);
        }

        EventBus.getDefault().post(new Result1LLVar(new byte[]{(byte) ret, 0},0, Result1LLVar.INSTRUCTION.SET_PUBLIC_KEY));

    }

    @Override
    public void requestSetPKCertificate(int type, byte[] buffer) {

        // If decoding throws, pk keeps this 1024-byte zero array and that array is what gets sent.
        byte pk[] = new byte[1024];

        Log.d(TAG,"Enter requestSetPKCertificate!");

        if(type == 1){
            try {
                pk = KeyAPI.decryptBASE64("");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"");
            }



            // Layout is status 0 at byte 0, a 2-byte length at bytes 1 and 2, and the key from
            // byte 3; the fixed 2048-byte array holds keys up to 2045 bytes and is sent at full
            // size.
            byte[] back = new byte[2048];

            byte[] len = new byte[2];

            back[0] = 0;

            Arrays.fill(len,(byte)0);

            // Takes the first two bytes of ByteUtils.intToBytes(pk.length), so the length field
            // follows that helper's byte order.
            System.arraycopy(ByteUtils.intToBytes(pk.length),0,back,1,2);

            System.arraycopy(pk,0,back,3,pk.length);

            EventBus.getDefault().post(new Result1LLVar(back,2,Result1LLVar.INSTRUCTION.SET_PK_CERTIFICATE));

        }else {
            // Any type other than 1 posts {-1, 0}.
            EventBus.getDefault().post(new Result1LLVar(new byte[]{-1,0},0,Result1LLVar.INSTRUCTION.SET_PK_CERTIFICATE));
        }
    }

    @Override
    public void requestDesByTmsKey(EncryptionDecrypt request) {
        // 用密钥owner的TMS主密钥加解密：DES用其索引处的8字节密钥，3DES用3DES区域的16字节密钥
        boolean des = request.getAlgorithmType() == EncryptionDecrypt.ALGORITHM_DES;
        int alg = des ? FLAG_DES : FLAG_3DES;
        // For owner 3 this is slot 3 with DES and slot 105 with 3DES, the same slots
        // requestUpdateMasterKey uses for 8- and 16-byte keys.
        int index = request.getKeyOwner() + (des ? 0 : FLAG_MK_3DES_AREA);
        byte[] text = request.getText();
        byte[] out = new byte[text.length];

        Ddi.ddi_innerkey_close();
        int ret = Ddi.ddi_innerkey_open();
        // OP_DECRYPT decrypts; any other op value encrypts.
        if (ret == 0) {
            ret = request.getOp() == EncryptionDecrypt.OP_DECRYPT
                    ? Ddi.ddi_innerkey_decrypt(alg, index, text.length, text, out)
                    : Ddi.ddi_innerkey_encrypt(alg, index, text.length, text, out);
        }
        Ddi.ddi_innerkey_close();

        // Success sends a 0 status, the bytes of ByteUtils.intToBytes(out.length) and the result,
        // joined by ByteUtils.concat; failure sends {code, 0}.
        byte[] result = ret == 0 ? ByteUtils.concat(new byte[]{0}, ByteUtils.intToBytes(out.length), out) : new byte[]{(byte) ret, 0};
        EventBus.getDefault().post(new Result1LLVar(result, 0, Result1LLVar.INSTRUCTION.DEVICE_DESBYTMSKEY));
    }

    @Override
    public void requestUpdatePrivateKey(int sourceBuffer, int updateType, FileBean inputBuffer) {

    }

    /**
     * Also sets the callback on the static KeyAPICallBack, so the change applies to the object
     * from the most recent constructor; with no constructor run yet, mCallBack is null and this
     * throws NullPointerException.
     */
    public void setCallback(CallBackKeyInterface callback){

        this.callback = callback;
        mCallBack.setCallback(callback);

    }



    /**
     * 对数据做SHA-1摘要后，用私钥进行RSA加密
     * @param data 源数据
     * @return 加密后的摘要
     */
    public static byte[] jlSign(byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidKeyException {

        byte[] privateKey = decryptBASE64(TEST_PRV);


        // 使用SHA-1对输入数据进行摘要
        byte[] dataPack = new byte[20];

        Arrays.fill(dataPack, (byte)0);

        // The 20-byte SHA-1 digest is encrypted with the private key under PKCS#1 padding as a
        // bare digest, without the DigestInfo structure a Signature object adds, so the output
        // differs from the result of sign for the same data.
        MessageDigest hash = MessageDigest.getInstance("SHA-1");

        byte[] result;

        hash.update(data);
        result = hash.digest();

        Log.d("HASH","hash: " + ByteUtils.bytesToHexString(result));

        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA", "");
        PrivateKey pk = keyFactory.generatePrivate(pkcs8KeySpec);
        Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cp.init(Cipher.ENCRYPT_MODE, pk);
        return cp.doFinal(result);

    }//jlSign()




    /**
     *  RSA签名
     *
     * @param data 待签名数据
     * @param privateKey  私钥
     * @return  签名
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws SignatureException
     */

    public static String sign(byte[] data, String privateKey) throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException {

        // 解密由base64编码的私钥
        byte[] keyBytes = decryptBASE64(privateKey);

        // 构建PKCS8EncodedKeySpec对象
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);

        // KEY_ALGORITHM 指定的加密算法
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

        // 取私钥匙对象
        PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);

        // 用私钥对信息生成数字签名
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

        signature.initSign(priKey);

        signature.update(data);

        // Returns the signature Base64-encoded through encryptBASE64; verify expects that form in
        // its sign argument.
        return encryptBASE64(signature.sign());

    }

    /**
     * RSA 校验数字签名
     *
     * @param data 待校验数据
     * @param publicKey 公钥
     * @param sign 数字签名
     * @return 校验成功返回true 失败返回false
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException 
     * @throws InvalidKeySpecException 
     */
    public static boolean verify(byte[] data, String publicKey, String sign) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {

        // 解密由base64编码的公钥
        byte[] keyBytes = decryptBASE64(publicKey);

        // 构建X509EncodedKeySpec对象
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);

        // KEY_ALGORITHM 指定的加密算法
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

        // 取公钥匙对象
        PublicKey pubKey = keyFactory.generatePublic(keySpec);

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);

        signature.initVerify(pubKey);

        // The sign string is Base64-decoded before checking; false means a mismatch, while
        // malformed keys or algorithm names throw instead.
        signature.update(data);

        // 验证签名是否正常
        return signature.verify(decryptBASE64(sign));

    }
    /**
     * BASE64解密
     * 
     * @param key BASE64编码的字符串
     * @return 解码后的数据
     */

    public static byte[] decryptBASE64(String key) {

        // DEFAULT decoding accepts the line breaks encryptBASE64 inserts and throws
        // IllegalArgumentException for incorrect padding.
        return Base64.decode(key, Base64.DEFAULT);

    }

    /**
     * BASE64加密
     * 
     * @param key 需要加密的数据
     * @return BASE64编码的字符串
     */
    public static String encryptBASE64(byte[] key) {

        // DEFAULT flags insert a newline every 76 output characters and after the last line;
        // decryptBASE64 accepts that form.
        return Base64.encodeToString(key, 0, key.length, Base64.DEFAULT);

    }

    /** 
     *  公钥加密 
     *  
     * @throws NoSuchAlgorithmException 
     * @throws NoSuchPaddingException 
     * @throws InvalidKeyException
     * @throws InvalidKeySpecException 
     * @throws BadPaddingException 
     * @throws IllegalBlockSizeException 
     */  
    public static byte[] encryptByPublicKey(byte[] data, String key)  
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {  
        // 对公钥解密  
        byte[] keyBytes = decryptBASE64(key);  

        // 取公钥  
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);  
        Key publicKey = keyFactory.generatePublic(x509KeySpec);  

        // 对数据加密  
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());  

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);  

        return cipher.doFinal(data);  
    }  

    /** 
     * 私钥解密 
     * 
     * @throws InvalidKeyException 
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException 
     * @throws InvalidKeySpecException 
     * @throws BadPaddingException 
     * @throws IllegalBlockSizeException
     * @throws NoSuchProviderException 
     */  
    public static byte[] decryptByPrivateKey(byte[] data, String key)  
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidKeyException {  
        // 对密钥解密  
        byte[] keyBytes = decryptBASE64(key);  

        // 取私钥  
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM, "");  
        Key privateKey = keyFactory.generatePrivate(pkcs8KeySpec);  

        // 对数据解密  
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  

        // With a 1024-bit key from initKey, data must be one 128-byte block or doFinal throws.
        cipher.init(Cipher.DECRYPT_MODE, privateKey);  

        return cipher.doFinal(data);  
    }  

    /** 
     * 私钥加密 
     * 
     * @throws InvalidKeyException 
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException 
     * @throws InvalidKeySpecException 
     * @throws BadPaddingException 
     * @throws IllegalBlockSizeException 
     */  
    public static byte[] encryptByPrivateKey(byte[] data, String key)  
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {  
        // 对密钥解密
        byte[] keyBytes = decryptBASE64(key);  

        // 取私钥
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Key privateKey = keyFactory.generatePrivate(pkcs8KeySpec);  

        // 对数据加密
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());  
        // Pairs with decryptByPublicKey; both use the bare "RSA" transformation, so both ends need
        // matching provider defaults.
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);  

        return cipher.doFinal(data);  
    }  

    /** 
     * 公钥解密 
     * 
     * @throws InvalidKeyException 
     * @throws NoSuchAlgorithmException 
     * @throws NoSuchPaddingException 
     * @throws InvalidKeySpecException 
     * @throws BadPaddingException 
     * @throws IllegalBlockSizeException 
     */  
    public static byte[] decryptByPublicKey(byte[] data, String key)  
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {  
        // 对密钥解密
        byte[] keyBytes = decryptBASE64(key);  

        // 取公钥
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);  
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Key publicKey = keyFactory.generatePublic(x509KeySpec);  

        // 对数据解密
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());  
        // Reverses encryptByPrivateKey using the X.509-encoded public key that getPublicKey
        // produces.
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }  

    /** 
     * 取得私钥 
     */  
    public static String getPrivateKey(Map keyMap) {  
        // Reads the entry initKey stores and returns its PKCS#8 encoding in Base64, the form sign,
        // decryptByPrivateKey and encryptByPrivateKey decode; a map without the entry throws
        // NullPointerException.
        Key key = (Key) keyMap.get(PRIVATE_KEY);  
        return encryptBASE64(key.getEncoded());  
    }  

    /** 
     * 取得公钥 
     */  
    public static String getPublicKey(Map keyMap) {  
        // Same for the public key, giving the X.509 form that verify, encryptByPublicKey and
        // decryptByPublicKey expect.
        Key key = (Key) keyMap.get(PUBLIC_KEY);
        return encryptBASE64(key.getEncoded());  
    }  
    private static byte[] encryptDes(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // DESKeySpec reads only the first 8 key bytes, and ECB with NoPadding needs data in whole
        // 8-byte blocks or doFinal throws IllegalBlockSizeException; the SecureRandom is handed to
        // init but ECB takes no IV.
        SecureRandom secureRandom = new SecureRandom();
        DESKeySpec desKeySpec = new DESKeySpec(key);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES" + "/" + "ECB" + "/" + "NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, secureRandom);
        return cipher.doFinal(data);

    }

    /**
     * Des解密
     * 
     * @param data
     *            待解密的数据
     * @param key
     *            解密密钥
     * @return 解密后的数据
     */

    private static byte[] decryptDes(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // 一个随机数生成器
        SecureRandom secureRandom = new SecureRandom();

        // 用密匙数据来创建一个DESKeySpec
        DESKeySpec desKeySpec = new DESKeySpec(key);

        // 将DESKeySpec转换成SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

        // 真正开始解密操作
        Cipher cipher = Cipher.getInstance("DES" + "/" + "ECB" + "/" + "NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, secretKey, secureRandom);

        return cipher.doFinal(data);

    }
    private static byte[] encrypt3Des(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Two-key 3DES in encrypt-decrypt-encrypt order: key bytes 0 to 7 act as K1, since
        // DESKeySpec reads the first 8, and bytes 8 to 15 as K2, so key needs at least 16 bytes.
        byte[] key2 = new byte[8];

        System.arraycopy(key, 8, key2, 0, 8);

        byte[] temp = decryptDes(encryptDes(data, key), key2);
        return encryptDes(temp, key);

    }
    private static byte[] decrypt3Des(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key2 = new byte[8];

        System.arraycopy(key, 8, key2, 0, 8);

        // Decryption runs the steps backwards: decrypt with K1, encrypt with K2, decrypt with K1.
        byte[] temp = encryptDes(decryptDes(data, key), key2);
        return decryptDes(temp, key);

    }

    /** 
     * 初始化密钥 
     * 
     * @return 包含公钥和私钥的Map
     * @throws NoSuchAlgorithmException 
     */  
    public static Map initKey() throws NoSuchAlgorithmException {  
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);  
        // Generates a 1024-bit RSA pair and stores both halves under the PUBLIC_KEY and
        // PRIVATE_KEY names that getPublicKey and getPrivateKey read.
        keyPairGen.initialize(1024);  
        KeyPair keyPair = keyPairGen.generateKeyPair();  

        // 公钥  
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        // 私钥
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        Map keyMap = new HashMap(2);  
        keyMap.put(PUBLIC_KEY, publicKey);  
        keyMap.put(PRIVATE_KEY, privateKey);  
        return keyMap;  
    }  




}
