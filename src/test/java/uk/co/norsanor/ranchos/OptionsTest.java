/*
 * Checks OptionsActivity and its adapter against ShopServer. It covers option rows for a parent,
 * adding to the order stored as order_no, and opening a deeper options screen for an option with
 * options of its own. It also covers the closed-shop paths and a refused add. open builds the
 * screen with the parent extra and runs its load task before returning.
 */
package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import uk.co.norsanor.ranchos.stubs.ShopServer;

public class OptionsTest extends AppTest {

    private OptionsActivity open(String parent) {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class,
                new Intent().putExtra("parent", parent)).setup().get();
        runTasks();
        return options;
    }

    private static View row(OptionsActivity options, int position) {
        ListView listView = options.findViewById(R.id.listView);
        // Builds a fresh row view for the given position from the current adapter.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static JSONArray items(String order_no) throws Exception {
        return new JSONObject(ShopServer.order(order_no)).getJSONObject("cart").getJSONArray("items");
    }

    @Test
    public void product_options_list_and_add_to_the_cart() throws Exception {
        // An empty order whose number is stored for the adapter's adds.
        String order_no = orderWith();
        prefs.edit().putBoolean("is_open", true).commit();
        OptionsActivity options = open("2");
        // Parent 2 lists two options, with Garlic Mayo first.
        assertEquals(2, ((ListView) options.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("Garlic Mayo", text(row(options, 0), R.id.title));

        row(options, 0).findViewById(R.id.add_to_cart).performClick();
        runTasks();
        assertEquals("Added to Cart", ShadowToast.getTextOfLatestToast());
        // The total bar shows the subtotal after the add, here the 5.50 of option 21.
        assertEquals("£ 5.50", text(options, R.id.tv_total));
        assertEquals("21", items(order_no).getJSONObject(0).getString("id"));

        // The second option has options of its own, so its add opens this screen again with its id
        // 22 as parent instead of adding.
        row(options, 1).findViewById(R.id.add_to_cart).performClick();
        Intent more = shadowOf(options).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("22", more.getStringExtra("parent"));
    }

    @Test
    public void quick_adds_of_two_options_add_each() throws Exception {
        String order_no = orderWith();
        prefs.edit().putBoolean("is_open", true).commit();
        OptionsActivity options = open("22");
        // Both adds are queued before either runs; each must reach the order, 221 first and 222
        // second.
        row(options, 0).findViewById(R.id.add_to_cart).performClick();
        row(options, 1).findViewById(R.id.add_to_cart).performClick();
        runTasks();
        assertEquals("221", items(order_no).getJSONObject(0).getString("id"));
        assertEquals("222", items(order_no).getJSONObject(1).getString("id"));
    }

    @Test
    public void a_closed_shop_shows_the_notice_or_offers_later() throws Exception {
        String order_no = orderWith();
        prefs.edit().putBoolean("is_open", false).putString("closing_notice", "We are closed").commit();
        OptionsActivity options = open("2");
        // A closed shop shows closing_notice and adds nothing.
        row(options, 0).findViewById(R.id.add_to_cart).performClick();
        runTasks();
        assertEquals("We are closed", alertMessage());
        assertEquals(0, items(order_no).length());

        prefs.edit().putString("order_for_later", "1").commit();
        options = open("2");
        row(options, 0).findViewById(R.id.add_to_cart).performClick();
        // With order_for_later set, the negative button takes the later path: it stores
        // ordering_for_later as 1 and the item is added.
        press(AlertDialog.BUTTON_NEGATIVE);
        runTasks();
        assertEquals("1", prefs.getString("ordering_for_later", null));
        assertEquals(1, items(order_no).length());
    }

    @Test
    public void a_refused_add_clears_the_order_number_and_alerts() {
        // Order 999 is not on the server, so the add is refused: the stored number is removed,
        // EmptyActivity starts and an alert asks to try again.
        prefs.edit().putBoolean("is_open", true).putString("order_no", "999").commit();
        OptionsActivity options = open("2");
        row(options, 0).findViewById(R.id.add_to_cart).performClick();
        runTasks();
        assertFalse(prefs.contains("order_no"));
        assertEquals(".EmptyActivity", next(options));
        assertEquals("Failed to add to cart. Please try again.", alertMessage());
    }
}
