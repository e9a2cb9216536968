/*
 * Shows the saved order's number, totals, delivery process and payment method for a final check,
 * then submits the order to the server when the continue button is tapped. onCreate reads every
 * value from the default SharedPreferences that earlier screens filled in. The inner PlaceOrder
 * task posts those values as a form and, on success, removes the order keys from the preferences.
 * A cash order then ends with a confirmation dialog, and any other payment method hands the order
 * number to CardPaymentActivity. The fields are set once in onCreate and read later by the task,
 * so onCreate must run before any submission.
 */
package uk.co.norsanor.ranchos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import org.json.JSONObject;

public class OrderReviewActivity extends AppCompatActivity implements View.OnClickListener {

    String TAG = "OrderReviewActivity";
    /**
     * Order values read from preferences in onCreate. The amounts are kept as ready-formatted
     * strings and only shown after a pound sign, never parsed, so the "0.00" defaults display as
     * "£ 0.00".
     */
    String client_id, order_no, cart_subtotal, discount, cart_total;
    /**
     * delivery_process "2" means delivery and payment_method "1" means cash; both are also sent to
     * the server unchanged.
     */
    String full_name, address, postcode, mobile, note, delivery_process, payment_method;
    String collection_msg, delivery_msg, ordering_for_later;
    String transaction_id, stripe_session_id;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Boolean is_open;

    TextView order_no_tv, subtotal_tv, discount_tv, total_amount_tv, delivery_process_tv, payment_method_tv, payment_status_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_review);

        client_id = getResources().getString(R.string.client_id);

        /*
         * Get data from the Settings using SharedPreferences
         * */
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        is_open = sharedPreferences.getBoolean("is_open", false);
        order_no = sharedPreferences.getString("order_no", "");
        cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
        discount = sharedPreferences.getString("discount", "0.00");
        cart_total = sharedPreferences.getString("cart_total", "0.00");

        full_name = sharedPreferences.getString("full_name", "");
        mobile = sharedPreferences.getString("mobile", "");
        address = sharedPreferences.getString("address", "");
        postcode = sharedPreferences.getString("postcode", "");
        note = sharedPreferences.getString("note", "");

        delivery_process = sharedPreferences.getString("delivery_process", "0");
        payment_method = sharedPreferences.getString("payment_method", "");

        collection_msg = sharedPreferences.getString("collection_msg", "");
        delivery_msg = sharedPreferences.getString("delivery_msg", "");
        String order_for_later_msg = getResources().getString(R.string.order_for_later_msg);
        // When the customer chose to order for later ("1"), the order-for-later resource text
        // replaces both messages, so the final dialog shows it whichever process is used.
        ordering_for_later = sharedPreferences.getString("ordering_for_later", "0");
        if (ordering_for_later.equals("1")) {
            collection_msg = order_for_later_msg;
            delivery_msg = order_for_later_msg;
        }

        // Setup the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbar_title = findViewById(R.id.custom_title);
        toolbar_title.setText("Review Order");

        // Setup the buttons and textviews
        Button continue_btn = findViewById(R.id.continue_btn);
        // The continue button and the prt2 text both route through onClick below.
        continue_btn.setOnClickListener(this);

        TextView prt2 = findViewById(R.id.prt2);
        prt2.setOnClickListener(this);

        order_no_tv = findViewById(R.id.order_no);
        String order_no_str = "Order # " + order_no;
        order_no_tv.setText(order_no_str);

        subtotal_tv = findViewById(R.id.subtotal);
        String subtotal_str = "Subtotal: \u00A3 " + cart_subtotal;
        subtotal_tv.setText(subtotal_str);

        discount_tv = findViewById(R.id.discount);
        String discount_str = "Discount: \u00A3 " + discount;
        discount_tv.setText(discount_str);

        total_amount_tv = findViewById(R.id.total_amount);
        String total_amount_str = "Total Amount: \u00A3 " + cart_total;
        total_amount_tv.setText(total_amount_str);

        delivery_process_tv = findViewById(R.id.delivery_process);
        // Only delivery ("2") replaces the text; for collection or the "0" default the layout's
        // own text stays.
        if (delivery_process.equals("2")) {
            String delivery_str = "Delivery Process: Delivery";
            delivery_process_tv.setText(delivery_str);
        }

        payment_method_tv = findViewById(R.id.payment_method);
        // Cash keeps the continue label and shows "Cash"; every other value, the empty default
        // included, relabels the button "Pay Now" because submission then leads to card payment.
        if (payment_method.equals("1")) {
            String payment_method_str = "Payment Method: Cash";
            payment_method_tv.setText(payment_method_str);
        } else
            continue_btn.setText("Pay Now");

        payment_status_tv = findViewById(R.id.payment_status);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.continue_btn) {
            // A new task starts on each tap; the non-cancelable progress dialog from onPreExecute
            // blocks further taps while it runs.
            new PlaceOrder().execute(); // Place Order in the server
        } else if (id == R.id.prt2) {
            // Opens the policy page in whatever browser handles ACTION_VIEW.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://restaurant.example/privacy-policy.php"));
            startActivity(browserIntent);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow leads to OrderDetailsActivity and finishes this screen, the same as
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, OrderDetailsActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, OrderDetailsActivity is started explicitly so the user
        // lands there with a fade.
        Intent intent = new Intent(this, OrderDetailsActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }


    /*
     * Place the Order in server
     * */

    private class PlaceOrder extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; setCancelable(false) stops the user
            // dismissing it, and onPostExecute dismisses it on every outcome.
            progressDialog = new ProgressDialog(OrderReviewActivity.this, R.style.DialogTheme);
            progressDialog.setMessage("Submitting Order...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Filled on the worker thread and read in onPostExecute. order_submitted starts false, so
         * every failure path counts as a failed order.
         */
        JSONObject jsonObj;
        Integer responseCode, error_code; // Response Code from server
        ProgressDialog progressDialog;
        String responseStr;
        Boolean order_submitted = false;

        /**
         * Posts the order as a UTF-8 form with the client id, order number, the fixed action and
         * via values, delivery process, payment method and customer details. Only a JSON body
         * whose success field is true sets order_submitted; an IOException, an empty entity, a
         * non-JSON body or a missing key all leave it false. The return value is always null, so
         * the outcome travels through the fields.
         */
        protected JSONObject doInBackground(String... args) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://orders.example/admin/api/order.php");
                List<NameValuePair> nameValuePairs = new ArrayList<>(6);
                nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
                nameValuePairs.add(new BasicNameValuePair("order_id", order_no));
                nameValuePairs.add(new BasicNameValuePair("action", "7"));
                nameValuePairs.add(new BasicNameValuePair("type", delivery_process));
                nameValuePairs.add(new BasicNameValuePair("payment_method", payment_method));
                nameValuePairs.add(new BasicNameValuePair("via", "2"));
                nameValuePairs.add(new BasicNameValuePair("full_name", full_name));
                nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
                nameValuePairs.add(new BasicNameValuePair("address", address));
                nameValuePairs.add(new BasicNameValuePair("postcode", postcode));
                nameValuePairs.add(new BasicNameValuePair("note", note));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                // Blocking network call; it is allowed here because doInBackground runs off the UI
                // thread.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                responseCode = response.getStatusLine().getStatusCode();

                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();
                    try {
                        jsonObj = new JSONObject(responseStr);
                        // getBoolean throws when the key is missing or not boolean, and the inner
                        // catch then leaves order_submitted false.
                        order_submitted = jsonObj.getBoolean("success");
                    } catch (Exception e) {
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
            // Dismissed before branching so both success and failure close it.
            progressDialog.dismiss();
            if (order_submitted) {
                String order_msg = collection_msg;
                // Delivery ("2") uses the delivery message; any other value keeps the collection
                // one, which may already be the order-for-later text.
                if (delivery_process.equals("2")) order_msg = delivery_msg;
                // Delete the currently saved order from Settings
                editor = sharedPreferences.edit();
                editor.remove("order_no");
                editor.remove("cart_subtotal");
                editor.remove("discount");
                editor.remove("cart_total");
                // commit writes synchronously and reports success; the next step runs only when it
                // returns true, otherwise the screen stays as it is with the dialog already
                // closed.
                if (editor.commit()) {
                    // Start the next activity depending on the payment method
                    if (payment_method.equals("1")) {
                        // Cash payment
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderReviewActivity.this);
                        // Not cancelable, so the user must press OK, which finishes this screen.
                        builder.setTitle("Order Complete!");
                        builder.setMessage(order_msg).setCancelable(false)
                                .setPositiveButton("OK",
                                        (dialog, which) -> {
                                            finish();
                                        });
                        builder.create().show();
                    } else {
                        // Card Payment
                        Intent intent = new Intent(OrderReviewActivity.this, CardPaymentActivity.class);
                        // order_no still holds the value read in onCreate even though its key was
                        // just removed, so the card screen receives the submitted number.
                        intent.putExtra("order_no", order_no);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                }
            } else {
                // On failure the order keys are left in place, so the same order number is still
                // stored after this screen closes.
                Toast.makeText(OrderReviewActivity.this, "Order Failed. Please try again.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
