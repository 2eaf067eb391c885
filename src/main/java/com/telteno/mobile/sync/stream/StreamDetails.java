package com.telteno.mobile.sync.stream;

import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for streaming details.
 *
 */

public abstract class StreamDetails {
    /**
     * Streaming type as configured.
     *
     */
    protected static final StreamType defaultType = StreamType.PROGRESSIVE;

    /**
     * Parses a list of stream details out of a JSON array.
     *
     * @param strmData array of stream objects
     * @return list of stream details. May be empty list if no valid
     * streams found.
     */
    public static List parseStreams(final JSONArray strmData) {
        // A new list is returned even for null or empty input, so callers never receive null.
        List streams = new ArrayList();
        if (strmData == null || strmData.length() == 0) {
            // streaming details missing
            return streams;
        }
        StreamDetails stream;
        for (int strmIdx = 0; strmIdx < strmData.length(); strmIdx++) {
            // Reset on each entry so that a rejected entry does not add the previous stream a
            // second time.
            stream = null;
            JSONObject streamObj = null;
            try {
                streamObj = strmData.getJSONObject(strmIdx);
                // A positive width marks a video stream; a missing or zero width falls through to
                // audio parsing.
                if (streamObj.optInt("width") > 0) {
                        // Video stream
                        try {
                            stream = new VideoStreamDetails(streamObj);
                        } catch (StreamParseException spe) {
                            Logger.logDebug("StreamDetails", "Video stream parsing failed: " + spe.getMessage());
                        }
                } else {
                    // Assume audio stream
                    try {
                        stream = new AudioStreamDetails(streamObj);
                    } catch (StreamParseException spe) {
                        Logger.logDebug("StreamDetails", "Audio stream parsing failed: " + spe.getMessage());
                    }
                }

                // Add stream to list
                if (stream != null) {
                    streams.add(stream);
                }

            } catch (JSONException jex) {
                // A malformed entry or a missing field skips only that entry, and parsing goes on
                // with the next index.
                Logger.logDebug("StreamDetails", jex.getMessage());
            }
        }
        return streams;
    }

    /**
     * @return url for streaming either from http or https domain, depending on
     * the configured stream type.
     */
    public abstract String getUrl();

}
