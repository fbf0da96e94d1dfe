/*
 * Reads one reference magnetic card and stores its data, plus the number of test rounds, in the
 * CardData singleton that the auto-test run compares against. onSetStand starts a card check. The
 * outcome arrives as an EventBus event in one of the two onEventMainThread methods, which show it
 * and re-enable the buttons. Events are received only between onStart and onStop, where the
 * activity registers and unregisters.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2.APIProxy;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.MagCardInfo;
import com.synerio.bluetoothble.qppble.R;
import com.synerio.bluetoothble.qppble.util.CardData;

import de.greenrobot.event.EventBus;

public class MagcardAutoSettingActivity extends Activity {

    private RequestCardInterface cardInterface;

    private Button standButton;
    private Button saveButton;

    EditText testNumInput;
    TextView magcardNumView;
    TextView track1View;
    TextView track2View;
    TextView track3View;
    TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_magcard_auto_setting);

        magcardNumView = (TextView) findViewById(R.id.magcard_num);
        track1View = (TextView) findViewById(R.id.mag1);
        track2View = (TextView) findViewById(R.id.mag2);
        track3View = (TextView) findViewById(R.id.mag3);
        errorView = (TextView) findViewById(R.id.mag_error);

        testNumInput = (EditText) findViewById(R.id.mag_setting_test_num);

        standButton = (Button) findViewById(R.id.mag_auto_setting_stand);
        saveButton = (Button) findViewById(R.id.mag_auto_setting_save);

        // Save stays disabled until onEventMainThread(MagCardInfo) has shown a read card.
        saveButton.setEnabled(false);

        // Passed null rather than a callback object; results reach this screen as EventBus events.
        cardInterface = APIProxy.getCard(null);
    }

    /**
     * A failed check only shows an error and re-enables the stand button for a retry; the Save
     * button is left as it was.
     */
    public void onEventMainThread(CheckCardError checkCardError) {
        errorView.setText("检卡失败，请重试。");
        standButton.setEnabled(true);
    }

    public void onEventMainThread(MagCardInfo magCardInfo) {
        magcardNumView.setText(magCardInfo.getCardNumber());
        track1View.setText(magCardInfo.getTrack1());
        track2View.setText(magCardInfo.getTrack2());
        track3View.setText(magCardInfo.getTrack3());

        standButton.setEnabled(true);
        saveButton.setEnabled(true);

        // When both track 2 and track 3 are empty, the track 3 message is written last and
        // replaces the track 2 message.
        if (magCardInfo.getTrack2().isEmpty()) {
            errorView.setText("磁道2数据未读到，请重试。");
        }
        if (magCardInfo.getTrack3().isEmpty()) {
            errorView.setText("磁道3数据未读到，请重试。");
        }

        // The data is stored even when a track is empty. The card number goes into the atr slot,
        // which the auto run later compares with each read card number.
        CardData cardData = CardData.getInstance();
        cardData.setAtr(magCardInfo.getCardNumber());
        cardData.setTrack1(magCardInfo.getTrack1());
        cardData.setTrack2(magCardInfo.getTrack2());
        cardData.setTrack3(magCardInfo.getTrack3());
    }

    public void onSetStand(View v) {
        magcardNumView.setText("");
        track1View.setText("");
        track2View.setText("");
        track3View.setText("");
        errorView.setText("");

        // Stays disabled until one of the two result events re-enables it, so this button cannot
        // start a second check while one is pending.
        standButton.setEnabled(false);

        cardInterface.requestCheckCard(1, 60, 0, 1,
                ByteUtils.stringToBytes("1111111111111111"));

        Toast.makeText(this, getResources().getText(R.string.pay_by_magcard), Toast.LENGTH_SHORT)
                .show();
    }

    public void onSave(View v) {
        // Defaults to 1 when the field is empty or not a whole number, because parseInt then
        // throws and the catch leaves the value unchanged. For example, "abc" gives 1 and "20"
        // gives 20.
        int testNum = 1;
        try {
            testNum = Integer.parseInt(testNumInput.getText().toString());
        } catch (NumberFormatException e) {
            // Ignore
        }

        CardData cardData = CardData.getInstance();
        cardData.setTestNum(testNum);

        // Returns to the previous screen once the count is stored.
        onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Asks the reader to close the card check before unregistering from events.
        cardInterface.requestCloseCheckCard(1);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
