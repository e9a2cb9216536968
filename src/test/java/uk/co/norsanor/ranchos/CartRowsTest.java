/*
 * Checks the plus, minus and delete buttons on CartActivity rows against the order kept by
 * ShopServer. The first call of row creates the order and the activity; later calls reuse them,
 * run pending tasks and rebuild row 0 from the current adapter. After each change the cart starts
 * EmptyActivity and sets cart_updated, and the test plays out that round trip with a pause and a
 * resume before reading the reloaded row.
 */
package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.co.norsanor.ranchos.stubs.ShopServer;

public class CartRowsTest extends AppTest {
    private ActivityController<CartActivity> controller;
    private String order_no;

    /**
     * product_ids are used only on the first call; later calls ignore them.
     */
    private View row(String... product_ids) throws Exception {
        if (controller == null) {
            order_no = orderWith(product_ids);
            controller = Robolectric.buildActivity(CartActivity.class).setup();
        }
        runTasks();
        ListView listView = controller.get().findViewById(R.id.listView);
        // A fresh view from getView rather than the one on screen, so it reflects the adapter's
        // data after any reload.
        return listView.getAdapter().getView(0, null, listView);
    }

    /** EmptyActivity closes at once, so the cart goes through pause and resume. */
    private void returnFromEmptyActivity() {
        assertEquals(".EmptyActivity", next(controller.get()));
        // The change must leave cart_updated true before the cart resumes.
        assertTrue(prefs.getBoolean("cart_updated", false));
        controller.pause().resume();
    }

    private String qty(int item) throws Exception {
        // Reads qty straight from the server's order, so the check does not rest on what the
        // screen shows.
        return new JSONObject(ShopServer.order(order_no)).getJSONObject("cart").getJSONArray("items")
                .getJSONObject(item).getString("qty");
    }

    @Test
    public void cart_rows_plus_and_minus_update_the_server_and_reload() throws Exception {
        // Two adds of product 3 make one row with qty 2; plus raises it to 3, and minus later
        // brings it back to 2.
        row("3", "3").findViewById(R.id.plus_btn).performClick();
        runTasks();
        assertEquals("Cart Updated!", ShadowToast.getTextOfLatestToast());
        assertEquals("3", qty(0));
        returnFromEmptyActivity();
        assertEquals("3x", text(row(), R.id.qty));

        row().findViewById(R.id.minus_btn).performClick();
        runTasks();
        assertEquals("2", qty(0));
        returnFromEmptyActivity();
        assertEquals("2x", text(row(), R.id.qty));
    }

    @Test
    public void quick_taps_on_two_rows_update_each_row() throws Exception {
        // Both taps happen before any task runs, so both requests are queued together; each row
        // must still reach qty 2.
        row("3", "4").findViewById(R.id.plus_btn).performClick();
        ListView listView = controller.get().findViewById(R.id.listView);
        listView.getAdapter().getView(1, null, listView).findViewById(R.id.plus_btn).performClick();
        runTasks();
        assertEquals("2", qty(0));
        assertEquals("2", qty(1));
    }

    @Test
    public void minus_at_one_and_delete_ask_first() throws Exception {
        row("4").findViewById(R.id.minus_btn).performClick();
        // Minus at qty 1 asks before removing, and declining leaves qty at 1 on the server.
        assertEquals("Are you sure that you want to remove the item from your cart?", alertMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", qty(0));

        row().findViewById(R.id.delete_btn).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        runTasks();
        assertEquals("Item Deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new JSONObject(ShopServer.order(order_no)).getJSONObject("cart").getJSONArray("items").length());
        returnFromEmptyActivity();
        runTasks();
        // Once the reload finds no items left, the cart closes.
        assertTrue(controller.get().isFinishing());
    }
}
