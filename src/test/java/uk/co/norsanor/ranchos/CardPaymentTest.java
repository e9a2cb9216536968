/*
 * Checks CardPaymentActivity for order 1001. It must load the payment page with that order id and
 * show the stored message for the chosen delivery process once the page navigates to the success
 * address. It must also ask before back or up leave an unfinished payment.
 */
package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CardPaymentTest extends AppTest {

    private CardPaymentActivity open(String delivery_process) {
        // Both messages are stored so the test shows which one the screen picks; with process 2
        // the delivery message appears.
        prefs.edit().putString("delivery_process", delivery_process)
                .putString("collection_msg", "Ready in 20 minutes.").putString("delivery_msg", "With you in 45 minutes.")
                .commit();
        return Robolectric.buildActivity(CardPaymentActivity.class, new Intent().putExtra("order_no", "1001")).setup().get();
    }

    @Test
    public void card_payment_loads_the_page_and_completes() {
        CardPaymentActivity payment = open("2");
        WebView webView = payment.findViewById(R.id.webView);
        assertEquals("https://payments.example/online-payment/make-payment.php?via=app&order_id=1001",
                shadowOf(webView).getLastLoadedUrl());

        // The page navigates here once the card is paid.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://payments.example/online-payment/payment-successful.php?order_id=1001");
        // The title is read through the shadow, while alertMessage reads the message from the
        // dialog's own view.
        assertEquals("Payment Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("With you in 45 minutes.", alertMessage());
        // Accepting the completion dialog closes the payment screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(payment.isFinishing());
    }

    @Test
    public void back_and_up_warn_before_leaving() {
        CardPaymentActivity payment = open("1");
        payment.onBackPressed();
        assertEquals("Your payment is not complete yet! Order will be cancelled. Go back anyway?", alertMessage());
        // The negative button keeps the screen open; the second warning, reached through the
        // toolbar's up item, is accepted and closes it.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(payment.isFinishing());

        shadowOf(payment).clickMenuItem(android.R.id.home);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(payment.isFinishing());
    }
}
