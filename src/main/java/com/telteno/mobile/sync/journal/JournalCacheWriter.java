package com.telteno.mobile.sync.journal;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.telteno.mobile.backend.command.ItemType2;
import com.telteno.mobile.backend.command.JournalEntry;
import com.telteno.mobile.backend.command.MediaItem;
import com.telteno.mobile.sync.cache.MediaDatabase;
import com.telteno.mobile.sync.util.ClientPreferences;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies one page of journal entries to the media cache in one transaction on a background
 * thread. The result reaches the listener on the UI thread. An AsyncTask runs only once, so each
 * page needs a new writer.
 */
public final class JournalCacheWriter extends AsyncTask<List, Void, Exception> {
    
    private final JournalCompletionListener callback;
    private final SQLiteDatabase database;
    
    private long revision;
    private boolean initialWrite = false;

    
    public JournalCacheWriter(JournalCompletionListener callback, SQLiteDatabase database) {
        this.callback = callback;
        this.database = database;
    }    

    /**
     * Initial pages are inserted as they are, without filtering against the cache.
     */
    public final void writeInitially(List journalItems, long latestId) {
        initialWrite  = true;
        write(journalItems, latestId);
    }
    
    public final void write(List journalItems, long latestId) {
        this.revision = latestId;
        this.execute(journalItems);
    }
    
    /**
     * Returns the entries to insert. It also deletes from the cache every key collected from
     * deletes, renames and newer updates. It must run inside the caller's transaction so those
     * deletes roll back on failure.
     */
    private static final List filter(SQLiteDatabase database, List list) throws IllegalStateException {
         // filter the actual requests
        // 1. collect deletes and updates to map
        // 2. collect creates and updates to actual call list
        // 3. compare call items with removems, if updateId is greater than existsUupdateId, add it to the real list
        
        List<JournalEntry> filteredUpdates = new ArrayList<JournalEntry>();
        
        // use key here, because removems may collide with path, oldPath is for renames only
        Map<String,JournalEntry> fullUpdate = new LinkedHashMap<String,JournalEntry>();    
        
        for (Iterator<JournalEntry> outerItemIterator = list.iterator(); outerItemIterator.hasNext();) {
            JournalEntry outerItem = outerItemIterator.next();

            List<JournalEntry> filtered = new ArrayList<JournalEntry>();
            switch (outerItem.operation) {
            case Delete:
                // deleting the root of this device aborts the update
                String deviceRoot = ClientPreferences.getDeviceRootPath();
                
                // Only a delete of this device's own root aborts. Deletes of other devices are
                // applied.
                boolean deviceRemoved = outerItem.type.equals(ItemType2.DEVICE) && outerItem.key.equals(deviceRoot);
                
                if (deviceRemoved) {
                    // cancel whole journal update, the transaction is not committed
                    throw new IllegalStateException("Device removed.");
                }
                
                // Deletes are only collected for removal; nothing is inserted for them.
                fullUpdate.put(outerItem.key, outerItem);
                
                break;
            
            case Create:
                filteredUpdates.add(outerItem);
                
                break;
            case Rename:
                // The old key is removed from the cache, and the entry is inserted under its new
                // key.
                fullUpdate.put(outerItem.oldKey, outerItem);
                filteredUpdates.add(outerItem);
                
                break;
            case Update: // update items
                
                // Device updates are applied without any version check.
                if (outerItem.type.equals(ItemType2.DEVICE)) {
                    
                    fullUpdate.put(outerItem.key, outerItem);
                    filteredUpdates.add(outerItem);
                } else {
                
                    MediaItem mi = MediaDatabase.getFileByPath(outerItem.key, database);   
                    
                    // not cached locally, add it
                    if (mi == null) {
                        filteredUpdates.add(outerItem);
                        
                        
                    // only copy over the server version, if it is greater
                    // than the current one
                    } else if (mi != null && mi.versionId < outerItem.versionId) {
                        fullUpdate.put(mi.path, outerItem);
                        filteredUpdates.add(outerItem);
                    } else {
                        Logger.logError("JournalCacheWriter", "Received update journal entry but local version ID is greater.");
                    }         
                }
                
                break;
            }
            
            // drop an earlier entry with the same key as this entry (or its old key)
            for (Iterator<JournalEntry> innerItemIterator = filteredUpdates.iterator(); innerItemIterator.hasNext();) {
                JournalEntry innerItem = innerItemIterator.next();

                // A later entry displaces an earlier one with the same key, or one whose key is
                // the later entry's old key. An entry never matches itself, since its journalId is
                // not less than its own. The break drops at most one earlier entry per pass.
                if ((innerItem.key.equals(outerItem.key) || innerItem.key.equals(outerItem.oldKey)) 
                    && 
                    innerItem.journalId < outerItem.journalId) {
                    filtered.add(innerItem);
                    break;
                }

            }

            // remove items that has the same path as this outerItem
            filteredUpdates.removeAll(filtered);
        }
        
        // remove the collected devices and files from the cache
        final Set<String> pathKeys = fullUpdate.keySet();
        // A key seen more than once keeps only its last entry. That entry's type decides between a
        // device delete and a file delete.
        for (Iterator<String> fitr = pathKeys.iterator(); fitr.hasNext();) {
            String path = fitr.next();
            JournalEntry op = fullUpdate.get(path);
            if (op.type.equals(ItemType2.DEVICE)) {
                MediaDatabase.deleteDevice(path, database);
            } else {
                MediaDatabase.deleteFile(path, database);
            }
        }

        return filteredUpdates;
    }    

    @Override
    protected final Exception doInBackground(List... arg0) {
        return applyJournal(arg0);
    }

    private Exception applyJournal(List... param) {
        Exception exception = null;
        
        // copy journal items
        database.beginTransaction();
        try {
            
            List list = null;
            
            // apply journal changes only if it was not just a plain copy
            if (!initialWrite) {
                // collect full update and simple update
                List journalItems = param[0];
                list = filter(database, journalItems);
            } else {
                list = param[0];
            }
            
            MediaDatabase.insertEntries(list, database);
            database.setTransactionSuccessful();

            // This is reached only when insertion succeeded, so a failed page leaves the stored
            // revision unchanged.
            ClientPreferences.setLastJournalRevision(revision);
            
        } catch (IllegalStateException e) {
            // The device-root abort from filter is returned like any other error. JournalUpdater
            // maps it to completion code 11.
            exception = e;
        } catch (Exception e) {
            exception = e;
        } finally {
            database.endTransaction();
        }        
 
        return exception;
    }    
    
    @Override
    protected final void onPostExecute(Exception ex) {
        super.onPostExecute(ex);
        if (ex == null) {
            callback.onSuccess();            
        } else {
            callback.onError(ex);
        }
    }
}
