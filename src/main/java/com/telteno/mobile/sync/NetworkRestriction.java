/*
 * Network use is allowed, or blocked by disabled radio or roaming.
 */
package com.telteno.mobile.sync;

public enum NetworkRestriction
{
  ALLOW,
  RADIO_DISABLED,
  ROAMING_DISABLED;

  private NetworkRestriction() {}
}
