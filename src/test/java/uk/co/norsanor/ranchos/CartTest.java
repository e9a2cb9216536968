/*
 * Checks CartActivity against orders on ShopServer: listing, totals, the collection discount, and
 * the rules checkout applies before it opens PaymentMethodActivity. openCart stores an open shop
 * with both collection and delivery enabled and minimums of 10.00 and 15.00, then builds the
 * activity and runs its tasks.
 */
package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import uk.co.norsanor.ranchos.stubs.ShopServer;

public class CartTest extends AppTest {

    private CartActivity openCart(String... product_ids) throws Exception {
        orderWith(product_ids);
        // The minimums are stored as text and reappear in the checkout messages below, e.g. £15.00
        // for delivery.
        prefs.edit().putBoolean("is_open", true).putString("collection_enabled", "1").putString("delivery_enabled", "1")
                .putString("collection_min", "10.00").putString("delivery_min", "15.00").commit();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        runTasks();
        return cart;
    }

    @Test
    public void cart_lists_the_order_and_checks_out_for_collection() throws Exception {
        CartActivity cart = openCart("1", "21");
        ListView listView = cart.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        // The option row shows its parent product's name, then its own name on a second line.
        assertEquals("Chicken Burger\nGarlic Mayo", text(listView.getAdapter().getView(1, null, listView), R.id.title));
        assertEquals("Subtotal: £12.00", text(cart, R.id.tv_subtotal));
        assertEquals("Total: £12.00", text(cart, R.id.tv_total));

        cart.findViewById(R.id.collection).performClick();
        runTasks();
        assertEquals("1", new JSONObject(ShopServer.order(prefs.getString("order_no", null))).getString("type"));
        // Choosing collection posts type 1 to the order, and the total drops by the discount:
        // 12.00 − 1.20 = 10.80.
        assertEquals("Discount: -£1.20", text(cart, R.id.tv_discount));
        assertEquals("Total: £10.80", text(cart, R.id.tv_total));

        cart.findViewById(R.id.checkout_btn).performClick();
        assertEquals(".PaymentMethodActivity", next(cart));
        // Checkout starts payment and closes the cart.
        assertTrue(cart.isFinishing());
    }

    @Test
    public void two_loads_in_a_row_list_each_item_once() throws Exception {
        // With cart_updated already true before the activity is built, two loads run back to back;
        // each item must still appear once, two rows and not four.
        prefs.edit().putBoolean("cart_updated", true).commit();
        CartActivity cart = openCart("1", "21");
        assertEquals(2, ((ListView) cart.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void checkout_rules() throws Exception {
        // Two of product 3 stay under both minimums, so each refusal below comes in turn: no
        // process chosen, then delivery, then collection.
        CartActivity cart = openCart("3", "3");
        cart.findViewById(R.id.checkout_btn).performClick();
        assertEquals("Please choose a delivery process.", alertMessage());

        cart.findViewById(R.id.delivery).performClick();
        runTasks();
        cart.findViewById(R.id.checkout_btn).performClick();
        assertEquals("For delivery, minimum order amount is £15.00", alertMessage());

        cart.findViewById(R.id.collection).performClick();
        runTasks();
        cart.findViewById(R.id.checkout_btn).performClick();
        assertEquals("For collection, minimum order amount is £10.00", alertMessage());
        // A refused checkout starts no other screen.
        assertNull(next(cart));

        // Another product is added straight on the server and the shop is marked closed; checkout
        // then shows the closing notice.
        call("/admin/api/cart.php", "action", "1", "order_id", prefs.getString("order_no", null), "product_id", "1");
        prefs.edit().putBoolean("is_open", false).putString("closing_notice", "We are closed").commit();
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        runTasks();
        cart.findViewById(R.id.checkout_btn).performClick();
        assertEquals("We are closed", alertMessage());

        // With order_for_later set, a closed shop offers a later order; the negative button stores
        // ordering_for_later as 1 and goes on to payment.
        prefs.edit().putString("order_for_later", "1").commit();
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        runTasks();
        cart.findViewById(R.id.collection).performClick();
        runTasks();
        cart.findViewById(R.id.checkout_btn).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", prefs.getString("ordering_for_later", null));
        assertEquals(".PaymentMethodActivity", next(cart));
    }

    @Test
    public void an_empty_cart_toasts_and_closes() throws Exception {
        // An order with no items toasts and finishes right after its load.
        CartActivity cart = openCart();
        assertEquals("Cart is Empty!", ShadowToast.getTextOfLatestToast());
        assertTrue(cart.isFinishing());
    }
}
