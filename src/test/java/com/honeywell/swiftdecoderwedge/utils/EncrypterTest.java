/*
 * Checks that Encrypter round-trips a value, and that clearing preferences leaves an earlier
 * ciphertext undecryptable while new values still encrypt and decrypt.
 */
package com.honeywell.swiftdecoderwedge.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives a working application Context on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class EncrypterTest {

    @Test
    public void roundTripThenClearedPreferencesMakeOldValueUndecryptable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String stored = Encrypter.encrypt("token-123", context);

        assertNotEquals("token-123", stored);
        assertEquals("token-123", Encrypter.decrypt(stored, context));

        ScannerConfig.clearPreferences(context);
        try {
            // The test passes if decrypt throws or returns other text. If it returns the
            // plaintext, assertNotEquals throws an AssertionError, which is an Error the catch
            // does not take, so the test fails.
            assertNotEquals("token-123", Encrypter.decrypt(stored, context));
        } catch (Exception expected) {
            // a new salt and IV: the old value no longer decrypts
        }
        assertEquals("token-123", Encrypter.decrypt(Encrypter.encrypt("token-123", context), context));
    }
}
