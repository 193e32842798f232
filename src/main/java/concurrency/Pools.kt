/*
 * Thin helpers over kotlinx.coroutines for modules that launch blocking native work: a background
 * pool, a supervisor job, a scope over both, and a launch that hands back the job.
 */
package concurrency

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** A dispatcher that can be joined with other context elements. */
class Pool(private val dispatcher: CoroutineDispatcher) {
    fun combine(other: CoroutineContext): CoroutineContext = dispatcher + other
}

object Pools {
    /** For blocking work such as native calls and I/O. */
    val background = Pool(Dispatchers.IO)
}

/** A job whose children fail alone, without cancelling their siblings. */
fun supervisor(): CompletableJob = SupervisorJob()

fun scopeOf(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

fun CoroutineScope.launchTask(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block)
