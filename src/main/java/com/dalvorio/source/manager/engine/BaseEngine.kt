/*
 * Runs suspend blocks by passing them to Coroutine.async, by default within this engine's scope
 * and on the IO dispatcher.
 */
package com.dalvorio.source.manager.engine

import com.dalvorio.source.yuedu3.Coroutine
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers

/**
 * Delegation to MainScope gives the engine a scope with a SupervisorJob and the Main dispatcher.
 */
class BaseEngine : CoroutineScope by MainScope() {

    fun <T> execute(
        scope: CoroutineScope = this,
        context: CoroutineContext = Dispatchers.IO,
        block: suspend CoroutineScope.() -> T
    ): Coroutine<T> = Coroutine.async(scope, context) { block() }

}
