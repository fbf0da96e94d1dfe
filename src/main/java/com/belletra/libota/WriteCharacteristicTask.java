/*
 * Runnable that calls the owner's sendCharacteristic with the owner's write characteristic when
 * run.
 */
package com.belletra.libota;

class WriteCharacteristicTask implements Runnable {
    final OtaTransfer owner;
    WriteCharacteristicTask(OtaTransfer o) { owner = o; }

    @Override
    public void run() {
        owner.sendCharacteristic(owner.writeCharacteristic);
    }
}
