package com.fennotix.loan.view.adapter;

import android.content.Context;

import com.fennotix.loan.model.Product;

import java.util.List;

/**
 * The browsing records, shown as product rows.
 */
public class RecordAdapter extends ProductAdapter {

    public RecordAdapter(Context context, List<Product> records) {
        super(context, records);
    }
}
