package com.network.billerapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

// Plays the web page's part: starts MainActivity as the phone does and calls its "PrintInterface" bridge.
class Page {
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String call(MainActivity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf(activity.webView2).getJavascriptInterface("PrintInterface");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method bridgeMethod = bridge.getClass().getMethod(method, types);
        bridgeMethod.setAccessible(true);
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
            System.setOut(out);
        }
        return buffer.toString();
    }
}
