/*
 * Turns a crash report passed in by intent into a saved text file and a share prompt.
 * onStartCommand reads the errorReport extra and stamps the current time with
 * getNowDateByFormatStatic. It then writes the report to external storage in a file named by that
 * time, and opens a system chooser to send the same text through any plain-text app. Each step has
 * its own try block, so a failed write still leads to the share prompt.
 */
package Crash;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Service to deal with crash sending logic
 */
public class SendMailService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("devlog", "crashTest SendMailService onStartCommand  ");

        // A restart after the process was killed brings no intent: its report went with the process.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The errorReport extra must be present, since toString is called on it directly.
        String errorReport = intent.getStringExtra("errorReport").toString(); //Report from Exception
        // no colons: external storage does not take them in file names
        String crashTime = getNowDateByFormatStatic("yyyy-MM-dd HH-mm-ss");

        try {
            Log.e("DEV_QB", "crashTesttt  onStartCommand writeToFile ");
            writeToFile(errorReport,crashTime);
        } catch (Exception e) {
            Log.e("devlog","crashTest writeToFile error   ",e);
        }

        try {
            share(errorReport);
        } catch (Exception e) {
            Log.e("devlog","crashTest writeToFile error   ",e);
        }

        stopSelf(startId);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Puts the report in both EXTRA_TEXT and sms_body, so apps that read either key receive the
     * text.
     */
    public void share(String crashStr){
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, crashStr);
        try {
            sharingIntent.setType("text/plain");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sharingIntent.putExtra("sms_body",crashStr);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK on the
        // intent started, the chooser.
        sharingIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(sharingIntent, "Send crash logs").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Works like share, but limits the chooser to message/rfc822 handlers with a fixed recipient
     * and subject, and shows a toast if no handler exists.
     */
    public void SendMailLocal(String crashStr) {


        String subject = "dapirpi app crash";
        String email = "crash-logs@mail.example";


        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // set the type to 'email'
        emailIntent.setType("message/rfc822");
        emailIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);

        String[] emailList = new String[1];
        emailList[0] = email;

        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailList);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, crashStr);

        try
        {
            startActivity(Intent.createChooser(emailIntent,"Send crash logs"));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(SendMailService.this, "There are no email clients installed.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Two crashes within the same second share a file name, and the later one overwrites the
     * earlier because FileOutputStream truncates. A folder that cannot be created is only logged;
     * the write then fails and is caught.
     */
    private void writeToFile(String errorReport, String crashTime) {
        try {
            String fileName = crashTime + ".txt";
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dapirpi app crash/");
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e("ALERT","could not create the directories");
            }
            File file = new File(dir, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            try (FileOutputStream fOut = new FileOutputStream(file)) {
                fOut.write(errorReport.getBytes());
            }
            Log.e("Error", "writeToFile done! " );
        } catch (Exception e) {
            Log.e("Error","writeToFile Error! " ,e);
        }
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the default locale and time zone.
     */
    public static String getNowDateByFormatStatic(final String format) {
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        return sdf.format(c.getTime());
    }

    /**
     * The dialog cannot be cancelled, and its OK button only dismisses it.
     */
    private void messageBox(String method, String message)
    {
        Log.d("EXCEPTION: " + method, message);

        AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
        messageBox.setTitle(method);
        messageBox.setMessage(message);
        messageBox.setCancelable(false);
        messageBox.setNeutralButton("OK", null);
        messageBox.show();
    }

    @Override
    public void onDestroy() {
        Log.d("devlog", "crashTest SendMail Done onDestroy ");
        super.onDestroy();
    }

}
