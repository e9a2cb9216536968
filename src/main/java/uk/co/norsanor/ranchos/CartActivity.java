/*
 * Shows the current order's cart, lets the user pick collection ("1") or delivery ("2"), and opens
 * PaymentMethodActivity once the subtotal meets the minimum for that choice. Cached totals,
 * minimums, opening state and enabled options come from default shared preferences. GetCartItems
 * then posts to the cart API, fills the list, and writes subtotal, discount, total and
 * delivery_process back to preferences. Picking an option runs ChangeOrderType, which reloads the
 * cart on success and resets the choice to "0" on failure. While the shop is closed, checkout is
 * gated by a closing notice that may offer ordering for later.
 */
package uk.co.norsanor.ranchos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends AppCompatActivity implements View.OnClickListener {
    ProgressDialog progressDialog;
    ArrayList<HashMap<String, String>> arrayList;
    ListView listView;
    CartListAdapter cartListAdapter;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    TextView tv_subtotal, tv_discount, cart_total_tv;
    /**
     * Money values are kept as strings such as "0.00" and are parsed only in checkout. Flags count
     * as on only when they equal "1".
     */
    String collection_min, delivery_min, discount, cart_total, closing_notice, ordering_for_later, order_for_later, collection_enabled, delivery_enabled;
    Boolean is_open = false;
    String order_no, client_id, cart_subtotal;
    /**
     * "0" means no choice yet, "1" collection and "2" delivery, and checkout refuses to go on
     * while it is "0". It starts at "0" on every creation instead of being read from preferences.
     */
    String delivery_process = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        client_id = getResources().getString(R.string.client_id);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // order_no is null when no order was stored; it is sent as order_id by both API tasks.
        order_no = sharedPreferences.getString("order_no", null);
        cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
        collection_min = sharedPreferences.getString("collection_min", "0.00");
        delivery_min = sharedPreferences.getString("delivery_min", "0.00");
        discount = sharedPreferences.getString("discount", "0.00");
        cart_total = sharedPreferences.getString("cart_total", "0.00");
        closing_notice = sharedPreferences.getString("closing_notice", "");
        is_open = sharedPreferences.getBoolean("is_open", false);

        ordering_for_later = sharedPreferences.getString("ordering_for_later", "0");
        order_for_later = sharedPreferences.getString("order_for_later", "0");
        collection_enabled = sharedPreferences.getString("collection_enabled", "0");
        delivery_enabled = sharedPreferences.getString("delivery_enabled", "0");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tv_toolbar_title = findViewById(R.id.custom_title);
        tv_toolbar_title.setText("Cart");

        TextView order_no_tv = findViewById(R.id.order_no);
        order_no_tv.setText("Order # " + order_no);

        arrayList = new ArrayList<>();
        listView = findViewById(R.id.listView);

        tv_subtotal = findViewById(R.id.tv_subtotal);
        // The cached totals fill the labels right away, and GetCartItems overwrites them when the
        // server answers.
        tv_subtotal.setText("Subtotal: £" + cart_subtotal);

        tv_discount = findViewById(R.id.tv_discount);
        tv_discount.setText("Discount: -£" + discount);

        cart_total_tv = findViewById(R.id.tv_total);
        cart_total_tv.setText("Total: £" + cart_total);

        RadioButton collection_rbtn = findViewById(R.id.collection);
        collection_rbtn.setOnClickListener(CartActivity.this);
        RadioButton delivery_rbtn = findViewById(R.id.delivery);
        delivery_rbtn.setOnClickListener(CartActivity.this);

        Button checkout_btn = findViewById(R.id.checkout_btn);
        checkout_btn.setOnClickListener(this);

        // delivery options
        if (!collection_enabled.equals("1")) {
            collection_rbtn.setEnabled(false);
        }
        if (!delivery_enabled.equals("1")) {
            delivery_rbtn.setEnabled(false);
        }

        // The first load sends delivery_process "0" as the type.
        new GetCartItems().execute();
    }

    /**
     * The field must be set before the task starts, because ChangeOrderType reads delivery_process
     * on its background thread. The preference is written at once, before the server answers, and
     * ChangeOrderType writes it again on success.
     */
    public void selectDeliveryOption(String type) {
        delivery_process = type;
        new ChangeOrderType().execute();

        editor = sharedPreferences.edit();
        editor.putString("delivery_process", type);
        editor.apply();
    }

    /**
     * Parses both strings as doubles and compares them. Example: subtotal "8.50" against
     * collection_min "10.00" gives 8.5 < 10, so an alert quotes the £10.00 minimum. "12.00"
     * passes, opens PaymentMethodActivity with a fade and finishes this screen. A value that is
     * not a number makes parseDouble throw NumberFormatException. Types other than "0", "1" and
     * "2" do nothing.
     */
    public void checkout() {
        if (delivery_process.equals("0")) {
            Utils.showAlert(this, "Info", "Please choose a delivery process.");
        } else if (delivery_process.equals("1")) {
            if (Double.parseDouble(cart_subtotal) >= Double.parseDouble(collection_min)) {
                Intent checkoutIntent = new Intent(CartActivity.this, PaymentMethodActivity.class);
                startActivity(checkoutIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else {
                String alert_msg = "For collection, minimum order amount is £" + collection_min;
                Utils.showAlert(this, "Info", alert_msg);
            }
        } else if (delivery_process.equals("2")) {
            if (Double.parseDouble(cart_subtotal) >= Double.parseDouble(delivery_min)) {
                Intent checkoutIntent = new Intent(CartActivity.this, PaymentMethodActivity.class);
                startActivity(checkoutIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            } else {
                String alert_msg = "For delivery, minimum order amount is £" + delivery_min;
                Utils.showAlert(this, "Info", alert_msg);
            }
        }

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.checkout_btn) {
            // Checkout is gated only when the shop is closed and the user is not already ordering
            // for later. If ordering for later is offered, a dialog gives that choice; otherwise
            // only the closing notice is shown and checkout never runs.
            if (!is_open && !ordering_for_later.equals("1")) {
                if (order_for_later.equals("1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                    builder.setTitle("Notice");
                    builder.setMessage(closing_notice)
                            .setCancelable(false)
                            .setNegativeButton("Order Now for Later", (dialog, id) -> {
                                // The flag is set in the field and in preferences. checkout runs
                                // only if the synchronous commit succeeds, so later screens
                                // reading "ordering_for_later" see "1".
                                ordering_for_later = "1"; // order for later
                                editor = sharedPreferences.edit();
                                editor.putString("ordering_for_later", "1");
                                if (editor.commit()) {
                                    checkout(); // go to checkout
                                }
                            })
                            .setPositiveButton("Cancel", (dialog, id) -> dialog.cancel());
                    AlertDialog alert = builder.create();
                    // Dialog buttons can be looked up only once the dialog is showing, so the
                    // button is recolored in the show listener.
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.ranchos_orange));
                        }
                    });
                    alert.show();
                } else {
                    Utils.showAlert(CartActivity.this, "Notice", closing_notice);
                }
            } else {
                checkout();
            }
        } else if (viewId == R.id.collection) {
            selectDeliveryOption("1");
        } else if (viewId == R.id.delivery) {
            selectDeliveryOption("2");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                // Unlike back on the payment screen, home here finishes without any warning.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads cart items
     */
    private class GetCartItems extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObj;
        String responseStr;
        Integer responseCode;
        /**
         * cart_json holds the "cart" object, whose "subtotal", "discount" and "total" strings
         * replace the activity's cached values.
         */
        JSONObject cart_json;
        // Filled in the background and moved into the shown list in onPostExecute, on the UI thread
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://payments.example/admin/api/cart.php");
                List<NameValuePair> pairs = new ArrayList<>(5);
                pairs.add(new BasicNameValuePair("action", "0"));
                pairs.add(new BasicNameValuePair("via", "2"));
                pairs.add(new BasicNameValuePair("client_id", client_id));
                pairs.add(new BasicNameValuePair("order_id", order_no));
                pairs.add(new BasicNameValuePair("type", delivery_process));
                httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                HttpResponse resp = httpclient.execute(httppost);
                HttpEntity respEntity = resp.getEntity();
                responseCode = resp.getStatusLine().getStatusCode();
                if (respEntity != null) {
                    responseStr = EntityUtils.toString(respEntity).trim();
                    // A JSONException from bad JSON or a missing key is swallowed. Rows added
                    // before the failing item stay. The totals are read after the loop, so they
                    // keep their earlier values.
                    try {
                        jsonObj = new JSONObject(responseStr);

                        cart_json = jsonObj.getJSONObject("cart");

                        JSONArray items = cart_json.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject obj = items.getJSONObject(i);
                            String product_id = obj.getString("id");
                            String cid = obj.getString("cid");
                            String qty = obj.getString("qty");
                            String price = obj.getString("total");
                            String title = obj.getString("name");
                            String options = obj.getString("options");

                            // Markup is stripped. Example: a name of "Soup<br /><b>Large</b>"
                            // becomes "SoupLarge", and options of "<b>Size:</b> Large<br/>Bread:
                            // Yes" become "Size: Large\nBread: Yes". Non-empty options are then
                            // appended under the title on a new line.
                            title = title.replace("<br />", "");
                            title = title.replace("<b>", "");
                            title = title.replace("</b>", "");

                            options = options.replace("<br/>", "\n");
                            options = options.replace("<b>", "");
                            options = options.replace("</b>", "");

                            if (!options.equals("")) {
                                title = title + "\n" + options;
                            }

                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("product_id", product_id);
                            hashMap.put("cid", cid);
                            hashMap.put("qty", qty);
                            // Display strings are derived from the raw values: qty "2" gives "2x"
                            // and price "7.50" gives "£ 7.50". The raw product_id, cid, qty and
                            // price remain in the same map.
                            hashMap.put("qty_str", qty + "x");
                            hashMap.put("price", price);
                            hashMap.put("price_pound", "£ " + price);
                            hashMap.put("product_name", title);

                            rows.add(hashMap);
                        }
                        // cart values
                        cart_subtotal = cart_json.getString("subtotal");
                        discount = cart_json.getString("discount");
                        cart_total = cart_json.getString("total");
                    } catch (JSONException e) {
                    }
                }
            } catch (IOException e) {
                // A network failure is only printed. onPostExecute still runs, with no rows and
                // the previous totals.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The shown list is replaced on the UI thread, and a new adapter binds product_name,
            // qty_str and price_pound to the row's three text views.
            arrayList.clear();
            arrayList.addAll(rows);
            cartListAdapter = new CartListAdapter(CartActivity.this,
                    arrayList,
                    R.layout.row_listview_cart,
                    new String[]{"product_name", "qty_str", "price_pound"},
                    new int[]{R.id.title, R.id.qty, R.id.price});

            listView.setAdapter(cartListAdapter);

            // set cart values
            tv_subtotal.setText("Subtotal: £" + cart_subtotal);
            tv_discount.setText("Discount: -£" + discount);

            cart_total_tv.setText("Total: £" + cart_total);

            // Totals and delivery_process are persisted synchronously. The empty-cart check runs
            // only if the commit succeeded, and it is an exact string match: a total of "0.00"
            // shows a toast and closes the screen, while "0" would not match.
            editor = sharedPreferences.edit();
            editor.putString("cart_subtotal", cart_subtotal);
            editor.putString("discount", discount);
            editor.putString("cart_total", cart_total);
            editor.putString("delivery_process", delivery_process);
            if (editor.commit()) {
                if (cart_total.equals("0.00")) {
                    Toast.makeText(CartActivity.this, "Cart is Empty!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Changes the order's delivery type
     */
    private class ChangeOrderType extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObj;
        String responseStr;
        Integer responseCode;
        Boolean success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://payments.example/admin/api/cart.php");
                List<NameValuePair> pairs = new ArrayList<>(4);
                pairs.add(new BasicNameValuePair("action", "7"));
                pairs.add(new BasicNameValuePair("via", "2"));
                pairs.add(new BasicNameValuePair("client_id", client_id));
                pairs.add(new BasicNameValuePair("order_id", order_no));
                pairs.add(new BasicNameValuePair("type", delivery_process));
                httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                HttpResponse resp = httpclient.execute(httppost);
                HttpEntity respEntity = resp.getEntity();
                responseCode = resp.getStatusLine().getStatusCode();
                if (respEntity != null) {
                    responseStr = EntityUtils.toString(respEntity).trim();
                    try {
                        jsonObj = new JSONObject(responseStr);

                        success = jsonObj.getBoolean("success");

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

            // On success the cart is reloaded so the totals reflect the new type, and the type is
            // stored. On failure the field goes back to "0", so checkout asks for a choice again.
            if (success) {
                // load cart
                new GetCartItems().execute();

                editor = sharedPreferences.edit();
                editor.putString("delivery_process", delivery_process);
                editor.apply();
            } else {
                delivery_process = "0";
                Utils.showAlert(CartActivity.this, "Info", "Failed to change the order type. Please try again.");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // flag used for updating cart
        if (sharedPreferences.getBoolean("cart_updated", false)) {
            new GetCartItems().execute();
            editor = sharedPreferences.edit();
            editor.putBoolean("cart_updated", false);
            editor.apply();
        }
    }
}
