/*
 * Runs CacheJanitor.computeTrimTarget for the janitor's directory as a BackgroundTask. It then
 * writes the returned byte count into janitor.budget and clears janitor.harvesting, so the next
 * exhausted budget can start another harvest.
 */
package com.telteno.mobile.sync.thumbcache;

import com.telteno.mobile.sync.util.BackgroundTask;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

final class CacheHarvestTask extends BackgroundTask {

  final CacheJanitor janitor;
  
  CacheHarvestTask( final CacheJanitor cacheJanitor ) {
    this.janitor = cacheJanitor;
  }
  
  @Override
  protected final Object doInBackground( final Object[] params ) {
    Logger.logVerbose( CacheJanitor.LOG_TAG, "begin cache harvest" );
    long result = CacheJanitor.computeTrimTarget( janitor.dir );
    Logger.logVerbose( CacheJanitor.LOG_TAG, "end cache harvest" );
    return result;
  }
  
  @Override
  protected final void onPostExecute( final Object result ) {
    janitor.budget = ( ( Long )result ).longValue();
    Logger.logDebug( CacheJanitor.LOG_TAG, "onPostExecute, result: " + janitor.budget );
    // Holds because computeTrimTarget returns at least THUMBNAIL_SIZE_GUESSTIMATE.
    Assert.assertTrue( janitor.budget >= CacheJanitor.THUMBNAIL_SIZE_GUESSTIMATE );
    janitor.harvesting = false;
  }
}
