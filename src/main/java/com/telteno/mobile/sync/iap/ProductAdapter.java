/*
 * Builds one list row per SkuDetails for ProductListFragment, showing its title, description and
 * price in the iap_product layout. The list given to the constructor is handed to ArrayAdapter and
 * also kept for getView, so the rows follow the order the fragment sorted it into.
 */
package com.telteno.mobile.sync.iap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telteno.billing.v3.SkuDetails;
import com.telteno.mobile.sync.R;

import java.util.List;

final class ProductAdapter extends ArrayAdapter {
    private final Context context;
    private final List products;

    public ProductAdapter(Context context, List values) {
        super(context, R.layout.iap_product, values);
        this.context = context;
        this.products = values;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused. Passing parent with
        // false gives the row its layout params without attaching it.
        View rowView = inflater.inflate(R.layout.iap_product, parent, false);
        TextView productDescription = (TextView) rowView
            .findViewById(R.id.iapProductDescription);
        TextView productTitle = (TextView) rowView
            .findViewById(R.id.iapProductTitle);
        TextView productPrice = (TextView) rowView
            .findViewById(R.id.iapProductPrice);

        SkuDetails product = (SkuDetails) this.products.get(position);
        productDescription.setText(product.getDescription());
        productTitle.setText(product.getTitle());
        productPrice.setText(product.getPrice());

        return rowView;
    }
}
