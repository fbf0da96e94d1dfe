/*
 * Shows a simple alert with a title, a message and one confirm button, in three overloads that
 * take resource ids or strings for the title and message.
 */
package com.synerio.bluetoothble.qppble.util;

import android.app.AlertDialog;
import android.content.Context;

import com.synerio.bluetoothble.qppble.R;

public class DialogUtils {

    /**
     * The null listener means the button only dismisses the dialog. ctx must be able to host a
     * window, such as an Activity, and the call must run on the UI thread.
     */
    public static void showMessage(Context ctx,int titleid, int messageid) {
        new AlertDialog.Builder(ctx)
                .setTitle(titleid)
                .setMessage(messageid)
                .setPositiveButton(ctx.getString(R.string.confirm), null)
                .create().show();
    }

    public static void showMessage(Context ctx,int titleid, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(titleid)
                .setMessage(message)
                .setPositiveButton(ctx.getString(R.string.confirm), null)
                .create().show();
    }

    public static void showMessage(Context ctx,String title, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ctx.getString(R.string.confirm), null)
                .create().show();
    }
}
