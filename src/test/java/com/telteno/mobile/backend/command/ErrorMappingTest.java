/*
 * Builds backend error codes with chosen reasons through the map helper and asserts the client
 * error each one yields. The cases cover the reason-dependent code 104, a group of codes that
 * share one client error, and codes that fall back to the default.
 */
package com.telteno.mobile.backend.command;

import static org.junit.Assert.assertEquals;

import com.telteno.mobile.error.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FSIO error codes and reasons to the client's error codes (ErrorMapper.mapError). */
@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {
	/**
	 * The backend ErrorCode is written out in full because the imported client enum takes the
	 * simple name. The message fields are fixed, so only the code, detail and error vary between
	 * cases.
	 */
	private static ErrorCode map(int code, String detail, String error) {
		return ErrorMapper.mapError(new ErrorMapper(
				new com.telteno.mobile.backend.command.ErrorCode(code, detail, "m", "s", error)));
	}

	@Test
	public void fsioCodesMapToClientErrors() {
		// 104: fatal only with no reason or an expired OneID token (either field, any case).
		assertEquals(ErrorCode.ERROR_FATAL_AUTHENTICATION_ERROR, map(104, "", ""));
		assertEquals(ErrorCode.ERROR_FATAL_AUTHENTICATION_ERROR, map(104, "", "AUTH_INVALID.ONEID_TOKEN_EXPIRED"));
		assertEquals(ErrorCode.ERROR_FATAL_AUTHENTICATION_ERROR, map(104, "auth_invalid.oneid_token_expired", ""));
		assertEquals(ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING, map(104, "", "auth_invalid.ticket"));
		assertEquals(ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING, map(109, "", ""));
		assertEquals(ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING, map(119, "", ""));
		assertEquals(ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING, map(128, "", ""));
		assertEquals(ErrorCode.ERROR_SYSTEM_TIME, map(145, "", ""));
		assertEquals(ErrorCode.ERROR_DEFAULT, map(115, "", ""));
		assertEquals(ErrorCode.ERROR_DEFAULT, map(125, "x", "y"));
	}
}
