/*
 * Shows a splash screen while the backend client is asked for identity provider login methods,
 * then moves on to OperatorLoginActivity once they arrive. onStart registers an error broadcast
 * receiver and starts the query with this activity as the listener, and onStop unregisters the
 * receiver, so each start and stop pair registers it once. The response callback gathers the
 * methods of all results into one array. It then either starts the login activity with that array
 * and finishes, or reports a login failure.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.backend.auth.IdPQueryListener;
import com.telteno.mobile.backend.oneid.IdPQueryResult;
import com.telteno.mobile.backend.oneid.OneidBackendException;
import com.telteno.mobile.backend.oneid.OneidError;
import com.telteno.mobile.backend.oneid.ProviderMethod;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;
import com.telteno.mobile.sync.util.Logger;

public class IdPQueryActivity extends FragmentActivity implements IdPQueryListener {

    /**
     * Created and registered in each onStart; onStop unregisters it.
     */
    private IdPErrorReceiver localBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.idpquery);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        localBroadcastReceiver = new IdPErrorReceiver(this);
        IntentFilter filter = new IntentFilter("com.telteno.mobile.sync.ERROR_BROADCAST");
        registerReceiver(localBroadcastReceiver, filter);
        
        Logger.logVerbose("IdPQueryActivity", "Calling OneID for IdPQuery...");
        ((SyncApplication) SyncApplication.getAppContext()).getBackendClient().startIdPQuery(this);
    }
    
    @Override
    public void onAttachedToWindow() {
        // Decode the splash background ourselves; decoding a large image may run out of memory.
        try {
        	// The window and the bitmap both use 32-bit ARGB with dithering. If decoding runs out
        	// of memory, the error is only logged and the default background stays.
        	getWindow().setFormat(PixelFormat.RGBA_8888);
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inDither = true;
        	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Resources res = getResources();
        	Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.splash_bg, options);
        	getWindow().setBackgroundDrawable(new BitmapDrawable(res, bitmap));
        } catch (OutOfMemoryError oome) {
            Logger.logDebug("IdPQueryActivity", "OutOfMemoryError while decoding splash screen background.");
        }
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onStop() {
        unregisterReceiver(localBroadcastReceiver);
        super.onStop();
    }

	@Override
	public final void onIdPQueryResponse(IdPQueryResult[] idpQueryResponses) {
		boolean continueFlow = false;
		Logger.logVerbose("IdPQueryActivity", "... OneID IdPQuery response got.");
		Intent intent = new Intent(this, OperatorLoginActivity.class);
		if (idpQueryResponses != null) {
			// A first pass counts the methods so the array has the exact size. Example: results
			// with 2 and 1 methods give a methodSum of 3, filled at indices 0 to 2 in response
			// order.
			int methodSum = 0;
			for (IdPQueryResult resp : idpQueryResponses) {
				methodSum += resp.getMethods().length;
			}
			int i = 0;
			ProviderMethod[] methods = new ProviderMethod[methodSum];
			for (IdPQueryResult resp : idpQueryResponses) {
				ProviderMethod[] partialArray = resp.getMethods();
				for (ProviderMethod method : partialArray) {
					methods[i] = method;
					i++;
				}
			}
			// Continues only when at least one method exists and the first one is non-null. A
			// non-null response with no methods falls through to the error report without the log
			// line.
			if (methodSum > 0 && methods[0] != null) {
				intent.putExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.PROXY_FLOW_AUTHORIZE", methods);
				// CLEAR_TOP removes activities above an existing login activity instead of
				// stacking a new one on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				continueFlow = true;
			}
		} else {
            Logger.logError("IdPQueryActivity", "OneID IdPQuery response was empty.");
		}

		if (continueFlow) {
			this.startActivity(intent);
			finish();
		} else {
			ErrorReporter.reportError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, new OneidBackendException("OneID IdPQuery response was empty.", OneidError.NO_LOGIN_OPTIONS_FROM_IDP_QUERY));
		}
	}
}
