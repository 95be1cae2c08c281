/*
 * Checks the crash-report chain: a broadcast with an errorReport extra to SendMailServiceReceiver
 * starts SendMailService, which writes the report into a folder on external storage and offers it
 * through a plain-text share chooser. report() steps through it by hand: it idles the looper for
 * the receiver, takes the started-service intent, runs the service, and reads the chooser. The
 * tests check the stored file, sharing when the folder cannot be made, and the service's answer to
 * a restart without an intent.
 */
package com.seldelio.dapirpi;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import Crash.SendMailService;
import Crash.SendMailServiceReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    static final String REPORT = "java.lang.IllegalStateException: boom\n\tat Fragments.MainFragment.onCreateView";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the report file is expected. One test blocks this path with a plain file.
     */
    final File folder = new File(Environment.getExternalStorageDirectory(), "dapirpi app crash");

    /** Broadcasts the report, runs the service the receiver starts; answers the text the share chooser offers. */
    String report() {
        app.sendBroadcast(new Intent(app, SendMailServiceReceiver.class).putExtra("errorReport", REPORT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SendMailService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services itself, so the service is built from the
        // captured intent and its start command run with flags 0 and start id 1.
        Robolectric.buildService(SendMailService.class, start).create().startCommand(0, 1);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void crashBroadcastWritesTheReportFileAndOpensTheShareChooser() throws Exception {
        assertEquals(REPORT, report());
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The name is the time stamp yyyy-MM-dd HH-mm-ss followed by .txt.
        assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.txt"));
        assertEquals(REPORT, new String(Files.readAllBytes(files[0].toPath())));
    }

    @Test
    public void aReportThatCannotBeWrittenIsStillShared() throws Exception {
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the folder should be
        assertEquals(REPORT, report());
    }

    @Test
    public void aStickyRestartWithoutItsIntentStopsTheService() {
        SendMailService service = Robolectric.setupService(SendMailService.class);
        // A null intent, as the system passes on a sticky restart, makes the service answer
        // START_NOT_STICKY and stop itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
