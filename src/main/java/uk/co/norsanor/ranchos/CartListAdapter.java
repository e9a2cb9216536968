/*
 * Binds cart rows and wires each row's plus, minus and delete buttons to form-encoded POSTs
 * against the cart endpoint. A tap stores the row's product and cart item ids in the adapter's
 * update_ fields and then creates an AsyncTask whose field initialisers copy those ids, so the
 * fields must be set before the task is constructed. Each task posts an action value with the
 * client id, the order number read at construction and the two ids, then reads a success flag from
 * the JSON reply. On success it shows a toast, commits cart_updated to preferences and starts
 * EmptyActivity; otherwise it shows nothing.
 */
package uk.co.norsanor.ranchos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CartListAdapter extends SimpleAdapter
{
    final String TAG = "CartListAdapter";
    Context context;
    ArrayList<HashMap<String, String>> arrayList;
    LayoutInflater inflater;
    /**
     * Client id from string resources, sent as client_id in every task's POST.
     */
    String client_id;
    /**
     * Read once in the constructor, so an order number saved to preferences after this adapter is
     * built is not seen by its tasks; it is null when no order_no is stored.
     */
    String order_no;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    /**
     * Last-tapped ids, shared by every row; each task copies them in its field initialisers, so a
     * later tap overwrites these without affecting a task already created.
     */
    String update_product_id;
    String update_cart_item_id;

    /**
     * The list must be the same instance handed to SimpleAdapter, because getView indexes it by
     * the position the superclass binds, and each map needs product_id, cid and qty entries.
     */
    public CartListAdapter(Context context, ArrayList<HashMap<String, String>> arrayList, int resource, String[] from, int[] to)
    {
        super(context, arrayList, resource, from, to);

        this.context = context;
        this.arrayList = arrayList;

        inflater = LayoutInflater.from(context);

        client_id = context.getResources().getString(R.string.client_id);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        order_no = sharedPreferences.getString("order_no", null);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and fills it from the from/to mapping; only
        // the three buttons are wired here.
        View view = super.getView(position, convertView, parent);

        ImageButton plus_btn = view.findViewById(R.id.plus_btn);
        ImageButton minus_btn = view.findViewById(R.id.minus_btn);
        ImageButton delete_btn = view.findViewById(R.id.delete_btn);

        // Listeners are reattached on every call because a recycled row would otherwise keep the
        // callbacks of the item it showed before.
        HashMap<String, String> item = arrayList.get(position);

        final String product_id = item.get("product_id");
        final String cart_item_id = item.get("cid");
        // qty is captured as text and compared as text by minus_item_qty.
        final String qty = item.get("qty");

        plus_btn.setOnClickListener(view1 -> plus_item_qty(product_id, cart_item_id));
        minus_btn.setOnClickListener(v -> minus_item_qty(product_id, qty, cart_item_id));
        delete_btn.setOnClickListener(v -> delete_item(product_id, cart_item_id));

        return view;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Stores the ids in adapter fields that each task copies when it is created, so they must be
     * set before the task is.
     */
    public void plus_item_qty(String product_id, String cart_item_id)
    {
        update_product_id = product_id;
        update_cart_item_id = cart_item_id;

        PlusCartItem plusCartItem = new PlusCartItem();
        plusCartItem.execute();
    }

    /**
     * Exactly "1" goes to delete_item and its confirmation dialog; any other value, such as "3",
     * starts MinusCartItem. The comparison is on text, so "01" takes the minus path.
     */
    public void minus_item_qty(String product_id, String qty, String cart_item_id)
    {
        update_product_id = product_id;
        update_cart_item_id = cart_item_id;

        // Reducing a single item removes it from the cart
        if(qty.equals("1")){
            delete_item(update_product_id, update_cart_item_id);
        }
        else{
            MinusCartItem minusCartItem = new MinusCartItem();
            minusCartItem.execute();
        }
    }

    /**
     * The request is sent only after Yes; No or a back press cancels the dialog and nothing is
     * posted. A minus tap on a quantity of one also lands here.
     */
    public void delete_item(String product_id, String cart_item_id)
    {
        update_product_id = product_id;
        update_cart_item_id = cart_item_id;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Please Confirm");
        alertDialogBuilder.setMessage("Are you sure that you want to remove the item from your cart?")
                .setCancelable(true)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // The task is created inside the click, so its initialisers read the ids
                    // stored at that moment.
                    public void onClick(DialogInterface dialog, int id) {
                        DeleteCartItem deleteCartItem = new DeleteCartItem();
                        deleteCartItem.execute();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Each field is written in doInBackground and read in onPostExecute; AsyncTask makes those
     * background writes visible to the UI thread callback.
     */
    private class PlusCartItem extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObj;
        ProgressDialog progressDialog;
        String responseStr;
        Integer responseCode;
        /**
         * Stays false unless the reply parses and its success member is true; a network error, a
         * null entity, malformed JSON or a missing success member all leave it false, so
         * onPostExecute does nothing.
         */
        Boolean added_to_cart = false;
        // Copied on the UI thread, so a tap on another row cannot change them
        String product_id = update_product_id, cart_item_id = update_cart_item_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected JSONObject doInBackground(String... args) {

            try {

                // A new client per request; the call blocks, which is why it runs in
                // doInBackground off the UI thread.
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://shop-api.example/admin/api/cart.php");

                // Capacity five for the five form fields.
                List<NameValuePair> params = new ArrayList<NameValuePair>(5);

                params.add(new BasicNameValuePair("action", "1"));
                params.add(new BasicNameValuePair("client_id", client_id));
                params.add(new BasicNameValuePair("order_id", order_no));
                params.add(new BasicNameValuePair("product_id", product_id));
                params.add(new BasicNameValuePair("cart_item_id", cart_item_id));
                // The fields are form-encoded in UTF-8 as the POST body.
                post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                // The status code is stored, but the outcome rests only on the JSON success flag,
                // so a non-200 reply with a valid body still counts.
                responseCode = response.getStatusLine().getStatusCode();
                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();
                    try
                    {
                        jsonObj = new JSONObject(responseStr);
                        added_to_cart = jsonObj.getBoolean("success");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always null; onPostExecute reads the task's fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);

            if(added_to_cart){
                Toast.makeText(context, "Cart Updated!", Toast.LENGTH_SHORT).show();

                // commit is synchronous and returns whether the write succeeded, so EmptyActivity
                // is started only once cart_updated is stored.
                editor = sharedPreferences.edit();
                editor.putBoolean("cart_updated", true);
                if (editor.commit()) {
                    // EmptyActivity finishes at once, so this briefly covers and then uncovers the
                    // current screen.
                    Intent empty_activity = new Intent(context, EmptyActivity.class);
                    context.startActivity(empty_activity);
                }
            }
        }
    }

    /**
     * Same flow as PlusCartItem but with action 2; reached only for a quantity other than "1".
     */
    private class MinusCartItem extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObj;
        ProgressDialog progressDialog;
        String responseStr;
        Integer responseCode;
        /**
         * False unless the reply's success member is true, as in PlusCartItem.
         */
        Boolean cart_updated = false;
        // Copied on the UI thread, so a tap on another row cannot change them
        String product_id = update_product_id, cart_item_id = update_cart_item_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }
        @Override
        protected JSONObject doInBackground(String... args) {

            try {

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://shop-api.example/admin/api/cart.php");

                List<NameValuePair> params = new ArrayList<NameValuePair>(5);

                params.add(new BasicNameValuePair("action", "2"));
                params.add(new BasicNameValuePair("client_id", client_id));
                params.add(new BasicNameValuePair("order_id", order_no));
                params.add(new BasicNameValuePair("product_id", product_id));
                params.add(new BasicNameValuePair("cart_item_id", cart_item_id));
                post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                responseCode = response.getStatusLine().getStatusCode();
                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();
                    try
                    {
                        jsonObj = new JSONObject(responseStr);
                        cart_updated = jsonObj.getBoolean("success");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);

            if(cart_updated){
                Toast.makeText(context, "Cart Updated!", Toast.LENGTH_SHORT).show();

                editor = sharedPreferences.edit();
                editor.putBoolean("cart_updated", true);
                if (editor.commit()) {
                    Intent empty_activity = new Intent(context, EmptyActivity.class);
                    context.startActivity(empty_activity);
                }
            }
        }
    }

    /**
     * Same flow with action 3 and its own toast; started from the Yes button of delete_item's
     * dialog.
     */
    private class DeleteCartItem extends AsyncTask<String, String, JSONObject> {

        JSONObject jsonObj;
        ProgressDialog progressDialog;
        String responseStr;
        Integer responseCode;
        Boolean cart_updated = false;
        // Copied on the UI thread, so a tap on another row cannot change them
        String product_id = update_product_id, cart_item_id = update_cart_item_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            try {

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://shop-api.example/admin/api/cart.php");

                List<NameValuePair> params = new ArrayList<NameValuePair>(5);

                params.add(new BasicNameValuePair("action", "3"));
                params.add(new BasicNameValuePair("client_id", client_id));
                params.add(new BasicNameValuePair("order_id", order_no));
                params.add(new BasicNameValuePair("product_id", product_id));
                params.add(new BasicNameValuePair("cart_item_id", cart_item_id));
                post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                responseCode = response.getStatusLine().getStatusCode();
                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();
                    try
                    {
                        jsonObj = new JSONObject(responseStr);
                        cart_updated = jsonObj.getBoolean("success");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);

            // On failure no toast or alert is shown and the row stays in the list.
            if(cart_updated){
                Toast.makeText(context, "Item Deleted!", Toast.LENGTH_SHORT).show();

                editor = sharedPreferences.edit();
                editor.putBoolean("cart_updated", true);
                if (editor.commit()) {
                    Intent empty_activity = new Intent(context, EmptyActivity.class);
                    context.startActivity(empty_activity);
                }
            }
        }
    }
}
