package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.norsanor.ranchos.stubs.ShopServer;

public class OrderReviewTest extends AppTest {

    /**
     * delivery_process "1" shows as Collection and "2" as Delivery; payment_method "1" is Cash and
     * "2" is card, which relabels the button "Pay Now".
     */
    private OrderReviewActivity open(String delivery_process, String payment_method) {
        prefs.edit().putString("delivery_process", delivery_process).putString("payment_method", payment_method)
                .putString("cart_total", "9.00").putString("mobile", "07123456789").putString("full_name", "Ann Smith")
                .putString("address", "1 High Street").putString("postcode", "LE1 2BB")
                .putString("collection_msg", "Ready in 20 minutes.").putString("delivery_msg", "With you in 45 minutes.")
                .commit();
        return Robolectric.buildActivity(OrderReviewActivity.class).setup().get();
    }

    private void placeOrder(OrderReviewActivity review) {
        review.findViewById(R.id.continue_btn).performClick();
        runTasks();
    }

    @Test
    public void review_places_a_cash_order_for_collection() throws Exception {
        String order_no = orderWith("1", "3");
        OrderReviewActivity review = open("1", "1");
        assertEquals("Order # " + order_no, text(review, R.id.order_no));
        assertEquals("Delivery Process: Collection", text(review, R.id.delivery_process));
        assertEquals("Payment Method: Cash", text(review, R.id.payment_method));
        // The amount comes from the cart_total pref "9.00", not from the server's cart.
        assertEquals("Total Amount: £ 9.00", text(review, R.id.total_amount));

        placeOrder(review);
        assertEquals("Order Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A collection order completes with collection_msg; both messages are stored by open(), so
        // this checks that the right one is chosen.
        assertEquals("Ready in 20 minutes.", alertMessage());
        assertEquals("placed", new JSONObject(ShopServer.order(order_no)).getString("status"));
        assertFalse(prefs.contains("order_no"));
    }

    @Test
    public void delivery_for_later_and_card_after_placing() throws Exception {
        orderWith("1");
        prefs.edit().putString("ordering_for_later", "1").commit();
        open("2", "1").findViewById(R.id.continue_btn).performClick();
        runTasks();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.order_for_later_msg), alertMessage());

        String order_no = orderWith("1");
        prefs.edit().putString("ordering_for_later", "0").commit();
        OrderReviewActivity card = open("2", "2");
        assertEquals("Delivery Process: Delivery", text(card, R.id.delivery_process));
        assertEquals("Pay Now", text(card, R.id.continue_btn));
        placeOrder(card);
        Intent payment = shadowOf(card).getNextStartedActivity();
        assertEquals(CardPaymentActivity.class.getName(), payment.getComponent().getClassName());
        // For card payment the order is placed first, then CardPaymentActivity starts with the
        // same order number as an extra.
        assertEquals(order_no, payment.getStringExtra("order_no"));
    }

    @Test
    public void a_refused_order_toasts_and_closes() throws Exception {
        // With no product ids the order has an empty cart, and the server refuses to place an
        // order without items.
        String order_no = orderWith();
        OrderReviewActivity review = open("1", "1");
        placeOrder(review);
        assertEquals("Order Failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());
        assertEquals(order_no, prefs.getString("order_no", null));
    }

    @Test
    public void privacy_link_opens_the_browser() {
        OrderReviewActivity review = open("1", "1");
        review.findViewById(R.id.prt2).performClick();
        Intent browser = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://restaurant.example/privacy-policy.php", browser.getDataString());
    }
}
