/*
 * Obtains an authentication ticket by sending either a token request or a full login for the
 * stored user key, then passes the outcome to the base provider's listener. requestTicket must run
 * first, because it records the request context that onRequestComplete later fills with the user
 * identity after a successful login.
 */
package com.telteno.mobile.backend.command;

import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.BasicTicketProvider;
import com.telteno.mobile.backend.http.HttpClientManager;
import com.telteno.mobile.backend.http.RequestUrl;
import com.telteno.mobile.backend.http.TicketListener;

import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Requests ticket from the backend.
 */
public final class TicketProvider extends BasicTicketProvider
{
    private FsioRequestContext requestContext;
    private String user_key;

    /**
     * Constructs ticket provider, saves user key for future requests.
     *
     * @param user_key
     */
    public TicketProvider(String user_key)
    {
        Assert.assertNotNull(user_key);
        this.user_key = user_key;
    }

    /**
     * Request new ticket
     *
     * @param context
     * @param httpClient
     * @param listener  ticket callback listener.
     */
    @Override
    public final void requestTicket(RequestUrl context,
                                    HttpClientManager httpClient,
                                    TicketListener listener)
    {

        Assert.assertNotNull(context);
        Assert.assertNotNull(httpClient);
        Assert.assertNotNull(listener);

        LoginCommand command = null;
        /* requests ticket */
        FsioRequestContext new_context = (FsioRequestContext)context;
        // A non-persistent, ready context gets a TokenRequest, which the assignment shows is a
        // LoginCommand subtype; every other context performs a full LoginCommand.
        if(!new_context.isPersistent() && new_context.isReady())
        {
            command = new TokenRequest(user_key);
        }
        else
        {
            command = new LoginCommand(user_key);
        }
        requestContext = (FsioRequestContext)context;

        startRequest(command, context, httpClient, listener);
    }

    /**
     * Request finished handler.
     *
     * @param completedCommand completed BackendAPI request.
     */
    @Override
    public final void onRequestComplete(BackendRequest completedCommand)
    {
        // A failed login that carries a backend error code is reported directly through
        // onTicketFailed, with the code wrapped in ErrorMapper, and the base handler is skipped;
        // failures without a code go to the base class.
        if( !completedCommand.isSuccessful() &&
                (activeRequest instanceof LoginCommand) &&
                ((LoginCommand)activeRequest).getErrorCode() != null )
        {
            ErrorCode error = ((LoginCommand)activeRequest).getErrorCode();
            /* wrap error code into exception */
            listener.onTicketFailed(new ErrorMapper(error), activeRequest.getStatusCode());
            activeRequest = null;
        }
        else
        {
            // TokenRequest is also a LoginCommand, so a successful token request stores the user
            // identity too.
            if(completedCommand instanceof LoginCommand && completedCommand.isSuccessful())
            {
                if(requestContext == null)
                {
                    Logger.logWarning("FsioTicketProvider", "context null");
                }
                else
                {
                    String userIdentity = ((TicketResult) activeRequest.getResult()).getUserUuid();
                    requestContext.setPayload(userIdentity);
                }
            }

            // Runs for successes and for failures without an error code, after the payload has
            // been set.
            super.onRequestComplete(completedCommand);
        }
    }
}
