/*
 * Runs the printer test off the main thread. A toast appears only when the test returns 0.
 */
package com.synerio.bluetoothble.qppble.activity;

import android.os.AsyncTask;
import android.widget.Toast;

import com.obmelio.ddiinterface.PrintTester;

class PrintTask extends AsyncTask<Void, Void, Integer> {
    final MainG870SActivity activity;

    PrintTask(MainG870SActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return new PrintTester().runPrintTest();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Any nonzero result gives no message to the user.
        if (result == 0) {
            Toast.makeText(activity, "打印成功", Toast.LENGTH_LONG).show();
        }
    }
}
