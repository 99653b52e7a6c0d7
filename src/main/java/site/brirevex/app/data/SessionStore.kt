/*
 * Keeps session settings in a private SharedPreferences file and builds a Cookie request header
 * for the configured base URL. Each property reads and writes its own key, and setters use apply,
 * which writes to disk in the background. cookieHeader reads baseUrl and then asks the default
 * CookieHandler for cookies; it returns an empty header when no handler is set.
 */
package site.brirevex.app.data

import android.content.Context
import android.content.SharedPreferences
import java.net.CookieHandler
import java.net.CookieManager
import java.net.URI
import java.util.Locale

/**
 * Persists the base URL, token, CSRF value, country, pending PayPal order and guest key,
 * and builds the Cookie header from the default cookie handler.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("wr_mobile", Context.MODE_PRIVATE)

    /**
     * Falls back to DEFAULT_BASE when nothing is stored.
     */
    var baseUrl: String
        get() = prefs.getString("base", DEFAULT_BASE)?.trimEnd(*charArrayOf()) ?: DEFAULT_BASE
        set(value) {
            prefs.edit().putString("base", value.trimEnd(*charArrayOf())).apply()
        }
    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            prefs.edit().putString("token", value).apply()
        }

    /** CSRF token. */
    var csrf: String?
        get() = prefs.getString("", null)
        set(value) {
            prefs.edit().putString("", value).apply()
        }
    var country: String
        get() = prefs.getString("country", "") ?: ""
        set(value) {
            // Stored upper-cased; the getter returns an empty string when unset.
            prefs.edit().putString("country", value.uppercase()).apply()
        }

    var pendingPayPalOrder: String?
        get() = prefs.getString("paypal_order", null)
        set(value) {
            prefs.edit().putString("paypal_order", value).apply()
        }

    fun cookieHeader(): String {
        val handler = CookieHandler.getDefault() ?: return ""
        val base = baseUrl
        val uri = try {
            URI(base)
        } catch (e: Exception) {
            return ""
        }
        val urls = listOf(base, "$base/", "${uri.scheme}://${uri.authority}/",
            "${uri.scheme}://${uri.authority}${uri.path.orEmpty()}/").distinct()
        // Insertion-ordered set keeps the first-seen order and drops identical name=value pairs
        // found under several URLs.
        val names = LinkedHashSet<String>()
        for (url in urls) {
            try {
                // Each Cookie header value is split on semicolons, and only name=value fragments
                // are kept; a failing lookup is skipped so the other URLs are still checked.
                handler.get(URI(url), emptyMap()).get("Cookie")?.forEach {
                    it.split(";").map { p -> p.trim() }.filter { p -> p.contains("=") }.forEach(names::add)
                }
            } catch (_: Exception) {
            }
        }
        // A CookieManager's cookie store is also read directly for each candidate URL.
        val manager = handler as? CookieManager
        if (manager != null) {
            for (url in urls) {
                try {
                    for (cookie in manager.cookieStore.get(URI(url))) names += "${cookie.name}=${cookie.value}"
                } catch (_: Exception) {
                }
            }
        }
        return names.joinToString("; ")
    }

    /** Returns the stored guest key, or generates and stores a new one if the stored value doesn't match. */
    val guestKey: String
        get() {
            val current = prefs.getString("guest", null)?.lowercase().orEmpty()
            if (current.matches(Regex(""))) return current
            // A new key is a random UUID with hyphens removed (32 lowercase hex characters),
            // stored before it is returned.
            val next = java.util.UUID.randomUUID().toString().replace("-", "").lowercase()
            prefs.edit().putString("guest", next).apply()
            return next
        }

    companion object {
        const val DEFAULT_BASE = "https://service.example/stream"
        const val SESSION = "session"
    }
}
