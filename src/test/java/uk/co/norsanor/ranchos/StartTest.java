package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void start_stores_the_settings_and_opens_home() {
        SplashSecondActivity splash = Robolectric.buildActivity(SplashSecondActivity.class).setup().get();
        runTasks();

        assertEquals("5.00", prefs.getString("collection_min", null));
        assertEquals("1", prefs.getString("order_for_later", null));
        String notice = prefs.getString("closing_notice", "");
        assertTrue(notice, notice.contains("\uD83D\uDD51 Sun: 17:00-22:00\n\uD83D\uDD51 Mon: 12:00-15:00\n"));
        assertTrue(notice, notice.endsWith("\uD83D\uDD51 Sat: 12:00-15:00 & 17:00-23:00"));
        assertEquals(".HomeActivity", next(splash));
    }
}
