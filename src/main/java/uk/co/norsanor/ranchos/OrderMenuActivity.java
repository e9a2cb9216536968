/*
 * Shows the ordering menu as a web page in a WebView and ties it to a server-side order whose
 * number and cart subtotal are kept in shared preferences. After every page load, the order number
 * is pushed into the page by JavaScript, and so is an open flag when allowed. The page reports
 * events by navigating to URLs with markers, which shouldOverrideUrlLoading turns into native
 * actions: a cart total refresh through GetCartItems, the closed notice, or a new order through
 * GetNewOrderNumber. onResume uses the stored order number and the cart_updated flag to decide
 * which of these requests to run.
 */
package uk.co.norsanor.ranchos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import org.json.JSONException;
import org.json.JSONObject;

public class OrderMenuActivity extends AppCompatActivity implements View.OnClickListener {
    String TAG = "OrderMenuActivity";
    WebView webView;
    TextView cart_total_tv;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * ordering_for_later starts null and is set only by the closed-notice dialog. order_for_later
     * is read from preferences with default "0" and decides whether that dialog offers ordering
     * for later.
     */
    String menu_json, order_no, package_name, order_for_later, ordering_for_later, closing_notice = "", client_id = "";
    /**
     * Set by check_if_open before the page loads. onPageFinished unboxes it, so it must be
     * non-null by then.
     */
    Boolean is_open;
    View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_menu);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        package_name = getApplicationContext().getPackageName();

        client_id = getResources().getString(R.string.client_id);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        menu_json = sharedPreferences.getString("menu_json", null);
        order_no = sharedPreferences.getString("order_no", null);
        closing_notice = sharedPreferences.getString("closing_notice", null);
        order_for_later = sharedPreferences.getString("order_for_later", "0");
        cart_total_tv = findViewById(R.id.tv_total);

        Button view_cart_btn = findViewById(R.id.view_cart_btn);
        view_cart_btn.setOnClickListener(this);

        // Runs before loadUrl below, so is_open holds the stored value (default false) when the
        // first page finishes.
        check_if_open();

        progressView = findViewById(R.id.progressView);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed both by the menu page and for the evaluateJavascript calls that set
        // order_id and is_open in it.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Toast.makeText(OrderMenuActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Markers are checked in this order, so a URL containing both "added-to-cart" and
                // "failed" only refreshes the cart. Returning true for every URL stops the
                // WebView's own loading: marker URLs are never loaded, and any other URL is loaded
                // here explicitly.
                if (url.contains("added-to-cart")) {
                    new GetCartItems().execute();
                } else if (url.contains("closed")) {
                    showClosedNotice(order_for_later.equals("1"));
                } else if (url.contains("failed")) {
                    new GetNewOrderNumber().execute();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after each load so a fresh page gets the current order number. While
                // order_no is still null, this sets order_id to null in the page.
                view.evaluateJavascript("order_id=" + order_no + ";", null);
                // is_open is only ever pushed as true, while the shop is open or after "Order Now for
                // Later"; otherwise the page keeps its own default.
                if (is_open || "1".equals(ordering_for_later)) {
                    view.evaluateJavascript("is_open=true;", null);
                }
                progressView.setVisibility(View.GONE);
            }
        });
        webView.loadUrl("https://orders.example/admin/app/order.php?client_id=" + client_id);
    }

    /**
     * can_order_later is true when order_for_later is "1"; otherwise Cancel is the only button.
     * The dialog cannot be dismissed with back or by tapping outside.
     */
    public void showClosedNotice(Boolean can_order_later) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Notice");
        builder.setMessage(closing_notice)
                .setCancelable(false);

        if (can_order_later) {
            builder.setNegativeButton("Order Now for Later", (dialog, which) -> {
                // The page's flag changes now, and ordering_for_later makes each later page load
                // send is_open=true again; the is_open field stays as read.
                webView.evaluateJavascript("is_open=true;", null);
                ordering_for_later = "1";
                editor = sharedPreferences.edit();
                // Nothing in this class reads the stored value back; onPageFinished checks the
                // field.
                editor.putString("ordering_for_later", "1");
                editor.apply();
            });
        }

        builder.setPositiveButton("Cancel", (dialog, which) -> {
            dialog.cancel();
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            // Colours the "Order Now for Later" button once the dialog is shown, since its buttons
            // exist only after show.
            Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            button.setTextColor(getResources().getColor(R.color.ranchos_orange));
        });

        dialog.show();
    }

    public void check_if_open() {
        // Called only from onCreate, so a change to the stored flag reaches the page only when
        // this activity is created again.
        is_open = sharedPreferences.getBoolean("is_open", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_rate) {
            // The store link is built from this app's package name, so it follows the installed
            // application id.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
            return true;
        } else if (id == R.id.action_info) {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("url", "https://orders.example/admin/api/special_message.php?client_id=" + client_id);
            startActivity(intent);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super, with the same fade as Up navigation.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.view_cart_btn) {
            String cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
            // An empty cart is detected by an exact string match with "0.00", the default used
            // when nothing is stored.
            if (cart_subtotal.equals("0.00")) {
                Utils.showAlert(this, "", "Your cart is empty!");
            } else {
                startActivity(new Intent(this, CartActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This local hides the order_no field. No stored number means no order exists yet, so the
        // cached subtotal is shown and a new order is requested.
        String order_no = sharedPreferences.getString("order_no", null);
        if (order_no == null) {
            String cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
            cart_total_tv.setText("£ " + cart_subtotal);
            new GetNewOrderNumber().execute();
        } else {
            // cart_updated is set outside this class. When it is set, it is cleared first and the
            // total is fetched from the server instead of shown from the cache.
            boolean cart_updated = sharedPreferences.getBoolean("cart_updated", false);
            if (cart_updated) {
                editor = sharedPreferences.edit();
                editor.putBoolean("cart_updated", false);
                editor.apply();

                new GetCartItems().execute();
            } else {
                String cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
                cart_total_tv.setText("£ " + cart_subtotal);
            }
        }

        editor = sharedPreferences.edit();
        // Runs on every resume whichever branch was taken, so any stored stripe_session_id is
        // removed whenever this screen returns to the front.
        editor.remove("stripe_session_id");
        editor.apply();
    }

    private class GetCartItems extends AsyncTask<String, String, JSONObject> {
        String order_no;
        String responseStr;
        JSONObject jsonObj;
        Integer responseCode;
        String cart_subtotal;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // order_no is taken from preferences, not from the activity field, so the request uses
            // the last stored number.
            order_no = sharedPreferences.getString("order_no", null);
            cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://orders.example/admin/api/cart.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                // action and via are sent as the fixed strings "0" and "2", along with the client
                // id and stored order number; the reply's cart.subtotal string becomes the new
                // total.
                nameValuePairs.add(new BasicNameValuePair("action", "0"));
                nameValuePairs.add(new BasicNameValuePair("via", "2"));
                nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
                nameValuePairs.add(new BasicNameValuePair("order_id", order_no));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                responseCode = response.getStatusLine().getStatusCode();

                if (responseEntity != null) {
                    responseStr = EntityUtils.toString(responseEntity).trim();

                    // Parse response string to JSON object
                    try {
                        jsonObj = new JSONObject(responseStr);
                        JSONObject cart = jsonObj.getJSONObject("cart");
                        cart_subtotal = cart.getString("subtotal");
                    } catch (JSONException e) {
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // If the request or parse fails, cart_subtotal keeps the stored value read before it.
            cart_total_tv.setText("£" + cart_subtotal);

            editor = sharedPreferences.edit();
            editor.putBoolean("cart_updated", false);
            // Caches the shown total and clears cart_updated, so the next onResume shows this
            // value without another request.
            editor.putString("cart_subtotal", cart_subtotal);
            editor.apply();
        }
    }

    /**
     * Asks the server to create a new order and stores its id as order_no, behind a blocking
     * dialog. On any failure it alerts; the next resume or a "failed" page signal asks again.
     */
    private class GetNewOrderNumber extends AsyncTask<String, String, JSONObject> {
        ProgressDialog progressDialog;
        String responseStr;
        JSONObject jsonObj;
        Boolean order_created = false;
        Integer order_id = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Because the dialog cannot be cancelled, the menu is blocked until onPostExecute
            // dismisses it after the request ends.
            progressDialog = new ProgressDialog(OrderMenuActivity.this, R.style.DialogTheme);
            progressDialog.setMessage("Preparing your Cart...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://orders.example/admin/api/new_order.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
                nameValuePairs.add(new BasicNameValuePair("via", "2"));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    responseStr = EntityUtils.toString(responseEntity).trim();

                    // Parse response string to JSON object
                    try {
                        jsonObj = new JSONObject(responseStr);
                        // A reply that parses but has no "success" key leaves order_created false,
                        // so onPostExecute shows the alert.
                        order_created = jsonObj.getBoolean("success");
                        order_id = jsonObj.getInt("order_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (order_created) {
                // Updates the field, the page and preferences together, so onPageFinished,
                // GetCartItems and later resumes all use the new number. For example, an order_id
                // of 42 runs "order_id=42;" in the page.
                order_no = String.valueOf(order_id);
                webView.evaluateJavascript("order_id=" + order_no + ";", null);

                editor = sharedPreferences.edit();
                editor.putString("order_no", String.valueOf(order_id));
                editor.apply();
            } else {
                Utils.showAlert(OrderMenuActivity.this, "Info", "Failed to prepare your cart. Please try again.");
            }
        }
    }
}
