/*
 * Robolectric tests of SplashSecondActivity. With the network and server available, it stores the
 * server's settings in prefs, builds a closing_notice listing each day's hours, and starts
 * HomeActivity. When there is no network or the settings request fails, it shows "Connection
 * Error!" and starts nothing. getTimes, which turns one day's two shifts into text, is tested on
 * its own.
 */
package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.norsanor.ranchos.stubs.ShopServer;

public class StartTest extends AppTest {

    @Test
    public void start_stores_the_settings_and_opens_home() {
        SplashSecondActivity splash = Robolectric.buildActivity(SplashSecondActivity.class).setup().get();
        runTasks();

        assertEquals("5.00", prefs.getString("collection_min", null));
        assertEquals("1", prefs.getString("order_for_later", null));
        String notice = prefs.getString("closing_notice", "");
        // The notice runs from Sunday to Saturday, one line per day, each starting with the same
        // escaped symbol followed by the day's times.
        assertTrue(notice, notice.contains("\uD83D\uDD51 Sun: 17:00-22:00\n\uD83D\uDD51 Mon: 12:00-15:00\n"));
        // Saturday ends the notice with no trailing newline, and a day with both shifts joins them
        // with " & ".
        assertTrue(notice, notice.endsWith("\uD83D\uDD51 Sat: 12:00-15:00 & 17:00-23:00"));
        assertEquals(".HomeActivity", next(splash));
    }

    @Test
    public void without_network_the_splash_shows_the_error_and_stays() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the test makes the device appear offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashSecondActivity splash = Robolectric.buildActivity(SplashSecondActivity.class).setup().get();
        runTasks();

        assertEquals("Connection Error!", text(splash, R.id.progressText));
        assertEquals("Internet connection is required to use this application.", alertMessage());
        assertNull(next(splash));
    }

    @Test
    public void a_failed_settings_request_shows_the_error_and_stays() {
        ShopServer.down(true);
        SplashSecondActivity splash = Robolectric.buildActivity(SplashSecondActivity.class).setup().get();
        runTasks();

        assertEquals("Connection Error!", text(splash, R.id.progressText));
        // A failed request stores nothing, so no closing_notice exists.
        assertFalse(prefs.contains("closing_notice"));
        assertNull(next(splash));
    }

    /**
     * Builds one shift's schedule, holding its enabled flag and only a "mon" entry, as getTimes
     * reads it.
     */
    private static JSONObject shift(String enabled, String open, String start, String end) throws Exception {
        return new JSONObject().put("enabled", enabled)
                .put("mon", new JSONObject().put("open", open).put("start", start).put("end", end));
    }

    @Test
    public void opening_hours_text_follows_both_shifts() throws Exception {
        // The activity is built without setup, so no startup request runs while getTimes is tested
        // directly.
        SplashSecondActivity splash = Robolectric.buildActivity(SplashSecondActivity.class).get();
        JSONObject open1 = shift("1", "1", "11:00", "14:00"), closed1 = shift("1", "0", "11:00", "14:00");
        JSONObject open2 = shift("1", "1", "17:00", "22:00"), closed2 = shift("1", "0", "17:00", "22:00");
        JSONObject off2 = shift("0", "1", "17:00", "22:00");

        // A shift counts only when both enabled and open are "1"; two counting shifts are joined,
        // and none gives "Closed".
        assertEquals("11:00-14:00", splash.getTimes("mon", open1, off2));
        assertEquals("Closed", splash.getTimes("mon", closed1, off2));
        assertEquals("11:00-14:00 & 17:00-22:00", splash.getTimes("mon", open1, open2));
        assertEquals("17:00-22:00", splash.getTimes("mon", closed1, open2));
        assertEquals("11:00-14:00", splash.getTimes("mon", open1, closed2));
        assertEquals("Closed", splash.getTimes("mon", closed1, closed2));
        assertEquals("Closed", splash.getTimes("mon", shift("0", "1", "11:00", "14:00"), open2));
    }
}
