/*
 * Checks that the home screen's order button opens OrderMenuActivity, that a stored has_popup flag
 * opens the special message with the client id in its address, and that PopupActivity loads the
 * given page and closes on up.
 */
package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {

    @Test
    public void order_button_opens_the_web_order_menu() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.order_btn).performClick();
        assertEquals(".OrderMenuActivity", next(home));
    }

    @Test
    public void a_special_message_opens_once_at_home() {
        // With has_popup true, creating the screen starts PopupActivity at once, without a tap.
        prefs.edit().putBoolean("has_popup", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent popup = shadowOf(home).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("https://orders.example/admin/api/special_message.php?client_id=1", popup.getStringExtra("url"));
    }

    @Test
    public void special_message_shows_the_page_at_its_url() {
        String url = "https://orders.example/admin/api/special_message.php?client_id=1";
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        // The WebView must have been given exactly the address passed in the extra.
        assertEquals(url, shadowOf((WebView) popup.findViewById(R.id.webView)).getLastLoadedUrl());
        shadowOf(popup).clickMenuItem(android.R.id.home);
        assertTrue(popup.isFinishing());
    }
}
