/*
 * Test helpers that play the phone and the page around MainActivity. A test sets the scene first,
 * by pairing a printer or installing a referrer, then starts the activity. After that it talks to
 * the activity only through the "PrintInterface" JavaScript bridge that the activity registered on
 * its WebView, and it can capture what the app writes to standard output.
 */
package com.network.billerapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

// Plays the web page's part: starts MainActivity as the phone does and calls its "PrintInterface" bridge.
class Page {
    static MainActivity start() {
        // setup runs create, start and resume; idling the main looper afterwards runs the work the
        // activity posted to the main thread during start-up, before the test looks at anything.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Turns Bluetooth on with one paired printer of that name.
    static BluetoothDevice pairPrinter(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setEnabled(true);
        // Replaces the whole bonded set, so this printer is the only one the adapter reports.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    // The printer connects off the main thread: waits until its reader runs.
    static void awaitPrinter(MainActivity activity) throws InterruptedException {
        // Polls every 20 ms for at most 250 tries, about 5 s. On timeout it returns quietly and
        // leaves the caller's assertions to fail.
        for (int i = 0; i < 250 && activity.workerThread == null; i++) {
            Thread.sleep(20);
        }
    }

    static String call(MainActivity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("PrintInterface");
        // Every bridge argument is passed as a String, so the lookup is for a method with
        // args.length String parameters; any other signature throws NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method bridgeMethod = bridge.getClass().getMethod(method, types);
        // Lets the reflective call through even when the bridge object's class is not public.
        bridgeMethod.setAccessible(true);
        // The result is cast to String, so a void bridge method yields null.
        return (String) bridgeMethod.invoke(bridge, (Object[]) args);
    }

    // What the app prints to System.out while the action runs.
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            // Restored in finally so that a failing action doesn't leave System.out pointing at
            // the buffer for later tests.
            System.setOut(out);
        }
        return buffer.toString();
    }
}
