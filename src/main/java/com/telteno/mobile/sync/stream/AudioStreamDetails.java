package com.telteno.mobile.sync.stream;

import com.telteno.mobile.sync.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains audio streaming details for one bit rate.
 *
 */
public final class AudioStreamDetails extends StreamDetails {

    private final String format;
    private final int bitrate;
    private final String url;

    /**
     * Tries to contstruct an AudioStreamDetails out of a JSON object.
     *
     * @param streamData stream JSON object
     * @throws StreamParseException if the object is not a usable audio stream
     * @throws JSONException on JSON parse errors.
     */
    public AudioStreamDetails(final JSONObject streamData)
        throws StreamParseException, JSONException {
        // getString throws JSONException when format or url is missing, so such objects never
        // reach the type checks and parseStreams skips them.
        this.format = streamData.getString("format");
        this.url = streamData.getString("url");

        // defaultType is fixed to PROGRESSIVE in StreamDetails, so only this branch applies as
        // configured; the other accepts only "live" formats with https urls.
        if (defaultType.equals(StreamType.PROGRESSIVE)) {
            if (!format.equalsIgnoreCase("progressive")) {
                throw new StreamParseException(
                    "Not a progressive audio stream object.");
            }
            // The scheme check is case-sensitive, and "https:" does not start with "http:", so
            // https urls are rejected here.
            if (!url.startsWith("http:")) {
                throw new StreamParseException(
                    "Progressive audio streaming possible only with http -urls.");
            }
        } else {
            if (!format.equalsIgnoreCase("live")) {
                throw new StreamParseException("Not a live audio stream object.");
            }

            if (!url.startsWith("https:")) {
                throw new StreamParseException(
                    "Live audio streaming possible only with https -urls.");
            }
        }
        // optInt gives 0 when bitrate is missing or not numeric, so such a stream still parses
        // with rate 0.
        this.bitrate = streamData.optInt("bitrate");
        Logger.logDebug("AudioStreamDetails", "Parsed audio stream with bit rate: " + bitrate + ", format: " + format);
    }

    /** {@inheritDoc} */
    @Override
    public final String getUrl() {
        return url;
    }

    /**
     * Select highest bit rate audio from a list of stream details.
     *
     * @param audioIter list of {@link StreamDetails}
     * @return AudioStreamDetails of the selected bit rate. If no audio stream
     * is found null is returned.
     */
    public static AudioStreamDetails selectHighestBitrate(List audioIter) {
        int highestBitrate = 0;
        AudioStreamDetails highestValidBitrate = null;

        Iterator iter = audioIter.iterator();
        while (iter.hasNext()) {
            // Every list element must be a StreamDetails or the cast throws; video entries are
            // skipped.
            StreamDetails stream = (StreamDetails) iter.next();
            if (stream instanceof AudioStreamDetails) {
                AudioStreamDetails audio = (AudioStreamDetails) stream;
                Logger.logDebug("AudioStreamDetails", "Audio stream candidate bit rate: " + audio.bitrate);
                // The null check lets the first audio stream win even at rate 0. Later ones
                // replace it only with a strictly higher rate, so on a tie the earlier entry
                // stays.
                if (highestValidBitrate == null
                    || audio.bitrate > highestBitrate) {
                    highestBitrate = audio.bitrate;
                    highestValidBitrate = audio;
                }
            }
        }

        if (highestValidBitrate != null) {
            Logger.logDebug("AudioStreamDetails", "Selected audio bit rate: " + highestValidBitrate.bitrate);
        }

        // null when the list holds no audio stream, including an empty list.
        return highestValidBitrate;
    }
}
