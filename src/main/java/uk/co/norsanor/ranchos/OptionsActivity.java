/*
 * Lists the option rows for one product, named by the "parent" extra, and shows the cart subtotal
 * under them. onCreate reads the client id, the parent and the stored is_open flag, then starts
 * GetOptions. Its background step posts client_id and parent to the options endpoint and fills
 * arrayList with one map per child. onPostExecute then hands that list, the total TextView and
 * is_open to FoodMenuAdapter. onResume refreshes the total from the cart_subtotal preference, so
 * coming back from another screen shows any amount added there.
 */
package uk.co.norsanor.ranchos;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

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

/**
 * Option selection for the product in the "parent" extra. Its options are listed through
 * FoodMenuAdapter, which adds them to the cart and keeps the total bar up to date.
 */
public class OptionsActivity extends AppCompatActivity {
    /**
     * One map per option row, filled by GetOptions in the background and read by the adapter once
     * the task ends; keys are id, title, product_desc, price, price_pound and has_child_items.
     */
    ArrayList<HashMap<String, String>> arrayList;
    ListView listView;
    TextView cart_total_tv;
    SharedPreferences sharedPreferences;
    String client_id, parent;
    /**
     * Read once in onCreate, so a change to the stored is_open flag reaches this screen only when
     * it is created again.
     */
    Boolean is_open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        client_id = getResources().getString(R.string.client_id);
        // Sent as the parent form field; OptionsTest shows this screen started again with an
        // option's own id as parent.
        parent = getIntent().getStringExtra("parent");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        is_open = sharedPreferences.getBoolean("is_open", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tv_toolbar_title = findViewById(R.id.custom_title);
        tv_toolbar_title.setText("Options");

        cart_total_tv = findViewById(R.id.tv_total);
        arrayList = new ArrayList<>();
        listView = findViewById(R.id.listView);

        // Started last, after listView and cart_total_tv are set, because onPostExecute binds the
        // adapter to both.
        new GetOptions().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The subtotal is stored already formatted, so it is shown as is; with nothing stored the
        // bar reads "£ 0.00". Doing this in onResume rather than onCreate lets the bar catch up
        // after another screen changes the cart.
        String cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
        cart_total_tv.setText("£ " + cart_subtotal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow arrives as android.R.id.home; finishing returns to the screen
        // below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the options of the parent product
     */
    private class GetOptions extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://orders.example/admin/api/options.php");
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
                nameValuePairs.add(new BasicNameValuePair("parent", parent));
                // Fields go URL-encoded in UTF-8, e.g. client_id=1&parent=2 for the first
                // OptionsTest case.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                // With no response body nothing is added, and the adapter still gets built over an
                // empty list.
                if (entity != null) {
                    String responseStr = EntityUtils.toString(entity).trim();
                    try {
                        // Expects a top-level object with a children array; if a child lacks any
                        // of the fields read below, getString throws, the catch ends the loop and
                        // rows already added stay in the list.
                        JSONArray children = new JSONObject(responseStr).getJSONArray("children");
                        for (int i = 0; i < children.length(); i++) {
                            JSONObject obj = children.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("id", obj.getString("id"));
                            hashMap.put("title", obj.getString("name"));
                            hashMap.put("product_desc", obj.getString("description"));
                            hashMap.put("price", obj.getString("price"));
                            // price_pound is the display copy, e.g. a price of 5.50 gives "£
                            // 5.50"; price keeps the plain number.
                            hashMap.put("price_pound", "£ " + obj.getString("price"));
                            hashMap.put("has_child_items", obj.getString("has_child_items"));
                            arrayList.add(hashMap);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always null; the rows reach onPostExecute through arrayList instead.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Binds title, product_desc and price_pound to the row's title, subtitle and price
            // views, pairing the two arrays by position; the total TextView and is_open go to the
            // adapter as well.
            FoodMenuAdapter foodMenuAdapter = new FoodMenuAdapter(OptionsActivity.this,
                    arrayList,
                    R.layout.row_listview_menu,
                    new String[]{"title", "product_desc", "price_pound"},
                    new int[]{R.id.title, R.id.subtitle, R.id.price},
                    cart_total_tv,
                    is_open);
            listView.setAdapter(foodMenuAdapter);
        }
    }
}
