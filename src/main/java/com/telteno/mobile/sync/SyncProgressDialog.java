package com.telteno.mobile.sync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Dialog box that is shown as a progress indicator.
 */
public class SyncProgressDialog extends DialogFragment {
	private Refreshable cancelCallback;

	/**
	 * Show progress dialog for a long-duration task
	 * 
	 * @param pActivity
	 * @param pTag
	 * @param pText
	 * @param pCancelCallback
	 *            Optional pCancelCallback object
	 */
	public static void showProgress(final FragmentActivity pActivity, final String pTag,
			String pText, Refreshable pCancelCallback) {
		showProgressInternal(pActivity, pTag, pText, pCancelCallback, true);
	}

	/**
	 * Show indeterminate progress dialog for a long-duration task
	 * 
	 * @param pActivity
	 * @param pTag
	 * @param pText
	 * @param pCancelCallback
	 *            Optional pCancelCallback object
	 */
	public static void showIndeterminateProgress(final FragmentActivity pActivity, final String pTag,
			String pText, Refreshable pCancelCallback) {
		showProgressInternal(pActivity, pTag, pText, pCancelCallback, true);
	}

	private static void showProgressInternal(final FragmentActivity pActivity, final String pTag,
			String pText, Refreshable pCancelCallback, boolean cancelable) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		Assert.assertNotNull(pText);
		// A finishing activity gets no new dialog, and any older one under the same tag is left in
		// place.
		if (!pActivity.isFinishing()) {
			// remove old dialog always
			dismissProgress(pActivity, pTag);
			FragmentManager fragmentManager = pActivity.getSupportFragmentManager();
			final FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.addToBackStack(null);
			Assert.assertNotNull(pText);
			SyncProgressDialog dialog = new SyncProgressDialog();
			dialog.setCancelable(cancelable);
			// The callback is held only in this field, not in the arguments. A dialog recreated by
			// the framework has no cancel callback, so onCancel then notifies nobody.
			dialog.cancelCallback = pCancelCallback;
			Bundle bundle = new Bundle();
			// This key must match the one read in onCreateDialog.
			bundle.putString(SyncProgressDialog.class.getSimpleName() + ".MESSAGE", pText);
			dialog.setArguments(bundle);
			// The activity may already be past onSaveInstanceState.
			try {
				dialog.show(ft, pTag);
			} catch (IllegalStateException e) {
				Logger.logError(SyncProgressDialog.class.getSimpleName(),
						"Could not show dialog, actvitiy is past onSaveInstanceState.");
			}
			fragmentManager.executePendingTransactions();
		} else {
			Logger.logError(SyncProgressDialog.class.getSimpleName(),
					"Activity is finishing, not showing the dialog.");
		}
	}

	/**
	 * Dismiss the progress dialog
	 * 
	 * @param pActivity
	 * @param pTag
	 */
	public static void dismissProgress(final FragmentActivity pActivity, final String pTag) {
		Assert.assertNotNull(pActivity);
		Assert.assertNotNull(pTag);
		try {
			FragmentManager fragmentManager = pActivity.getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(pTag);
			if (fragment != null) {
				DialogFragment df = (DialogFragment) fragment;
				df.dismiss();
				fragmentManager.executePendingTransactions();
			}
		} catch (IllegalStateException e) {
			Logger.logError(SyncProgressDialog.class.getSimpleName(), e.toString());
		}
	}

	/**
	 * Notifies the cancel callback, if one was given
	 */
	@Override
	public void onCancel(final DialogInterface pDialog) {
		if (this.cancelCallback != null) {
			this.cancelCallback.refresh();
		}
		super.onCancel(pDialog);
	}

	@Override
	public final Dialog onCreateDialog(final Bundle pSavedInstanceState) {
		Bundle args = getArguments();
		ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setCancelable(true);
		// Routes a cancel to this fragment's onCancel, which calls the cancel callback before the
		// superclass.
		pd.setOnCancelListener(this);
		pd.setMessage(args.getString(SyncProgressDialog.class.getSimpleName() + ".MESSAGE"));
		return pd;
	}
}
