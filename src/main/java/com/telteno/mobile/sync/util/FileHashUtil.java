/*
 * Computes MD5 hex strings for a file's contents or for a string's bytes. md5File streams the file
 * through digestStream in 32 KB chunks, hex-encodes the digest with two digits per byte and logs
 * how long it took. It returns null when the digest cannot be created or the file cannot be read.
 */
package com.telteno.mobile.sync.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import junit.framework.Assert;

public final class FileHashUtil {

	private static byte[] digestStream(final FileInputStream fis, final MessageDigest digest) throws IOException {
		final int READ_BUFFER_SIZE = 32 * 1024;
		final byte[] readBuffer = new byte[READ_BUFFER_SIZE];
		int len = 0;
		// Loops until read returns -1, and reads of zero bytes are skipped rather than ending the
		// loop.
		do {
			len = fis.read(readBuffer);
			if (len > 0) {
				digest.update(readBuffer, 0, len);
			}
		} while (len != -1);

		return digest.digest();
	}

	public static String md5File(final String path) {
		byte[] hash = null;
		long start = System.currentTimeMillis();
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(path);
			try {
				hash = digestStream(fis, digest);
			} finally {
				// Closing in finally releases the file even when digesting throws.
				fis.close();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < hash.length; ++i) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps the zero pad:
			// byte 0x0A gives 266, which is "10a", which becomes "0a".
			builder.append(Integer.toString((hash[i] & 0xFF) + 0x100, 16).substring(1));
		}
		String hashString = builder.toString();

		long end = System.currentTimeMillis();
		Logger.logInfo("DURATION [" + path + "] : ", Long.toString(end - start) + " ms");

		return hashString;
	}

	public static String md5String (final String str) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");   
		}
		catch (NoSuchAlgorithmException e) {
			Logger.logDebug("HashUtil", "Exception while creating digest: " + e.getMessage());
		}

		String md5 = null;
		if (md == null) {
			Assert.fail("MD5 hash creation from String failed.");
		} else {
			md.update(str.getBytes());

			byte[] b = md.digest();
			StringBuffer buf = new StringBuffer(b.length * 2);
			for (int i = 0; i < b.length; i++) {
			    buf.append(Integer.toHexString(b[i] & 0xff));
			}
			md5 = buf.toString();
		}
		return md5;
	}
}
