/*
 * Lists the user's activities page by page. MyActionModel loads a page into the shared items list
 * and reports back through onListLoaded, which advances the page counter, refreshes the adapter
 * and shows the empty text or the "load more" button.
 */
package com.fennotix.loan.userCenter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotix.loan.R;
import com.fennotix.loan.userCenter.contract.ActivityListLoader;
import com.fennotix.loan.userCenter.contract.ListLoadListener;
import com.fennotix.loan.userCenter.model.ActivityItem;
import com.fennotix.loan.userCenter.presenter.MyActionModel;
import com.fennotix.loan.view.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * My activities, page by page: the first page on opening, the next one on "load more".
 */
public class MyActionActivity extends BaseActivity implements ListLoadListener {
    private ActivityListLoader model;
    private List<ActivityItem> items = new ArrayList<>();
    private ArrayAdapter<ActivityItem> adapter;
    /**
     * The last page loaded with data; each request asks for page + 1, so the first asks for 1.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_action);
        model = new MyActionModel(this).asListener();
        initViews();
        // Runs after initViews, so the adapter exists when the first page reports back.
        model.loadPage(page + 1, items);
    }

    @Override
    protected void initViews() {
        initTitle("我的活动");
        // One formatter shared by every row; the epoch-millisecond times are shown as
        // year-month-day.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        adapter = new ArrayAdapter<ActivityItem>(this, R.layout.item_activity, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one, inflating a new one only
                // otherwise.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_activity, parent, false);
                }
                ActivityItem item = getItem(position);
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);
                ((TextView) convertView.findViewById(R.id.tv_time)).setText(format.format(new Date(item.time)));
                ((TextView) convertView.findViewById(R.id.tv_content)).setText(item.content);
                ((TextView) convertView.findViewById(R.id.tv_status)).setText(item.status);
                return convertView;
            }
        };
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.loadPage(page + 1, items);
            }
        });
    }

    @Override
    public void onListLoaded(boolean hasData, int size) {
        if (hasData) {
            // Example: page 0, the first load has data, page becomes 1 and "load more" asks for 2;
            // a load without data keeps the page and hides the button.
            page++;
        }
        adapter.notifyDataSetChanged();
        // Checks the whole list, not this page, so an empty later page leaves the earlier rows
        // without the empty text.
        findViewById(R.id.tv_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_more).setVisibility(hasData ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        model.cancel();
        super.onDestroy();
    }
}
