/*
 * Routes key- and parameter-loading results to a CallBackKeyInterface, dropping them while no
 * callback is set. Result1LLVar events are dispatched by their instruction. Some callback methods
 * receive the whole result, others only its state or its variable data, and instructions not
 * listed are ignored.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;

public class KeyEventHandler {
    private CallBackKeyInterface keyCallback;

    public void setCallback(CallBackKeyInterface callback){
        this.keyCallback = callback;
    }

    public void onEventMainThread(CheckKeyResult checkKeyResult){
        if (keyCallback != null){
            if (checkKeyResult != null){
                keyCallback.onReceiveCheckKeyResult(checkKeyResult);
            }
        }
    }

    public void onEventMainThread(Result1LLVar resultLLVar){
        if (keyCallback != null && resultLLVar != null){
            // TERMINAL_SET_ATTRIBUTE is not listed here because CardCallbackDispatcher handles
            // that instruction for the same event type.
            switch (resultLLVar.getInstruction()){
                case SET_PUBLIC_KEY:
                    keyCallback.onReceivePbocSetPublicKey(resultLLVar);
                    break;
                case SET_AID:
                    keyCallback.onReceivePbocSetAID(resultLLVar);
                    break;
                case UPDATE_MASTER_KEY:
                    keyCallback.onReceiveUpdateMasterKey(resultLLVar.getState());
                    break;
                case UPDATE_WORKING_KEY:
                    keyCallback.onReceiveUpdateWorkingKey(resultLLVar.getState());
                    break;
                case DEVICE_CHECK_MAC:
                    keyCallback.onReceiveCheckMAC(resultLLVar.getState());
                    break;
                case SET_PK_CERTIFICATE:
                    keyCallback.onReceiveSetPKCertificate(resultLLVar);
                    break;
                case DEVICE_DESBYTMSKEY:
                    keyCallback.onReceiveDesByTmsKey(resultLLVar.getVar());
                    break;
            }

        }
    }
}
