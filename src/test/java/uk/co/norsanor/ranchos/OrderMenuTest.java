package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.norsanor.ranchos.stubs.ShopServer;

public class OrderMenuTest extends AppTest {
    private static final String PAGE = "https://orders.example/admin/app/";

    /**
     * runTasks comes after setup, so work the activity starts while opening, such as getting an
     * order number, has finished before any assertion reads prefs or the server.
     */
    private OrderMenuActivity open() {
        OrderMenuActivity menu = Robolectric.buildActivity(OrderMenuActivity.class).setup().get();
        runTasks();
        return menu;
    }

    /** Acts as the web page: it navigates to a URL that tells the app what happened. */
    private void pageSignals(OrderMenuActivity menu, String what) {
        WebView webView = menu.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client must return true, claiming the signal URL for the app instead of letting the
        // WebView load it; runTasks then lets any resulting work finish.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGE + what));
        runTasks();
    }

    @Test
    public void web_order_menu_creates_an_order_and_follows_the_cart() throws Exception {
        prefs.edit().putBoolean("is_open", true).commit();
        OrderMenuActivity menu = open();
        WebView webView = menu.findViewById(R.id.webView);
        // On opening, the WebView loads the menu page under PAGE with client_id=1, and an order
        // number is stored that the server already knows.
        assertEquals(PAGE + "order.php?client_id=1", shadowOf(webView).getLastLoadedUrl());
        String order_no = prefs.getString("order_no", null);
        assertNotNull(ShopServer.order(order_no));

        // The product is put in the cart on the server first, as the page would, so the total the
        // app shows after the signal comes from that cart.
        call("/admin/api/cart.php", "action", "1", "order_id", order_no, "product_id", "3");
        pageSignals(menu, "added-to-cart");
        assertEquals("£2.50", text(menu, R.id.tv_total));

        menu.findViewById(R.id.view_cart_btn).performClick();
        assertEquals(".CartActivity", next(menu));
    }

    @Test
    public void closed_and_failed_signals() throws Exception {
        prefs.edit().putString("order_no", "5").putString("closing_notice", "We are closed").commit();
        OrderMenuActivity menu = open();
        pageSignals(menu, "closed");
        assertEquals("We are closed", alertMessage());
        // With order_for_later unset, the closed dialog shows only the notice and hides its
        // negative button.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog().dismiss();

        // With order_for_later set to "1", the closed dialog offers "Order Now for Later", and
        // pressing it stores ordering_for_later as "1".
        prefs.edit().putString("order_for_later", "1").commit();
        menu = open();
        pageSignals(menu, "closed");
        assertEquals("Order Now for Later", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", prefs.getString("ordering_for_later", null));

        pageSignals(menu, "failed");
        String order_no = prefs.getString("order_no", null);
        assertNotEquals("5", order_no);
        assertEquals("open", new JSONObject(ShopServer.order(order_no)).getString("status"));
    }

    @Test
    public void a_refused_new_order_alerts_and_stops_asking() {
        ShopServer.down(true);
        open();
        assertEquals("Failed to prepare your cart. Please try again.", alertMessage());
        // runAll returning 0 shows that after the refused order nothing was left queued to ask
        // again.
        assertEquals(0, background.runAll());
    }

    @Test
    public void empty_cart_options_menu_and_back() {
        OrderMenuActivity menu = open();
        menu.findViewById(R.id.view_cart_btn).performClick();
        assertEquals("Your cart is empty!", alertMessage());

        shadowOf(menu).clickMenuItem(R.id.action_rate);
        Intent rate = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=uk.co.norsanor.ranchos", rate.getDataString());

        shadowOf(menu).clickMenuItem(R.id.action_info);
        Intent info = shadowOf(menu).getNextStartedActivity();
        assertEquals("https://orders.example/admin/api/special_message.php?client_id=1", info.getStringExtra("url"));

        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
