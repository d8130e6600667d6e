package app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Plays the Dart side: launches the manifest's launcher activity and calls its channel. */
class DartSide {
    val activity: MainActivity

    init {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
        activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    fun call(method: String, arguments: Any?): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, arguments), reply)
        return reply
    }

    /** Every answer the call got, in order: ("success", value), ("error", message) or ("notImplemented", null). */
    class Reply : MethodChannel.Result {
        val answers = mutableListOf<Pair<String, Any?>>()
        override fun success(result: Any?) { answers += "success" to result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error" to errorMessage }
        override fun notImplemented() { answers += "notImplemented" to null }
    }
}
