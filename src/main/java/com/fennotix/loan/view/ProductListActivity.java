/*
 * Lists the products of one category and opens the detail page for a tapped row. The rows come
 * either from a product list passed in the intent under "list", in which case the loading view is
 * hidden at once, or from ProductPresenter.loadProducts(type), whose result arrives through
 * showItems. Each tap passes the presenter a code chosen from the type extra.
 */
package com.fennotix.loan.view;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotix.loan.R;
import com.fennotix.loan.model.Product;
import com.fennotix.loan.presenter.ProductPresenter;
import com.fennotix.loan.view.adapter.ProductAdapter;
import com.fennotix.loan.view.callback.ItemsCallback;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity  extends BaseActivity implements ItemsCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        if (Build.VERSION.SDK_INT < 19) {
            findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }
        title = getIntent().getStringExtra("title");
        type = getIntent().getIntExtra("type",0);
        staType = getIntent().getStringExtra("sta_type");
        // A missing extra gives null, which selects loading through the presenter.
        ArrayList<Product> proList = getIntent().getParcelableArrayListExtra("list");

        presenter = new ProductPresenter(this);
        if (proList == null) {
            presenter.loadProducts(type);
        } else {
            // The intent's list replaces the empty default before initViews builds the adapter on
            // products.
            products = proList;
            findViewById(R.id.loading_web).setVisibility(View.GONE);
        }

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
    }

    @Override
    protected void initViews() {
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(title);

        listView = (ListView) findViewById(R.id.listView);
        productAdapter = new ProductAdapter(this, products);
        listView.setAdapter(productAdapter);
        listView.setDivider(null);
        listView.setFocusable(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String code = "";
                // Type 0 uses the sta_type extra and types 1 to 5 map to fixed codes; any other
                // type leaves the code empty.
                switch (type) {
                    case 0:
                        code = staType;
                        break;
                    case 1:
                        code = "5009";
                        break;
                    case 2:
                        code = "5011";
                        break;
                    case 3:
                        code = "5013";
                        break;
                    case 4:
                        code = "5015";
                        break;
                    case 5:
                        code = "5021";
                        break;
                }
                // No header is added, so position indexes products directly.
                presenter.openDetail(code, ProductListActivity.this, products.get(position));
            }
        });
    }

    private String title;
    private int type;
    private String staType;

    private ListView listView;
    private ProductAdapter productAdapter;
    /**
     * Starts empty so that the adapter has a list before any presenter data arrives.
     */
    private List<Product> products = new ArrayList<>();

    private ProductPresenter presenter;


    @Override
    public void showItems(List<Product> list) {
        findViewById(R.id.loading_web).setVisibility(View.GONE);
        // Hides the loading view, then refills the list in place, keeping the same list object
        // that was handed to the adapter, and redraws.
        products.clear();
        products.addAll(list);
        productAdapter.notifyDataSetChanged();
    }
}
