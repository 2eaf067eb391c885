/*
 * Checks FileNameValidator.isValidFileName on one ordinary name and on names that must be refused:
 * an empty name, one of 33 characters, one holding a colon, one ending in a dot, and reserved
 * device names in either case, with or without an extension.
 */
package com.telteno.mobile.sync.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileNameValidatorTest {

	@Test
	public void namesFollowTheServerRules() {
		assertTrue(FileNameValidator.isValidFileName("holiday photos"));
		assertFalse(FileNameValidator.isValidFileName(""));
		assertFalse(FileNameValidator.isValidFileName("123456789012345678901234567890123"));
		assertFalse(FileNameValidator.isValidFileName("a:b"));
		assertFalse(FileNameValidator.isValidFileName("name."));
		assertFalse(FileNameValidator.isValidFileName("CON"));
		assertFalse(FileNameValidator.isValidFileName("lpt1.txt"));
	}
}
