/*
 * Wraps another transport so that concurrent or repeated requests with equal parameters share one
 * delegate call, keyed by the parameter map, until `clear` empties the cache.
 */
package ua.callatix.widget

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class CycleOperatorTransport(private val delegate: OperatorTransport) : OperatorTransport {
  private val requests = ConcurrentHashMap<Map<String, String>, FutureTask<String>>()

  fun clear() = requests.clear()

  // Requests with the same parameters share one delegate call until cleared.
  override fun request(parameters: Map<String, String>): String {
    // A task is built on every call, but it only runs if it wins `putIfAbsent`.
    val request = FutureTask<String> { delegate.request(parameters) }
    // Copying the parameters keeps the key stable if the caller later changes its map.
    val winner = requests.putIfAbsent(parameters.toMap(), request)
    val shared = if (winner == null) {
      // The winning caller runs the delegate on its own thread, while the others block in `get`.
      request.run()
      request
    } else winner
    return try {
      shared.get()
    } catch (error: ExecutionException) {
      // Failures are unwrapped to their cause. A failed task stays cached, so the same error is
      // rethrown until `clear` is called.
      throw error.cause ?: error
    }
  }
}
