/*
 * Base for the app's Robolectric tests. Before each test it resets ShopServer, routes AsyncTask
 * background work to a paused executor and opens the default preferences the app reads. Tests then
 * build an activity, call runTasks to let its network tasks finish, and read results through the
 * helpers for dialogs, started activities and text views. call and orderWith talk to ShopServer
 * directly to set up or check orders.
 */
package uk.co.norsanor.ranchos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;


import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.co.norsanor.ranchos.stubs.ShopRunner;
import uk.co.norsanor.ranchos.stubs.ShopServer;

/** Runs each test on the app's host, against a fresh stand-in shop server. */
@RunWith(ShopRunner.class)
public abstract class AppTest {
    /**
     * Holds AsyncTask background work until runTasks runs it, so a test can act between a task's
     * start and its end.
     */
    PausedExecutorService background;
    SharedPreferences prefs;

    @Before
    public void setUpHost() throws Exception {
        ShopServer.reset();
        background = new PausedExecutorService();
        // Set before any activity is built; a task started before this call would not go to the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Lets the app's AsyncTasks run against the server until none is left. */
    void runTasks() {
        // Each round idles the main looper, which delivers onPostExecute and anything posted, then
        // runs queued background work. A round that runs nothing ends the loop, and ten rounds cap
        // chains of tasks that start further tasks.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (background.runAll() == 0) return;
        }
    }

    /** Calls the server as the web pages do, and answers its JSON. */
    static JSONObject call(String path, String... form) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("client_id", "1");
        // form is read as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name, and a client_id pair replaces the default 1.
        for (int i = 0; i < form.length; i += 2) values.put(form[i], form[i + 1]);
        return new JSONObject(ShopServer.call(path, values));
    }

    /** A new order on the server holding the given products, stored as the app's order_no. */
    String orderWith(String... product_ids) throws Exception {
        // The new order's order_id, turned to text, is the order number used for every cart call
        // below.
        String order_no = String.valueOf(call("/admin/api/new_order.php", "via", "2").getInt("order_id"));
        for (String id : product_ids) {
            // Each id is posted to the cart endpoint with action 1; CartRowsTest reads an id
            // passed twice as one row with qty 2.
            call("/admin/api/cart.php", "action", "1", "order_id", order_no, "product_id", id);
        }
        // commit writes at once, so an activity built right after reads this order_no.
        prefs.edit().putString("order_no", order_no).commit();
        return order_no;
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still on screen counts, so a dismissed one reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button of the dialog on screen. */
    static void press(int which) {
        // Throws if no dialog is showing; idling afterwards delivers whatever the button's
        // listener posted before the test checks.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String alertMessage() {
        return dialog() == null ? null : ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives names such as .PaymentMethodActivity and consumes the intent, so a second call
        // sees the next one or null.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
