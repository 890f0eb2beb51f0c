package se.zalvanix.unified.start

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would (the Application, the lifecycle provider, the launcher activity)
 * and plays the Dart side from a JSON-lines file: {"method": ..., "arguments": {...}} is sent to
 * the channel, {"grant": [...]} / {"deny": [...]} answers the system permission dialog.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.file=start/example.jsonl
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val channelName = "plugins.flutter.io.methods/"

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "se.diggi.unified.androidx-startup")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get() as FlutterActivity
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        var seen = 0

        for (line in File(System.getProperty("start.file", "start/example.jsonl")).readLines()) {
            if (line.isBlank()) continue
            println("> $line")
            val json = JSONObject(line)
            val reply = when {
                json.has("grant") -> shadowOf(app).grantPermissions(*strings(json, "grant"))
                json.has("deny") -> shadowOf(app).denyPermissions(*strings(json, "deny"))
                else -> messenger.dartCall(channelName, json.getString("method"), json.optJSONObject("arguments"))
            }
            // Let the main looper and the app's worker threads do their part
            repeat(25) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idle()
            if (reply is BinaryMessenger.Reply) println("  reply: $reply")
            synchronized(messenger.sentToDart) {
                while (seen < messenger.sentToDart.size) {
                    val call = messenger.sentToDart[seen++]
                    println("  callback: ${call.method}(${call.arguments})")
                }
            }
        }
    }

    private fun strings(json: JSONObject, key: String): Array<String> {
        val array = json.getJSONArray(key)
        return Array(array.length()) { array.getString(it) }
    }
}
