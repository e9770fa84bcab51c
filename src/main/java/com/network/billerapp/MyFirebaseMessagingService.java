/*
 * Receives push tokens and messages from Firebase and reports the device's token to the customer's
 * server. onNewToken clears the stored tokenId and calls sendFCMTokenToServer, which builds a JSON
 * body from the stored clientId. It posts to the customerDomain host only when token, domain and
 * clientId are all set and either this clientId hasn't had a token sent or no tokenId was stored.
 * HttpPostAsyncTask does the post in the background and removes the tokenSentForUser mark when it
 * fails, so the next call sends again. All of this state lives in MainActivity's static
 * preferences.
 */
package com.network.billerapp;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        remoteMessage.getData();
        System.out.println("Message Received ");
    }





    @Override
    public void onNewToken(String token) {
        Log.d("Token Refresh", "Refreshed token: " + token);
        try{
            // Clearing tokenId makes the send condition below true, so a new token is posted once
            // clientId and domain are known; the try catches preferences still being null.
            MainActivity.preferences.edit().putString("tokenId","").commit();
        } catch (Exception e){ e.printStackTrace();}

        sendFCMTokenToServer(token);
    }




    public void sendFCMTokenToServer(String token){


        try{

            String callerClientId = MainActivity.preferences.getString("clientId","");
            String customerDomain = MainActivity.preferences.getString("customerDomain","");
            String old_token_id = MainActivity.preferences.getString("tokenId","");
            String tokenSentForUser = MainActivity.preferences.getString("tokenSentForUser","");
            Log.d("TOKEN APP","Retrived clientId "+ callerClientId );
            Log.d("TOKEN_APP", "Refreshed token: " + token);
            Log.d("TOKEN_APP", "Old_token: " + old_token_id);

            JSONObject jsonHeaderParent = new JSONObject();
            jsonHeaderParent.put("clientId",callerClientId);
            jsonHeaderParent.put("tokenId",token);
            jsonHeaderParent.put("userApp","Android");
            jsonHeaderParent.put("coreapp","Android");
            // For example, with clientId "c1", tokenSentForUser "c1" and a stored tokenId nothing
            // is sent; after a switch to clientId "c2", or after tokenId is cleared, one post goes
            // out.
            if(!token.isEmpty() && !customerDomain.isEmpty() && !callerClientId.isEmpty() && (!tokenSentForUser.equals(callerClientId)|| old_token_id.equals(""))){
                String url_piworker="https://"+ customerDomain +"/web/trackAppToken";
                // Both marks are written before the post runs; the task removes tokenSentForUser
                // again if the post fails.
                MainActivity.preferences.edit().putString("tokenId", token).commit();
                MainActivity.preferences.edit().putString("tokenSentForUser", callerClientId).commit();
                new HttpPostAsyncTask(jsonHeaderParent.toString(), url_piworker).execute("test");
            }
            // Saving tokenId without a send still lets a later call post once a domain is set,
            // because tokenSentForUser then differs from clientId.
            if(!token.isEmpty()){
                MainActivity.preferences.edit().putString("tokenId",token).commit();
            }
        }catch (Exception e){e.printStackTrace();}


    }

    /**
     * Posts jsonString as UTF-8 JSON to dataStoreUrl away from the main thread; the argument
     * passed to execute is not read.
     */
    public  class HttpPostAsyncTask extends AsyncTask<String, Void, Void> {

        String dataStoreUrl;
        String jsonString ;

        public HttpPostAsyncTask(String jsonString , String dataStoreUrl){
            {

                if (jsonString != null){
                    this.jsonString = jsonString;
                }

                if (dataStoreUrl != null){
                    this.dataStoreUrl = dataStoreUrl;
                }

            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                URL adminURL = new URL(dataStoreUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) adminURL.openConnection();

                Log.d("info", "URL_Post :" + dataStoreUrl);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                // Connecting may take up to 60 s and each read up to 70 s; a timeout is an
                // IOException and ends in the catch.
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(70000);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                OutputStreamWriter wr =new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8");

                wr.write(jsonString);
                wr.close();
                Long timeBeforeReading = System.currentTimeMillis();
                Log.d("info", "Time BEFORE sending request : " + timeBeforeReading);

                // getInputStream throws an IOException for an error status such as 404 or 500, so
                // the token then counts as not sent.
                BufferedReader rd  = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
                Log.d("info","The tostring of reader is  :  " + rd.toString() );


                String line = null;
                StringBuffer sb = new StringBuffer();


                // The time measured runs from the end of the write to the arrival of the response,
                // before the body is read.
                Long timeAfterReading = System.currentTimeMillis();
                Log.d("info", "Time After sending request : " + timeAfterReading);
                Log.d("info","total time  : " + (timeAfterReading-timeBeforeReading));

                // Reads the response body to its end before the reader and connection are closed.
                while ((line = rd.readLine()) != null)
                {
                    sb.append(line);
                }
                rd.close();
                urlConnection.disconnect();

            } catch (IOException ie){
                // not sent: the next start sends the token again
                MainActivity.preferences.edit().remove("tokenSentForUser").commit();
                Log.d("error", ie.getMessage());
            }
            return null;

        }
    }

}
