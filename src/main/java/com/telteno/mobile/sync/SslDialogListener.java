package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorReporter;

import java.util.Iterator;
import java.util.List;

final class SslDialogListener implements DialogInterface.OnClickListener
{
	final OperatorWebViewClient owner;
	final SslErrorHandler handler;
	
	SslDialogListener(OperatorWebViewClient owner, SslErrorHandler handler) {
		this.owner = owner;
		this.handler = handler;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int id)
	{
		final List pendingHandlers = (List)owner.pendingSslHandlers.remove(owner.certificateKey);

		// Check which button user clicked. If user selected YES save the
		// certificate to memory and continue; otherwise cancel the current
		// handler and remove all pending handlers.
		if (DialogInterface.BUTTON_POSITIVE == id) {
			if (owner.certificateKey.equals("")) { // no certificate key
				handler.proceed();
			} else { // user selected YES, certificate added to memory
				owner.acceptedCertificates.add(owner.certificateKey);
				final Iterator pendingIt = pendingHandlers.iterator();
				while (pendingIt.hasNext()) {
					final SslErrorHandler pendingHandler =
							(SslErrorHandler)pendingIt.next();
					pendingHandler.proceed();
				}
			}
		} else {
			if (owner.certificateKey.equals("")) { // no certificate key
				handler.cancel();
			} else {
				final Iterator pendingIt = pendingHandlers.iterator();
				while (pendingIt.hasNext()) {
					final SslErrorHandler pendingHandler =
							(SslErrorHandler)pendingIt.next();
					pendingHandler.cancel();
				}
			}

			ErrorReporter.report(ErrorClass.ERROR_CLASS_LOGIN_FAILED,
					new SyncErrorException(
							"User did not accept SSL certificate.",
							SyncErrorType.ACCESS_DENIED));
		}
	}
}
