/*
 * Contract for channel handlers: each lists the method names it serves in routes and answers calls
 * through handleMethodCall.
 */
package app.media

import io.flutter.plugin.common.MethodChannel

interface MethodHandler {
    val routes: List<String>
    fun handleMethodCall(method: String, arguments: Any?, result: MethodChannel.Result)

    fun isRouteAllowed(method: String): Boolean {
        return routes.contains(method)
    }
}
