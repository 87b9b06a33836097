/*
 * Shows a product's web page in a WebView, under a header with the product's name, its icon and up
 * to five recommendation icons taken from the launching intent and the static imageUrls list. When
 * a page finishes loading and sta_type was given, script from the intent or AppConfig is run in
 * the page and the account is reported to Analytics. The JsBridge object lets the page report
 * phone numbers, registrations and recommendation taps. A registration is tracked and stored as a
 * Stamp in the static registerList, which is saved per account. The static helpers reorderList and
 * pinRecommended use those stored registration times to order and choose recommended products.
 */
package com.fennotix.loan.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fennotix.loan.AppConfig;
import com.fennotix.loan.MainApplication;
import com.fennotix.loan.R;
import com.fennotix.loan.model.Product;
import com.fennotix.loan.model.Stamp;
import com.fennotix.loan.analytics.Analytics;
import com.fennotix.loan.parser.ProductParser;
import com.fennotix.loan.presenter.DetailPresenter;
import com.fennotix.loan.tool.AppUtil;
import com.fennotix.loan.tool.DensityUtil;
import com.fennotix.loan.tool.KeyboardAdjuster;
import com.fennotix.loan.tool.Logger;
import com.fennotix.loan.tool.SettingsStore;
import com.fennotix.loan.userCenter.FeedbackActivity;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.view.callback.MarkerView;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailActivity extends BaseActivity implements MarkerView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        setFullScreen(this);
        KeyboardAdjuster.attach(this);
        if (Build.VERSION.SDK_INT < 19) {
            findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }
        // The extras are read before the presenter starts and before initViews runs, because
        // initViews uses them for the header and for the page address.
        url = getIntent().getStringExtra("url");
        productName = getIntent().getStringExtra("name");
        iconUrl = getIntent().getStringExtra("icon_url");
        productId = getIntent().getStringExtra("id");
        staType = getIntent().getStringExtra("sta_type");
        funcName = getIntent().getStringExtra("func");
        putFuncName = getIntent().getStringExtra("put_func");

        presenter = new DetailPresenter(this);
        presenter.start();
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page's history first and closes the screen only when there is
        // nothing to go back to; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    protected void initViews() {
        findViewById(R.id.rl_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!navigating) {
                    navigating = true;
                    finish();
                    Intent intent = new Intent(ProductDetailActivity.this, MainActivity.class);
                    intent.putExtra("setPage", 0);
                    startActivity(intent);
                }
            }
        });
        ((TextView)findViewById(R.id.tv_name)).setText(productName);
        ImageView imIcon = (ImageView) findViewById(R.id.im_icon);
        // The product icon is drawn 30 dp square, converted to pixels.
        if (!TextUtils.isEmpty(iconUrl)) {
            Picasso.with(this).load(iconUrl).resize(DensityUtil.dpToPx(30.0F),DensityUtil.dpToPx(30.0F)).into(imIcon);
        }

        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing icon or a missing name collapses the top bar to 54 dp and hides the icon, the
        // mask and the apply area, so no recommendation icons are shown either.
        if ((iconUrl == null || iconUrl.length() == 0) || (productName == null || productName.length() == 0)) {
            findViewById(R.id.rl_top).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(54.0F)));
            imIcon.setVisibility(View.GONE);
            findViewById(R.id.im_mask).setVisibility(View.GONE);
            findViewById(R.id.ll_apply).setVisibility(View.GONE);
        } else {
            // An empty URL leaves its slot as it is. With entries ["a", "", "c"], slots 0 and 2
            // are made visible and slot 1 is left untouched.
            for (int i = 0; i < imageUrls.size() && i < 5; i++) {
                if (!TextUtils.isEmpty(imageUrls.get(i))){
                    RelativeLayout rlIcon = (RelativeLayout)findViewById(rlIds[i]);
                    ImageView imRec = (ImageView)findViewById(imIds[i]);
                    rlIcon.setVisibility(View.VISIBLE);
                    Picasso.with(this).load(imageUrls.get(i)).resize(DensityUtil.dpToPx(25.0F),DensityUtil.dpToPx(25.0F)).into(imRec);
                }
            }
        }

        webView = (WebView) findViewById(R.id.web_view);
        loadingView = findViewById(R.id.loading_web);
        // JavaScript must be on for the javascript: URLs that run after each page load to work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        Logger.logInfo("-------loadUrl = "+url);
        webView.loadUrl(url);
        // Below API 17 a page can reach any public method through the bridge, getClass included.
        if (Build.VERSION.SDK_INT >= 17) {
            webView.addJavascriptInterface(new JsBridge(this), "AndroidWebView");
        }

        webView.setWebChromeClient(new WebChromeClient());

        //支持中文
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.logWarn("== onPageFinished == ");
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                // Script is injected only when the intent carried sta_type; otherwise the page
                // loads with nothing added.
                if (staType != null) {
                    // The intent's put_func replaces AppConfig.putFunc whenever it is non-empty.
                    String mStrPutFunc = AppConfig.putFunc;
                    if (!TextUtils.isEmpty(putFuncName)) {
                        Logger.logWarn("-----mStrPutFunc is not empty-----" + putFuncName);
                        mStrPutFunc = putFuncName;
                    }
                    /*=====调取js函数PutCode====*/
                    if (!TextUtils.isEmpty(mStrPutFunc)) {
                        // CRLF pairs are removed so that the script goes in as a single
                        // javascript: URL.
                        String putFunc = mStrPutFunc.replace("\r\n", "");
                        webView.loadUrl("javascript:" + putFunc);
                        String account = AccountStore.getString(ProductDetailActivity.this,"account");
                        // Calls the page's numberfrom function with the stored account as its
                        // argument, then reports the same account to Analytics.
                        webView.loadUrl("javascript:" + "numberfrom(" + account + ")");
                        Analytics.trackPhone(staType, productId, account);
                    } else {
                        Logger.logWarn("-----no Put code-----" );
                    }

                    String mStrListener = AppConfig.listenerFunc;
                    if (!TextUtils.isEmpty(funcName)) {
                        Logger.logWarn("-----mStrFunc is not empty-----" + funcName);
                        mStrListener = funcName;
                    }
                    /*=====调取js函数listener====*/
                    if (!TextUtils.isEmpty(mStrListener)) {
                        String listenerFunc = mStrListener.replace("\r\n", "");
                        webView.loadUrl("javascript:" + listenerFunc);
                    } else {
                        Logger.logWarn("-----no listener code-----");
                    }
                    // The recommendation script is defined on every load, but appRecoList is
                    // called only once a registration has been seen. For example, productId 12
                    // gives javascript:appRecoList(12, <recJson>).
                    if (!TextUtils.isEmpty(AppConfig.recFunc)) {
                        String mRecFunc = AppConfig.recFunc;//初始化 appRecoList() 函数
                        webView.loadUrl("javascript:" + mRecFunc);
                        if (registered){
                            Logger.logWarn("----appRecoList mRecFunc ---" + mRecFunc);
                            Logger.logWarn("----appRecoList mRecJson---" + AppConfig.recJson);
                            webView.loadUrl("javascript:" + "appRecoList(" + productId + ", " + AppConfig.recJson + ")");
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.logInfo("...........onPageStarted...........");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads inside this same WebView and true is returned, so no other app
                // takes over the navigation.
                Logger.logWarn("000000000shouldOverrideUrlLoading = " + url + "  ,mStrPhone = " + phone);
                view.loadUrl(url);
                // A phone number left by getRegPhoneNum makes this navigation count as a
                // registration. It is tracked, cleared so that it counts only once, and the
                // product is stored with the current time.
                if (!TextUtils.isEmpty(phone)) {
                    Logger.logInfo("register clicked...........");
                    Analytics.trackRegister(staType, productId, phone, "1");
                    phone = "";
                    registered = true;
                    addRegisterProduct(productId);
                }
                return true;
            }
        });
        // Downloads are not handled here; the URL is handed to whatever app handles ACTION_VIEW
        // for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Logger.logInfo("url="+url);
                Logger.logInfo("userAgent="+userAgent);
                Logger.logInfo("contentDisposition = "+contentDisposition);
                Logger.logInfo("mimetype="+mimetype);
                Logger.logInfo("contentLength="+contentLength);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    private class JsBridge {
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void getPhoneNum(String phone) {
            Logger.logInfo(".........getPhoneNum = " + phone);
            Analytics.trackPhone(staType, productId, phone);
        }

        @JavascriptInterface
        public void getRegPhoneNum(String phoneNum) {
            phone = phoneNum;
            Logger.logInfo(".........getRegPhoneNum1 = " + phone);
        }

        @JavascriptInterface
        public void getRegSuccessNum(final String phoneNum) {
            // Bridge calls come on a thread of their own; the web view takes calls on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    phone = phoneNum;
                    if (!TextUtils.isEmpty(phone)) {
                        Logger.logInfo("register clicked...........");
                        Analytics.trackRegister(staType, productId, phone, "1");
                        phone = "";
                        webView.loadUrl("javascript:" + "appRecoList(" + productId + ", " + AppConfig.recJson + ")");
                        addRegisterProduct(productId);
                    }
                    // When a non-empty number has been counted, phone is already cleared by this
                    // point.
                    Logger.logInfo(".........getRegPhoneNum1 = " + phone);
                }
            });
        }

        /**
         * Only sends a fixed analytics event code.
         */
        @JavascriptInterface
        public void closeRec() {
            Analytics.trackEvent("6002");
        }

        @JavascriptInterface
        public void goToRecommend(String prodId) {
           if (!TextUtils.isEmpty(AppConfig.recJson)) {
               Product product = ProductParser.findProduct(prodId, AppConfig.recJson);
               if (product != null) {
                   Logger.logInfo("goToRecommend getWebUrl = " + product.getWebUrl());
                   Logger.logInfo("goToRecommend getName = " + product.getName());
                   finish();
                   presenter.openDetail("6001", ProductDetailActivity.this, product);
               }
           }
        }

        /**
         * Tracks a fixed event and opens FeedbackActivity on top of this screen, which stays open.
         */
        @JavascriptInterface
        public void jumpToAdvisePage() {
            Logger.logInfo("jumpToAdvisePage()");
            Analytics.trackEvent("5017");
            Intent intent =new Intent(ProductDetailActivity.this,FeedbackActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Static, so other activities can call it. Above API 14 it sets the immersive and
     * hide-navigation flags on the window attributes; on older versions it does nothing.
     */
    public static void setFullScreen(Activity activity) {
        if (Build.VERSION.SDK_INT > 14) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Returns the timestamp of the first stamp whose label equals id, or 0 when none matches, and
     * callers treat 0 as not registered. Loads registerList on first use.
     */
    private static long getRegisterTime(String id) {
        if (registerList == null) {
            registerList = ProductParser.parseRegisterList(SettingsStore.getSetting(MainApplication.getAppContext(), "registerList" + AccountStore.getString(MainApplication.getAppContext(),"account")));
        }
        for (int i = 0; i < registerList.size(); i++) {
            if (id.equals(registerList.get(i).getLabel())) {
                Logger.logInfo("getRegisterTime id = " + id + ",time = " + registerList.get(i).getTimestamp());
                return registerList.get(i).getTimestamp();
            }
        }
        Logger.logInfo("getRegisterTime id = " + id + ",time = 0");
        return 0;
    }

    // Unregistered products keep their order at the front; registered ones follow, oldest registration first.
    public static List<Product> reorderList(List<Product> recommendList) {
        Logger.logInfo("reOrderList");
        List<Product> sortList = new ArrayList<>();
        // Walks the input from the end. Unregistered items go to index 0, which keeps their input
        // order. Registered items are inserted before the first entry with a larger time, passing
        // over the zeros. Example: [A, B(200), C(100), D] builds [D], [D, C], [D, C, B], then [A,
        // D, C, B].
        for (int i = recommendList.size() - 1; i >= 0; i--) {
            if (getRegisterTime(recommendList.get(i).getCode()) != 0) {
                int position = 0;
                for (; position < sortList.size(); position++) {
                    if (getRegisterTime(recommendList.get(i).getCode()) < getRegisterTime(sortList.get(position).getCode())) {
                        sortList.add(position, recommendList.get(i));
                        break;
                    }
                }
                // When no larger time is found the item is appended. Items with equal times
                // therefore end up in reverse input order.
                if (position == sortList.size()) {
                    sortList.add(position, recommendList.get(i));
                }
            } else {
                sortList.add(0, recommendList.get(i));
            }
        }
        return sortList;
    }

    /**
     * Linear match on product code.
     */
    private static boolean containsId(String id, List<Product> productList) {
        for (int i = 0; i < productList.size(); i++) {
            if (id.equals(productList.get(i).getCode())) {
                return true;
            }
        }
        return false;
    }

    // Keeps at most four products and swaps registered ones for unregistered products not yet shown.
    // Unless create is set, returns null when any of the shown products is not registered.
    public static List<Product> pinRecommended(List<Product> sortList, List<Product> products, boolean create) {
        if (sortList == null) {
            return null;
        }
        List<Product> showList = null;
        // subList returns a view, so the swaps below write through to sortList; with four or fewer
        // items, showList is sortList itself.
        if (sortList.size() > 4) {
            showList = sortList.subList(0, 4);
        } else {
            showList = sortList;
        }
        // Without create, swaps happen only when every shown product is registered. An empty list
        // passes this check and is returned empty.
        if (!create) {
            int needQrCodeProductNum = 0;
            for (int j = 0; j < showList.size(); j++){
                long registerTime = getRegisterTime(showList.get(j).getCode());
                if (registerTime > 0) {
                    needQrCodeProductNum++;
                }
            }
            if (needQrCodeProductNum < showList.size()) {
                return null;
            }
        }
        for (int i = 0; i < showList.size(); i++) {
            long registerTime = getRegisterTime(showList.get(i).getCode());
            if (registerTime > 0) {
                Logger.logInfo("showlist remove i = " + i);
                Product product = null;
                // Takes the first unregistered product from products that is not already shown; if
                // none is found, the registered entry stays. Example: shown [X, Y], both
                // registered, with products [Z, W], gives [Z, Y] and then [Z, W].
                for (int j = 0; products != null && j < products.size(); j++) {
                    if (getRegisterTime(products.get(j).getCode()) == 0 && !containsId(products.get(j).getCode(), showList)) {
                        product = products.get(j);
                        Logger.logInfo("showlist add i = " + i + ",j = " + j);
                        break;
                    }
                }
                if (product != null) {
                    // Removing and then adding at i keeps the size and every other position
                    // unchanged.
                    showList.remove(i);
                    showList.add(i, product);
                }
            }
        }
        return showList;
    }

    /**
     * Ignores an id that is already stamped, so the first registration time is kept. Otherwise it
     * appends a stamp with the current time and saves the whole list as JSON under the same
     * per-account key that getRegisterTime loads from.
     */
    private void addRegisterProduct(String productId) {
        if (registerList == null) {
            registerList = ProductParser.parseRegisterList(SettingsStore.getSetting(MainApplication.getAppContext(), "registerList" + AccountStore.getString(MainApplication.getAppContext(),"account")));
        }
        for (int j = 0; j < registerList.size(); j++){
            if (productId.equals(registerList.get(j).getLabel())) {
                return;
            }
        }
        Logger.logInfo("addRegisterProduct = " + productId);
        Stamp stamp = new Stamp();
        stamp.setLabel(productId);
        stamp.setTimestamp(System.currentTimeMillis());
        registerList.add(stamp);
        SettingsStore.saveSetting(ProductDetailActivity.this,  "registerList" + AccountStore.getString(MainApplication.getAppContext(),"account"), AppUtil.registerListToJson(registerList));
    }

    /**
     * Created from the layout in initViews and shared by the back-key handler, the page callbacks
     * and the bridge.
     */
    private WebView webView;

    /**
     * Filled from the launching intent's extras in onCreate; each one is null when its extra is
     * missing.
     */
    private String url;
    private String productName;
    private String iconUrl;
    /**
     * Written by the bridge on its own thread and read on the UI thread in
     * shouldOverrideUrlLoading. It is volatile so the UI thread sees the newest value. A non-empty
     * value marks a pending registration.
     */
    private volatile String phone;
    private String productId;
    private String staType;
    private String funcName;

    /**
     * funcName and putFuncName, when non-empty, replace AppConfig.listenerFunc and
     * AppConfig.putFunc as the script that runs after each page load.
     */
    private String putFuncName;
    /**
     * Set on the first tap of the more button, so repeated taps start MainActivity only once.
     */
    private boolean navigating = false;
    private View loadingView;

    /**
     * Becomes true when a navigation uses up a pending phone number; from then on, each page load
     * also calls appRecoList.
     */
    private boolean registered = false;
    /**
     * Read in initViews: entry i fills slot i of rlIds and imIds, and only the first five entries
     * are used.
     */
    public static List<String> imageUrls = new ArrayList<>();
    /**
     * Registration stamps for the current account, loaded lazily from settings by getRegisterTime
     * or addRegisterProduct and shared by all instances.
     */
    public static List<Stamp> registerList = null;
    /**
     * Five header slots; the same index picks the container from rlIds and its image from imIds.
     */
    private int[] rlIds = {R.id.rl_1,R.id.rl_2,R.id.rl_3,R.id.rl_4,R.id.rl_5};
    private int[] imIds = {R.id.im_1,R.id.im_2,R.id.im_3,R.id.im_4,R.id.im_5};
    private DetailPresenter presenter;
}
