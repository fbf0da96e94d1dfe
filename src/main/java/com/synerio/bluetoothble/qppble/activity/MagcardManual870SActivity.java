/*
 * Reads a magnetic card directly through the Ddi reader functions when Refresh is clicked and
 * shows the tracks and card number. After opening the reader, it polls until a read succeeds, a -2
 * result arrives or the retry limit is reached. The reader is opened on each onRefresh and closed
 * in onStop. An EventBus subscriber shows an error for a failed card check while the screen is
 * started.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.card.CheckCardError;
import com.synerio.bluetoothble.qppble.R;
import com.obmelio.ddiinterface.Ddi;

import de.greenrobot.event.EventBus;

public class MagcardManual870SActivity extends Activity {

    private Button refreshButton;

    TextView cardNumberView;
    TextView track1View;
    TextView track2View;
    TextView track3View;
    TextView errorView;

    private Ddi ddi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_magcard_manual);

        cardNumberView = (TextView) findViewById(R.id.magcard_num);
        track1View = (TextView) findViewById(R.id.mag1);
        track2View = (TextView) findViewById(R.id.mag2);
        track3View = (TextView) findViewById(R.id.mag3);
        errorView = (TextView) findViewById(R.id.mag_error);

        refreshButton = (Button) findViewById(R.id.bt_mag_refresh);

        ddi = new Ddi();


    }


    /**
     * Only writes the error view; no method in this class requests a card check.
     */
    public void onEventMainThread(CheckCardError checkCardError) {
        errorView.setText("检卡失败，请重试。");
    }



    public void onRefresh(View v) {
        // The system init call runs again on every click, before the reader is opened.
        Ddi.ddi_ddi_sys_init();

        cardNumberView.setText("");
        track1View.setText("");
        track2View.setText("");
        track3View.setText("");
        errorView.setText("");

        Log.d("mag870S","打开磁条卡读卡器");
        int nReturn = Ddi.ddi_mag_open();
        Log.d("mag870S","打开磁头状态："+nReturn);
        // Only a non-negative open result starts reading; a negative result is shown in a toast
        // with its value.
        if(nReturn >= 0)
        {
            // Three 104-byte buffers are handed to the read call to be filled.
            byte[] read_mag_track1 = new byte[104];
            byte[] read_mag_track2 = new byte[104];
            byte[] read_mag_track3 = new byte[104];
            String track1;
            String track2;
            String track3;
            String cardNo;
            int i = 0;
            Log.d("mag","读取磁道信息");
            do
            {
                // Results handled: 0 means success, -2 stops silently, and any other value (-8: no
                // data yet) is counted as a retry.
                nReturn = Ddi.ddi_mag_read(read_mag_track1,read_mag_track2,read_mag_track3);
                Log.d("mag","读取磁道信息状态："+nReturn);
                if(nReturn == 0){//读卡成功
                    // Clears the reader once a read has succeeded.
                    Ddi.ddi_mag_clear();
                    try {
                        // Track 1 is shown as hex, while tracks 2 and 3 are converted to text.
                        track1 = ByteUtils.toHexString(read_mag_track1);
                        track2 = ByteUtils.bytesToString(read_mag_track2);
                        track3 = ByteUtils.bytesToString(read_mag_track3);
                        // The card number is the part of track 2 before '=', capped at 19
                        // characters. If '=' is at index 16, the card number is the 16 characters
                        // before it; if it is at 25, the card number is only the first 19
                        // characters. With no '=', indexOf gives -1, substring throws, and the
                        // catch shows all three tracks as hex with an empty card number.
                        int cardSerNoPos = track2.indexOf("=");
                        if (cardSerNoPos >= 19){
                            cardNo = track2.substring(0,19);
                        } else {
                            cardNo = track2.substring(0,cardSerNoPos);
                        }
                        showCardData(track1,track2,track3,cardNo);
                    }catch(Exception e) {
                        showCardData(ByteUtils.toHexString(read_mag_track1),ByteUtils.toHexString(read_mag_track2),ByteUtils.toHexString(read_mag_track3),"");
                        e.printStackTrace();
                    }

                    // Stops after one successful read, so another read needs another click.
                    return;
                }
                else if(nReturn == -2)
                {
                    return;
                }
                else
                {
                    // Reads repeat back to back with no delay, on the thread that delivered the
                    // click.
                    i++;
                    // Gives up with a timeout toast after the 101st such result.
                    if(i > 100)
                    {
                        Toast.makeText(this,"超时",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }while(true);
        }else
        {
            // Reading is skipped when the open call fails.
            Toast.makeText(this,"open失败"+String.valueOf(nReturn),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        // Each refresh opens the reader again.
        Ddi.ddi_mag_close();
        super.onStop();
    }

    /**
     * Writes the four values to their views; the error view keeps whatever onRefresh cleared it
     * to.
     */
    public void showCardData(String track1, String track2, String track3, String cardNo) {
        cardNumberView.setText(cardNo);
        track1View.setText(track1);
        track2View.setText(track2);
        track3View.setText(track3);
    }
}
