/*
 * Checks that asking for the network before any listener was added cancels the request, with an
 * IllegalStateException as its cause.
 */
package app.net

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Alone in its JVM: the tracker fails for good. */
@RunWith(RobolectricTestRunner::class)
class NoListenerTest {
    @Test
    fun getNetworkFailsWithoutListener() {
        val failure = assertThrows(CancellationException::class.java) { runBlocking { NetworkHolder.getNetwork() } }
        // The tracker's own failure reaches the request as the cause of its cancellation.
        assertTrue(failure.cause is IllegalStateException)
    }
}
