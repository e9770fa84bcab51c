/*
 * Hosts the shop's web pages in a WebView and bridges them to a paired Bluetooth printer and to
 * local key-value storage. onCreate sets the shared preferences, starts the install-referrer
 * lookup and the push-token request, asks for camera and location permissions, then configures the
 * WebView and loads the landing page. onStart opens the first bonded Bluetooth device on a
 * background thread and starts a reader thread; onStop interrupts that reader and closes the
 * socket. Page script calls PrintInterface to write text to the open output stream. The static
 * preferences are assigned only in onCreate and are also read by MyFirebaseMessagingService, so
 * those reads depend on the activity having been created.
 */
package com.network.billerapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

//Activity to Start the ActivityLifeCycle and load WebView to the landing page

public class MainActivity extends AppCompatActivity {
    WebView webView;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    BluetoothSocket mmSocket;
    /**
     * Counts the bytes of the current unfinished line held in readBuffer; the reader sets it back
     * to 0 after each delimiter.
     */
    int readBufferPosition;
    byte[] readBuffer;
    /**
     * Volatile because the reader thread polls it on every pass while beginListenForData and the
     * reader's own catch block write it.
     */
    volatile boolean stopWorker;
    Thread workerThread;
    /**
     * Stays empty until the install-referrer callback sets it.
     */
    String referrer = "";

    static SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before checkInstallReferrer, which reads its flag from these
        // preferences straight away.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns at once; the referrer arrives later in a listener, which may load the page
        // again.
        checkInstallReferrer();
        getTokenInstance();
        setContentView(R.layout.activity_main);

        // Asks for both permissions together when either is missing; the two calls after it only
        // show an explanation dialog when the system says a rationale is due.
        checkAndRequestPermissions();
        checkAndRequestCameraPermission();
        checkAndRequestLocationPermission();

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Script on the page sees this object as PrintInterface; WebView runs its methods on a
        // background thread, not the main thread.
        webView.addJavascriptInterface(new PrintInterface(), "PrintInterface");
        // Appends a marker so the server's pages can tell they run inside this app.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " android_app_webview");
        webView.setWebViewClient(new MyBrowser());
        webView.setWebChromeClient(new WebChromeClient() {

            // Need to accept permissions to use the camera on the shop's pages
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // PermissionRequest exists only from Lollipop on, so older systems get no answer
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isShopPage(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // Log JS console output
                Log.d("MyApplication", cmsg.message() + " -- From line " +
                        cmsg.lineNumber() + " of " +
                        cmsg.sourceId());
                return super.onConsoleMessage(cmsg);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Only the shop's origin gets location, and the final false means the answer isn't
                // retained, so each later prompt is decided again.
                callback.invoke(origin, isShopPage(Uri.parse(origin)), false);
            }
        });

        // The referrer becomes ccid only when it is non-empty, has no "utm" and is under 20
        // characters: "abc123" loads landingPage?ccid=abc123, while "utm_source=google-play" loads
        // the plain landing page.
        if(!referrer.isEmpty()  && referrer!="" && !referrer.contains("utm") && referrer.length()<20){
            webView.loadUrl("https://www.shopledger.example/web/landingPage?ccid="+referrer);
        } else {
            webView.loadUrl("https://www.shopledger.example/web/landingPage");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // connecting blocks for seconds when the printer is off or away: not on the main thread
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    // Any exception, such as one from a device without an adapter, is printed and
                    // ends this thread; the activity carries on without a printer.
                    findAndOpen_BT_IfEnabled();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart opens a new socket and reader each time: release these ones
        if (workerThread != null) workerThread.interrupt();
        try {
            // Interrupting stops the reader at its next pass, and closing the socket frees the
            // link so the next onStart can connect again.
            if (mmSocket != null) mmSocket.close();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Opens a printer only when Bluetooth is already on, so findBT's request to turn it on is
     * never reached from this path.
     */
    void findAndOpen_BT_IfEnabled(){
        try{
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                findBT();
                openBT();
            }
        }catch (IOException ex) { ex.printStackTrace(); }
    }

    /**
     * Takes the first entry of the bonded set as mmDevice; with several paired devices the set's
     * iteration order decides which. With none, mmDevice keeps whatever it held before. Exceptions
     * are printed rather than thrown, so openBT runs next either way.
     */
    void findBT(){
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                System.out.println("No bluetooth adapter available");
            }
            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth,0);
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if(pairedDevices.size() > 0) {
                for(Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
                    mmDevice = iterator.next();
                    break;
                }
            }
            System.out.println("Bluetooth device found : " + mmDevice.getName() + " Bond State : " + mmDevice.getBondState());
        } catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Connects an RFCOMM socket to mmDevice with a fixed service UUID; connect blocks until the
     * device answers or fails. The streams are taken before the reader starts, because the reader
     * reads mmInputStream.
     */
    void openBT() throws IOException {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            beginListenForData();
            System.out.println("Bluetooth Opened : " + mmDevice.getBondState());
        } catch(Exception exception) { exception.printStackTrace(); } }

    /**
     * Starts a thread that polls mmInputStream, splits the incoming bytes into lines at each
     * delimiter and posts every finished line to the main thread, where it is printed.
     */
    void beginListenForData() {
        try{
            final Handler handler = new Handler(Looper.getMainLooper());
            // Bytes equal to this value end a line and are not kept in it.
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            // Starts at 1024 bytes and doubles when full, so a line may outgrow it: the 1025th
            // byte of one line first copies the buffer into 2048 bytes.
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable()
            {
                public void run()
                {
                    do
                    {
                        // The loop polls without sleeping and checks the interrupt flag and
                        // stopWorker on every pass; onStop's interrupt ends it here.
                        if(Thread.currentThread().isInterrupted() || stopWorker)
                            return;
                        try
                        {
                            // Reading only as many bytes as available reports keeps read from
                            // blocking, so the stop checks above are reached again soon.
                            int i = mmInputStream.available();
                            if(i > 0)
                            {
                                byte[] buffer = new byte[i];
                                mmInputStream.read(buffer);
                                for(int j = 0; j < i; j++)
                                {
                                    byte b = buffer[j];
                                    if(b == delimiter)
                                    {
                                        // For example, the bytes 'O', 'K', delimiter give a 2-byte
                                        // line, "OK", and put the position back to 0 for the next
                                        // line.
                                        byte encodedBytes[] = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {

                                                System.out.println(data);
                                            }
                                        });
                                    } else
                                    {
                                        if(readBufferPosition == readBuffer.length)
                                            readBuffer = Arrays.copyOf(readBuffer, readBuffer.length * 2);
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                        catch(IOException e)
                        {
                            // A failed read, such as after onStop closes the socket, ends the loop
                            // at its next check.
                            stopWorker = true;
                        }
                    } while(true);
                }
            });
            workerThread.start();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Encodes with the platform's default charset; any exception, including a null stream when no
     * printer is connected, is printed and the text is dropped.
     */
    void sendData(String msg) {
        try{
            mmOutputStream.write(msg.getBytes());
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    private class PrintInterface {
        @JavascriptInterface
        public void printSome(String data) {
            // Fetches the adapter on every call so the check sees Bluetooth turned off after
            // onStart.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                sendData(data);
            }
        }
        @JavascriptInterface
        public String getDeviceInfo() {
            try {
                // Any failure, such as no adapter or no device chosen, returns the same not-found
                // text as Bluetooth being off.
                if (mBluetoothAdapter.isEnabled()) {
                    return "Bluetooth device found : " + mmDevice.getName() + " Bond State : " + mmDevice.getBondState();
                }
            }catch(Exception e) {
                return "Bluetooth Device Not Found";
            }
            return "Bluetooth Device Not Found";
        }
        @JavascriptInterface
        public void storeInStorage(String keyname, String keyValue ){
            // commit writes synchronously, so the value is saved before the call returns to the
            // page.
            preferences.edit().putString(keyname,keyValue).commit();
        }
        @JavascriptInterface
        public String getFromStorage(String keyName  ){
            // A missing key comes back as an empty string, so the page can't tell an unset key
            // from a stored empty value.
            return  preferences.getString(keyName ,"");
        }


        @JavascriptInterface
        public String isAndroidApp(){
            // Lets a page detect the app; in a plain browser no PrintInterface object exists.
            return "yes";
        }
    }

    /**
     * Shows a note only when the system says a rationale is due, after an earlier refusal; it
     * requests nothing itself.
     */
    void checkAndRequestCameraPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA )
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)) {
                showMessageOKCancel("You need to allow access to Location permissions to make all function to work, \n\n Go to Settings ->Apps -> App Permissions -> Enable CAMERA",
                        null);

            }
        }
    }

    void checkAndRequestLocationPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION )
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showMessageOKCancel("You need to allow access to Location permissions to make all function to work, \n\n Go to Settings ->Apps -> App Permissions -> Enable Location",
                        null);
            }
        }
    }




    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 200;
    private void checkAndRequestPermissions() {
        if (!checkPermission()) {
            requestPermission();
        }
    }

    /**
     * True only when both fine location and camera are granted; if either is missing,
     * checkAndRequestPermissions asks for both.
     */
    private boolean checkPermission() {
        int locationResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int cameraResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);

        return locationResult == PackageManager.PERMISSION_GRANTED &&
                cameraResult == PackageManager.PERMISSION_GRANTED;
    }

    // Requests the fine location and camera permissions.
    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                REQUEST_ID_MULTIPLE_PERMISSIONS);
    }
    /**
     * A null okListener makes OK simply close the dialog, and every caller here passes null.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only https links to the shop's host stay in this WebView, so PrintInterface is
            // reachable only from those pages.
            if (isShopPage(Uri.parse(url))) {
                view.loadUrl(url);
            } else {
                // other sites get no bridge: the phone's browser opens them
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            // Returning true tells the WebView this method handled the link, so it doesn't load it
            // a second time.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
        }

    }

    // The bridge and the page's permissions are for the shop's own pages alone
    static boolean isShopPage(Uri uri) {
        // Scheme and host must match exactly, so plain http or any subdomain of the host counts as
        // outside.
        return "https".equals(uri.getScheme()) && "www.shopledger.example".equals(uri.getHost());
    }




    /**
     * Asks Firebase for the instance token asynchronously; on success it reuses
     * sendFCMTokenToServer, which only reads and writes MainActivity.preferences, so this instance
     * is never started as a service.
     */
    void getTokenInstance() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d("TOKEN ", "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        Log.d("TOKEN KEY", token);

                        MyFirebaseMessagingService mfs = new MyFirebaseMessagingService();
                        mfs.sendFCMTokenToServer(token);

                    }
                });
    }

    /**
     * Set true once a referrer has been read, so later launches skip the lookup; other outcomes
     * leave it false and the next launch tries again.
     */
    private final String prefKey="checkedInstallReferrer";

    void checkInstallReferrer(){
        if (preferences.getBoolean(prefKey,false)) {
            return ;
        }

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();

        getInstallReferrerFromClient(referrerClient);
    }


    void getInstallReferrerFromClient(final InstallReferrerClient referrerClient){

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {

                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        ReferrerDetails response = null;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // On this failure the connection is closed and the flag stays unset,
                            // so the next launch retries.
                            referrerClient.endConnection();
                            return;

                        }

                        referrer = response.getInstallReferrer();
                        showMessageOKCancel("Loading "+referrer, null);
                        // The same rule as in onCreate, inverted; an accepted value is also saved
                        // as ccid, and this load replaces whatever page onCreate started.
                        if(referrer.isEmpty() || referrer=="" || referrer.contains("utm") || referrer.length() >= 20){
                            webView.loadUrl("https://www.shopledger.example/web/landingPage");
                        }
                        else{
                            webView.loadUrl("https://www.shopledger.example/web/landingPage?ccid="+referrer);
                            preferences.edit().putString("ccid",referrer).commit();
                        }
                        preferences.edit().putBoolean(prefKey,true).commit();
                        // End connection
                        referrerClient.endConnection();
                        break;
                    // Neither this case nor the next one sets the flag, so the lookup runs again
                    // on the next launch.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        showMessageOKCancel("Loading Please Wait..", null);
                        // API not available on the current Play Store app
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        showMessageOKCancel("Loading Please Wait...", null);
                        // Connection couldn't be established
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }





}
