package com.telteno.mobile.backend.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telteno.mobile.backend.command.AccountRequest;
import com.telteno.mobile.backend.command.ChunkedUploader;
import com.telteno.mobile.backend.command.PartialUploadRequest;
import com.telteno.mobile.backend.command.UploadListener;
import com.telteno.mobile.backend.http.BackendRequest;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.TestServer;
import com.telteno.mobile.sync.TestSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests through SessionWrapper to the stub server; ChunkedUploader's chunks and resume. */
@RunWith(RobolectricTestRunner.class)
public class BackendSessionTest {
	private final BackendRequest[] done = new BackendRequest[1];

	private final UploadListener progressListener = new UploadListener() {
		@Override
		public void onProgress(long uploaded, long total) {
		}

		@Override
		public void onComplete() {
		}
	};

	private SessionWrapper session() {
		return ((SyncApplication) SyncApplication.getAppContext()).getBackendSession();
	}

	@Test
	public void sendRequestCallsListenerWithParsedResponse() throws Exception {
		TestServer.get().putFile("t4-session", "/me/files/devices/Web/a.jpg", new byte[1234]);
		// Sent before sign-in: held back until the OneID token is there.
		AccountRequest request = new AccountRequest();
		session().sendRequest(request, r -> done[0] = r);
		long end = System.currentTimeMillis() + 300;
		TestSession.waitFor(() -> System.currentTimeMillis() > end);
		assertNull(done[0]);
		TestSession.signIn("t4-session");
		assertTrue(TestSession.waitFor(() -> done[0] != null));
		assertSame(request, done[0]);
		assertTrue(request.isSuccessful());
		assertEquals(1234, request.getAccount().getUsage().getTotalBytes());
		assertTrue(request.getAccount().getUsage().getQuotaBytes() > 0);
	}

	@Test
	public void chunkedUploadResumesFromServerOffset() throws Exception {
		TestSession.signIn("t4-upload");
		byte[] bytes = new byte[2500000];
		new Random(4).nextBytes(bytes);
		File file = File.createTempFile("upload", ".bin");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		String path = "/devices/Web/big.bin";
		// The first 1 MB chunk is sent alone, as by an upload that was then interrupted.
		PartialUploadRequest first = new PartialUploadRequest(null, path, file, 0, 1048575, null, progressListener);
		session().sendRequest(first, r -> done[0] = r);
		assertTrue(TestSession.waitFor(() -> done[0] != null));
		assertTrue(first.isSuccessful());
		assertNull(TestServer.get().fileBytes("t4-upload", "/me/files" + path));

		// Resumed with the upload id: the server's byte count decides where the rest starts, so
		// a change to the part already sent does not reach the server.
		byte[] changed = bytes.clone();
		changed[0]++;
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(changed);
		}
		done[0] = null;
		ChunkedUploader uploader = new ChunkedUploader(session(), r -> done[0] = r);
		uploader.start(path, file, first.getUploadId(), progressListener);
		assertTrue(TestSession.waitFor(() -> done[0] != null));
		assertTrue(done[0].isSuccessful());
		assertTrue(Arrays.equals(bytes, TestServer.get().fileBytes("t4-upload", "/me/files" + path)));

		// An upload id the server does not know (code 115) ends the upload with the failure.
		done[0] = null;
		uploader = new ChunkedUploader(session(), r -> done[0] = r);
		uploader.start("/devices/Web/other.bin", file, "no-such-upload", progressListener);
		assertTrue(TestSession.waitFor(() -> done[0] != null));
		assertTrue(!done[0].isSuccessful());
		assertNull(uploader.getUploadId());
		assertNull(TestServer.get().fileBytes("t4-upload", "/me/files/devices/Web/other.bin"));
	}
}
