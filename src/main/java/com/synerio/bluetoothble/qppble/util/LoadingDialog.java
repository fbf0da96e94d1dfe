package com.synerio.bluetoothble.qppble.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerio.bluetoothble.qppble.R;

public class LoadingDialog extends Dialog{

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    private static LoadingDialog instance = null;

    public static LoadingDialog create(Context context) {
        // Each call replaces the shared instance; setMessage and onWindowFocusChanged act on the
        // dialog they are called on.
        instance = new LoadingDialog(context, R.style.CustomProgressDialog);
        instance.setContentView(R.layout.customprogressdialog);
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;
        return instance;
    }

    public LoadingDialog setMessage(String strMessage) {
        // Looks up the view on this dialog, and returns it for chaining.
        TextView tv = findViewById(R.id.id_tv_loadingmsg);
        if (tv != null){
            tv.setText(strMessage);
        }
        return this;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (instance == null) {
            return;
        }

        ImageView imageView = findViewById(R.id.loadingImageView);
        // The loading image's background must be an AnimationDrawable; it is started only once the
        // window has focus.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
        animationDrawable.start();
    }
}
