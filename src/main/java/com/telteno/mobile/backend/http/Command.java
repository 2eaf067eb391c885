/*
 * Base for request commands that produce a TicketInfo: a subclass stores the value in result, and
 * getResult asserts it was set before returning it.
 */
package com.telteno.mobile.backend.http;

import junit.framework.Assert;

public abstract class Command extends UrlRequest {

  protected TicketInfo result;
  private int timeout;
  
  public TicketInfo getResult() {
    Assert.assertNotNull("Command failed or not executed yet", result);
    return result;
  }

  /**
   * Rejects zero and negative values through the assertion.
   */
  public final void setTimeout(int commandTimeout) {
    Assert.assertTrue(commandTimeout > 0);
    timeout = commandTimeout;
  }

  /**
   * Answers false to UrlRequest's retry query for every command.
   */
  @Override
  protected final boolean shouldRetry() {
    return false;
  }
}
