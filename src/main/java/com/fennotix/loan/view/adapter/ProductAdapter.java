/*
 * Binds rows from a list that the caller owns and may change. Rows read it by position, so the
 * caller's changes show after notifyDataSetChanged. Recycled rows are reused. Each bind sets the
 * name and, when the icon URL is not empty, loads that URL with Picasso, falling back to
 * head_default on error.
 */
package com.fennotix.loan.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fennotix.loan.R;
import com.fennotix.loan.model.Product;

import java.util.List;

/**
 * One row per product: icon and name.
 */
public class ProductAdapter extends BaseAdapter {
    private Context context;
    private List<Product> products;

    public ProductAdapter(Context context, List<Product> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and not product identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when there is none to recycle. attachToRoot is false because
            // the ListView attaches the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false);
        }
        Product product = products.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(product.getName());
        if (!TextUtils.isEmpty(product.getIcon())) {
            Picasso.with(context).load(product.getIcon()).error(R.mipmap.head_default)
                    .into((ImageView) convertView.findViewById(R.id.im_icon));
        }
        return convertView;
    }
}
