/*
 * Drives the home screen of a logged-in MainActivity through Robolectric and checks what each
 * product tap launches, what the category entries list, and that a second tap does nothing until
 * the activity resumes. tapFirst is the shared step: it clicks row 0 of a list and returns the
 * intent the shadow recorded, or null when nothing was started.
 */
package com.fennotix.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fennotix.loan.view.MainActivity;
import com.fennotix.loan.view.ProductDetailActivity;
import com.fennotix.loan.view.ProductListActivity;

import org.junit.Test;

public class HomeTest extends AppTest {

    private static Intent tapFirst(android.app.Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // activities started since the previous one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeProductOpensDetail() {
        MainActivity main = startAndLogIn();
        Intent detail = tapFirst(main);
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("闪电借", detail.getStringExtra("name"));
        assertEquals(AppConfig.baseUrl + "page/101", detail.getStringExtra("url"));
        assertEquals("101", detail.getStringExtra("id"));
        assertEquals("5001", detail.getStringExtra("sta_type"));
        // The stat event for the tap is polled with await; its event code is the same value as the
        // sta_type extra.
        await(() -> server.events.stream().anyMatch(e -> "5001".equals(e.get("event"))));
        // The home's answer carried the product page's scripts.
        assertTrue(AppConfig.putFunc.startsWith("function numberfrom"));
        assertTrue(AppConfig.recJson.startsWith("[{"));
    }

    @Test
    public void categoryListsServerProductsOfItsType() {
        MainActivity main = startAndLogIn();
        main.findViewById(R.id.cat_2).performClick();
        ProductListActivity list = next(main);
        // This list is filled from a request made after the activity opens, so its row count is
        // awaited rather than read at once.
        await(() -> ((ListView) list.findViewById(R.id.listView)).getCount() == 1);
        assertEquals("大额分期", text(list, R.id.tv_title));
        assertEquals("201", tapFirst(list).getStringExtra("id"));
    }

    @Test
    public void allProductsComeFromTheHomeList() {
        MainActivity main = startAndLogIn();
        main.findViewById(R.id.cat_all).performClick();
        ProductListActivity list = next(main);
        // No await here, unlike the category list: all six rows are expected to be present as soon
        // as the list opens.
        assertEquals(6, ((ListView) list.findViewById(R.id.listView)).getCount());
        assertEquals("5003", tapFirst(list).getStringExtra("sta_type"));
    }

    @Test
    public void secondTapWaitsUntilHomeResumes() {
        MainActivity main = startAndLogIn();
        tapFirst(main);
        // The first tap's intent was already taken off the queue, so null here means the second
        // tap launched nothing.
        assertEquals(null, tapFirst(main));
        // onResume is called by reflection to re-enable taps without driving the full lifecycle.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onResume");
        assertEquals("101", tapFirst(main).getStringExtra("id"));
    }
}
