/*
 * Tests the PrintInterface bridge against a paired Bluetooth printer and against page storage. The
 * activity is expected to connect the printer's socket off the main thread and to run a reader
 * thread. The test writes through the bridge, reads the bytes back from the shadow socket, feeds a
 * reply and watches standard output, then turns Bluetooth off and stops the activity. A running
 * reader thread would outlive its test, so it is interrupted after each test.
 */
package com.network.billerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PrintInterfaceTest {
    private MainActivity activity;

    @After
    public void stopListening() {
        // Only the printer test assigns activity, so it is null after the storage test.
        if (activity != null && activity.workerThread != null) {
            activity.workerThread.interrupt();
        }
    }

    @Test
    public void printerGetsTheTextOnlyWhileBluetoothIsOnAndIsReleasedAtStop() throws Exception {
        BluetoothDevice printer = Page.pairPrinter("RPP02");
        // Robolectric gives every device this one socket; the printer is slow to answer
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        // Connect is held back, and the timer releases it after 10 s as a fallback. If setup
        // waited for connect, it would return only after the timer fired, so startWaited still
        // being false shows that the start did not block on the printer.
        shadowOf(socket).blockConnect();
        AtomicBoolean startWaited = new AtomicBoolean();
        new Timer(true).schedule(new TimerTask() {
            @Override public void run() {
                startWaited.set(true);
                shadowOf(socket).unblockConnect();
            }
        }, 10000);
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse("the start waited for the printer", startWaited.get());
        shadowOf(socket).unblockConnect();
        activity = phone.get();
        Page.awaitPrinter(activity);
        assertTrue(activity.mmSocket.isConnected());

        Page.call(activity, "printSome", "Total 42\n");
        InputStream printed = shadowOf(activity.mmSocket).getOutputStreamSink();
        // Reads in one go every byte that has reached the sink so far.
        byte[] received = new byte[printed.available()];
        printed.read(received);
        assertEquals("Total 42\n", new String(received));
        assertEquals("Bluetooth device found : RPP02 Bond State : 12", Page.call(activity, "getDeviceInfo"));

        String output = Page.printed(() -> {
            try {
                shadowOf(activity.mmSocket).getInputStreamFeeder().write("PAPER OK\n".getBytes());
                // Waits up to about 2 s for the reader to drain the reply, then 200 ms more for it
                // to print it; the idle runs anything the reader posted to the main thread.
                for (int i = 0; i < 100 && activity.mmInputStream.available() > 0; i++) {
                    Thread.sleep(20);
                }
                Thread.sleep(200);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertTrue(output, output.contains("PAPER OK"));

        // With Bluetooth off, the print is expected to be dropped, so nothing new reaches the
        // sink.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Page.call(activity, "printSome", "lost");
        assertEquals(0, printed.available());
        assertEquals("Bluetooth Device Not Found", Page.call(activity, "getDeviceInfo"));

        // Stopping is expected to close the socket and let the reader thread end within the 5 s
        // join.
        phone.pause().stop();
        assertFalse(socket.isConnected());
        activity.workerThread.join(5000);
        assertFalse(activity.workerThread.isAlive());
    }

    @Test
    public void pageStorageKeepsStringsAcrossStarts() throws Exception {
        // Each call runs on a fresh activity, so the value written by the first is read back by
        // the second, showing that storage outlives the activity.
        Page.call(Page.start(), "storeInStorage", "clientId", "c-17");
        assertEquals("c-17", Page.call(Page.start(), "getFromStorage", "clientId"));
    }
}
