/*
 * Hosts the login overlay, a LoginView inside login_container, over two pages whose visibility
 * setPage switches. onCreate creates the presenter and the overlay, wires all views, picks the
 * page from the intent and then lets the overlay check the session. onNewIntent repeats the page
 * choice when this instance is reused. Loaded products arrive through showItems into the products
 * list, which the adapter reads by reference. loadData and resetToHome trigger those loads.
 * createLayoutListener gives the overlay a listener that recentres it as the soft keyboard opens
 * or closes.
 */
package com.fennotix.loan.view;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotix.loan.R;
import com.fennotix.loan.model.Product;
import com.fennotix.loan.presenter.ProductPresenter;
import com.fennotix.loan.userCenter.FeedbackActivity;
import com.fennotix.loan.userCenter.MyActionActivity;
import com.fennotix.loan.userCenter.MyInfoActivity;
import com.fennotix.loan.userCenter.photo.LoginView;
import com.fennotix.loan.view.adapter.ProductAdapter;
import com.fennotix.loan.view.callback.ItemsCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The start and the one home: the login overlay over a products page (0) and a "mine" page (1).
 * The "setPage" extra picks the page.
 */
public class MainActivity extends BaseActivity implements ItemsCallback {

    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private LoginView loginView;
    private ProductPresenter presenter;
    private ProductAdapter productAdapter;
    /**
     * The adapter holds this same list object, so it is only ever changed in place and never
     * replaced.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Index i maps to category type i + 1, so cat_1 opens type 1 and cat_5 opens type 5.
     */
    private int[] categoryIds = {R.id.cat_1, R.id.cat_2, R.id.cat_3, R.id.cat_4, R.id.cat_5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Presenter and overlay both exist before checkLogin runs, which may load the home and so
        // reach the presenter through loadData.
        presenter = new ProductPresenter(this);
        loginView = new LoginView(this, (ViewGroup) findViewById(R.id.login_container));
        initViews();
        // A missing extra gives 0, the products page. Any value other than 0 or 1 hides both
        // pages.
        setPage(getIntent().getIntExtra("setPage", 0));
        // Checks the stored session: the overlay shows without one, the home loads with one.
        loginView.checkLogin();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent rather than the one that created the
        // activity.
        setIntent(intent);
        setPage(intent.getIntExtra("setPage", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
    }

    @Override
    protected void onDestroy() {
        // The overlay is detached first, while the activity's views still exist.
        loginView.detach();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The browsing records' footer asks for more products.
        if (resultCode == 101) {
            setPage(0);
        }
    }

    @Override
    protected void initViews() {
        ListView listView = (ListView) findViewById(R.id.listView);
        productAdapter = new ProductAdapter(this, products);
        listView.setAdapter(productAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes products directly, which matches because the adapter renders
                // that same list and no header rows are added.
                presenter.openDetail("5001", MainActivity.this, products.get(position));
            }
        });
        for (int i = 0; i < categoryIds.length; i++) {
            // Final copies let each listener capture its own iteration's type and view.
            final int type = i + 1;
            final TextView category = (TextView) findViewById(categoryIds[i]);
            category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, ProductListActivity.class);
                    // The tapped label's text becomes the next screen's title.
                    intent.putExtra("title", category.getText().toString());
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
            });
        }
        findViewById(R.id.cat_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ProductListActivity.class);
                intent.putExtra("title", "全部产品");
                intent.putExtra("sta_type", "5003");
                // A copy is sent, so later changes to products do not reach the intent. Product
                // must be Parcelable for this extra.
                intent.putParcelableArrayListExtra("list", new ArrayList<>(products));
                startActivity(intent);
            }
        });
        findViewById(R.id.tab_products).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPage(0);
            }
        });
        findViewById(R.id.tab_mine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPage(1);
            }
        });
        openOnClick(R.id.mine_records, Pre1Activity.class);
        openOnClick(R.id.mine_pre2, Pre2Activity.class);
        openOnClick(R.id.mine_pre3, Pre3Activity.class);
        openOnClick(R.id.mine_info, MyInfoActivity.class);
        openOnClick(R.id.mine_activities, MyActionActivity.class);
        openOnClick(R.id.mine_feedback, FeedbackActivity.class);
    }

    /**
     * Started for a result with request code 1, so the result comes back through onActivityResult,
     * where code 101 returns to the products page.
     */
    private void openOnClick(int viewId, final Class<?> screen) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, screen), 1);
            }
        });
    }

    private void setPage(int page) {
        // Both pages are set on every call, so for 0 or 1 exactly one page is visible.
        findViewById(R.id.page_products).setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.page_mine).setVisibility(page == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the home's products and, with them, the JS fields of AppConfig.
     */
    public void loadData() {
        // The products come back through showItems, which replaces the list contents.
        presenter.loadProducts(0);
    }

    /**
     * After a login: the overlay goes and the home shows fresh data.
     */
    public void resetToHome() {
        // The overlay is hidden first, then the products page is shown, then the data is reloaded.
        loginView.hideView();
        setPage(0);
        loadData();
    }

    @Override
    public void showItems(List<Product> list) {
        // clear then addAll keeps the adapter's reference valid. An empty result leaves the home
        // with no rows.
        products.clear();
        products.addAll(list);
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the login box with the soft keyboard: centred in the whole screen while the visible
     * frame fills it, centred in the visible part while the keyboard takes more than a quarter.
     */
    public ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final View decorView, EditText accountInput) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            // Text key of the last state handed to the overlay, built from the same two values as
            // in "true/1920".
            private String laidOut = "";

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                int screenHeight = decorView.getHeight();
                // For a screenHeight of 1920 the threshold is 480. A frame bottom of 1441 or more
                // counts as full screen. A bottom of 1440 or less counts as a keyboard taking at
                // least a quarter of the screen.
                boolean isFullScreen = screenHeight - frame.bottom < screenHeight / 4;
                // New layout params lay the window out again, so they are set only on a change.
                if (!laidOut.equals(isFullScreen + "/" + screenHeight)) {
                    laidOut = isFullScreen + "/" + screenHeight;
                    loginView.updateLayoutMargin(isFullScreen, screenHeight);
                }
            }
        };
    }
}
