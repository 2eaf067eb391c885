package com.telteno.mobile.backend.command;

import android.os.Handler;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.backend.http.RequestListener;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Class responsible for file upload to server in chunks.
 * Method {@link #start(String, java.io.File, String, UploadListener)} starts new file upload.
 * Method {@link #cancel()} interrupts upload. File remains on server even it is not uploaded completely.
 */
public final class ChunkedUploader implements RequestListener
{
    /**
     * 1024 * 1024 bytes. Every chunk except the last has this size.
     */
    private static final long DEFAULT_CHUNK_SIZE = 1048576; // 1MB

    /**
     * Small delay between upload retries.
     */
    private static final long RETRY_DELAY = 60 * 1000L;

    /**
     * Number of upload retries.
     */
    private static final int RETRY_COUNT = 3;

    private final SessionWrapper session;
    private final RequestListener listener;
    private String uploadId;
    private long serverOffset;
    // number of bytes already uploaded to the server
    private long bytesSent;
    private long chunkSize;
    private long totalSize;
    private BackendRequest currentRequest;
    private PartialUploadRequest chunkRequest;
    private UploadStatusRequest statusRequest;
    private String uri;
    private File file;
    private String resumeToken;
    // whether upload status must be checked before continuing
    private boolean checkStatus;
    private UploadListener progressListener;
    private int retryCount;
    private int failureCount;
    private boolean retryAllowed;
    /**
     * A Handler built without a Looper binds to the constructing thread, so delayed retries run on
     * that thread.
     */
    private final Handler handler;
    private final Runnable retryTask;

    public ChunkedUploader(SessionWrapper session, RequestListener requestListener)
    {
        this.session = session;
        this.listener = requestListener;
        bytesSent = 0;
        currentRequest = null;
        resumeToken = null;
        checkStatus = false;
        progressListener = null;
        retryCount = 0;
        failureCount = 0;
        retryAllowed = false;
        handler = new Handler();
        // A single reusable task, so that cancel can remove it with removeCallbacks.
        retryTask = new UploadRetryTask(this);
    }

    /**
     * Start file uploading to specifies server location.
     *
     * @param location          path to upload.
     * @param file              file to upload
     * @param uploadId          upload id previously got from server.
     * @param listener          upload listener to receive progress notifications.
     */
    public final void start(String location,
                      File file,
                      String uploadId,  /* feature: support interrupted upload */
                      UploadListener listener) throws IOException
    {
        // Only one upload at a time: chunkRequest stays set until the upload succeeds, fails or is
        // cancelled.
        Assert.assertNull(chunkRequest);
        this.uri = location;
        this.file = file;
        this.uploadId = uploadId;  /* feature: support interrupted upload */
        resumeToken = null;
        retryCount = 0;
        // The length is read once, so chunk arithmetic never sees later changes to the file.
        totalSize = file.length();
        progressListener = listener;

        /* feature: support interrupted upload */
        checkStatus = uploadId!=null;

        // With a known uploadId, the first request asks the server how many bytes it holds instead
        // of sending data.
        proceedUpload();
    }

    /**
     * Returns This uploader upload session id
     * @return upload session id.
     */
    public final String getUploadId()
    {
        return uploadId;
    }

    /**
     * Cancel all pending requests and upload task.
     * Uploaded file is kept on server as partially uploaded.
     */
    public final void cancel()
    {
        if(handler != null && retryTask != null)
        {
            handler.removeCallbacks(retryTask);
        }

        if (currentRequest != null)
        {
            session.cancelRequest(currentRequest);
            currentRequest = null;
        }
        chunkRequest = null;

        // Progress is reset but uploadId is kept, so a later status request can still resume the
        // server-side upload.
        bytesSent = 0;

    }

    /**
     * Try to proceed upload. It either (re)starts file upload or continue interrupted upload.
     */
    final void proceedUpload()
    {
        Logger.logDebug("FsioUploader", "proceedUpload: upload id:"+uploadId+", check upload status:"+checkStatus);

        // upload must not be active at this moment. Check to recover from failure
        if(checkStatus==true && uploadId==null)
        {
            Logger.logWarning("FsioUploader", "check instructed, but id is null, bytes uploaded: "+bytesSent +", uri: "+uri );
            // Without an id the server cannot report progress, so the upload restarts from byte
            // zero.
            bytesSent = 0;
            checkStatus = false;
        }

        // if upload is interrupted, check status
        if (checkStatus && uploadId != null)
        {
            // The reply is handled in onRequestComplete, which takes bytesSent from the server and
            // clears checkStatus.
            statusRequest = new UploadStatusRequest(uploadId);
            currentRequest = statusRequest;
            session.sendRequest(statusRequest, this);
        }
        // check that we have data to send
        else if (bytesSent < totalSize || totalSize == 0)
        {
            if (bytesSent == 0 && resumeToken != null)
            {
                // reduce amount of data in chunk to resume token size
                chunkSize = Math.min(totalSize, 0/* resume token size in bytes */);
                Logger.logDebug("FsioUploader", "first chunk size: "+chunkSize);
            }
            else
            {
                // For example, with 2,500,000 bytes in total and 2,097,152 already sent,
                // beforeLast is 3,145,728, so the last chunk is 402,848 bytes.
                long beforeLast = bytesSent + DEFAULT_CHUNK_SIZE;
                if (beforeLast > totalSize)
                {
                    chunkSize = totalSize - bytesSent;
                }
                else
                {
                    chunkSize = DEFAULT_CHUNK_SIZE;
                }
            }

            // start offset and last byte offset of the chunk
            long offset = bytesSent;
            // length is the inclusive last byte offset. Offset 0 with a 1,048,576-byte chunk gives
            // 1,048,575. For an empty file, max keeps -1 at 0.
            long length = Math.max(chunkSize + offset - 1, 0);

            try
            {
                // chunkRequest identifies the data reply in onRequestComplete; currentRequest is
                // what cancel aborts.
                currentRequest = chunkRequest = new PartialUploadRequest( uploadId,
                                                 uri,
                                                 file,
                                                 offset,
                                                 length,
                                                 resumeToken,
                                                 progressListener);
                session.sendRequest(currentRequest, this);
            }
            catch (FileNotFoundException e)
            {
                // Nothing is sent and no listener is called from this branch.
                Logger.logError("FsioUploader", "File: "+file.getAbsolutePath()+" does not exist");
            }
        }
    }

    /**
     * Decides whether the upload is retried for the given error code.
     *
     * @param httpErrorCode fsio error code to check status of upload
     */
    private boolean shouldRetry(int httpErrorCode)
    {
        // Besides deciding, this sets uploadId, checkStatus and retryAllowed, which the callers
        // read next.
        boolean retry;
        switch (httpErrorCode)
        {
            /* critical error  - no retry */
            case 108:
            case 109:
            case 138:
            case 140:
                retry = false;
                break;
            case 115:
                // Forgets the server-side upload and gives up.
                uploadId = null;
                retry = false;
                break;
            case 117:
            case 118:
            case 133:
            case 135:
            case 141:
            case 148:
            case 1000:
            case 1003:
                retry = false;
                break;
            // upload has begun, but stopped for some reason
            case 119:
            case 120:
            case 123:
            case 1002:
                // Post-increment: counts 0, 1 and 2 retry, and the fourth such failure gives up.
                if(retryCount++<RETRY_COUNT)
                {
                    // With uploadId null and checkStatus set, proceedUpload takes its recovery
                    // branch and restarts from byte zero.
                    uploadId = null; // request status to proceed from the last point
                    retry = true;
                    checkStatus = true;
                    retryAllowed = true;
                }
                else
                {
                    retry = false;
                }
                break;
            // quota exceed
            case 125:
                // The quota flag is recorded on BackupService before giving up.
                BackupService.setQuotaExceeded(true);
                retry = false;
                break;
            case 149:
            case 153:
            case 1001:
            default:
                // Unlisted codes, including 0 when nothing was mapped, are retried through a
                // status check.
                retry = true; // treat as interrupted upload, get upload status, retry
                checkStatus = true;
                retryAllowed = true;
                break;
        }

        return retry;
    }

    @Override
    public final void onRequestComplete(BackendRequest request)
    {
        Assert.assertNotNull(request);

        // Cleared first so that cancel never targets a request that has already finished.
        currentRequest = null;

        if (request.isSuccessful())
        {
            boolean retry;
            if (request == statusRequest)
            {
                // The server's count replaces the local one, and the next chunk starts at that
                // offset.
                bytesSent = statusRequest.getUploadedBytes();
                statusRequest = null;
                checkStatus = false;
                retry = true;
            }
            else if (request == chunkRequest)
            {
                // The first chunk of a new upload returns the id used by later chunks and status
                // requests.
                if( uploadId == null)
                {
                    uploadId = chunkRequest.getUploadId();
                }
                // A successful chunk resets the count of consecutive failures.
                failureCount = 0;
                serverOffset = chunkRequest.getVersionId();

                // Advances by the planned chunk size, not by a size reported by the server.
                bytesSent += chunkSize;

                // finish when the whole file is uploaded or the server reports a duplicate
                if(bytesSent >= totalSize || chunkRequest.isDuplicate())
                {
                    listener.onRequestComplete(chunkRequest);
                    chunkRequest = null;
                    retry = false; /* upload finished */

                }
                else
                {
                    // make next request
                    retry = true;
                }
            }
            else
            {
                retry = true;
            }

            if (retry)
            {
                proceedUpload();
            }
        }
        else    // retry if possible or ask for help in helpless situation
        {
            IOException e = request.getFailure();
            boolean retry;

            // check and process BackendAPI exceptions
            if (e instanceof ErrorMapper)
            {
                ErrorMapper t = (ErrorMapper)e;
                // Assumes every failed request here is an FsioBackendCommand.
                ErrorCode errCode = ((FsioBackendCommand) request).getErrorCode();

                com.telteno.mobile.error.ErrorCode errorCode = ErrorMapper.mapError(t);

                int code = errCode.getCode();

                Logger.logDebug("FsioUploader", "FsioBackendException. Request failed. Error code: " + errorCode.ordinal() + " Description: " + errCode.getDescription() + " FSIO error code: " + code);


                retry = shouldRetry(code);
            }
            // check and process IO exceptions
            else
            {
                if (e instanceof HttpHostConnectException)
                {
                    // A failure to connect to the host is reported without any retry.
                    retry = false;
                }
                else
                {
                    ErrorCode code = ((FsioBackendCommand) request).getErrorCode();
                    String origStr = e.getMessage();
                    int httpErrorCode = 0;

                    // A backend error code takes precedence over parsing the status line.
                    if(code != null) {
                        httpErrorCode = code.getCode();
                    } else if(origStr != null) {
                        // check last response status code
                        if (origStr.startsWith("HTTP/1.1 404"))
                        {
                            httpErrorCode = 115;
                        }
                        else if(origStr.startsWith("HTTP/1.1 408"))
                        {
                            httpErrorCode = 120;
                        }
                        else if (origStr.startsWith("HTTP/1.1 408")) {
                            httpErrorCode = 153;
                        } else if (origStr.startsWith("HTTP/1.1 409")) {
                            httpErrorCode = 149;
                        }
                    }

                    // The exception type overrides both sources. A timeout gets limited retries,
                    // an unverified peer is retried, and other SSL or protocol errors and a
                    // missing file are not retried.
                    if (e instanceof SocketTimeoutException) {
                        httpErrorCode = 1002;
                    } else if (e instanceof SSLPeerUnverifiedException) {
                        httpErrorCode = 1001;
                    } else if (e instanceof SSLException || e instanceof ClientProtocolException) {
                        httpErrorCode = 1000;
                    } else if (e instanceof FileNotFoundException) {
                        httpErrorCode = 1003;
                    }

                    Logger.logDebug("FsioUploader", "IOException. Request failed. Description: " + origStr + " FSIO error code: " + httpErrorCode);

                    retry = shouldRetry(httpErrorCode);
                }
            }

            // failureCount is checked before it is incremented, so up to RETRY_COUNT + 1 (four)
            // consecutive failures are retried.
            if (retry && failureCount <= RETRY_COUNT)
            {
                failureCount++;

                if(retryAllowed==true && !OfflineState.isOffline())
                {
                    // A delayed retry is used only when shouldRetry permitted it and the device is
                    // online. Otherwise the upload resumes immediately.
                    retryAllowed = false;   // Allow retry only once per failure
                    handler.postDelayed(retryTask, RETRY_DELAY);
                }
                else
                {
                    proceedUpload();
                }
            }
            else
            {
                // The original failed request is passed on to the listener.
                chunkRequest = null;
                listener.onRequestComplete(request);
            }
        }
    }
}
