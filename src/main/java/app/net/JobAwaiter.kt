/*
 * Suspends the caller until the owner job completes and ignores the scope it is given.
 */
package app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class JobAwaiter(private val owner: Job) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = owner.join()
}
