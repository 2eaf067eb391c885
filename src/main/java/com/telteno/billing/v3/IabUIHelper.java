/*
 * Hosts an in-app purchase flow in a retained Fragment: beginPurchase asks the IabHelper for
 * product ids, and its callbacks then query inventory, consume leftover non-subscription
 * purchases, launch a purchase or ask the user to choose, and consume the result. The state field
 * gates each step, and the callbacks assert the state they expect. Dialogs and results go through
 * a PurchaseListener built from the class passed in the arguments. While paused, callbacks report
 * results through the listener or defer dialog work to flags that onResume acts on.
 */
package com.telteno.billing.v3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Fragment that drives the in-app purchase flow and reports its progress to a PurchaseListener.
 */
public class IabUIHelper extends Fragment implements UiCallback {

	private boolean loggingEnabled;
	private IabHelper iabHelper;
	private PurchaseListener listener;
	private String payload;
	/**
	 * Current step of the flow; changed only through setState so the listener sees each change,
	 * and saved by ordinal across recreation.
	 */
	private PurchaseState state;
	/**
	 * Set when verification starts; onResume shows dialog 4 and clears it.
	 */
	private boolean finalizeDialogPending;
	/**
	 * Set when a dialog should be dismissed while the fragment is paused; onResume dismisses it
	 * and clears the flag.
	 */
	private boolean pendingRemoveDialog;
	/**
	 * True between onResume and onPause; decides whether callbacks touch dialogs now or defer.
	 */
	private boolean resumed;
	
	private final String stateKey = "state";

	/**
	 * Always builds the JSON server client (type 2) with logging on; the keys written here must
	 * match those read back in onCreate().
	 */
	public static final IabUIHelper newInstance(String purchaseUrl, String appId, String payload, Class purchaseFinisher, String oneidToken) {
		IabUIHelper purchaseHelper = new IabUIHelper();
		Bundle args = new Bundle();
        args.putString("url", purchaseUrl);
		args.putInt("type", 2);
		args.putString("appid", appId);
        args.putString("payload", payload);
        args.putSerializable("observer", purchaseFinisher);
		args.putString("oneidtoken", oneidToken);
		args.putBoolean("enablellog", true);
		purchaseHelper.setArguments(args);
		return purchaseHelper;
	}
	
	public final void sendSetupRequest(String userId) {
		// Forwards only if onCreate has already built the helper; otherwise it just logs a
		// warning.
		if (iabHelper != null) {
			iabHelper.requestSetup(userId);
		} else {
			Logger.warn("IabUIHelper", "Iab is not yet initialized");
		}
	}

	public final void sendDisposeRequest(String userId) {
		if (iabHelper != null) {
			iabHelper.requestDispose(userId);
		} else {
			Logger.warn("IabUIHelper", "Iab is not yet created");
		}
	}

	public final void disposeHelper() {
		iabHelper.dispose();
	}

	/**
	* @return product details for the given key, or null if the helper is not created yet.
	*/
	public final Map getProductDetails(String state) {
		return iabHelper != null ? iabHelper.getProductDetails(state) : null;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the helper, listener and flow state across activity
		// recreation.
		setRetainInstance(true);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Log to a file when a log file exists in the external files dir
		File externalFilesDir = getActivity().getExternalFilesDir(null);
		// File logging turns on only when a file named log already exists in the external files
		// dir; with no such dir nothing is set.
		if (externalFilesDir != null) {
			File file = new File(externalFilesDir + "/log");
			if (file.exists()) {
				String filePath = file.getPath();
                Logger.setLogFile(filePath);
				Logger.debug(IabUIHelper.class.getSimpleName(), filePath);
			} else {
				Logger.debug(IabUIHelper.class.getSimpleName(), "File or crash logger not set.");
			}

			if (new File(externalFilesDir + "/log").exists()) {
                Logger.enableFileLog();
			}
		}
		
		loggingEnabled = getArguments().getBoolean("enablellog");
		logDebug("onCreate");

		@SuppressWarnings("unchecked")
		Class purchaseFinisher = (Class) getArguments().getSerializable("observer");
		try {
			// The observer class needs an accessible no-argument constructor; any failure creating
			// it is rethrown unchecked and aborts onCreate.
			listener = (PurchaseListener) purchaseFinisher.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		payload = getArguments().getString("payload");
		
		PurchaseServerClient purchaseServerClient = null;

		String purchaseUrl = getArguments().getString("url");
		int purchaseType = getArguments().getInt("type");
		String appId = getArguments().getString("appid");
		String oneidtoken = getArguments().getString("oneidtoken");
		
		// Type 1 builds a SimplePurchaseClient from the URL alone, type 2 the JSON client with app
		// id and token; newInstance always writes 2, and any other value throws.
		switch (purchaseType) {
			case 1:
				purchaseServerClient = new SimplePurchaseClient(purchaseUrl);
			break;
			
			case 2:
				purchaseServerClient = new JsonPurchaseServer(purchaseUrl, appId, oneidtoken);
			break;
			
			default:
				throw new RuntimeException("Purchase server type is not known: " + purchaseType);
		}
		// The helper gets this fragment as its UiCallback, so its results arrive in the
		// on...Finished methods below.
		iabHelper = new IabHelper(getActivity(), this, purchaseServerClient);
		iabHelper.enableDebugLogging(loggingEnabled);
		iabHelper.startSetup();
		
		if (savedInstanceState != null) {
			// The ordinal saved by onSaveInstanceState is mapped back through values(), so it
			// depends on the enum's declaration order. The dialog left by the interrupted step is
			// dismissed, and the flow restarts from IDLE.
			PurchaseState oldState = PurchaseState.values()[savedInstanceState.getInt(stateKey)];
			switch (oldState) {
				case IDLE:
				case QUERY_PRODUCT_IDS:
				case QUERY_SKUS:
				case PURCHASING:
				case VERIFYING:
				case CONSUMING:
					listener.dismissDialog(getActivity());
					break;

				case WAIT_USER_PRODUCT_PROMPT:
					listener.dismissProductDialog(getFragmentManager());
					break;

				default:
					break;
			}
		}
		
		setState(PurchaseState.IDLE);
	}

	/**
	* Starts the purchase process: product ids are queried from the purchase server,
	* then their SKUs, and the purchase is started or the user is asked to choose a product.
	*/
	public final void beginPurchase() {
		logDebug("start");
		
		// One purchase at a time: a call during any other step just logs.
		if (state != PurchaseState.IDLE) {
			Logger.error("IabUIHelper", "purchase is already in progress");
			
		} else {
			setState(PurchaseState.QUERY_PRODUCT_IDS);
			// Dialog 0 stays up through the queries until a later callback or onResume dismisses
			// it.
			listener.showDialog(0, getActivity());

			logDebug("Get products from IAPS server");
			iabHelper.queryProductIds();
		}
	}

	@Override
	public final void onSetupFinished(ErrorInfo result) {
		logDebug("Setup finished");

		result.isSuccess();
	}

	@Override
	public final void onProductQueryFinished(ErrorInfo result, List productIds) {
		logDebug("Product query finished: " + result + ", products " + productIds);
		Assert.assertTrue(state == PurchaseState.QUERY_PRODUCT_IDS);

		if (result.isFailure()) {
			setState(PurchaseState.IDLE);
			
			// While not resumed no dialog is touched; the dismissal is deferred to onResume() through
			// pendingRemoveDialog.
			if (resumed) {
				listener.dismissDialog(getActivity());
				listener.showDialog(1, getActivity());
			} else {
				pendingRemoveDialog = true;
			}
			
		} else {
			setState(PurchaseState.QUERY_SKUS);
			iabHelper.queryInventory(productIds);
		}
	}

	@Override
	public final void onQueryInventoryFinished(ErrorInfo result, Inventory inventory) {
		logDebug("Query inventory finished: " + result);
		Assert.assertTrue(state == PurchaseState.QUERY_SKUS);
		
		if (!result.isFailure()) {
			// Unconsumed in-app purchases are consumed before a new purchase is started.
			List incompleteList = new ArrayList();

			// Iterates a copy of the purchase map values, collecting every owned purchase whose
			// itemType is not subs.
			for (Purchase p : new ArrayList<Purchase>(inventory.purchaseMap.values())) {
				if (!p.itemType.equals("subs")) {
					incompleteList.add(p);
				}
			}
			
			if (incompleteList.size() > 0) {
				logDebug("We have inapp type purchases. Consuming it.");
				setState(PurchaseState.CONSUMING);
				// Consumption ends in onConsumeFinished, which returns to IDLE and reports the
				// result; no purchase is launched from this pass.
				iabHelper.consume(incompleteList);
				return;
			}
			
			// No old pending purchases, we're fine on progressing here.
			if (resumed) {
				listener.dismissDialog(getActivity());
			
				List list = inventory.getSkuDetailsList();
				// The SKU count picks the next step: none shows dialog 2 and goes idle, one
				// launches its purchase flow directly, more than one waits for selectProduct.
				if (list.size() == 0) {
					listener.showDialog(2, getActivity());
					setState(PurchaseState.IDLE);
					return;
				} else if (list.size() == 1) {
					setState(PurchaseState.PURCHASING);
					iabHelper.launchPurchaseFlow(getActivity(), ((SkuDetails) list.get(0)).getSku(), ((SkuDetails) list.get(0)).getType(), payload);
					return;
				} else { // ask user to select purchase
					setState(PurchaseState.WAIT_USER_PRODUCT_PROMPT);
					listener.askUserToChooseProduct(getFragmentManager(), inventory.getSkuDetailsList(), getTag());
					return;
				}
			} else {
				// While paused the found SKUs are dropped; the flow goes idle and the progress
				// dialog is dismissed on the next resume.
				pendingRemoveDialog = true; // when onResume called.
				setState(PurchaseState.IDLE);
				return;
			}
			
		} else {
			if (resumed) {
				listener.dismissDialog(getActivity());
				int resultCode = result.code;
				// Code -1003 maps to dialog 3, -1011 to dialog 5, any other code to dialog 1.
				if (resultCode == -1003) {
					listener.showDialog(3, getActivity());
				} else if (resultCode == -1011) {
					listener.showDialog(5, getActivity());
				} else {
					listener.showDialog(1, getActivity());
				}
				setState(PurchaseState.IDLE);
			} else {
				pendingRemoveDialog = true; // when onResume called.
				setState(PurchaseState.IDLE);
			}
		}
	}

	/**
	* Passes the activity result to the purchase flow.
	*
	* @return true if the result belongs to the purchase flow, otherwise false
	*/
	public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 12345 belongs to the purchase flow; outside PURCHASING it is still
		// reported as handled by returning true.
		if (requestCode == 12345) {
			if (state != PurchaseState.PURCHASING) {
				Logger.error("IabUIHelper", "onPurchaseActivityResult is called when purchase is not in progress");
				return true;
			} else {
				return iabHelper.handleActivityResult(requestCode, resultCode, data);
			}
			
		} else {
			return false;
		}
	}

	@Override
	public final void onPurchaseFinished(ErrorInfo result, Purchase purchase) {
		logDebug("Purchase finished: " + result + ", purchase: " + purchase);
		Assert.assertTrue(state == PurchaseState.PURCHASING || state == PurchaseState.VERIFYING);

		if (result.isFailure()) {
			// A dismissal is needed only if the flow had reached VERIFYING.
			if (state == PurchaseState.VERIFYING) {
				if (resumed) {
					listener.dismissDialog(getActivity());
				} else {
					pendingRemoveDialog = true;
				}
			}
			
			// When resumed each error shows a dialog, otherwise the listener gets a result code:
			// -1005 gives dialog 6 or result 4, -1003 dialog 3 or result 3, others dialog 1 or
			// result 2.
			switch (result.code) {
				case -1005: // if cancelled
					if (resumed) {
						listener.showDialog(6, getActivity());
					} else {
						listener.notifyResult(4);
					}
					break;
				case -1003:
					if (resumed) {
						listener.showDialog(3, getActivity());
					} else {
						listener.notifyResult(3);
					}
					break;
				default:
					if (resumed) {
						listener.showDialog(1, getActivity());
					} else {
						listener.notifyResult(2);
					}
				break;
			}
			setState(PurchaseState.IDLE);
		} else { // purchase succeeds
			// CONSUMING is set before either branch because onConsumeFinished asserts it,
			// including the direct call with code 0 made for subscriptions.
			setState(PurchaseState.CONSUMING);
			if (purchase != null && purchase.itemType.equals("subs")) {
				logDebug("Purchase type is subscription. Don't consume it.");
				onConsumeFinished(new ErrorInfo(0, "Don't consume 'subs' item."));
			} else {
				// start consuming
				logDebug("Purchase successful, start consumption");
				List purchases = new ArrayList();
				purchases.add(purchase);
				iabHelper.consume(purchases);
			}
		}
	}

	// Consuming is finished
	@Override
	public final void onConsumeFinished(ErrorInfo result) {
		logDebug("onConsumeFinished: " + result);
		Assert.assertTrue(state == PurchaseState.CONSUMING);

		setState(PurchaseState.IDLE);

		if (resumed) {
			listener.dismissDialog(getActivity());
		} else {
			logDebug("activity is on background, set mPendingRemoveDialog");
			pendingRemoveDialog = true;
		}

		// Code 0 is success: showPurchaseCompleted when resumed, notifyResult(1) when paused; any
		// other code gives dialog 1 or result 2.
		if (result.code == 0) {
			if (resumed) {
				listener.showPurchaseCompleted(getActivity());
			} else {
				listener.notifyResult(1);
			}
		} else {
			if (resumed) {
				listener.showDialog(1, getActivity());
			} else {
				listener.notifyResult(2);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		logDebug("onResume");
		resumed = true;
		
		// The finalize dialog is shown before any pending dismissal is carried out, and each flag
		// is cleared before it is acted on.
		if (finalizeDialogPending) {
			logDebug("ShowFinalizePurchaseDialog");
			finalizeDialogPending = false;
			listener.showDialog(4, getActivity());
		}

		if (pendingRemoveDialog) {
			logDebug("PendingRemoveDialog");
			pendingRemoveDialog = false;
			listener.dismissDialog(getActivity());
		}
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		logDebug("onPause");
		resumed = false;
	}

	// The finalize dialog is shown on the next resume.
	@Override
	public final void onVerifyAndProvisionStarted() {
		logDebug("onVerifyAndProvisionStarted");
		Assert.assertTrue(state == PurchaseState.PURCHASING);
		setState(PurchaseState.VERIFYING);
		// Dialog 4 is only shown from onResume(), even when resumed is already true here.
		finalizeDialogPending = true;
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Only the state ordinal is saved; onCreate reads it back to dismiss the matching dialog.
		outState.putInt(stateKey, state.ordinal());
	}
	
	/**
	* Starts the purchase of the product the user selected.
	*/
	public final void selectProduct(String sku, String rx) {
		logDebug("Product selected: " + sku);
		// Valid only after onQueryInventoryFinished offered several products; rx goes to
		// launchPurchaseFlow in the item-type position.
		Assert.assertTrue(state == PurchaseState.WAIT_USER_PRODUCT_PROMPT);
		setState(PurchaseState.PURCHASING);
		iabHelper.launchPurchaseFlow(getActivity(), sku, rx, payload);
	}

	private void setState(PurchaseState newState) {
		// The listener is notified on every call, even when the state does not change.
		state = newState;
		listener.onStateChanged(newState);
	}
	
	private void logDebug(String message) {
		if (loggingEnabled) {
            Logger.debug(IabUIHelper.class.getSimpleName(), message);
		}
	}
}
