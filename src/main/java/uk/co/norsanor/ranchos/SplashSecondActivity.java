/*
 * Startup screen that downloads the shop's settings and stores them in the default
 * SharedPreferences before opening HomeActivity. onCreate checks for a network connection and, if
 * one is available, starts GetSettingsJsonData after a one-second delay; otherwise it shows an
 * error and goes no further. The task posts the client id, parses the JSON reply in the background
 * and builds a weekly opening-hours notice through getTimes; only then does onPostExecute write
 * everything and move on. Any failure leaves the stored settings as they were and the error text
 * on screen.
 */
package uk.co.norsanor.ranchos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashSecondActivity extends AppCompatActivity {
    /**
     * Replaced in onCreate from a string resource; it is the only form field sent with the
     * settings request.
     */
    String client_id = "";
    ImageView logoView;
    TextView progressTextView;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_second);

        client_id = getResources().getString(R.string.client_id);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        progressTextView = findViewById(R.id.progressText);

        // Without a network the task never starts, so this screen stays with the alert and never
        // opens HomeActivity.
        if (Utils.isNetworkAvailable(this)) {
            // Internet is available
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            new GetSettingsJsonData().execute();
                        }
                    }, 1000);
        } else {
            // Show no internet error
            progressTextView.setText("Connection Error!");
            Utils.showAlert(this, "No Internet!", "Internet connection is required to use this application.");
        }

        logoView = findViewById(R.id.logo);
        // Grows the logo from 80% to full size around its centre.
        ScaleAnimation grow_in = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow_in.setDuration(500);
        logoView.startAnimation(grow_in);

    }


    /*
    This function returns the opening hours of a day from shift1 and shift2
    day = sun, mon, tue, ...
    shift1, shift2 = from server response
    */

    public String getTimes(String day, JSONObject shift1, JSONObject shift2) throws JSONException {

        // Builds the text for one day: "start-end" for each open shift, joined by " & ", or
        // "Closed". Shift2 is read only when both shifts are enabled. Examples: both enabled,
        // shift1 open 11:00-14:00 and shift2 open 17:00-22:00 gives "11:00-14:00 & 17:00-22:00";
        // shift1 closed and shift2 open 17:00-22:00 gives "17:00-22:00"; both closed gives
        // "Closed". A missing key or day throws JSONException to the caller.
        String times = "";
        boolean both_enabled = shift1.getString("enabled").equals("1") && shift2.getString("enabled").equals("1");
        boolean has_times;
        boolean shift2_closed = false;

        if (shift1.getString("enabled").equals("1")) {
            JSONObject shift1_data = shift1.getJSONObject(day);
            if (!shift1_data.getString("open").equals("1")) {
                // Shift1 is closed; with both shifts enabled shift2 may still be open
                if (!both_enabled)
                    times += "Closed";
                has_times = false;
            } else {
                times = shift1_data.getString("start") + "-" + shift1_data.getString("end");
                has_times = true;
            }
        }
        // If shift1 is not enabled
        else {
            // With shift1 disabled, both_enabled is false, so shift2 is never read and the day
            // always reads "Closed".
            times += "Closed";
            has_times = true;
        }

        // Check for shift2
        if (both_enabled && shift2.getString("enabled").equals("1")) {
            JSONObject shift2_data = shift2.getJSONObject(day);
            if (shift2_data.getString("open").equals("1")) {
                // has_times tells whether shift1 text is already present and so needs the
                // separator.
                if (has_times)
                    times += (" & " + shift2_data.getString("start") + "-" + shift2_data.getString("end"));
                else
                    times += (shift2_data.getString("start") + "-" + shift2_data.getString("end"));
            } else
                shift2_closed = true;
        }

        // Both shifts enabled and both closed: times is still empty here, so "Closed" is set.
        if (!has_times && shift2_closed)
            times = "Closed";

        return times;
    }


    /**
     * If the request or parsing fails, nothing is stored and the splash stays with the error.
     */
    private class GetSettingsJsonData extends AsyncTask<String, String, JSONObject> {

        /**
         * Filled on the worker thread and read in onPostExecute. loaded becomes true only after
         * every key and all seven days have been read, so a partly parsed reply is never stored.
         */
        JSONObject jsonObj;
        String responseStr, closing_notice = "";
        Boolean is_open = false, has_popup = false;
        String collection_min, delivery_min, order_for_later;
        String collection_enabled, delivery_enabled;
        String collection_cash, collection_card, delivery_cash, delivery_card;
        String collection_msg, delivery_msg;
        Boolean loaded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressTextView.setText("Just a sec...");
        }

        protected JSONObject doInBackground(String... args) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://orders.example/admin/api/settings.php");
                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();
                    try {
                        jsonObj = new JSONObject(responseStr);
                        // Each getBoolean or getString throws JSONException on a missing key,
                        // which skips the rest and leaves loaded false.
                        is_open = jsonObj.getBoolean("is_open");
                        has_popup = jsonObj.getBoolean("has_popup");
                        collection_enabled = jsonObj.getString("collection_enabled");
                        delivery_enabled = jsonObj.getString("delivery_enabled");
                        collection_min = jsonObj.getString("collection_min");
                        delivery_min = jsonObj.getString("delivery_min");
                        collection_cash = jsonObj.getString("collection_cash");
                        collection_card = jsonObj.getString("collection_card");
                        delivery_cash = jsonObj.getString("delivery_cash");
                        delivery_card = jsonObj.getString("delivery_card");
                        collection_msg = jsonObj.getString("collection_msg");
                        delivery_msg = jsonObj.getString("delivery_msg");
                        order_for_later = jsonObj.getString("order_for_later");

                        // Each enabled shift needs an object for every day from "sun" to "sat". A
                        // missing day throws, and then nothing is stored.
                        JSONObject schedule = jsonObj.getJSONObject("schedule");
                        JSONObject shift1 = schedule.getJSONObject("shift1");
                        JSONObject shift2 = schedule.getJSONObject("shift2");
                        // Prepare the closing notice string
                        closing_notice = "Sorry! We are closed at the moment. Please check the opening hours before creating your order. Thank you.\n\n";
                        closing_notice += ("\uD83D\uDD51 Sun: " + getTimes("sun", shift1, shift2) + "\n");
                        closing_notice += ("\uD83D\uDD51 Mon: " + getTimes("mon", shift1, shift2) + "\n");
                        closing_notice += ("\uD83D\uDD51 Tue: " + getTimes("tue", shift1, shift2) + "\n");
                        closing_notice += ("\uD83D\uDD51 Wed: " + getTimes("wed", shift1, shift2) + "\n");
                        closing_notice += ("\uD83D\uDD51 Thu: " + getTimes("thu", shift1, shift2) + "\n");
                        closing_notice += ("\uD83D\uDD51 Fri: " + getTimes("fri", shift1, shift2) + "\n");
                        closing_notice += ("\uD83D\uDD51 Sat: " + getTimes("sat", shift1, shift2) + "");
                        loaded = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }


        @SuppressLint("CommitPrefEdits")
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Runs on the UI thread. When loading failed nothing is written, and the screen stays
            // with the alert.
            if (!loaded) {
                progressTextView.setText("Connection Error!");
                Utils.showAlert(SplashSecondActivity.this, "Connection Error!", "The shop's settings could not be loaded. Please try again later.");
                return;
            }
            progressTextView.setText("Let's Start!");
            // Scales the logo tenfold around its centre over 600 ms as the screen hands over.
            ScaleAnimation scale_up = new ScaleAnimation(1f, 10f, 1f, 10f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale_up.setDuration(600);
            logoView.startAnimation(scale_up);
            editor = sharedPreferences.edit();
            editor.putBoolean("is_open", is_open);
            editor.putBoolean("has_popup", has_popup);
            editor.putString("collection_min", collection_min);
            editor.putString("delivery_min", delivery_min);
            editor.putString("collection_enabled", collection_enabled);
            editor.putString("delivery_enabled", delivery_enabled);
            editor.putString("collection_cash", collection_cash);
            editor.putString("collection_card", collection_card);
            editor.putString("delivery_cash", delivery_cash);
            editor.putString("delivery_card", delivery_card);
            editor.putString("collection_msg", collection_msg);
            editor.putString("delivery_msg", delivery_msg);
            editor.putString("order_for_later", order_for_later);
            // Each successful start resets the order-for-later choice and both amount keys to "0",
            // so earlier values do not carry over.
            editor.putString("ordering_for_later", "0");
            editor.putString("collection_amount", "0");
            editor.putString("delivery_amount", "0");

            // Pass the closing notice
            editor.putString("closing_notice", closing_notice);

            // commit is synchronous, so HomeActivity reads the new values; if it returns false the
            // splash stays open.
            if (editor.commit()) {
                startActivity(new Intent(SplashSecondActivity.this, HomeActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }
    }


}
