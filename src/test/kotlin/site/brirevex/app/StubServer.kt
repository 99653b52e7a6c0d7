package site.brirevex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts stubs/server.py on a free loopback port for one test and points the app's base
 * preference at it; with [signIn] the app starts signed in as that user (email to password).
 */
class StubServer(private vararg val flags: String, private val signIn: Pair<String, String>? = null) : ExternalResource() {
    private lateinit var process: Process
    lateinit var base: String

    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("wr_mobile", Context.MODE_PRIVATE)

    override fun before() {
        process = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "0") + flags)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        base = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim() + "/stream"
        prefs.edit().putString("base", base).commit()
        signIn?.let { (email, password) ->
            val r = call("/api/mobile.php?action=login", JSONObject().put("email", email).put("password", password))
            prefs.edit().putString("token", r.getString("token")).commit()
        }
    }

    override fun after() = process.destroy()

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
