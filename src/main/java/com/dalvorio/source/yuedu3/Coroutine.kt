/*
 * Starts a block as a child of the given scope as soon as the object is built. Cancelling that
 * scope cancels the block. The Coroutine object itself exposes nothing further.
 */
package com.dalvorio.source.yuedu3

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A task that async starts at once in the given scope, running its block on the given context.
 */
class Coroutine<T> private constructor(scope: CoroutineScope, context: CoroutineContext, block: suspend CoroutineScope.() -> T) {

    init {
        // The launch happens in the constructor, so async has already started the work when it
        // returns.
        scope.launch(context) { block() }
    }

    companion object {
        fun <T> async(scope: CoroutineScope, context: CoroutineContext, block: suspend CoroutineScope.() -> T): Coroutine<T> =
            Coroutine(scope, context, block)
    }
}
