// Stand-in for the phone: starts MainActivity in Robolectric (mvn -q test -Dtest=Phone).
// -Dreferrer=<text> installs the Play Store stand-in with that referrer; -Dprinter=<name> turns
// Bluetooth on with one paired device of that name (Robolectric's Bluetooth shadows are the printer).
package com.network.billerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.android.vending.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        String referrer = System.getProperty("referrer");
        String printer = System.getProperty("printer");
        if (referrer != null) {
            PlayStore.install(referrer);
        }
        if (printer != null) {
            Page.pairPrinter(printer);
        }
        MainActivity activity = Page.start();
        if (printer != null) {
            Page.awaitPrinter(activity);
        }
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        // Unlike a phone, where the app keeps running, the run ends here and the printer's reader
        // thread is interrupted.
        if (activity.workerThread != null) {
            activity.workerThread.interrupt();
        }
    }
}
