/*
 * Robolectric tests of PaymentMethodActivity. open() stores which payment methods each delivery
 * process allows and builds the screen. The tests check which options are shown, the
 * payment_method saved on a click, and that up and back both lead to CartActivity.
 */
package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentMethodTest extends AppTest {

    private PaymentMethodActivity open(String delivery_process) {
        prefs.edit().putString("delivery_process", delivery_process)
                .putString("collection_cash", "1").putString("collection_card", "0")
                .putString("delivery_cash", "0").putString("delivery_card", "1").commit();
        return Robolectric.buildActivity(PaymentMethodActivity.class).setup().get();
    }

    @Test
    public void payment_method_saves_the_choice_and_opens_order_details() {
        PaymentMethodActivity payment = open("1");
        payment.findViewById(R.id.cash).performClick();
        assertEquals("1", prefs.getString("payment_method", null));
        assertEquals(".OrderDetailsActivity", next(payment));
    }

    @Test
    public void methods_shown_follow_the_type() {
        PaymentMethodActivity collection = open("1");
        assertEquals(View.VISIBLE, collection.findViewById(R.id.cashPayment).getVisibility());
        assertEquals(View.GONE, collection.findViewById(R.id.cardPayment).getVisibility());

        PaymentMethodActivity delivery = open("2");
        assertEquals(View.GONE, delivery.findViewById(R.id.cashPayment).getVisibility());
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.cardPayment).getVisibility());
        delivery.findViewById(R.id.card).performClick();
        assertEquals("2", prefs.getString("payment_method", null));
    }

    @Test
    public void up_and_back_return_to_the_cart() {
        PaymentMethodActivity payment = open("1");
        shadowOf(payment).clickMenuItem(android.R.id.home);
        assertEquals(".CartActivity", next(payment));
        // A fresh activity is built because the first one has already left through the up button.
        payment = open("1");
        payment.onBackPressed();
        assertEquals(".CartActivity", next(payment));
    }
}
