/*
 * Collects the customer's name, mobile number, address, note and postcode, checks them against the
 * delivery mode stored in shared preferences, and saves them there before opening the order review
 * screen. Postcodes come from the server in two steps. GetPostCodes first fills the first-part
 * spinner, and each real selection there runs it again to fill the last-part spinner for that
 * first part. The shared first_postcodes_loaded flag decides which list a response goes to.
 * Position 0 of both lists is the "Please Select" placeholder, which selection handling and
 * validation treat as no choice.
 */
package uk.co.norsanor.ranchos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Both are read once in onCreate. With the default delivery_process of "0", or any value other
     * than "1" and "2", the address block stays visible but only the mobile number is required.
     */
    String client_id, delivery_process;
    TextView cart_total_tv;
    EditText full_name_edit, mobile_edit, address_edit, note_edit;
    View address_section;
    ProgressDialog progressDialog;

    Spinner postcode_first_spinner, postcode_last_spinner;
    String selected_first_postcode;
    /**
     * Each adapter wraps its list directly, so the later clear and addAll calls in GetPostCodes
     * change what the spinner shows once that adapter is set.
     */
    ArrayAdapter<String> dataAdapter1, dataAdapter2;

    /**
     * While false, a request omits first_part and its result fills the first spinner. Once the
     * first response is handled, every request sends the selected first part and its result fills
     * the second spinner.
     */
    Boolean first_postcodes_loaded = false;
    List<String> postcodes1, postcodes2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        selected_first_postcode = "";

        client_id = getResources().getString(R.string.client_id);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // If nothing is stored, the total shows as "£ 0.00" and delivery_process is "0".
        String cart_subtotal = sharedPreferences.getString("cart_total", "0.00");
        delivery_process = sharedPreferences.getString("delivery_process", "0");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView mTitle = findViewById(R.id.custom_title);
        mTitle.setText("Order Details");

        postcode_first_spinner = findViewById(R.id.postcode_first_spinner);
        postcode_first_spinner.setOnItemSelectedListener(onItemSelectedListener);
        postcode_last_spinner = findViewById(R.id.postcode_last_spinner);

        postcodes1 = new ArrayList<String>();
        dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, postcodes1);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        postcodes2 = new ArrayList<String>();
        dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, postcodes2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        cart_total_tv = findViewById(R.id.tv_total);
        cart_total_tv.setText("£ " + cart_subtotal);

        full_name_edit = findViewById(R.id.full_name_edit);
        mobile_edit = findViewById(R.id.mobile_edit);
        address_section = findViewById(R.id.address_section);
        address_edit = findViewById(R.id.address_edit);
        note_edit = findViewById(R.id.note_edit);

        // Collection ("1") hides the address block. Only "2" makes name, address and postcode
        // mandatory in save_order_details.
        if (delivery_process.equals("1")) {
            address_section.setVisibility(View.GONE);
        }

        Button continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);

        // The first request has no first_part, so it loads the list of first parts.
        new GetPostCodes().execute();
    }

    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the placeholder, so skipping it also ignores the position 0 selection
            // a spinner reports when its adapter is set, and no request with an empty first part
            // is sent.
            if (position != 0) {
                selected_first_postcode = postcodes1.get(position);
                new GetPostCodes().execute();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private class GetPostCodes extends AsyncTask<String, String, JSONObject> {
        // Filled in the background and moved into the spinner's list in onPostExecute
        List<String> list = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://orders.example/admin/api/postcodes.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
                // This flag is read on the background thread but changed only in onPostExecute. A
                // request started after the first response therefore includes the selected first
                // part.
                if (first_postcodes_loaded) {
                    nameValuePairs.add(new BasicNameValuePair("first_part", selected_first_postcode));
                }
                // The placeholder is added before the request. If the request or the JSON parse
                // fails, the spinner still gets a list holding only "Please Select".
                list.add("Please Select");

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    String responseStr = EntityUtils.toString(responseEntity).trim();
                    Log.v("PCR:", responseStr);

                    // Parse response string to JSON object
                    try {
                        JSONObject jsonObj = new JSONObject(responseStr);
                        // Expects {"codes": [...]} with string entries, appended in server order
                        // after the placeholder. For example, ["AB1","AB2"] gives Please Select,
                        // AB1, AB2.
                        JSONArray codes = jsonObj.getJSONArray("codes");
                        for (int i = 0; i < codes.length(); i++) {
                            String val = codes.getString(i);
                            list.add(val);
                        }
                    } catch (JSONException e) {
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Results travel through list, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // On the UI thread, the second list is rebuilt rather than appended to when the first
            // part changes.
            if (first_postcodes_loaded) {
                postcodes2.clear();
                postcodes2.addAll(list);
                postcode_last_spinner.setAdapter(dataAdapter2);
            } else {
                // The first list is filled only once: the flag is set right after, so every later
                // response takes the other branch.
                postcodes1.addAll(list);
                postcode_first_spinner.setAdapter(dataAdapter1);
            }
            first_postcodes_loaded = true;
        }
    }

    public void save_order_details() {
        String mobile_number = mobile_edit.getText().toString();
        // Checks run in this order and stop at the first failure, which marks one field and shows
        // one alert. Values are stored only when every check passes.
        if (delivery_process.equals("2") && TextUtils.isEmpty(full_name_edit.getText())) {
            full_name_edit.setError("This field is required");
            Utils.showAlert(this, "Info", "Please type Full Name");
        } else if (TextUtils.isEmpty(mobile_edit.getText())) {
            mobile_edit.setError("This field is required");
            Utils.showAlert(this, "Info", "Please type Mobile Number");
        } else if (mobile_number.length() != 11 || !mobile_number.startsWith("07") || !TextUtils.isDigitsOnly(mobile_number)) {
            mobile_edit.setError("Enter a valid 11 digit mobile number.");
            Utils.showAlert(this, "Info", "Please type a valid 11 digit mobile number.");
        } else if (delivery_process.equals("2") && TextUtils.isEmpty(address_edit.getText())) {
            address_edit.setError("This field is required");
            Utils.showAlert(this, "Info", "Please type Address");
        } else if (delivery_process.equals("2") && (postcode_first_spinner.getSelectedItemPosition() == 0 || postcode_last_spinner.getSelectedItemPosition() == 0)) {
            Utils.showAlert(this, "Info", "Please select Post Code");
        } else {
            String first_postcode = "";
            String last_postcode = "";
            // If either spinner is still on the placeholder, which is allowed when
            // delivery_process is not "2", both parts stay empty and the stored postcode is a
            // single space.
            if (postcode_first_spinner.getSelectedItemPosition() != 0 && postcode_last_spinner.getSelectedItemPosition() != 0) {
                first_postcode = postcode_first_spinner.getSelectedItem().toString();
                last_postcode = postcode_last_spinner.getSelectedItem().toString();
            }
            String postcode = first_postcode + " " + last_postcode;
            String full_name = full_name_edit.getText().toString();
            String address = address_edit.getText().toString();
            String note = note_edit.getText().toString();

            editor = sharedPreferences.edit();
            editor.putString("full_name", full_name);
            editor.putString("mobile", mobile_number);
            editor.putString("address", address);
            editor.putString("postcode", postcode);
            editor.putString("note", note);
            // commit writes synchronously and returns whether it worked. The review screen opens
            // only after its values are saved; if the write fails, the user stays here with no
            // message.
            if (editor.commit()) {
                startActivity(new Intent(this, OrderReviewActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.continue_btn) {
            save_order_details();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation opens the payment method screen explicitly and closes this one.
            startActivity(new Intent(this, PaymentMethodActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the payment method screen is started and this one
        // finished.
        super.onBackPressed();
        startActivity(new Intent(this, PaymentMethodActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
