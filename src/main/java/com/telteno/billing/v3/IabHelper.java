/*
 * Connects to the in-app billing service and to the purchase server, and reports each result to
 * UiCallback. startSetup binds the service, and the connection callback keeps it only when
 * isBillingSupported answers 0, so every later billing call depends on setup having succeeded.
 * Inventory queries, consumes, product-id queries and purchase verification run on new threads and
 * post their results through mainHandler. A purchase starts in launchPurchaseFlow and ends in
 * handleActivityResult; the two share purchasingItemType and request code 12345. dispose unbinds
 * and clears the service.
 */
package com.telteno.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Talks to the billing service (API v3) and to the purchase server. Slow work runs on a worker
 * thread; every UiCallback method is called on the main thread.
 */
final class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	private final UiCallback callback;
	private final PurchaseServerClient server;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	/**
	 * True while bindService has reported success; it guards unbindService in dispose and lets
	 * requestSetup bind again only after a dispose.
	 */
	private boolean bound;
	/**
	 * Non-null only after isBillingSupported answered 0; onServiceDisconnected and dispose clear
	 * it.
	 */
	private IInAppBillingService service;
	/**
	 * Item type of the purchase in flight, set by launchPurchaseFlow and read by
	 * handleActivityResult to build the Purchase.
	 */
	private String purchasingItemType;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			logDebug("Billing service connected");
			service = IInAppBillingService.Stub.asInterface(binder);
			int response = 3; // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
			try {
				if (service != null) {
					response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				}
			} catch (RemoteException e) {
				// A remote failure during the support check is reported as -1001; because it is
				// non-zero, the service is dropped below.
				response = -1001;
			}
			// Any non-zero answer leaves service null, so later queries and purchases report that
			// billing is not set up.
			if (response != 0) {
				service = null;
			}
			callback.onSetupFinished(new ErrorInfo(response, response == 0 ? "Setup successful." : "Billing service unavailable."));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			logDebug("Billing service disconnected");
			service = null;
		}
	};

	IabHelper(Context context, UiCallback callback, PurchaseServerClient server) {
		// Keeps the application context, not the one passed in, for binding, unbinding and
		// package-name lookups.
		this.context = context.getApplicationContext();
		this.callback = callback;
		this.server = server;
	}

	void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/** Binds the billing service; the result comes through onSetupFinished. */
	void startSetup() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage(context.getPackageName());
		// When bindService returns false, the failure is reported right away instead of waiting
		// for the connection callback.
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if (!bound) {
			callback.onSetupFinished(new ErrorInfo(3, "Billing service unavailable on device."));
		}
	}

	/** Binds the billing service again when it was disposed. */
	void requestSetup(String id) {
		logDebug("Setup requested: " + id);
		// Binds only when not already bound, so repeated requests do not create a second binding.
		if (!bound) {
			startSetup();
		}
	}

	void requestDispose(String id) {
		logDebug("Dispose requested: " + id);
		dispose();
	}

	void dispose() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
		// Cleared even when nothing was bound, so a disconnected service is not reused.
		service = null;
	}

	Map getProductDetails(String sku) {
		return server.getEntry(sku);
	}

	/** Asks the purchase server for the product ids. */
	void queryProductIds() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// ids stays null when the server throws, so the callback gets null ids together
				// with the failure.
				List ids = null;
				ErrorInfo result;
				try {
					ids = server.getProductIds();
					result = new ErrorInfo(0, "Products received.");
				} catch (PurchaseException e) {
					result = e.getError();
				}
				final ErrorInfo r = result;
				final List productIds = ids;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onProductQueryFinished(r, productIds);
					}
				});
			}
		}).start();
	}

	/** Reads the owned purchases and the details of the given products from the billing service. */
	void queryInventory(final List productIds) {
		// Reads service once on the calling thread; the worker uses this snapshot, so a later
		// dispose does not change which binder it calls.
		final IInAppBillingService billing = service;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				ErrorInfo result = new ErrorInfo(0, "Inventory refresh successful.");
				try {
					if (billing == null) {
						result = new ErrorInfo(-1011, "Billing service is not set up.");
					} else {
						// Sku details are queried only after the owned purchases succeeded, and
						// the first non-zero code becomes the result.
						int response = queryPurchases(billing, inventory);
						if (response == 0) {
							response = querySkuDetails(billing, inventory, productIds);
						}
						if (response != 0) {
							result = new ErrorInfo(response, "Error refreshing inventory.");
						}
					}
				} catch (RemoteException e) {
					result = new ErrorInfo(-1001, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new ErrorInfo(-1002, "Error parsing JSON response while refreshing inventory.");
				}
				final ErrorInfo r = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onQueryInventoryFinished(r, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(IInAppBillingService billing, Inventory inventory) throws RemoteException, JSONException {
		// Pages through owned purchases: a null token asks for the first page, and the loop ends
		// when the service returns no token or an empty one.
		String continueToken = null;
		do {
			Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != 0) {
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are paired by index; a later entry with the same sku
			// replaces the earlier one in purchaseMap.
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
				inventory.purchaseMap.put(purchase.sku, purchase);
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return 0;
	}

	private int querySkuDetails(IInAppBillingService billing, Inventory inventory, List productIds) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
		Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
		// Without DETAILS_LIST the bundle's code is returned, and a code of 0 becomes -1002, so a
		// missing list is never taken as success.
		if (!details.containsKey("DETAILS_LIST")) {
			int response = getResponseCode(details);
			return response != 0 ? response : -1002;
		}
		// skuMap is a LinkedHashMap, so getSkuDetailsList keeps the order in which the service
		// listed the details.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails sku = new SkuDetails(ITEM_TYPE_INAPP, json);
			inventory.skuMap.put(sku.getSku(), sku);
		}
		return 0;
	}

	/** Starts the billing service's purchase screen; its result comes to handleActivityResult. */
	void launchPurchaseFlow(Activity activity, String sku, String itemType, String payload) {
		ErrorInfo failure;
		try {
			if (service == null) {
				failure = new ErrorInfo(3, "Billing service is not set up.");
			} else {
				Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload);
				int response = getResponseCode(buyIntent);
				if (response == 0) {
					// Saved before the screen starts so handleActivityResult can give the
					// resulting Purchase its type.
					purchasingItemType = itemType;
					PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
					// Request code 12345 must match the check in handleActivityResult, which
					// ignores any other code.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 12345, new Intent(), 0, 0, 0);
					return;
				}
				logDebug("Unable to buy item, response: " + response);
				failure = new ErrorInfo(response, "Unable to buy item.");
			}
		} catch (IntentSender.SendIntentException e) {
			failure = new ErrorInfo(-1004, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new ErrorInfo(-1001, "Remote exception while starting purchase flow.");
		}
		// Every failure path ends here; the result is posted, so onPurchaseFinished runs on the
		// main thread in these cases too.
		postPurchaseFinished(failure, null);
	}

	/** Handles the purchase screen's result and has the purchase server verify a purchase. */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false tells the caller that the result does not belong to this purchase flow.
		if (requestCode != 12345) {
			return false;
		}
		if (data == null) {
			postPurchaseFinished(new ErrorInfo(-1002, "Null data in purchase result."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as 0 through getResponseCode.
		int response = getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && response == 0) {
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			final Purchase purchase;
			try {
				purchase = new Purchase(purchasingItemType, purchaseData, signature);
			} catch (JSONException | NullPointerException e) {
				postPurchaseFinished(new ErrorInfo(-1002, "Failed to parse purchase data."), null);
				return true;
			}
			// Called directly, before the server round trip that runs on the worker thread.
			callback.onVerifyAndProvisionStarted();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The purchase server call runs off the main thread, and both outcomes carry
					// the parsed purchase.
					boolean verified = server.verifyPurchase(purchaseData, signature);
					postPurchaseFinished(verified ? new ErrorInfo(0, "Success")
							: new ErrorInfo(-1003, "Purchase verification failed for sku " + purchase.sku), purchase);
				}
			}).start();
		} else if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK with a non-zero code passes the service's own code on to the callback.
			postPurchaseFinished(new ErrorInfo(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			postPurchaseFinished(new ErrorInfo(-1005, "User canceled."), null);
		} else {
			postPurchaseFinished(new ErrorInfo(-1006, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Consumes the given purchases in the billing service. */
	void consume(final List purchases) {
		// Same snapshot of service as in queryInventory.
		final IInAppBillingService billing = service;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ErrorInfo result = new ErrorInfo(0, "Successful consume.");
				try {
					for (Object o : purchases) {
						Purchase purchase = (Purchase) o;
						// Without a service, each purchase counts as code 3. The loop continues
						// after a failure, so the result names the last failing sku, and an empty
						// list reports success.
						int response = billing == null ? 3
								: billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
						if (response != 0) {
							result = new ErrorInfo(response, "Error consuming sku " + purchase.sku);
						}
					}
				} catch (RemoteException e) {
					// A remote exception stops the loop, so the purchases after it are not
					// consumed.
					result = new ErrorInfo(-1001, "Remote exception while consuming.");
				}
				final ErrorInfo r = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onConsumeFinished(r);
					}
				});
			}
		}).start();
	}

	private void postPurchaseFinished(final ErrorInfo result, final Purchase purchase) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onPurchaseFinished(result, purchase);
			}
		});
	}

	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// A Number is read as an int, a missing key counts as 0 (success) and any other type gives
		// -1002; for example, a Long 0 gives 0 and a String "0" gives -1002.
		return code instanceof Number ? ((Number) code).intValue() : (code == null ? 0 : -1002);
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Logger.debug(TAG, message);
		}
	}
}
