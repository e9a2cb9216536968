/*
 * Binds menu rows, styling category rows as green headers without price or add button, and handles
 * add-to-cart taps. A tap checks the open flag and two scheduling preferences: when closed it
 * either offers to order for later or only shows the closing notice; otherwise products with child
 * items open OptionsActivity and the rest go to add_to_cart. add_to_cart rereads the order number
 * and stores it with the product id in fields that AddToCart copies at construction. The task's
 * POST reply either updates the cart total view and preferences, or clears the order number,
 * starts EmptyActivity and shows an alert.
 */
package uk.co.norsanor.ranchos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodMenuAdapter extends SimpleAdapter
{
    final String TAG = "FoodMenuAdapter";
    Context context;
    ArrayList<HashMap<String, String>> arrayList;
    LayoutInflater inflater;

    String client_id;
    String order_no;
    /**
     * Read once at construction and decides whether a closed shop offers scheduled ordering;
     * ordering_for_later, by contrast, is reread from preferences on every tap.
     */
    String order_for_later;
    String schedule_str;
    String ordering_for_later;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;

    String current_product_id;
    /**
     * Set by add_to_cart; AddToCart copies only the product id, not this price.
     */
    String current_product_price = "0.00";

    TextView cart_total;
    /**
     * Fixed for the adapter's lifetime; a change in opening state needs a new adapter.
     */
    Boolean is_open;

    List<String> childNames;
    List<String> childIds;

    public FoodMenuAdapter(Context context, ArrayList<HashMap<String, String>> arrayList, int resource, String[] from, int[] to, TextView cart_total, Boolean is_open)
    {
        super(context, arrayList, resource, from, to);

        this.context = context;
        this.arrayList = arrayList;
        this.cart_total = cart_total;
        this.is_open = is_open;

        inflater = LayoutInflater.from(context);

        childNames = new ArrayList<>();
        childIds = new ArrayList<>();

        client_id = context.getResources().getString(R.string.client_id);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Cached here, but add_to_cart rereads it before each request.
        order_no = sharedPreferences.getString("order_no", null);
        schedule_str = sharedPreferences.getString("closing_notice", "");
        order_for_later = sharedPreferences.getString("order_for_later", "0");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView title = view.findViewById(R.id.title);
        TextView subtitle = view.findViewById(R.id.subtitle);
        TextView price = view.findViewById(R.id.price);
        ImageButton add_to_cart = view.findViewById(R.id.add_to_cart);

        HashMap<String,String> item = arrayList.get(position);

        final String type = item.get("type");
        String product_desc = item.get("product_desc");
        final String has_child_items = item.get("has_child_items");
        final String product_price = item.get("price");
        final String id = item.get("id");

        // A row counts as a category header only when type is exactly "category"; a null type is
        // styled as a product. Both branches set every property they touch, because the superclass
        // may hand back a recycled row styled for the other kind.
        if(type != null && type.equals("category")){
            title.setTextColor(context.getResources().getColor(R.color.white));
            subtitle.setTextColor(Color.LTGRAY);
            title.setTypeface(null, Typeface.BOLD);
            price.setVisibility(View.GONE);
            add_to_cart.setVisibility(View.GONE);
            view.setBackgroundColor(context.getResources().getColor(R.color.green));
        }
        else{
            title.setTextColor(context.getResources().getColor(R.color.black));
            subtitle.setTextColor(Color.BLACK);
            title.setTypeface(null, Typeface.NORMAL);
            view.setBackgroundColor(Color.WHITE);
            price.setVisibility(View.VISIBLE);
            add_to_cart.setVisibility(View.VISIBLE);
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // Only an exactly empty description hides the subtitle.
        if(product_desc.equals(""))
            subtitle.setVisibility(View.GONE);
        else
            subtitle.setVisibility(View.VISIBLE);

        add_to_cart.setOnClickListener(view1 -> {
            // Reread on each tap so a choice saved by the dialog below takes effect without
            // rebuilding the adapter.
            ordering_for_later = sharedPreferences.getString("ordering_for_later", "0");

            // While closed, ordering is only allowed as a scheduled order
            if(!is_open && !ordering_for_later.equals("1")){
                // With the shop closed and no scheduled order under way, order_for_later "1" shows
                // a dialog offering to order for later, while any other value only shows the
                // closing notice and adds nothing. When open, or once ordering_for_later is "1",
                // the tap goes straight to the else branch below.
                if(order_for_later.equals("1")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Notice");
                    alertDialogBuilder.setMessage(schedule_str)
                            .setCancelable(false)
                            .setNegativeButton("Order Now for Later", (dialog, which) -> {
                                // Saved with apply so every later tap passes the check above
                                // without this dialog; the item is then handled just as an
                                // open-shop tap would be.
                                ordering_for_later = "1";
                                editor = sharedPreferences.edit();
                                editor.putString("ordering_for_later", ordering_for_later);
                                editor.apply();

                                // Only the exact text "true" opens OptionsActivity with the row id
                                // as the parent extra; anything else, including null, adds the row
                                // itself at its own price.
                                if(has_child_items != null && has_child_items.equals("true")){
                                    Intent options_activity = new Intent(context, OptionsActivity.class);
                                    options_activity.putExtra("parent", id);
                                    context.startActivity(options_activity);
                                }
                                else{
                                    add_to_cart(id, product_price);
                                }
                            })
                            .setPositiveButton("Cancel", (dialog, which) -> {
                                dialog.cancel();
                            });

                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    // Dialog buttons exist only once the dialog is shown, so the colour is set in
                    // the show listener rather than straight after create.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button negative_button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negative_button.setTextColor(context.getResources().getColor(R.color.ranchos_orange));
                        }
                    });
                    alertDialog.show();
                }
                else{
                    Utils.showAlert(context, "Notice", schedule_str);
                }
            }
            else{
                if(has_child_items != null && has_child_items.equals("true")){
                    Intent options_activity = new Intent(context, OptionsActivity.class);
                    options_activity.putExtra("parent", id);
                    context.startActivity(options_activity);
                }
                else{
                    add_to_cart(id, product_price);
                }
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Builds one label per child from its name, a pound sign and its price; for example name Chips
     * with price 2.50 gives Chips (£2.50). The clicked index reads the same element of children,
     * so labels and array stay aligned. A child missing name or price throws JSONException to the
     * caller before anything is shown.
     */
    public void showChildren(JSONArray children) throws JSONException {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select an Item:");
        String[] names = new String[children.length()];
        for (int i = 0; i < children.length(); i++) {
            JSONObject item = children.getJSONObject(i);
            names[i] = item.getString("name") + " (" + "\u00A3" + item.getString("price") + ")";
        }

        builder.setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());

        builder.setItems(names, (dialogInterface, i) -> {
            try {
                JSONObject item = children.getJSONObject(i);
                String child_product_id = item.getString("id");
                String child_product_price = item.getString("price");

                add_to_cart(child_product_id, child_product_price);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        builder.show();
    }

    public void add_to_cart(String product_id, String product_price)
    {
        // Reread because a failed AddToCart removes order_no from preferences.
        order_no = sharedPreferences.getString("order_no", null);
        current_product_price = product_price;
        current_product_id = product_id;

        AddToCart addToCart = new AddToCart();
        addToCart.execute();
    }

    private class AddToCart extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObj;
        ProgressDialog progressDialog;
        String responseStr;
        Integer responseCode;
        Boolean added_to_cart = false;
        Integer error_code = 0;
        /**
         * Shown and saved only when success is true; they stay "0.00" if the reply has no cart
         * object.
         */
        String subtotal = "0.00";
        String total = "0.00";
        // Copied on the UI thread, so a quick add of another product cannot change them
        String order_no = FoodMenuAdapter.this.order_no, product_id = current_product_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected JSONObject doInBackground(String... args) {

            try {

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://shop-api.example/admin/api/cart.php");

                // Four fields and no cart item id; the action value matches the one PlusCartItem
                // sends.
                List<NameValuePair> params = new ArrayList<NameValuePair>(4);

                params.add(new BasicNameValuePair("action", "1"));
                params.add(new BasicNameValuePair("client_id", client_id));
                params.add(new BasicNameValuePair("order_id", order_no));
                params.add(new BasicNameValuePair("product_id", product_id));
                post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                responseCode = response.getStatusLine().getStatusCode();
                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();
                    try
                    {
                        jsonObj = new JSONObject(responseStr);
                        // success is read before the cart object, so a true flag with a missing
                        // cart still reports success with "0.00" totals.
                        added_to_cart = jsonObj.getBoolean("success");

                        JSONObject cart_object = jsonObj.getJSONObject("cart");
                        subtotal = cart_object.getString("subtotal");
                        total = cart_object.getString("total");
                    }
                    catch (JSONException e) {
                        // A malformed response leaves the defaults in place
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result){
            super.onPostExecute(result);

            if(added_to_cart){
                Toast.makeText(context, "Added to Cart", Toast.LENGTH_SHORT).show();
                // The label shows the subtotal, not the total; both are kept in preferences with
                // apply.
                cart_total.setText("\u00A3 " + subtotal);
                editor = sharedPreferences.edit();
                editor.putString("cart_subtotal", subtotal);
                editor.putString("cart_total", total);
                editor.apply();
            }
            else{
                // On any failure the stored order number is dropped, so the next add_to_cart reads
                // null unless one has been stored since; EmptyActivity starts only if the removal
                // commits, while the alert is shown either way.
                editor = sharedPreferences.edit();
                editor.remove("order_no");
                if (editor.commit()) {
                    Intent empty_activity = new Intent(context, EmptyActivity.class);
                    context.startActivity(empty_activity);
                }

                Utils.showAlert(context, "Info", "Failed to add to cart. Please try again.");
            }
        }
    }
}
