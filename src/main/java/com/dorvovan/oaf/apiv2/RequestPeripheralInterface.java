/*
 * Keypad prompts for an amount or a PIN on the implementation from APIProxy.getPeripheral.
 * requestAppointInputPIN is overloaded: one form takes a key id and a card number string, the
 * other a PIN type and card number bytes.
 */
package com.dorvovan.oaf.apiv2;

public interface RequestPeripheralInterface {

    void requestAppointInputAmount(int inputType, int timeoutSeconds,
                                   int smallestNumber, int maxNumber, int currency);

    void requestAppointInputPIN(int minlen, int maxlen, int timeout, int mKeyId,
                                int isPedVersion, String cardNo);

    void requestAppointInputPIN(int minlen, int maxlen, int timeout, int isPedVersion,
                                int pinType, byte[] cardNo);
}
