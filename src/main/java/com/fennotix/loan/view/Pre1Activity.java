/*
 * Shows the signed-in account's browsing records in a list, with a header that states how many
 * there are and a footer row after the last record. The records are held in the static records
 * list. That list is parsed from the settings entry keyed by "recordList" plus the account only
 * while it is still null, so later visits reuse the list already held. Tapping a record asks
 * ProductPresenter to open its detail page. Tapping the footer closes the screen with result code
 * 101.
 */
package com.fennotix.loan.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotix.loan.R;
import com.fennotix.loan.model.Product;
import com.fennotix.loan.parser.ProductParser;
import com.fennotix.loan.presenter.ProductPresenter;
import com.fennotix.loan.tool.Logger;
import com.fennotix.loan.tool.SettingsStore;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.view.adapter.RecordAdapter;
import com.fennotix.loan.view.callback.ItemsCallback;

import java.util.List;

public class Pre1Activity  extends BaseActivity implements ItemsCallback {

    /**
     * Shared by every instance and loaded at most once while it stays non-null; the adapter, the
     * header count and the click handler all read this same list.
     */
    public static List<Product> records;
    private ProductPresenter presenter;
    private RecordAdapter recordAdapter;
    private ListView recordListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre1);
        if (Build.VERSION.SDK_INT < 19) {
            findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }
        if (records == null) {
            records = ProductParser.parseRecordList(SettingsStore.getSetting(this,"recordList" + AccountStore.getString(this,"account")));
        }
        presenter = new ProductPresenter(this);
        initViews();
    }

    @Override
    protected void initViews() {
        // An empty list shows the no-records label, but the header and footer are still added
        // below it.
        if (records.size() == 0) {
            findViewById(R.id.tv_no_record).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tv_title)).setText("浏览记录");

        View header = LayoutInflater.from(this).inflate(R.layout.view_header2, null);
        View footer = LayoutInflater.from(this).inflate(R.layout.view_footer2, null);

        TextView tvRecord = (TextView) header.findViewById(R.id.tv_record);
        // The two leading characters come before the count, so the count always starts at index 2.
        SpannableStringBuilder spanString = new SpannableStringBuilder("最近"+records.size() +"条浏览记录");
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.orangeWord));
        // A one-digit count ends at index 3 and a two-digit count at index 4: with 7 records the
        // span colors "7" (2 to 3), and with 12 records it colors "12" (2 to 4).
        spanString.setSpan(span,2,records.size()>9?4:3,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvRecord.setText(spanString);

        recordListView = (ListView) findViewById(R.id.listView);
        recordListView.addHeaderView(header);
        recordListView.addFooterView(footer);
        recordAdapter = new RecordAdapter(this, records);
        recordListView.setAdapter(recordAdapter);
        recordListView.setDivider(null);
        recordListView.setFocusable(false);
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header occupies position 0
                if (position < 1) {
                    return;
                }
                // Positions run header (0), records (1 to size), footer (size + 1); with 3
                // records, position 4 is the footer and positions 1 to 3 map to records 0 to 2.
                if ((position-1) == records.size()){
                    Logger.logInfo("more");
                    setResult(101, new Intent());
                    finish();
                } else {
                    presenter.openDetail("5023", Pre1Activity.this, records.get(position - 1));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
        // Each return to this screen redraws the rows from the shared records list, after the
        // presenter has resumed.
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing: the rows come only from the static records list, so items passed to this
     * callback are not shown.
     */
    @Override
    public void showItems(List<Product> products) {

    }
}
