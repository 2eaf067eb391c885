package com.telteno.mobile.sync.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telteno.billing.v3.IabUIHelper;
import com.telteno.billing.v3.SkuDetails;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists the products whose quota covers the current storage limit, with the cheapest first.
 */
public class IapBillingObserver$ProductListFragment extends ListFragment {

    public static IapBillingObserver$ProductListFragment newInstance(final List products, final String callerTag) {
        IapBillingObserver$ProductListFragment frag = new IapBillingObserver$ProductListFragment();
        Bundle args = new Bundle();
        args.putString("caller_tag", callerTag);
        // Each list element must be a SkuDetails, or toArray throws ArrayStoreException; the array
        // is stored in the arguments as Parcelables.
        args.putParcelableArray("products", (Parcelable[]) products.toArray(new SkuDetails[products.size()]));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ProductListFragment", "onCreateDialog");

        // The current storage limit is the threshold, and products with a smaller quota are
        // hidden.
        long usedStorage = ClientPreferences.getQuota().getQuotaBytes();

        IabUIHelper billingHelper = (IabUIHelper) getFragmentManager().findFragmentByTag(this.getArguments().getString("caller_tag"));

        Parcelable[] products = this.getArguments().getParcelableArray("products");
        List skuList = new LinkedList();
        for (Parcelable parcelable : products) {
            SkuDetails sku = (SkuDetails) parcelable;
            // Every product is expected to carry a String "subscription_quota" detail.
            String skuQuotaStr = (String) billingHelper.getProductDetails(sku.getSku()).get("subscription_quota");
            // Only plain digits count: "100GB", an empty value or a negative number leaves the
            // product out, with no log.
            if (skuQuotaStr.matches("\\d+")) {
                long skuQuota = Long.parseLong(skuQuotaStr);
                // An equal quota is kept: with a limit of 500, a quota of "500" is offered.
                if (skuQuota >= usedStorage) {
                    skuList.add(sku);
                    Log.d("ProductListFragment", "sku " + sku.getSku() + " added");
                } else {
                    Log.d("ProductListFragment", "product " + sku.getSku() + " will be hidden");
                }
            }
        }
        // The dialog is shown along with the empty list, and its button finishes the activity.
        if (skuList.isEmpty()) {
            Context context = SyncApplication.getAppContext();
            Resources res = context.getResources();
            String title = res.getString(R.string.PURCHASE_MAXIMUM_STORAGE_SPACE_TITLE);
            String message = res.getString(R.string.PURCHASE_MAXIMUM_STORAGE_SPACE_DESCRIPTION);
            long id = System.currentTimeMillis();
            DialogInterface.OnClickListener onClick = new EmptyListClickListener(this);

            SyncDialog.showMessageDialog(getActivity(), String.valueOf(id),
                title, message, onClick);
        }

        // Sorted by parsed price, lowest first; prices that cannot be parsed count as 0 and come
        // first.
        Collections.sort(skuList, new SkuPriceComparator(this));

        ProductAdapter adapter = new ProductAdapter(getActivity(), skuList);
        this.setListAdapter(adapter);

        return super.onCreateView(inflater,
            (ViewGroup) container,
            savedInstanceState);
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        Log.d("ProductListFragment", "onListItemClick " + position);

        IabUIHelper billingHelper = (IabUIHelper) getFragmentManager().findFragmentByTag(this.getArguments().getString("caller_tag"));

        // Positions index the filtered, sorted list held by the adapter.
        SkuDetails product = (SkuDetails) this.getListAdapter().getItem(position);
        Log.d("ProductListFragment", "selected sku: " + product.getSku());

        billingHelper.selectProduct(product.getSku(), "inapp");
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // clear the cache color hint of the list
        getListView().setCacheColorHint(0);
    }

    /**
     * Keeps only digits, commas and dots, then turns commas into dots: "4,99 EUR" gives 4.99.
     * "1,299.00" becomes "1.299.00", which does not parse, so the result is 0, as it is for input
     * with no digits.
     */
    static Float parsePrice(String rawStr) {
        String cleaned = rawStr.replaceAll("[^0-9,\\.]", "").replace(",", ".");

        Float price = 0f;

        try {
            price = Float.valueOf(cleaned);
        } catch (NumberFormatException e) {
            // ignore exception, just return 0f
        }

        return price;
    }
}
