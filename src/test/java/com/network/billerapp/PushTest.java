/*
 * Verifies that the push token is posted to the shop's server. Each test runs a local HTTPS server
 * that queues every body POSTed to /web/trackAppToken and answers 500 while refusals is above
 * zero. startAndLogIn stores clientId and customerDomain through the bridge, which points the app
 * at that server. A later start, or a NEW_TOKEN delivered to MyFirebaseMessagingService, is then
 * expected to post a JSON body holding clientId and tokenId.
 */
package com.network.billerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Bodies in arrival order; the server's handler thread adds them and the test polls with a
     * timeout.
     */
    private final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    private HttpsServer shopServer;
    /**
     * Counts how many of the next posts get 500. getAndDecrement answers 500 while the value
     * before decrementing is above 0, so set(1) refuses exactly one post and the later ones get
     * 200.
     */
    private final AtomicInteger refusals = new AtomicInteger();

    // The shop's server on localhost: HTTPS with the test's own key, which the app is told to trust.
    @Before
    public void startShopServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The one PKCS12 file serves as both the server's key and the client's trust store, so the
        // certificate it holds is trusted.
        try (InputStream in = getClass().getResourceAsStream("/receiver.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // This factory is static and JVM-wide, so HTTPS connections the app opens afterwards use
        // it and trust the server's key.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port; the actual port comes from getAddress and is
        // handed to the app in customerDomain.
        shopServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        shopServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        shopServer.createContext("/web/trackAppToken", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(refusals.getAndDecrement() > 0 ? 500 : 200, -1);
            exchange.close();
        });
        shopServer.start();
    }

    @After
    public void stopShopServer() {
        shopServer.stop(0);
    }

    private MainActivity startAndLogIn() throws Exception {
        MainActivity activity = Page.start();
        Page.call(activity, "storeInStorage", "clientId", "c-17");
        Page.call(activity, "storeInStorage", "customerDomain", "localhost:" + shopServer.getAddress().getPort());
        return activity;
    }

    @Test
    public void tokenIsPostedOnceTheClientIsKnownAndAgainAfterAFailedPost() throws Exception {
        startAndLogIn();
        // Right after login no post is expected within a second; the token is only saved, and
        // sending is left to a later start.
        assertNull(posted.poll(1, TimeUnit.SECONDS));
        String token = MainActivity.preferences.getString("tokenId", "");
        assertTrue(!token.isEmpty());

        // The first post on the next start is refused, so tokenSentForUser is expected to stay
        // empty and the start after it posts again.
        refusals.set(1);
        Page.start();
        assertTrue(posted.poll(10, TimeUnit.SECONDS) != null);
        // Waits up to 5 s while tokenSentForUser is non-empty; after the refused post it should
        // already be empty, so this normally returns at once.
        for (int i = 0; i < 250 && !MainActivity.preferences.getString("tokenSentForUser", "").isEmpty(); i++) {
            Thread.sleep(20);
        }
        Page.start();
        JSONObject json = new JSONObject(posted.poll(10, TimeUnit.SECONDS));
        assertEquals("c-17", json.getString("clientId"));
        assertEquals(token, json.getString("tokenId"));
        assertEquals("Android", json.getString("userApp"));
        assertEquals("Android", json.getString("coreapp"));
        assertEquals("c-17", MainActivity.preferences.getString("tokenSentForUser", ""));
    }

    @Test
    public void pushServicePostsNewTokenAndReceivesMessages() throws Exception {
        startAndLogIn();
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-2");
        // startCommand runs onStartCommand on this thread, where the token extra reaches
        // onNewToken. With a client already stored, the new token is expected to be posted.
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        assertEquals("t-2", new JSONObject(posted.poll(10, TimeUnit.SECONDS)).getString("tokenId"));

        // Any action other than NEW_TOKEN is delivered as a message, with the body extra becoming
        // a data entry.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("body", "Bill paid");
        String output = Page.printed(() -> Robolectric.buildService(MyFirebaseMessagingService.class, message)
                .create().startCommand(0, 2));
        assertTrue(output.contains("Message Received"));
    }
}
