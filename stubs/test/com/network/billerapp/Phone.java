// Stand-in for the phone: starts MainActivity in Robolectric (mvn -q test -Dtest=Phone).
// -Dreferrer=<text> installs the Play Store stand-in with that referrer; -Dprinter=<name> turns
// Bluetooth on with one paired device of that name (Robolectric's Bluetooth shadows are the printer).
package com.network.billerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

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
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
            shadowOf(device).setName(printer);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; printer != null && i < 100 && activity.workerThread == null; i++) {
            Thread.sleep(20); // the printer connects off the main thread
        }
        System.out.println("WebView loaded: " + shadowOf(activity.webView2).getLastLoadedUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        if (activity.workerThread != null) {
            activity.workerThread.interrupt();
        }
    }
}
