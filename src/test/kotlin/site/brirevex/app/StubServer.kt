package site.brirevex.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Starts stubs/server.py on a free loopback port for one test and points the app's base
 * preference at it. With [signIn] the app starts signed in as ana@example.com, whose playlist
 * "Mix" holds songs 1 and 2.
 */
class StubServer(private vararg val flags: String, private val signIn: Boolean = false) : ExternalResource() {
    private lateinit var process: Process
    lateinit var base: String

    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("wr_mobile", Context.MODE_PRIVATE)

    public override fun before() {
        // Each Robolectric test has a new Application: drop the singletons that hold the last one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Coil.reset()
        process = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "0") + flags)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        base = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim() + "/stream"
        prefs.edit().putString("base", base).commit()
        if (signIn) {
            val token = call("/api/mobile.php?action=login", JSONObject().put("email", "ana@example.com").put("password", "ana-pass-1")).getString("token")
            val id = call("/api/playlists.php?action=create&token=$token", JSONObject().put("name", "Mix")).getJSONObject("playlist").getInt("id")
            for (song in 1..2) call("/api/playlists.php?action=add&token=$token", JSONObject().put("id", id).put("song_id", song))
            prefs.edit().putString("token", token).commit()
        }
    }

    public override fun after() = process.destroy()

    /** A direct call to the stand-in, as the tests' own client (state checks, approving an order). */
    fun call(path: String, body: JSONObject? = null): JSONObject {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
        return JSONObject(stream.bufferedReader().readText())
    }

    fun state() = call("/test/state")
}

/** Waits for [done] while the main looper's clock runs (debounce, ticker) and the IO threads answer. */
fun ComposeTestRule.until(done: () -> Boolean) =
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }

/** Waits until some node shows [text]. */
fun ComposeTestRule.shows(text: String) = until { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the first node that shows [text]. */
fun ComposeTestRule.click(text: String) = onAllNodesWithText(text).onFirst().performClick()
