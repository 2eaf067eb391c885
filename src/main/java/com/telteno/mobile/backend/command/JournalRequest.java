/*
 * Builds a GET for the content journal, a paged list of operations, and keeps the parsed
 * JournalResponse and the raw Date header of the reply. The query parameters set the page size,
 * the initial-sync flag, the journal id bounds, the type and related-object filters, and a long
 * fields list. That list names which attributes come back for each entry and for its related file,
 * folder, contact, message or device. Gzip is allowed for this response. Callers read getResponse
 * and getServerDate after the request has run; both stay null before then.
 */
package com.telteno.mobile.backend.command;

import android.text.TextUtils;

import com.telteno.mobile.backend.http.HttpMethod;
import com.telteno.mobile.backend.http.RequestUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** Scans operations occurred in a container. */
public final class JournalRequest extends FsioBackendCommandV2 {

    /**
     * Field paths are written with short prefixes and then rewritten. In the parenthesised block,
     * "items." becomes "items.related_file." first, then "folder_info." becomes
     * "items.related_folder.", so "items.name" ends as "items.related_file.name" and
     * "folder_info.key" ends as "items.related_folder.key". The order matters: replacing
     * "folder_info." first would make paths that the "items." replace then turns into
     * "items.related_file.related_folder.". The device replace binds only to its own literal, and
     * the contact, message and data_folder paths are appended unchanged.
     */
    private static final String ITEM_FIELDS =
            ("items.name,items.key,items.object_category,items.object_type,items.client_created_date,"
            + "items.server_created_date,items.client_modified_date,items.user_metadata,"
            + "items.shared,items.size,items.version_id,items.mime_type,items.appearance,"
            + "items.previews.format,items.previews.width,items.previews.height,items.previews.bitrate,"
            + "items.worker_statuses.file_type_status,items.worker_statuses.metadata_status,items.worker_statuses.thumbnail_status,items.worker_statuses.transcoding_video_status,"
            + "items.worker_statuses.transcoding_audio_status,items.worker_statuses.av_result,"
            // media metadata
            + "items.metadata.year,items.metadata.album,items.metadata.artist,items.metadata.author,"
            + "items.metadata.page_count,items.metadata.duration,"
            + "items.metadata.drm,items.metadata.dimension,items.metadata.title,"

            // folder metadata
            + "folder_info.name,folder_info.key,folder_info.object_category,"
            + "folder_info.object_type,folder_info.server_created_date,folder_info.user_metadata,"
            + "folder_info.shared")
                                .replace("items.", "items.related_file.")
                                .replace("folder_info.", "items.related_folder.")
            // contact, sms
            + ",items.related_contact,items.related_message,"
            // device
            + "device_info.name,device_info.key,device_info.type,device_info.metadata"
                                .replace("device_info.", "items.related_device.")
            + ",items.related_device.data_folder";

    /**
     * Top-level counters and per-entry journal fields come first, followed by the rewritten
     * related-object fields.
     */
    private static final String JOURNAL_FIELDS = "total,journal_max,count,"
            + "items.journal_id,items.operation,items.type,items.key,items.old_key," + ITEM_FIELDS;

    private JournalResponse response;
    private String serverDate;
    /**
     * A null bound leaves journal_id_gt or journal_id_lt out of the query.
     */
    private final Long fromId;
    private final Long toId;
    private List types;
    private List relatedObjects;
    private final boolean initialSync;

    /**
     * Creates a journal request.
     * @param skipEventsFrom 
     * @param skipEventsUntil 
     * @param initialSync 
     * @param types 
     * @param relatedObjects 
     */
    public JournalRequest(Long skipEventsFrom, Long skipEventsUntil, boolean initialSync, List types, List relatedObjects) {
        super(false, HttpMethod.GET, ApiScope.CONTENT, "content", "me", "journal");

        this.fromId = skipEventsFrom;
        this.toId = skipEventsUntil;
        this.initialSync = initialSync;
        this.types = types;
        this.relatedObjects = relatedObjects;
    }

    /**
     * The default constructor sends both bounds as 0 and no initial_sync flag. It sends no type or
     * related-object filters, because types and relatedObjects stay null.
     */
    public JournalRequest() {
        super(HttpMethod.GET, ApiScope.CONTENT, "content", "me", "journal");

        this.fromId = 0L;
        this.toId = 0L;
        this.initialSync = false;
    }

    @Override
    protected final List getQueryParams(RequestUrl url) { 
        List params = new ArrayList();

        // Each page asks for at most 200 entries.
        params.add(new BasicNameValuePair("limit", Integer.toString(200)));

        if (initialSync) {
            params.add(new BasicNameValuePair("initial_sync", "True"));
        }

        if (fromId != null) {
            params.add(new BasicNameValuePair("journal_id_gt", Long.toString(fromId)));
        }

        if (toId != null) {
            params.add(new BasicNameValuePair("journal_id_lt", Long.toString(toId)));
        }

        // Types and related objects are each joined by their toString values into one
        // comma-separated value; for example, ItemType.FILE and ItemType.FOLDER give
        // "file,folder".
        if (types != null && !types.isEmpty()) {
            params.add(new BasicNameValuePair("types", TextUtils.join(",", types)));
        }

        if (relatedObjects != null && !relatedObjects.isEmpty()) {
            params.add(new BasicNameValuePair("related_objects", TextUtils.join(",", relatedObjects)));
        }

        params.add(new BasicNameValuePair("fields", JOURNAL_FIELDS));

        return params;
    }

    @Override
    protected final void parseObject(JSONObject jobject) throws JSONException {
        response = new JournalResponse(jobject);
    }

    /**
     * 
     * @return response
     */
    public final JournalResponse getResponse() {
        return response;
    }

    @Override
    protected final boolean allowsGzip() {
        return true;
    }

    /**
     * The superclass handles the body first. The Date header is then stored as raw header text,
     * and serverDate stays null when the reply has none.
     */
    @Override
    protected final void parseResponse(HttpResponse response) throws IOException {
        super.parseResponse(response);

        for (Header header : response.getAllHeaders()) {
            if ("Date".equalsIgnoreCase(header.getName())) {
                serverDate = header.getValue();
                break;
            }
        }
    }

    public final String getServerDate() {
        return serverDate;
    }
}
