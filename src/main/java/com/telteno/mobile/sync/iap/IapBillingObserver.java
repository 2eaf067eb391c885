/*
 * Receives the billing library's purchase callbacks and turns them into this app's UI: progress
 * and error dialogs, the product list, the purchase-complete message and result notifications. The
 * activity stored by showDialog or showPurchaseCompleted is later finished by the dialog listeners
 * or by notifyResult. askUserToChooseProduct adds ProductListFragment, which filters products by
 * the stored quota, sorts them by price and passes the user's pick to the helper found by the
 * caller tag. dismissProductDialog removes that fragment again. onStateChanged saves quota details
 * when a purchase enters verification.
 */
package com.telteno.mobile.sync.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telteno.billing.v3.IabUIHelper;
import com.telteno.billing.v3.PurchaseListener;
import com.telteno.billing.v3.PurchaseState;
import com.telteno.billing.v3.SkuDetails;
import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.SyncProgressDialog;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class IapBillingObserver implements PurchaseListener {

    /**
     * Set only by showDialog and showPurchaseCompleted; null until one of them has run, and read by
     * the finish and purchase-done listeners.
     */
    FragmentActivity activity;

    /**
     * One listener is shared by all the error dialogs from showDialog; a click on any of them
     * finishes the stored activity.
     */
    private final DialogInterface.OnClickListener finishListener = new FinishActivityClickListener(this);

    @Override
    public final void showDialog(int dialog, FragmentActivity activity) {
        Log.d("IapBillingObserver", "showDialog: " + dialog);

        Context context = SyncApplication.getAppContext();
        Resources res = context.getResources();

        String title = "";
        String message = "";
        // The progress dialog is shown under the "init" caller, and dismissDialog must pass the
        // same string to close it.
        String caller = "init";

        // Stored before the switch so that the finish listener of whichever dialog is shown below
        // can close this activity.
        this.activity = activity;

        switch (dialog) {
        // Code 0 is the only code that shows progress instead of a message; each message dialog
        // below uses the current time in milliseconds as its dialog id.
        case 0:
            SyncProgressDialog.showIndeterminateProgress(activity,
                caller, res.getString(R.string.NOTIFICATION_PREPARING), null);
            break;
        case 1:
            title = res.getString(R.string.PURCHASE_FAILED_TITLE);
            message = res.getString(R.string.PURCHASE_FAILED_NO_NETWORK);
            long id = System.currentTimeMillis();
            SyncDialog.showMessageDialog(activity, String.valueOf(id), title, message, this.finishListener);
            break;
        // Codes 2 and 5 show the same cannot-contact-store message.
        case 2:
        case 5:
            title = res.getString(R.string.PURCHASE_CANNOT_CONTACT_STORE_TITLE);
            message = res.getString(R.string.PURCHASE_CANNOT_CONTACT_STORE_DESCRIPTION);
            long id2 = System.currentTimeMillis();
            SyncDialog.showMessageDialog(activity, String.valueOf(id2), title, message, this.finishListener);
            break;
        case 3:
            title = res.getString(R.string.PURCHASE_FAILED_TITLE);
            message = res.getString(R.string.PURCHASE_FAILED_CANNOT_PURCHASE);
            long id3 = System.currentTimeMillis();
            SyncDialog.showMessageDialog(activity, String.valueOf(id3), title, message, this.finishListener);
            break;
        // Code 6 closes the activity without a dialog and then falls through to the default break;
        // other codes, 4 among them, do nothing here.
        case 6:
            activity.finish();
        default:
            break;
        }
    }

    @Override
    public final void dismissDialog(FragmentActivity activity) {
        // Must match the caller used in showDialog case 0, or the progress dialog is not the one
        // dismissed.
        String caller = "init";
        SyncProgressDialog.dismissProgress(activity, caller);
    }

    @Override
    public final void askUserToChooseProduct(FragmentManager fm, List products, String callerTag) {
        FragmentTransaction ft = fm.beginTransaction();
        // Added into the iapProductLayout container under the ProductListFragment tag, which
        // dismissProductDialog uses to find and remove it.
        ft.add(R.id.iapProductLayout, ProductListFragment.newInstance(products, callerTag), "ProductListFragment");
        ft.commit();
    }

    @Override
    public final void showPurchaseCompleted(FragmentActivity activity) {
        Log.d("IapBillingObserver", "purchaseComplete");

        // Replaces any activity saved by showDialog; PurchaseDoneClickListener finishes it when
        // the message is dismissed.
        this.activity = activity;

        Context context = SyncApplication.getAppContext();
        Resources res = context.getResources();
        String title = res.getString(R.string.PURCHASE_PURCHASED_TITLE);
        String message = res.getString(R.string.PURCHASE_PURCHASED_DESCRIPTION);
        long id = System.currentTimeMillis();
        SyncDialog.showMessageDialog(activity, String.valueOf(id), title, message, new PurchaseDoneClickListener(this));
    }

    @Override
    public final void notifyResult(int conf) {
        Context context = SyncApplication.getAppContext();
        Resources res = context.getResources();

        String title = "";
        String message = "";

        Log.d("IapBillingObserver", "showNotification");

        // Codes 1 to 3 pick a title and message. Code 4 only finishes the activity, and any other
        // code leaves the message empty, so nothing is shown.
        switch (conf) {
        case 1:
            title = res.getString(R.string.PURCHASE_PURCHASED_TITLE);
            message = res.getString(R.string.PURCHASE_PURCHASED_DESCRIPTION);
            break;
        case 2:
            title = res.getString(R.string.PURCHASE_FAILED_TITLE);
            message = res.getString(R.string.PURCHASE_FAILED_NO_NETWORK);
            break;
        case 3:
            title = res.getString(R.string.PURCHASE_FAILED_TITLE);
            message = res.getString(R.string.PURCHASE_FAILED_CANNOT_PURCHASE);
            break;
        case 4:
            Log.d("IapBillingObserver", "notification purchase cancelled");
            // activity is null if neither showDialog nor showPurchaseCompleted has run yet.
            if (activity != null) {
                activity.finish();
            }
            break;
        default:
            break;
        }

        // The title and message go into a nested bundle under the notification extra, and
        // DialogActivity is started from the stored activity; with no stored activity, the
        // notification is dropped.
        if (!message.equals("")) {
            Intent dialogIntent = DialogActivity.createDefaultIntent(context);
            Bundle extras = new Bundle();
            extras.putString("com.telteno.sync.extra.notification.title", title);
            extras.putString("com.telteno.sync.extra.notification.message", message);
            dialogIntent.putExtra("com.telteno.sync.extra.notification", extras);
            if (activity != null) {
                activity.startActivity(dialogIntent);
            }
        }
    }

    @Override
    public final void dismissProductDialog(final FragmentManager fm) {
        String productListTag = "ProductListFragment";

        // Found by the tag set in askUserToChooseProduct.
        ListFragment products = (ListFragment) fm.findFragmentByTag(productListTag);

        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(products);
        ft.commit();

        Log.d("IapBillingObserver", "dismissProductList");
    }

    @Override
    public final void onStateChanged(PurchaseState purchaseState) {
        Log.d("IapBillingObserver", "stateChanged: " + purchaseState);
        // Only VERIFYING is acted on: the purchase is flagged active, and the current quota bytes
        // and subscription end are saved as the IAP state. The stored subscription expiry is used
        // when the quota has no end date.
        if (purchaseState == PurchaseState.VERIFYING) {
            ClientPreferences.setIapPurchaseActive(true);

            long storageLimit = ClientPreferences.getQuota().getQuotaBytes();
            Date expireDate = ClientPreferences.getQuota().getSubscriptionEnd();
            if (expireDate == null) {
                expireDate = ClientPreferences.getSubscriptionExpiry();
            }

            ClientPreferences.saveIapState(new QuotaInfo(storageLimit, expireDate));
        }
    }

    public static class ProductListFragment extends ListFragment {

        /**
         * Products and the caller tag go into the fragment arguments, so they are still present
         * when the system recreates the fragment; every product must be a SkuDetails.
         */
        public static ProductListFragment newInstance(final List products, final String callerTag) {
            ProductListFragment frag = new ProductListFragment();
            Bundle args = new Bundle();
            args.putString("caller_tag", callerTag);
            args.putParcelableArray("products", (Parcelable[]) products.toArray(new SkuDetails[products.size()]));
            frag.setArguments(args);
            return frag;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d("ProductListFragment", "onCreateDialog");

            long usedStorage = ClientPreferences.getQuota().getQuotaBytes();

            // The caller tag names the IabUIHelper fragment in the same fragment manager; it is
            // looked up on each use rather than kept in a field.
            IabUIHelper billingHelper = (IabUIHelper) getFragmentManager().findFragmentByTag(this.getArguments().getString("caller_tag"));

            Parcelable[] products = this.getArguments().getParcelableArray("products");
            List skuList = new LinkedList();
            for (Parcelable parcelable : products) {
                SkuDetails sku = (SkuDetails) parcelable;
                // Each product's subscription_quota detail must be all digits, and products whose
                // value has any other character are dropped without a log. A product is kept when
                // its quota is at least the stored quota bytes: with 5368709120 stored,
                // 10737418240 is kept and 2147483648 is hidden.
                String skuQuotaStr = (String) billingHelper.getProductDetails(sku.getSku()).get("subscription_quota");
                if (skuQuotaStr.matches("\\d+")) {
                    long skuQuota = Long.parseLong(skuQuotaStr);
                    if (skuQuota >= usedStorage) {
                        skuList.add(sku);
                        Log.d("ProductListFragment", "sku " + sku.getSku() + " added");
                    } else {
                        Log.d("ProductListFragment", "product " + sku.getSku() + " will be hidden");
                    }
                }
            }
            // When filtering removes every product, a dialog explains it and its button finishes
            // the activity; the list below is still built, just empty.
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

            // Sorted ascending by parsed price before the adapter is built, so the rows appear
            // cheapest first.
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

            SkuDetails product = (SkuDetails) this.getListAdapter().getItem(position);
            Log.d("ProductListFragment", "selected sku: " + product.getSku());

            // The adapter item at the clicked position is the sorted SkuDetails shown in that row;
            // its SKU goes to the helper with the purchase type inapp.
            billingHelper.selectProduct(product.getSku(), "inapp");
        }

        @Override
        public final void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // clear the cache color hint of the list
            getListView().setCacheColorHint(0);
        }

        static Float parsePrice(String rawStr) {
            // Keeps only digits, commas and dots, then reads each comma as a decimal point.
            // '€1,99' becomes '1.99', which parses to 1.99f. '1,299.00' becomes '1.299.00', which
            // fails to parse and yields 0.
            String cleaned = rawStr.replaceAll("[^0-9,\\.]", "").replace(",", ".");

            Float price = 0f;

            try {
                // Any string that Float.valueOf rejects gives 0, including the empty string left
                // when the price has no digits, and SkuPriceComparator then sorts such products
                // first.
                price = Float.valueOf(cleaned);
            } catch (NumberFormatException e) {
                // ignore exception, just return 0f
            }

            return price;
        }
    }
}
