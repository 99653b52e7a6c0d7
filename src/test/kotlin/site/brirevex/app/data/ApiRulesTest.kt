/*
 * Checks how Api and SessionStore read replies and build requests, using two kinds of server.
 * `answer()` starts an in-process JDK HttpServer that gives a fixed code and body on every path
 * and records the raw query. `withStub()` runs the Python stub server with flags by calling its
 * `before()` and `after()` directly. Both set `session.baseUrl`, so one SessionStore on the
 * Robolectric application is shared within a test. Every HttpServer is kept and stopped after the
 * test.
 */
package site.brirevex.app.data

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import site.brirevex.app.StubServer
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.InetSocketAddress
import java.net.URI

/** The rules Api and SessionStore apply to what the server sends and what they send it. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val session = SessionStore(RuntimeEnvironment.getApplication())
    private val servers = mutableListOf<HttpServer>()
    /**
     * The raw query of the latest request, compared by the CSRF test.
     */
    private var lastQuery: String? = null

    /** A server that answers every request with [body]: the replies the stand-in never gives. */
    private fun answer(code: Int, body: String) {
        // Port 0 takes a free port; backlog 0 leaves the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            lastQuery = ex.requestURI.rawQuery
            val bytes = body.toByteArray()
            // A length of -1 tells the JDK server to send no body, whereas 0 would mean a chunked
            // body of unknown length.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers += server
        // Uses the same `/stream` path shape as the stub's base.
        session.baseUrl = "http://127.0.0.1:${server.address.port}/stream"
    }

    /** Runs [block] with the session on a stand-in server started with [flags]. */
    private fun withStub(vararg flags: String, block: () -> Unit) {
        val stub = StubServer(*flags)
        // It is not a `@Rule` here, so `finally` must destroy the Python process even when an
        // assertion fails.
        stub.before()
        try {
            session.baseUrl = stub.base
            block()
        } finally {
            stub.after()
        }
    }

    @After fun stop() = servers.forEach { it.stop(0) }

    @Test fun repliesThatAreNotJsonBecomeReadableMessages() {
        for ((code, body, message) in listOf(
            Triple(404, "<html>Not Found</html>", "The phone API is not on this server yet. Trying website login."),
            Triple(200, "<!doctype html><p>Hello", "The server returned a web page instead of login data."),
            Triple(200, "", "Empty response from the server (200)."),
            Triple(200, "Database   is\ndown", "Database is down"),
            Triple(403, """{"error":"Use your Google account"}""", "This account uses Google. On the website open Account, set a password, then sign in here with email and that password."),
        )) {
            // Each pass repoints the session to a fresh server. For example, "Database   is\ndown"
            // comes back with its whitespace collapsed to "Database is down".
            answer(code, body)
            assertEquals(message, runCatching { Api(session).playlists() }.exceptionOrNull()?.message)
        }
    }

    @Test fun aGoogleAccountGetsThePasswordHint() {
        withStub {
            val message = runCatching { Api(session).login("ben@example.com", "x") }.exceptionOrNull()?.message
            assertTrue(message!!.startsWith("This account uses Google. On the website open Account"))
        }
    }

    @Test fun withoutThePhoneApiLoginAndHomeUseTheWebsite() {
        withStub("--no-mobile-api") {
            val api = Api(session)
            // Login through the website path must still return a token and store it, along with a
            // CSRF value.
            val (token, me) = api.login("ana@example.com", "ana-pass-1")
            assertEquals("ana@example.com", me.email)
            assertEquals(token, session.token)
            assertTrue(token.length > 10 && !session.csrf.isNullOrBlank())
            for (id in listOf(3, 5, 3)) api.recordPlay(id)
            val home = api.home()
            // Plays 3, 5, 3 give recent [3, 5], so the repeated play adds no second entry.
            assertEquals(listOf(3, 5), home.recent.map { it.id })
            assertEquals((10 downTo 3).toList(), home.newest.map { it.id })
            assertEquals("ana@example.com", home.me.email)
        }
    }

    @Test fun nullDatesReadAsMissing() {
        // JSON nulls must read as unverified and as no expiry date.
        answer(200, """{"user":{"name":"A","email_verified_at":null},"premium":true,"subscription_expires_at":null}""")
        val me = Api(session).me()
        assertFalse(me.verified)
        assertNull(me.expiresAt)
    }

    @Test fun songUrlsAreMadeAbsoluteEncodedAndCarryTheToken() {
        answer(200, """{"playlists":[{"id":1,"name":"P","songs":[
            {"id":7,"cover_url":"/stream/covers/a b.svg"},
            {"id":8,"cover_url":"covers/x.svg","audio_url":"http://cdn.example/a.mp3"},
            {"id":9,"cover_url":"http://img.example/c%20d.png","audio_url":"http://cdn.example/b.mp3?token=own"}]}]}""")
        session.token = "t"
        val base = session.baseUrl
        val songs = Api(session).playlists()[0].songs
        // "/stream/covers/a b.svg" becomes base + "/covers/a%20b.svg": `/stream` is not doubled
        // and the space is encoded, while the already encoded "%20" URL is kept as it is.
        assertEquals(listOf("$base/covers/a%20b.svg", "$base/covers/x.svg", "http://img.example/c%20d.png"), songs.map { it.coverUrl })
        // With no `audio_url`, the stream.php URL with the token is built; an absolute URL gains
        // `?token=t`, and a URL with its own token keeps it.
        assertEquals(listOf("$base/stream.php?id=7&token=t", "http://cdn.example/a.mp3?token=t", "http://cdn.example/b.mp3?token=own"), songs.map { it.audioUrl })
    }

    @Test fun writesCarryCsrfTokenGuestKeyAndCountry() {
        answer(200, """{"liked":1,"like_count":"2"}""")
        session.csrf = "c"
        session.token = "t"
        session.country = "id"
        // `"liked":1` reads as true and the string "2" as the count 2.
        assertEquals(true to 2, Api(session).toggleLike(1))
        // The country "id" is sent upper-cased, and `guest_key` is sent empty.
        assertEquals("action=toggle&csrf=c&token=t&guest_key=&country=ID", lastQuery)
        session.token = SessionStore.SESSION
        Api(session).toggleLike(1)
        // With the `SESSION` token, the `token` parameter is left out.
        assertEquals("action=toggle&csrf=c&guest_key=&country=ID", lastQuery)
    }

    @Test fun cookieHeaderJoinsTheCookiesOfTheBaseUrlOnce() {
        session.baseUrl = "http://127.0.0.1:9/stream"
        val jar = CookieManager()
        jar.cookieStore.add(URI("http://127.0.0.1:9/"), HttpCookie("SID", "s").apply { path = "/"; version = 0 })
        jar.cookieStore.add(URI("http://127.0.0.1:9/stream/"), HttpCookie("lang", "en").apply { path = "/stream"; version = 0 })
        CookieHandler.setDefault(jar)
        // Cookies stored on `/` and on `/stream` both match the base URL, and each appears once.
        assertEquals(setOf("SID=s", "lang=en"), session.cookieHeader().split("; ").toSet())
        assertEquals(2, session.cookieHeader().split("; ").size)
        CookieHandler.setDefault(null)
        // With no default CookieHandler, the header is empty.
        assertEquals("", session.cookieHeader())
    }
}
