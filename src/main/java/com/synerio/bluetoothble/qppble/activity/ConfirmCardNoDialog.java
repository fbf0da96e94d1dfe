/*
 * Shows a card number from a CardNoInfo in a dialog and gives its confirm and reject buttons
 * separate listener objects, each built with this dialog instance.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.dorvovan.libpboc.event.CardNoInfo;
import com.synerio.bluetoothble.qppble.R;

public class ConfirmCardNoDialog extends Dialog {
    public ConfirmCardNoDialog(Context context, CardNoInfo info) {
        super(context);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_confirm_card_no_dialog);
        setTitle(context.getString(R.string.title_activity_confirm_card_no_dialog));
        // With cancel turned off, the back key does not dismiss the dialog, so the user has to
        // press one of the two buttons.
        setCancelable(false);

        TextView cardnoText = (TextView) findViewById(R.id.cardno);
        Button positiveButton = (Button) findViewById(R.id.positiveButton);
        Button negativeButton = (Button) findViewById(R.id.negativeButton);

        cardnoText.setText(info.getCardNo());

        // Each listener gets this dialog, the only link between a button press and the dialog that
        // showed it.
        positiveButton.setOnClickListener(new ConfirmCardNoPositiveListener(this));
        negativeButton.setOnClickListener(new ConfirmCardNoNegativeListener(this));
    }
}
