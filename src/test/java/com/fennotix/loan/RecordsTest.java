/*
 * Checks the browsing records page reached from the Mine tab, and two further Mine entries. The
 * first test opens two products from the home list, calling onResume by reflection after each tap
 * so the next tap is not ignored. It then expects the records list to put the later product first,
 * to open a record's detail, and to have a row that closes the page with result 101, which makes
 * main show its products page.
 */
package com.fennotix.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotix.loan.view.MainActivity;
import com.fennotix.loan.view.Pre3Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class RecordsTest extends AppTest {

    private static Activity openFromMine(MainActivity main, int entry) {
        main.findViewById(R.id.tab_mine).performClick();
        main.findViewById(entry).performClick();
        return next(main);
    }

    @Test
    public void recordsListOpenedProductsNewestFirst() {
        MainActivity main = startAndLogIn();
        ListView home = (ListView) main.findViewById(R.id.listView);
        home.performItemClick(home.getChildAt(0), 0, 0);
        ReflectionHelpers.callInstanceMethod(main, "onResume");
        home.performItemClick(home.getChildAt(1), 1, 1);
        ReflectionHelpers.callInstanceMethod(main, "onResume");
        // Both detail intents are taken off the shadow's queue so the started activity read
        // afterwards is the records page.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).getNextStartedActivity();

        Activity records = openFromMine(main, R.id.mine_records);
        // Row 0 is a header giving the number of records, so records begin at row 1.
        assertEquals("最近2条浏览记录", ((TextView) ((ListView) records.findViewById(R.id.listView)).getChildAt(0)).getText().toString());
        ListView list = (ListView) records.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(records).getNextStartedActivity();
        // Row 1 holds the product opened second (id 102), since the newest record comes first.
        assertEquals("102", detail.getStringExtra("id"));
        assertEquals("5023", detail.getStringExtra("sta_type"));

        // Row 3 follows the two records in rows 1 and 2, and it must finish the page with result
        // 101 instead of opening a detail.
        list.performItemClick(list.getChildAt(3), 3, 3);
        ShadowActivity shadow = shadowOf(records);
        assertEquals(101, shadow.getResultCode());
        assertTrue(records.isFinishing());
        // Robolectric does not route the finished activity's result back to main, so it is
        // delivered by hand to check that result 101 shows the products page.
        shadowOf(main).receiveResult(records.getIntent(), 101, new Intent());
        assertTrue(shown(main, R.id.page_products));
    }

    @Test
    public void noRecordsShowsEmptyText() {
        Activity records = openFromMine(startAndLogIn(), R.id.mine_records);
        // With no product opened in this test, the records page must show its empty text.
        assertTrue(shown(records, R.id.tv_no_record));
    }

    @Test
    public void pre2AndPre3Open() {
        MainActivity main = startAndLogIn();
        assertEquals("常见问题", ((TextView) ((android.view.ViewGroup) openFromMine(main, R.id.mine_pre2)
                .findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        assertTrue(openFromMine(main, R.id.mine_pre3) instanceof Pre3Activity);
    }
}
