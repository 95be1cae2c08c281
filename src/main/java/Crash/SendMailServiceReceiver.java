/*
 * Forwards a received broadcast to SendMailService, copying every extra so that the errorReport
 * text reaches the service's onStartCommand.
 */
package Crash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SendMailServiceReceiver extends BroadcastReceiver {

    private final static String TAG = "SendMailServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e(TAG, "crashTest " + " onReceive");

        // Send crash report
        context.startService(new Intent(context.getApplicationContext(), SendMailService.class).putExtras(intent.getExtras()));
    }

}
