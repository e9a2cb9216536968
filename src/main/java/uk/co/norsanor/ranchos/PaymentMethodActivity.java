/*
 * Lets the user pick cash or card for the current order, offering only the methods the stored
 * settings allow for the chosen delivery process. onCreate reads the process and four cash/card
 * flags that the splash screen saved in the default SharedPreferences and hides each option whose
 * flag is "0". A tap stores payment_method as "1" for cash or "2" for card and moves on to
 * OrderDetailsActivity, while back navigation goes to CartActivity instead.
 */
package uk.co.norsanor.ranchos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PaymentMethodActivity extends AppCompatActivity implements View.OnClickListener {

    String delivery_process, collection_cash, collection_card, delivery_cash, delivery_card;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        /*
         * Get values using SharedPreferences
         * */
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Every value falls back to "0", so with no stored settings both options are hidden.
        delivery_process = sharedPreferences.getString("delivery_process", "0");
        collection_cash = sharedPreferences.getString("collection_cash", "0");
        collection_card = sharedPreferences.getString("collection_card", "0");
        delivery_cash = sharedPreferences.getString("delivery_cash", "0");
        delivery_card = sharedPreferences.getString("delivery_card", "0");

        // Setup the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Hide the payment methods which are turned off from server
        View cashPayment = findViewById(R.id.cashPayment);
        View cardPayment = findViewById(R.id.cardPayment);
        // Process "1" uses the collection flags; any other value, including the "0" default, uses
        // the delivery flags. Example: delivery_process "2" with delivery_cash "0" and
        // delivery_card "1" leaves only the card option visible.
        if (delivery_process.equals("1")) {
            if (collection_cash.equals("0"))
                cashPayment.setVisibility(View.GONE);
            if (collection_card.equals("0"))
                cardPayment.setVisibility(View.GONE);
        } else {
            if (delivery_cash.equals("0"))
                cashPayment.setVisibility(View.GONE);
            if (delivery_card.equals("0"))
                cardPayment.setVisibility(View.GONE);
        }

        // Setup the textviews and imagebuttons
        TextView toolbar_title = findViewById(R.id.custom_title);
        toolbar_title.setText("Payment Method");
        ImageButton cash = findViewById(R.id.cash);
        cash.setOnClickListener(this);
        ImageButton card = findViewById(R.id.card);
        card.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cash) {
            editor = sharedPreferences.edit();
            editor.putString("payment_method", "1");
            // The choice is committed synchronously before navigating, so OrderDetailsActivity and
            // later OrderReviewActivity read the new value; if commit returns false the screen
            // stays open.
            if (editor.commit()) {
                Intent intent = new Intent(this, OrderDetailsActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        } else if (id == R.id.card) {
            editor = sharedPreferences.edit();
            editor.putString("payment_method", "2");
            if (editor.commit()) {
                Intent intent = new Intent(this, OrderDetailsActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow and the back key both lead to CartActivity, whichever screen opened this
        // one.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, CartActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, CartActivity.class);
        startActivity(intent);
        finish();
    }

}
