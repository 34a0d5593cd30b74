/*
 * Checks that every activation entry point, synchronous and asynchronous, reports
 * FAILED_LICENSE_REFUSED and leaves the context not activated.
 */
package com.honeywell.license;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {
    /**
     * Passed to the forms that take a server; the error text of that form must name it.
     */
    private static final String SERVER = "https://licence.example/activate";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Any bytes do for the forms that take a data array, since each is expected to be refused.
     */
    private final byte[] blob = {1, 2, 3};

    @Test
    public void everySyncFormIsRefusedAndSetsLastError() {
        assertEquals(ActivationResult.FAILED_LICENSE_REFUSED, ActivationManager.activate(context, "KEY"));
        String keyError = ActivationManager.getLastErrorString(context);
        assertFalse(keyError.isEmpty());
        assertEquals(ActivationResult.FAILED_LICENSE_REFUSED, ActivationManager.activate(context, "KEY", SERVER, blob));
        assertTrue(ActivationManager.getLastErrorString(context).contains(SERVER));
        assertEquals(ActivationResult.FAILED_LICENSE_REFUSED, ActivationManager.activate(context, "KEY", blob));
        // consumeLicenseResponse returns the result's int value, not the enum.
        assertEquals(ActivationResult.FAILED_LICENSE_REFUSED.getValue(), ActivationManager.consumeLicenseResponse(context, "KEY", blob));
        assertFalse(ActivationManager.isActivated(context));
    }

    @Test
    public void everyAsyncFormCallsListenerWithRefusal() throws Exception {
        // A blocking queue lets the listener be called from another thread while the test waits on
        // it.
        BlockingQueue<ActivationResult> outcomes = new LinkedBlockingQueue<>();
        ActivationManager.activateAsync(context, "KEY", outcomes::add);
        ActivationManager.activateAsync(context, "KEY", SERVER, blob, outcomes::add);
        ActivationManager.activateAsync(context, "KEY", blob, outcomes::add);
        for (int i = 0; i < 3; i++)
            assertEquals(ActivationResult.FAILED_LICENSE_REFUSED, outcomes.poll(10, SECONDS));
        assertFalse(ActivationManager.isActivated(context));
    }
}
