/*
 * Turns printable content into a 1-bit BMP on external storage. textToBitmap draws each
 * PrinterData text line or image onto a 380-pixel-wide white canvas and writes a PNG copy. It then
 * hands the bitmap to writeToSDCardFromBitmap, which thresholds each pixel's green channel into
 * one bit and writes header, palette and bottom-up rows. writeWord, writeDword and writeLong emit
 * header fields least significant byte first, and the file helpers resolve names against the
 * external storage root.
 */
package com.dorvovan.oaf.smartpos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.dorvovan.oaf.device.PrinterData;
import com.dorvovan.util.ByteUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BmpUtils {
    private static final String TAG = "acmeBmpUtils";

    private static int scanAlignedProduct(int a, int b) {

        for (int i = 0; i < a * b; i++) {
            if (i % a == 0 && b == 0) {
                return i;
            }
        }
        return a * b;
    }

    /**
     * Writes a monochrome BMP named a.bmp at the storage root, with the same header as
     * writeToSDCardFromBitmap but its own row width wid for the pixel buffer.
     */
    private static void saveBmp(Bitmap bitmapOrg) {
        if (bitmapOrg != null) {
            int nBmpWidth = bitmapOrg.getWidth();
            int nBmpHeight = bitmapOrg.getHeight();
            long buffersize = nBmpWidth * nBmpHeight * 1 / 8;
            // Rounds the row up to a multiple of 32 bits, then to bytes: width 380 gives 411 & ~31
            // = 384 bits, 48 bytes.
            int wWidth = (nBmpWidth * 1 + 31) & ~31;
            wWidth /= 8;
            long biSizeImage = wWidth * nBmpHeight;

            try {
                String filePath = Environment.getExternalStorageDirectory() + File.separator + "a.bmp";
                File file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream bmpFile = new FileOutputStream(filePath);
                // 0x4D42 goes out as bytes 42 4D, the "BM" signature; the file size, header plus
                // pixel data, follows.
                writeWord(bmpFile, 0x4D42);
                writeDword(bmpFile, 62 + biSizeImage);

                writeWord(bmpFile, 0);
                writeWord(bmpFile, 0);
                // Pixel data starts at 62 = 14-byte file header + 40-byte info header + two 4-byte
                // palette entries.
                writeDword(bmpFile, 62);
                writeDword(bmpFile, 40);
                writeLong(bmpFile, nBmpWidth);
                writeLong(bmpFile, nBmpHeight);
                // One colour plane, 1 bit per pixel, compression 0, then the image size; the four
                // zeros are resolution and colour counts.
                writeWord(bmpFile, 1);
                writeWord(bmpFile, 1);
                writeDword(bmpFile, 0);
                writeDword(bmpFile, biSizeImage);
                writeLong(bmpFile, 0);
                writeLong(bmpFile, 0);
                writeLong(bmpFile, 0);
                writeLong(bmpFile, 0);
                // Palette: 0xFF000000 is written as bytes 00 00 00 FF, so index 0 is black, and
                // 0xFFFFFFFF makes index 1 white; a set bit therefore draws white.
                writeLong(bmpFile, 0xFF000000L);
                writeLong(bmpFile, 0xFFFFFFFFL);
                // Row bytes are width / 8 plus one when bits remain, and exactly 4 whenever width
                // / 8 is 4 or less: width 380 gives 47 + 1 = 48, width 20 gives 4.
                int newwid = (nBmpWidth / 8);
                int wid = 0;
                if(newwid > 4)
                {
                    if(nBmpWidth > newwid * 8)
                    {
                        wid = newwid + 1;
                    }
                    else
                    {
                        wid = newwid;
                    }
                }
                else
                {
                    wid = 4;
                }
                byte[] writebuf = new byte[wid * nBmpHeight];
                for (int i = 0; i < wid * nBmpHeight; i++)
                {
                    writebuf[i] = 0;
                }

                // BMP rows are stored bottom-up
                int a = nBmpHeight - 1;
                for (int j = 0; j < nBmpHeight; j++)
                {
                    String writestr = "";
                    // Source row j lands in file row a = height - 1 - j; each row emits wid * 8
                    // bits, columns past the width padded with 0, and a green channel above 128
                    // gives 1.
                    for (int t=0;t<(wid * 8); t++)
                    {
                        if (t<nBmpWidth)
                            writestr += ((Color.green(bitmapOrg.getPixel(t, j)) > 128)?"1":"0");
                        else
                            writestr += "0";
                        // Every eighth bit packs the binary string into one byte at row offset (t
                        // + 1) / 8 - 1: t = 7 fills byte 0, t = 15 byte 1.
                        if ((t + 1)%8 == 0)
                        {
                            writestr = ByteUtils.binaryToHex(writestr);
                            writebuf[a*wid + (t+1)/8-1] = ByteUtils.hexToByte(writestr);
                            writestr = "";
                        }
                    }
                    a--;
                }
                bmpFile.write(writebuf);
                bmpFile.flush();
                bmpFile.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a 24-bit BMP to a fixed path; createNewFile does not make the folder, so if it is
     * missing the IOException is printed and nothing is written.
     */
    private static void saveBmpTest(Bitmap bitmapOrg) {
        if (bitmapOrg != null) {
            int width = bitmapOrg.getWidth();
            int height = bitmapOrg.getHeight();
            // Row bytes are width * 3 + width % 4, always a multiple of 4 since the sum is
            // congruent to 4 * width: width 5 gives 15 + 1 = 16.
            int bfSize = (width * 3 + width % 4) * height;

            try {
                String filePath = "/sdcard/ACMEhardWrite/test.bmp";
                File file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream bmpFile = new FileOutputStream(
                        "/sdcard/ACMEhardWrite/test.bmp");

                // A 54-byte header with no palette: 24 bits per pixel, compression 0 and image
                // size 0, which the format allows for uncompressed data.
                writeWord(bmpFile, 0x4D42);
                writeDword(bmpFile, 54 + bfSize);
                writeWord(bmpFile, 0);
                writeWord(bmpFile, 0);
                writeDword(bmpFile, 54);
                writeDword(bmpFile, 40);
                writeLong(bmpFile, width);
                writeLong(bmpFile, height);
                writeWord(bmpFile, 1);
                writeWord(bmpFile, 24);
                writeDword(bmpFile, 0);
                writeDword(bmpFile, 0);
                writeLong(bmpFile, 0);
                writeLong(bmpFile, 0);
                writeDword(bmpFile, 0);
                writeDword(bmpFile, 0);
                byte[] writebuf = new byte[(bfSize)];
                int lineBytes = width * 3 + width%4;

                int a = height - 1;
                for (int j = 0; j < height; j++) {
                    int q = 0;
                    for (int i = 0; i < width; i++) {
                        int color = bitmapOrg.getPixel(i, j);
                        // Pixels are stored blue, green, red; each row's pad bytes stay zero from
                        // array creation.
                        writebuf[a * lineBytes + q] = (byte) Color.blue(color);
                        writebuf[a * lineBytes + q + 1] = (byte) Color.green(color);
                        writebuf[a * lineBytes + q + 2] = (byte) Color.red(color);
                        q += 3;

                    }
                    a--;
                }

                bmpFile.write(writebuf);
                bmpFile.flush();
                bmpFile.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two bytes, low first: 0x4D42 is written as 42 4D.
     */
    protected static void writeWord(FileOutputStream stream, int value)
            throws IOException {
        byte[] b = new byte[]{
                (byte) value, (byte) (value >> 8)
        };

        stream.write(b);
    }

    /**
     * Four bytes, least significant first; bits above 32 are dropped, and the long parameter lets
     * values such as 0xFFFFFFFFL be passed without a cast.
     */
    protected static void writeDword(FileOutputStream stream, long value)
            throws IOException {
        byte[] b = new byte[]{
                (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)
        };

        stream.write(b);
    }

    /**
     * Produces the same four bytes as writeDword; callers use it for width, height, resolution and
     * palette entries.
     */
    protected static void writeLong(FileOutputStream stream, long value)
            throws IOException {
        byte[] b = new byte[]{
                (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)
        };

        stream.write(b);
    }

    /**
     * Returns true when the directory under the storage root already exists, false after running
     * mkdirs for it, whatever mkdirs returns.
     */
    public  boolean createDir(String dirName) {
        boolean isExists = true;
        if(!isFileExist(dirName))
        {
            File destDir = new File(Environment.getExternalStorageDirectory()  + File.separator+dirName);
            if (!destDir.exists()) {
                destDir.mkdirs();
                isExists = false;
            }
        }

        return isExists;
    }
    /**
     * Deletes depth-first, removing a directory's children before the directory, since File.delete
     * only removes empty directories.
     */
    public  void deleteFile(File file) {
        if (file.exists()) {

            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }
    /**
     * blockSize is a long, so the product is computed in 64 bits: 1,000,000 blocks of 4096 bytes
     * give 4,096,000,000 / 1024 = 4,000,000 KB.
     */
    public long getSDAllSizeKB() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        return stat.getBlockCount() *blockSize /1024;
    }
    public  boolean isFileExist(String fileName) {
        File destDir = new File(Environment.getExternalStorageDirectory() + File.separator+fileName);
        return destDir.exists();
    }
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
     */
    public  boolean isSdcardAvailable(){

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return  true;
        } else{
            return false;
        }
    }

    /**
     * Renders the entries top to bottom and returns the BMP written as b.bmp, or null if the
     * bitmap was not created or the BMP write failed.
     */
    public File textToBitmap(List<PrinterData> datas) {
        int imageHeight = 0;
        int yOffset = 24;
        // Height reserves fontSize + 7 for every entry, whatever its type, plus the 24-pixel top
        // offset: font sizes 24 and 32 give 31 + 39 + 24 = 94.
        for (PrinterData pd : datas) {
            imageHeight = imageHeight + pd.getFontSize() + 7;
        }
        imageHeight += yOffset;
        Log.d(TAG, "画布总高度为" + imageHeight);
        Bitmap bitmap = null;
        try {
            // 380 pixels wide; the white fill makes undrawn areas come out as set bits, white in
            // the BMP palette.
            bitmap = Bitmap.createBitmap(384 - 4, imageHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            canvas.drawColor(Color.WHITE);
            for (int i = 0; i < datas.size(); i++) {
                PrinterData pd = datas.get(i);
                if (pd.getType() == 0) {
                    Log.d(TAG, datas.get(i).getText());
                    Log.d(TAG, pd.getFontSize() + "");
                    int x = 0;
                    // Alignment 2 centres on the canvas midpoint, 1 puts the text's right edge at
                    // the canvas width, and any other value starts at x = 0.
                    if (pd.getFontAlign() == 2) {
                        p.setTextAlign(Paint.Align.CENTER);
                        x = canvas.getWidth() / 2;
                    } else if (pd.getFontAlign() == 1) {
                        p.setTextAlign(Paint.Align.RIGHT);
                        x = canvas.getWidth();
                    } else {
                        p.setTextAlign(Paint.Align.LEFT);
                        x = 0;
                    }
                    p.setTextSize(pd.getFontSize());
                    p.setFakeBoldText(pd.getIsBoldFont());
                    Log.d(TAG, "文本：x位置：" + x +""+yOffset);
                    // yOffset is the text baseline, so the initial 24 leaves room above the first
                    // line; each line moves it down by fontSize + 7.
                    canvas.drawText(pd.getText(), x, yOffset, p);

                    yOffset = pd.getFontSize() + yOffset + 7;

                } else if (pd.getType() == 1) {

                    Log.d(TAG, "开始绘画图片");
                    Bitmap map = pd.getBitmap();
                    int x = 0;

                    Log.d(TAG, "" + map.getHeight());

                    // Images use the same alignment codes computed from the image width, with the
                    // bitmap's top edge at yOffset.
                    if (pd.getFontAlign() == 2) {
                        x = canvas.getWidth() / 2 - map.getWidth() / 2;
                    } else if (pd.getFontAlign() == 1) {
                        x = canvas.getWidth() - map.getWidth();
                    } else {
                        x = 0;
                    }

                    Log.d(TAG, "" + x +""+yOffset);
                    canvas.drawBitmap(map, x, yOffset, null);
                    // An image advances by its entry's fontSize + 7, not its own height, so
                    // fontSize sets the space the image gets.
                    yOffset= pd.getFontSize() + yOffset + 7;
                }
            }

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            // A PNG copy goes to image.png at the storage root; an exception anywhere in the try
            // is printed, and if the bitmap exists the BMP conversion still follows.
            String filename = Environment.getExternalStorageDirectory() + "/image" + ".png";
            Log.d(TAG, filename);
            FileOutputStream out = new FileOutputStream(new File(filename));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            return null;
        } else {
            return writeToSDCardFromBitmap(bitmap,"","b.bmp");
        }

    }


    /**
     * Writes bitmapOrg as a 1-bit BMP at storage root/fileDir/fileName, replacing any existing
     * file, and returns that File; a null bitmap or an I/O failure returns null.
     */
    public File writeToSDCardFromBitmap(Bitmap bitmapOrg,String fileDir,String fileName) {
        if (bitmapOrg != null) {
            // Creating the directory first gives createNewFile a parent to create the file in.
            createDir(fileDir);
            int nBmpWidth = bitmapOrg.getWidth();
            int nBmpHeight = bitmapOrg.getHeight();
            Log.d(TAG, "nBmpWidth:" + nBmpWidth + " nBmpHeight:" + nBmpHeight + ""+nBmpWidth*nBmpHeight);
            // Row stride in whole 32-bit words: width 380 gives 48 bytes, so height 94 gives an
            // image size of 48 * 94 = 4512.
            int wWidth = (nBmpWidth * 1 + 31) & ~31;
            wWidth /= 8;
            int biSizeImage = wWidth * nBmpHeight;
            Log.d(TAG, "biSizeImage:" + biSizeImage);
            FileOutputStream bmpFile = null;
            try {
                String filePath = Environment.getExternalStorageDirectory() + File.separator + fileDir +  File.separator + fileName;
                File file = new File(filePath);
                if(file.exists()){
                    deleteFile(file);
                }
                file.createNewFile();
                bmpFile = new FileOutputStream(filePath);
                writeWord(bmpFile, 0x4D42);
                writeDword(bmpFile, 62 + biSizeImage);

                writeWord(bmpFile, 0);
                writeWord(bmpFile, 0);
                writeDword(bmpFile, 62);
                writeDword(bmpFile, 40);
                writeLong(bmpFile, nBmpWidth);
                writeLong(bmpFile, nBmpHeight);
                writeWord(bmpFile, 1);
                writeWord(bmpFile, 1);
                writeDword(bmpFile, 0);
                writeDword(bmpFile, biSizeImage);
                writeLong(bmpFile, 0);
                writeLong(bmpFile, 0);
                writeLong(bmpFile, 0);
                writeLong(bmpFile, 0);
                writeLong(bmpFile, 0xFF000000L);
                writeLong(bmpFile, 0xFFFFFFFFL);

                // Sized exactly stride * height, so row offsets a * wWidth + k with k below wWidth
                // stay inside it.
                byte[] writebuf = new byte[biSizeImage];
                Log.d(TAG, "wWidth:" + wWidth + " biSizeImage:" + biSizeImage);
                for (int i = 0; i < biSizeImage; i++)
                {
                    writebuf[i] = 0;
                }

                // BMP rows are stored bottom-up
                int a = nBmpHeight - 1;
                for (int j = 0; j < nBmpHeight; j++)
                {
                    String writestr = "";
                    // Bits past the bitmap width fill the row padding with 0, and each full group
                    // of eight is packed into the byte at (t + 1) / 8 - 1.
                    for (int t=0;t<(wWidth * 8); t++)
                    {
                        if (t<nBmpWidth)
                            writestr += ((Color.green(bitmapOrg.getPixel(t, j)) > 128)?"1":"0");
                        else
                            writestr += "0";
                        if ((t + 1)%8 == 0)
                        {
                            writestr = ByteUtils.binaryToHex(writestr);
                            writebuf[a*wWidth + (t+1)/8-1] = ByteUtils.hexToByte(writestr);
                            writestr = "";
                        }
                    }
                    a--;
                }
                bmpFile.write(writebuf);

                bmpFile.flush();
                bmpFile.close();
                return file;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally{
                try {
                    if (bmpFile != null) {
                        bmpFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
