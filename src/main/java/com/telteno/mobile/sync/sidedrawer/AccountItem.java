/*
 * Link-style drawer row that also shows the signed-in email from ClientPreferences in the detail
 * text view. It makes that view visible after the base layout is built.
 */
package com.telteno.mobile.sync.sidedrawer;

import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.ClientPreferences;

final class AccountItem extends LinkItem {

    public AccountItem(SideDrawerAdapter adapter) {
        super(adapter, R.drawable.sidebar_user, R.string.SIDEBAR_ACCOUNT_TITLE);
    }

    @Override
    public final View createView() {
        View view = super.createView();
        TextView detail = (TextView) view.findViewById(R.id.side_drawer_item_detail_text);
        detail.setText(ClientPreferences.getLoginEmail(adapter.context));
        detail.setVisibility(View.VISIBLE);
        return view;
    }
}
