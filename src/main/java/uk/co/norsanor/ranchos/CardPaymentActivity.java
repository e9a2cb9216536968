/*
 * Shows a card payment page in a WebView for the order number passed in the launching intent, and
 * turns navigation to any URL containing "payment-successful" into a completion dialog that closes
 * the screen. The completion text is read from default shared preferences in onCreate: a
 * collection message and a delivery message, both replaced by the order-for-later string when
 * "ordering_for_later" is "1". Which of the two is shown is decided only when the dialog appears,
 * from "delivery_process". Back and the toolbar home button both open a confirmation dialog, and
 * only its "Yes" button finishes the activity.
 */
package uk.co.norsanor.ranchos;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class CardPaymentActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    String order_no,
        collection_msg, delivery_msg, delivery_process, ordering_for_later;

    View progressView;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only "2" selects the delivery message in showPaymentComplete; any other value, including
        // the "0" default, falls to the collection message.
        delivery_process = sharedPreferences.getString("delivery_process", "0");

        collection_msg = sharedPreferences.getString("collection_msg", "");
        delivery_msg = sharedPreferences.getString("delivery_msg", "");

        String order_for_later_msg = getResources().getString(R.string.order_for_later_msg);
        ordering_for_later = sharedPreferences.getString("ordering_for_later", "0");
        // Both messages become the same string here, so delivery_process no longer changes what
        // the completion dialog says.
        if (ordering_for_later.equals("1")) {
            collection_msg = order_for_later_msg;
            delivery_msg = order_for_later_msg;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // order id
        if (getIntent().getStringExtra("order_no") != null) {
            // Without this extra order_no stays null, and the string concatenation in the loadUrl
            // call below then puts the text "null" into the order_id parameter.
            order_no = getIntent().getStringExtra("order_no");
        }

        TextView tv_toolbar_title = findViewById(R.id.custom_title);
        tv_toolbar_title.setText("Card Payment");

        progressView = findViewById(R.id.progressView);
        // Shown before the first load so the spinner covers the blank WebView until onPageFinished
        // hides it.
        progressView.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation passes through here. A URL containing "payment-successful" is
                // never loaded and opens the completion dialog instead. Any other URL is loaded
                // into this same WebView, and returning true tells WebView that the client has
                // handled it.
                if (url.contains("payment-successful")) {
                    showPaymentComplete();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page load shows the spinner again, and onPageFinished hides it.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }
        });
        webView.loadUrl("https://payments.example/online-payment/make-payment.php?via=app&order_id=" + order_no);

    }

    /**
     * Non-cancelable, so neither back nor an outside touch dismisses it. Only "Close" does, and it
     * finishes the activity. For example, a delivery_process of "1" or "0" shows collection_msg.
     */
    public void showPaymentComplete() {
        String msg = collection_msg;
        if (delivery_process.equals("2")) {
            msg = delivery_msg;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Payment Complete!");
        alertDialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Close", (dialog, id) -> finish());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * "Yes" finishes the activity, while "No" only closes the dialog and leaves the payment page
     * loaded. setCancelable(false) stops back from dismissing the dialog itself.
     */
    public void showExitWarning() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Warning!");
        alertDialogBuilder.setMessage("Your payment is not complete yet! Order will be cancelled. Go back anyway?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> finish())
                .setNegativeButton("No", (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            // The navigation arrow set in onCreate raises home, which shows the same warning as
            // the system back button.
            case android.R.id.home:{
                showExitWarning();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, so back never closes the activity by itself; leaving requires "Yes" in
     * the warning dialog.
     */
    @Override
    public void onBackPressed() {
        showExitWarning();
    }
}
