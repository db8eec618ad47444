// Stands in for the maker's coroutine scope for background jobs, written from its callers.
package com.galbevio.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Jobs launched here run on [dispatcher]; one failing job does not cancel the others. */
class AsyncJobScope(dispatcher: CoroutineDispatcher = Dispatchers.Default) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcher
}
