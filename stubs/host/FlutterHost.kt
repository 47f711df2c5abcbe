// Stand-in for the Flutter host app and engine: attaches the real PlatformPlugin to a Robolectric Activity and plays Dart's calls.
import android.app.Activity
import android.os.Looper
import com.melvanex.platform.PlatformPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Plays the file named by -Dcalls: per line `method {json args}`, `pause`, `resume` or `wait MS`
 * (blank lines and # comments skipped); prints each answer and each event.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHost {
    @Test
    fun play() {
        val file = File(requireNotNull(System.getProperty("calls")) { "give the calls file with -Dcalls=FILE" })
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { versionName = "1.0.0"; longVersionCode = 1 }
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val messenger = BinaryMessenger()
        val plugin = PlatformPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(controller.get()))
        for (name in listOf("purchases", "analytics")) messenger.listen("platform/$name", name, sink("platform/$name"))
        for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when (method) {
                "pause" -> controller.pause()
                "resume" -> controller.resume()
                "wait" -> idle(rest.toLong()) { false }
                else -> call(messenger, method, if (rest.isEmpty()) null else decode(JSONTokener(rest).nextValue()))
            }
            idle(0) { true }
        }
    }

    private fun call(messenger: BinaryMessenger, method: String, args: Any?) {
        var answer: String? = null
        messenger.invokeMethod("platform", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success: $result" }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answer = "error: $errorCode $errorMessage" }
            override fun notImplemented() { answer = "not implemented" }
        })
        idle(5000) { answer != null }
        println("$method -> ${answer ?: "no answer within 5000 ms"}")
    }

    private fun sink(channel: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) = println("event $channel: $event")
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = println("event $channel error: $errorCode $errorMessage")
        override fun endOfStream() = println("event $channel: end of stream")
    }

    /** Runs the main looper, its clock kept with real time, until done() or ms pass (at least once). */
    private fun idle(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        } while (System.currentTimeMillis() < end)
    }

    /** JSON as Flutter's codec gives it: maps → HashMap, lists → ArrayList, whole numbers → Integer/Long, null → null. */
    private fun decode(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> HashMap<String, Any?>().also { m -> v.keys().forEach { m[it] = decode(v.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until v.length()) l.add(decode(v.get(i))) }
        else -> v
    }
}
