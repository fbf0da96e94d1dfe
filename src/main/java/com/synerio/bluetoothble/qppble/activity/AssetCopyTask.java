package com.synerio.bluetoothble.qppble.activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the bundled firmware file into firmwarePath once; an existing file is left as is.
 */
class AssetCopyTask implements Runnable {
    final MainActivityTemp activity;

    AssetCopyTask(MainActivityTemp activity) {
        this.activity = activity;
    }

    private void copyFirmwareFromAssets() {
        try {
            FileOutputStream fos = null;
            InputStream is = activity.getAssets().open("V600000160419108_en.bin");
            String destFilePath = activity.firmwarePath + File.separator + "V600000160419108_en.bin";
            File destFile = new File(destFilePath);
            // fos stays null when the file exists, so only the input stream is closed below. The
            // copy is written beside it and takes its name only when complete.
            if(!destFile.exists()) {
                fos = new FileOutputStream(destFilePath + ".part");
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            }
            if(fos != null) {
                fos.flush();
                fos.close();
                new File(destFilePath + ".part").renameTo(destFile);
            }
            if(is != null) {
                is.close();
            }
        } catch (IOException e) {
            // An IOException here can leave streams open and a partial ".part" file, which the
            // next run writes again.
            e.printStackTrace();
        }
    }
    @Override
    public void run() {
        copyFirmwareFromAssets();
    }
}
