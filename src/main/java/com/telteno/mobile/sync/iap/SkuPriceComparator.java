/*
 * Orders SkuDetails by price, cheapest first, using ProductListFragment.parsePrice on each price
 * string. Prices it cannot read count as 0 and sort first; for example, '2,99' ranks before
 * '4.99'.
 */
package com.telteno.mobile.sync.iap;

import com.telteno.billing.v3.SkuDetails;

import java.util.Comparator;

final class SkuPriceComparator implements Comparator {
    final IapBillingObserver.ProductListFragment fragment;

    SkuPriceComparator(IapBillingObserver.ProductListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        SkuDetails s1 = (SkuDetails) o1;
        SkuDetails s2 = (SkuDetails) o2;

        Float p1 = IapBillingObserver.ProductListFragment.parsePrice(s1.getPrice());
        Float p2 = IapBillingObserver.ProductListFragment.parsePrice(s2.getPrice());

        return p1.compareTo(p2);
    }
}
