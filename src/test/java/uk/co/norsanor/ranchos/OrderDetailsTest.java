/*
 * Checks OrderDetailsActivity: loading postcode districts and then the codes for the picked
 * district, the order in which missing fields are reported, and saving details before
 * OrderReviewActivity. open stores the delivery process and runs the screen's load tasks; proceed
 * presses continue and reads any alert.
 */
package uk.co.norsanor.ranchos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderDetailsTest extends AppTest {

    private OrderDetailsActivity open(String delivery_process) {
        // With process 2 every field is checked; with 1 the address section is hidden, as the last
        // test shows.
        prefs.edit().putString("delivery_process", delivery_process).commit();
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class).setup().get();
        runTasks();
        return details;
    }

    private static void type(OrderDetailsActivity details, int id, String value) {
        ((EditText) details.findViewById(id)).setText(value);
    }

    /** Presses continue and answers the alert it shows, if any. */
    private static String proceed(OrderDetailsActivity details) {
        details.findViewById(R.id.continue_btn).performClick();
        return alertMessage();
    }

    @Test
    public void order_details_picks_the_postcode_in_two_steps_and_saves() {
        OrderDetailsActivity details = open("2");
        Spinner first = details.findViewById(R.id.postcode_first_spinner);
        Spinner last = details.findViewById(R.id.postcode_last_spinner);
        // Three district entries, LE1 at position 1.
        assertEquals(3, first.getAdapter().getCount());
        assertEquals("LE1", first.getAdapter().getItem(1));

        // The two-argument form, as a user's pick does, selects through the spinner's own layout.
        // A second pick before the first one's codes arrive lists only the second one's.
        first.setSelection(2, false);
        // Idling delivers the first pick's selection callback, so its request is queued before the
        // second pick.
        shadowOf(Looper.getMainLooper()).idle();
        first.setSelection(1, false);
        runTasks();
        // Four codes come back for LE1, with 2BB at position 2.
        assertEquals(4, last.getAdapter().getCount());
        assertEquals("2BB", last.getAdapter().getItem(2));
        last.setSelection(2, false);

        type(details, R.id.full_name_edit, "Ann Smith");
        type(details, R.id.mobile_edit, "07123456789");
        type(details, R.id.address_edit, "1 High Street");
        // No alert means every field passed; the postcode is saved as district and code joined by
        // a space, e.g. LE1 and 2BB give "LE1 2BB".
        assertNull(proceed(details));
        assertEquals("LE1 2BB", prefs.getString("postcode", null));
        assertEquals("Ann Smith", prefs.getString("full_name", null));
        assertEquals(".OrderReviewActivity", next(details));
    }

    @Test
    public void delivery_validation_reports_the_first_missing_field() {
        OrderDetailsActivity details = open("2");
        // Each press reports only the first failing field, in the order full name, mobile,
        // address, postcode.
        assertEquals("Please type Full Name", proceed(details));
        type(details, R.id.full_name_edit, "Ann Smith");
        assertEquals("Please type Mobile Number", proceed(details));
        // Ten digits fail, and so do eleven starting 08; eleven starting 07 pass.
        type(details, R.id.mobile_edit, "0712345678");
        assertEquals("Please type a valid 11 digit mobile number.", proceed(details));
        type(details, R.id.mobile_edit, "08123456789");
        assertEquals("Please type a valid 11 digit mobile number.", proceed(details));
        type(details, R.id.mobile_edit, "07123456789");
        assertEquals("Please type Address", proceed(details));
        type(details, R.id.address_edit, "1 High Street");
        assertEquals("Please select Post Code", proceed(details));
        // A refused continue starts no screen.
        assertNull(next(details));
    }

    @Test
    public void collection_hides_the_address_and_needs_only_the_mobile() {
        OrderDetailsActivity details = open("1");
        assertEquals(View.GONE, details.findViewById(R.id.address_section).getVisibility());
        type(details, R.id.mobile_edit, "07123456789");
        proceed(details);
        // With no postcode picked for collection, the saved postcode is a single space.
        assertEquals(" ", prefs.getString("postcode", null));
        assertEquals(".OrderReviewActivity", next(details));
    }
}
