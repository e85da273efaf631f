// The example host: plays the Flutter engine and the app's Dart side for BelreTorPlugin, under
// Robolectric. Run: mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.txt
package app.belretor

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The channel the app's Dart code calls. */
const val CHANNEL = "com.hdx.yyjsq/tencent_ad"

/** The engine and the Dart side: attaches the plugin, sends it calls and prints what comes back. */
class Host(withActivity: Boolean = true) : BinaryMessenger {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugin = BelreTorPlugin()
    /**
     * Keyed by channel name. setMessageHandler stores null as given, so a cleared channel reads
     * null and run's !! then throws.
     */
    val handlers = mutableMapOf<String, MethodCallHandler?>()
    /**
     * Passes this host as the messenger, so the plugin's channel registers its handler through
     * setMessageHandler and its events arrive through send.
     */
    private val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, this)
    /**
     * The lines printed by the current run call; they are cleared when the next run starts.
     */
    private val out = mutableListOf<String>()

    init {
        plugin.onAttachedToEngine(binding)
        // Without this step, calls that need an Activity are refused with NO_ACTIVITY until the
        // test attaches one itself.
        if (withActivity) plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    override fun setMessageHandler(channel: String, handler: MethodCallHandler?) {
        handlers[channel] = handler
    }

    /**
     * Events from the plugin's invokeMethod arrive here; a map argument prints through its
     * toString, as in {adUnitId=i}.
     */
    override fun send(channel: String, call: MethodCall) = say("event ${call.method} ${call.arguments}")

    private fun say(line: String) {
        println(line)
        out += line
    }

    /**
     * Runs one line of a calls file: `<method> <JSON arguments>`, `tap` or `close`; answers what it
     * printed. Unless [idle], what it queued on the main thread, such as an ad's load, waits.
     */
    fun run(line: String, idle: Boolean = true): List<String> {
        out.clear()
        val method = line.substringBefore(' ')
        // Tap clicks the TextView the stub SDK set as the dialog's content, and close cancels the
        // dialog, which the stub reports as a close. Both act on the most recent dialog and throw
        // a NullPointerException if none was shown.
        when (method) {
            "tap" -> ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
            "close" -> ShadowDialog.getLatestDialog().cancel()
            else -> {
                // With no space in the line, substringAfter falls back to "{}", so a bare name
                // such as isRewardAdReady sends an empty argument map.
                val json = JSONObject(line.substringAfter(' ', "{}"))
                // Values pass on as JSONObject parsed them, so {"appId": 5} hands the plugin a
                // number and not a String.
                handlers[CHANNEL]!!.onMethodCall(MethodCall(method, json.keys().asSequence().associateWith(json::get)), object : Result {
                    // Results are recorded as they come, so a synchronous answer lands in the same
                    // list as the events, in call order.
                    override fun success(result: Any?) = say("$method -> success $result")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        say("$method -> error $errorCode $errorMessage")
                    override fun notImplemented() = say("$method -> notImplemented")
                })
            }
        }
        // Runs what was posted to the main looper, such as the stub SDK's load answers. With
        // idle=false those run during a later run, after its clear, and so show up in that later
        // run's output.
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        // Returns a copy, so the next run's clear leaves the returned list unchanged.
        return out.toList()
    }

    fun stop() {
        // The activity is detached before the engine, the reverse of the attach order in init.
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // Sends android.util.Log output, such as the stub SDK's empty app id warning, to standard
        // output.
        ShadowLog.stream = System.out
        val host = Host()
        // The calls system property picks the file. Blank lines are skipped, and each remaining
        // line idles the looper after it runs.
        File(System.getProperty("calls") ?: "example/calls.txt").readLines().filter(String::isNotBlank).forEach { host.run(it) }
        host.stop()
    }
}
