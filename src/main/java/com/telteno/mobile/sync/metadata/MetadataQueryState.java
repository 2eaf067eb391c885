package com.telteno.mobile.sync.metadata;

import android.database.sqlite.SQLiteDatabase;

/**
 * State of outdated metadata queries.
 * <p>
 * Holds the database to query, the listener that receives the query results
 * and the currently executing query task.
 */
public final class MetadataQueryState
{
  /**
   * Listener for results from outdated metadata queries.
   */
  final OutdatedQueryListener listener;

  /**
   * Currently executing query task. Must be stored to query state in order to
   * cancel the task.
   */
  OutdatedQueryTask outdatedQueryTask = null;

  /**
   * Percentage of files with up-to-date metadata, set by the last query.
   */
  static int progressPercent;

  /**
   * Queried on the OutdatedQueryTask background thread. progressPercent is static, so every
   * instance shares it.
   */
  final SQLiteDatabase database;

  /**
   * Creates the query state.
   */
  public MetadataQueryState(SQLiteDatabase database, OutdatedQueryListener worker)
  {
    super();
    this.database = database;
    this.listener = worker;
  }
}
