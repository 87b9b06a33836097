/*
 * Robolectric tests of the product detail screen, reached by logging in through the overlay and
 * tapping a row of the home list. Helpers reach the WebView's shadow to replay page loads, link
 * clicks and downloads. They call the "AndroidWebView" JavaScript bridge by reflection, as a page
 * script would. Checks cover the loaded javascript: URLs, the events the in-process server
 * records, the registration list stored per phone, the orders that reorderList and pinRecommended
 * produce, and the screens the bridge and buttons start.
 */
package com.fennotix.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.fennotix.loan.model.Product;
import com.fennotix.loan.parser.ProductParser;
import com.fennotix.loan.tool.SettingsStore;
import com.fennotix.loan.userCenter.FeedbackActivity;
import com.fennotix.loan.view.MainActivity;
import com.fennotix.loan.view.ProductDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class DetailTest extends AppTest {
    /**
     * Set by tap or startAndLogIn, so each test works on its own logged-in home.
     */
    private MainActivity main;

    /** Logs in and taps the home's product at position (1 is "102", a recommended one). */
    private void tap(int position) {
        main = startAndLogIn();
        ListView list = (ListView) main.findViewById(R.id.listView);
        // This fires MainActivity's item listener, which asks the presenter to open the detail.
        // next then builds the activity that was asked for.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private ProductDetailActivity open(int position) {
        tap(position);
        // next builds the activity that main asked for last, here the detail screen.
        return next(main);
    }

    private static ShadowWebView web(ProductDetailActivity detail) {
        return shadowOf((WebView) detail.findViewById(R.id.web_view));
    }

    private static void js(ProductDetailActivity detail, String method, String... arg) {
        // Looks up the object registered under that JavaScript name. It is null when the screen
        // adds no bridge, as oldPlatformsGetNoBridge checks.
        Object bridge = web(detail).getJavascriptInterface("AndroidWebView");
        // Bridge methods take either no argument or one String, so the parameter list is built to
        // match.
        ReflectionHelpers.callInstanceMethod(bridge, method,
                arg.length == 0 ? new ClassParameter[0] : new ClassParameter[]{ClassParameter.from(String.class, arg[0])});
    }

    private static List<String> codes(List<Product> products) {
        List<String> codes = new ArrayList<>();
        products.forEach(p -> codes.add(p.getCode()));
        return codes;
    }

    @Test
    public void detailShowsProductAndRunsPageScripts() {
        ProductDetailActivity detail = open(1);
        assertEquals("微额速贷", text(detail, R.id.tv_name));
        // The page URL is baseUrl, then "page/", then the product code.
        assertEquals(AppConfig.baseUrl + "page/102", web(detail).getLastLoadedUrl());
        for (int id : new int[]{R.id.rl_1, R.id.rl_2, R.id.rl_3, R.id.rl_4}) {
            assertTrue(shown(detail, id));
        }
        assertTrue(!shown(detail, R.id.rl_5));

        WebView view = (WebView) detail.findViewById(R.id.web_view);
        // Replays a finished page load. With recFunc set, the screen injects it as a javascript:
        // URL.
        web(detail).getWebViewClient().onPageFinished(view, AppConfig.baseUrl + "page/102");
        assertEquals("javascript:" + AppConfig.recFunc, web(detail).getLastLoadedUrl());
        // The server must also record a phone event carrying the logged-in number.
        await(() -> server.events.stream().anyMatch(e -> "phone".equals(e.get("event")) && PHONE.equals(e.get("phone"))));
        AppConfig.recFunc = "";
        // With recFunc now empty, the same finish injects listenerFunc instead.
        web(detail).getWebViewClient().onPageFinished(view, AppConfig.baseUrl + "page/102");
        assertEquals("javascript:" + AppConfig.listenerFunc, web(detail).getLastLoadedUrl());
    }

    @Test
    public void registrationIsRecordedAndMovesProductBack() throws Exception {
        ProductDetailActivity detail = open(1);
        // The page calls the bridge on a thread of its own; the web view is reached on the UI thread.
        Thread bridge = new Thread(() -> js(detail, "getRegSuccessNum", PHONE));
        bridge.start();
        bridge.join();
        // Expected script: appRecoList called with the product code and the recommendations JSON.
        String recommend = "javascript:appRecoList(102, " + AppConfig.recJson + ")";
        // Not loaded yet once the bridge thread has returned, because the main looper only runs
        // inside await.
        assertNotEquals(recommend, web(detail).getLastLoadedUrl());
        await(() -> recommend.equals(web(detail).getLastLoadedUrl()));
        await(() -> server.events.stream().anyMatch(e -> "register".equals(e.get("event")) && "102".equals(e.get("id"))));
        // The registration list is stored under "registerList" plus the phone, with 102 as its
        // first entry.
        assertEquals("102", ProductParser.parseRegisterList(SettingsStore.getSetting(detail, "registerList" + PHONE)).get(0).getLabel());

        List<Product> recommended = ProductParser.parseRecordList(AppConfig.recJson);
        // With 102 just registered, reorderList moves it behind the four unregistered products.
        assertEquals(List.of("201", "301", "401", "501", "102"), codes(ProductDetailActivity.reorderList(recommended)));
        // Registered later: the page's register link, then the page finishes with the list call.
        js(detail, "getRegPhoneNum", PHONE);
        WebView view = (WebView) detail.findViewById(R.id.web_view);
        web(detail).getWebViewClient().shouldOverrideUrlLoading(view, AppConfig.baseUrl + "page/102?go");
        web(detail).getWebViewClient().onPageFinished(view, AppConfig.baseUrl + "page/102");
        // This time the list argument is a non-empty JSON array.
        assertTrue(web(detail).getLastLoadedUrl().startsWith("javascript:appRecoList(102, [{"));
    }

    @Test
    public void registrationWithoutRecommendationsIsRecorded() {
        tap(0);
        AppConfig.recJson = "";
        // Even with recJson emptied, the registration of 101 is still saved.
        js(next(main), "getRegSuccessNum", PHONE);
        assertEquals("101", ProductParser.parseRegisterList(SettingsStore.getSetting(main, "registerList" + PHONE)).get(0).getLabel());
    }

    @Test
    public void oldPlatformsGetNoBridge() {
        tap(0);
        // SDK_INT is lowered before next builds the screen, so the screen sets itself up as on the
        // old platform. The finally block restores it so later tests do not inherit the change.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            assertNull(web(next(main)).getJavascriptInterface("AndroidWebView"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void recommendationRules() {
        main = startAndLogIn();
        List<Product> recommended = ProductParser.parseRecordList(AppConfig.recJson);
        // 301 registered before 102; 401 registered last.
        SettingsStore.saveSetting(main, "registerList" + PHONE,
                "[{\"label\":\"102\",\"timestamp\":300},{\"label\":\"301\",\"timestamp\":100},{\"label\":\"401\",\"timestamp\":900}]");
        // The static list is cleared so reorderList starts from the setting just saved.
        ProductDetailActivity.registerList = null;
        List<Product> sorted = ProductDetailActivity.reorderList(recommended);
        // The unregistered 201 and 501 lead. The registered ones follow by timestamp: 301 at 100,
        // 102 at 300, 401 at 900.
        assertEquals(List.of("201", "501", "301", "102", "401"), codes(sorted));
        // Some shown product is still unregistered: nothing to pin unless asked to create.
        assertNull(ProductDetailActivity.pinRecommended(new ArrayList<>(sorted), recommended, false));
        // Elements 2 to 4 of sorted are 301, 102 and 401, all registered.
        List<Product> allRegistered = new ArrayList<>(sorted.subList(2, 5));
        assertEquals(List.of("201", "501", "401"),
                codes(ProductDetailActivity.pinRecommended(allRegistered, recommended, false)));
        // With create set to true, a list comes back even though sorted still holds unregistered
        // products.
        assertEquals(4, ProductDetailActivity.pinRecommended(sorted, recommended, true).size());
    }

    @Test
    public void bridgeOpensRecommendationAndFeedback() {
        ProductDetailActivity detail = open(1);
        js(detail, "goToRecommend", "301");
        // goToRecommend closes this detail and starts one for 301 with sta_type 6001.
        assertTrue(detail.isFinishing());
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals("301", next.getStringExtra("id"));
        assertEquals("6001", next.getStringExtra("sta_type"));

        js(detail, "jumpToAdvisePage");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        js(detail, "closeRec");
        // closeRec must lead the server to record both a 5017 and a 6002 event.
        await(() -> server.events.stream().anyMatch(e -> "5017".equals(e.get("event")))
                && server.events.stream().anyMatch(e -> "6002".equals(e.get("event"))));
    }

    @Test
    public void moreBringsHomeBackOnProducts() {
        ProductDetailActivity detail = open(0);
        // The home is switched to the mine page first, so the later check shows that the intent
        // switched it back.
        main.findViewById(R.id.tab_mine).performClick();
        detail.findViewById(R.id.rl_more).performClick();
        Intent home = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // onNewIntent is protected, so it is called by reflection with the intent the detail
        // started, as for a reused home.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, home));
        assertTrue(shown(main, R.id.page_products));
        assertTrue(!shown(main, R.id.page_mine));
    }

    @Test
    public void downloadLinkAndBackKey() {
        ProductDetailActivity detail = open(0);
        // Replays the page offering an apk. The screen must hand the URL to an ACTION_VIEW intent.
        web(detail).getDownloadListener().onDownloadStart(AppConfig.baseUrl + "files/app.apk", "", "", "application/vnd.android.package-archive", 10);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppConfig.baseUrl + "files/app.apk", view.getDataString());
        // The back key finishes the detail screen.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void pageResizesAboveKeyboard() {
        ProductDetailActivity detail = open(0);
        // The content root is the view whose height the screen adjusts.
        View content = ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        int height = detail.getWindow().getDecorView().getHeight();
        // A keyboard covering half the window: for a 1600 window, the content must be 800 high.
        keyboard(detail, height / 2);
        assertEquals(height - height / 2, content.getLayoutParams().height);
        keyboard(detail, 0);
        // With the keyboard gone, the height returns to MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
    }
}
