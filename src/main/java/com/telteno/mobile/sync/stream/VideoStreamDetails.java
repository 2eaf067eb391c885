package com.telteno.mobile.sync.stream;

import android.content.Context;
import android.util.DisplayMetrics;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains video streaming details for one video size.
 *
 */
public final class VideoStreamDetails extends StreamDetails {

    private final String format;
    private final int width;
    private final int height;
    private final String url;

    /**
     * Tries to contstruct an VideoStreamDetails out of a JSON object.
     *
     * @param streamData stream JSON object
     * @throws StreamParseException if the object is not a usable video stream
     * @throws JSONException on JSON parse errors.
     */
    public VideoStreamDetails(final JSONObject streamData)
        throws StreamParseException, JSONException {
        this.format = streamData.getString("format");
        this.url = streamData.getString("url");

        // As for audio, only the progressive branch applies while defaultType is PROGRESSIVE.
        if (defaultType.equals(StreamType.PROGRESSIVE)) {
            if (!format.equalsIgnoreCase("progressive")) {
                throw new StreamParseException(
                    "Not a progressive video stream object.");
            }
            if (!url.startsWith("http:")) {
                throw new StreamParseException(
                    "Progressive video streaming possible only with http -urls.");
            }
        } else {
            if (!format.equals("live")) {
                throw new StreamParseException("Not a live video stream object.");
            }

            if (!url.startsWith("https:")) {
                throw new StreamParseException(
                    "Live video streaming possible only with https -urls.");
            }
        }
        // Width and height are read after the type checks; if either is missing, getInt throws
        // JSONException and parseStreams drops the entry.
        this.width = streamData.getInt("width");
        this.height = streamData.getInt("height");
        Logger.logDebug("VideoStreamDetails", "Parsed video stream with resolution: w:" + width
            + ", h:" + height + ", f:" + format);

    }

    /** {@inheritDoc} */
    @Override
    public final String getUrl() {
        return url;
    }

    /**
     * @param other a resolution to compare to
     * @return True if resolution of this stream is more that the resolution
     * of another stream.
     */
    private boolean isLargerThan(final VideoStreamDetails other) {
        // Only the longer side is compared, so 1280x720 and 720x1280 are equal and neither counts
        // as larger.
        return Math.max(this.width, this.height)
            > Math.max(other.width, other.height);
    }

    /**
     * Select the best resolution video from a list of stream details.
     *
     * @param vDetails list of StreamDetails
     * @return VideoStreamDetails closest to the device resolution.
     * Note: currently returns highest resolution that fits device screen.
     * If all resolutions are higher than screen, the smallest is returned.
     * If no valid streams are supplied, returns null
     */
    public static VideoStreamDetails selectBestForDisplay(List vDetails) {
        VideoStreamDetails bestFit = null;
        VideoStreamDetails smallest = null;
        // The display is measured once per call, so the choice follows the orientation at that
        // moment.
        Context ctx = SyncApplication.getAppContext();
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        Logger.logDebug("VideoStreamDetails", "Device display size is w:" + displayMetrics.widthPixels + ", h:" + displayMetrics.heightPixels);
        Iterator vdIter = vDetails.iterator();

        while (vdIter.hasNext()) {
            VideoStreamDetails details;
            StreamDetails stream = (StreamDetails) vdIter.next();
            if (stream instanceof VideoStreamDetails) {
                details = (VideoStreamDetails) stream;
                Logger.logDebug("VideoStreamDetails", "Video stream candidate resolution: w:" + details.width + ", h:" + details.height);
                // A stream fits only if both sides fit the current display orientation: 1280x720
                // does not fit a 720x1280 portrait screen.
                if (details.width <= displayMetrics.widthPixels && details.height <= displayMetrics.heightPixels) {
                    // Only a strictly larger fit replaces the current one, so among equal sizes
                    // the first in the list stays.
                    if (bestFit == null || details.isLargerThan(bestFit)) {
                        bestFit = details;
                    }
                } else if (bestFit == null && (smallest == null || smallest.isLargerThan(details))) {
                    smallest = details;
                }
            }

        }
        if (bestFit == null) {
            if (smallest != null) {
                Logger.logDebug("VideoStreamDetails", "Trying smallest available video: w:" + smallest.width + ", h:" + smallest.height);
                bestFit = smallest;
            }
        } else {
            Logger.logDebug("VideoStreamDetails", "Selected video w: " + bestFit.width + ", h: " + bestFit.height);
        }
        // null only when the list holds no video stream.
        return bestFit;
    }

}
