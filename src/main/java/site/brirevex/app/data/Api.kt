/*
 * Wraps a JSON-over-HTTP backend for a music app: sign-in, home feed, song search, playlists,
 * likes, donations and play counts. Every call goes through request, which builds an
 * HttpURLConnection from the session's base URL, attaches guest key, country, cookie, CSRF and
 * bearer headers, and returns a JSONObject or throws ApiException. Several methods try one
 * endpoint or body format first and fall back to another when it throws. SessionStore is shared
 * mutable state: csrf and token are read when building requests and rewritten from /api/me.php
 * responses, which is why refreshCsrf runs before several writes. Parsing helpers map JSON rows to
 * Me, Song, Artist and Playlist, and song and artist URLs are made absolute against the base URL.
 */
package site.brirevex.app.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from pendingToken, all sign-in state lives in the SessionStore, so every instance sharing
 * a session sees the same csrf and token.
 */
class Api(private val session: SessionStore) {
  // Set by setToken for the next authenticated request only; the session is not touched.
  private var pendingToken: String? = null

  /**
   * The token is used and cleared by the next request made with auth true, ahead of session.token;
   * requests with auth false leave it pending.
   */
  fun setToken(token: String) {
    pendingToken = token
  }

  /**
   * Any exception from the mobile path, including network or JSON errors, leads to the website
   * attempt. The mobile message is used only when the website exception has no message of its own.
   */
  fun login(email: String, password: String): Pair<String, Me> {
    var lastMessage = "Could not sign in."
    try {
      return loginWithMobileApi(email, password)
    } catch (e: Exception) {
      lastMessage = e.message ?: lastMessage
    }
    try {
      return loginWithWebsite(email, password)
    } catch (e: Exception) {
      val message = e.message ?: lastMessage
      throw ApiException(message)
    }
  }

  /**
   * Credentials go as a JSON body with no bearer header. A missing token or me field makes
   * getString or getJSONObject throw, which login treats like any other failure.
   */
  private fun loginWithMobileApi(email: String, password: String): Pair<String, Me> {
    val json = request(
      "POST",
      "/api/mobile.php?action=login",
      JSONObject()
        .put("email", email)
        .put("password", password)
        .put("device", "Android"),
      auth = false
    )
    if (!json.optBoolean("ok", false)) {
      throw ApiException(loginHint(json.optString("error", "Could not sign in.")))
    }
    val token = json.getString("token")
    val me = json.getJSONObject("me")
    return token to parseMe(me)
  }

  /**
   * Order matters: the CSRF value is fetched and stored first, then the form login runs, then
   * /api/me.php is read again to confirm the account and pick up a token.
   */
  private fun loginWithWebsite(email: String, password: String): Pair<String, Me> {
    val csrf = request("GET", "/api/me.php", auth = false).optString("csrf")
    // Stored before the POST because request reads session.csrf for the X-CSRF header.
    session.csrf = csrf
    val json = request(
      "POST",
      "/login.php",
      formBody = listOf("csrf" to csrf, "email" to email, "password" to password),
      auth = false
    )
    if (!json.optBoolean("ok", false)) {
      throw ApiException(loginHint(json.optString("error", "Could not sign in.")))
    }

    val me = request("GET", "/api/me.php?mobile_token=1", auth = false)
    // ifBlank keeps the previous CSRF value when the response carries none.
    session.csrf = me.optString("csrf").ifBlank { session.csrf }
    val mobileToken = me.optString("token")
    if (mobileToken.isNotBlank()) {
      session.token = mobileToken
    }
    val parsed = parseMeFromWebsite(me)
    // A guest result or a blank email means the form post did not actually sign in, even though it
    // returned ok.
    if (parsed.guest || parsed.email.isBlank()) {
      throw ApiException("Sign in did not complete. Check email and password.")
    }
    // With no token the sentinel SessionStore.SESSION is returned; request, writePath,
    // jsonWithCsrf and withAbsolute all skip that value, so later calls rely on cookies alone.
    return mobileToken.ifBlank { SessionStore.SESSION } to parsed
  }

  /**
   * Any failure in the mobile request or its parsing falls back to websiteHome; errors there reach
   * the caller.
   */
  fun home(): HomeFeed {
    try {
      val json = request("GET", writePath("/api/mobile.php?action=home"))
      return HomeFeed(
        me = parseMe(json.optJSONObject("me") ?: JSONObject()),
        recent = parseSongs(json.optJSONArray("recent")).map { it.withAbsolute() },
        trending = parseSongs(json.optJSONArray("trending")).map { it.withAbsolute() },
        newest = parseSongs(json.optJSONArray("newest")).map { it.withAbsolute() },
        artists = parseArtists(json.optJSONArray("artists"))
      )
    } catch (_: Exception) {
      return websiteHome()
    }
  }

  /**
   * Runs up to four requests in order: me, discover, recent and batch. The first one also
   * refreshes csrf and token, so the later requests carry the new values in their headers.
   */
  private fun websiteHome(): HomeFeed {
    val me = request("GET", writePath("/api/me.php?mobile_token=1"))
    session.csrf = me.optString("csrf").ifBlank { session.csrf }
    me.optString("token").takeIf { it.isNotBlank() }?.let { session.token = it }
    val parsedMe = parseMeFromWebsite(me)

    val discover = request("GET", "/api/songs.php?action=discover")
    val trending = parseSongs(discover.optJSONArray("trending")).map { it.withAbsolute() }
    val newest = parseSongs(discover.optJSONArray("newest")).map { it.withAbsolute() }
    val artists = parseArtists(discover.optJSONArray("artists"))

    val recentJson = request("GET", "/api/songs.php?action=recent")
    // optInt gives 0 for non-numeric entries, which the filter drops. Example: [5, "x", 5, 9]
    // becomes 5, 0, 5, 9, then 5, 5, 9, then 5, 9; at most 12 ids are kept.
    val ids = buildList {
      val arr = recentJson.optJSONArray("song_ids")
      if (arr != null) {
        for (i in 0 until arr.length()) add(arr.optInt(i))
      }
    }.filter { it > 0 }.distinct().take(12)

    // With no ids the batch request is skipped entirely.
    val recent = if (ids.isEmpty()) {
      emptyList()
    } else {
      val batch = request("GET", "/api/songs.php?action=batch&ids=${ids.joinToString(",")}")
      parseSongs(batch.optJSONArray("songs")).map { it.withAbsolute() }
    }

    return HomeFeed(
      me = parsedMe,
      recent = recent,
      trending = trending,
      newest = newest,
      artists = artists
    )
  }

  /**
   * Blank filters are left out and the others are trimmed and form-encoded. For example, genre "
   * Gospel Rock " adds &category=Gospel+Rock. Page size is fixed at 30.
   */
  fun search(genre: String = "", artist: String = "", title: String = ""): SongSearch {
    val params = StringBuilder("/api/songs.php?action=list&kind=song&per_page=30")
    if (genre.isNotBlank()) {
      params.append("&category=").append(URLEncoder.encode(genre.trim(), "UTF-8"))
    }
    if (artist.isNotBlank()) {
      params.append("&artist=").append(URLEncoder.encode(artist.trim(), "UTF-8"))
    }
    if (title.isNotBlank()) {
      params.append("&title=").append(URLEncoder.encode(title.trim(), "UTF-8"))
    }
    val json = request("GET", params.toString())
    val filters = json.optJSONObject("filters")
    val categoriesArr = filters?.optJSONArray("categories")
    val categories = mutableListOf<String>()
    if (categoriesArr != null) {
      for (i in 0 until categoriesArr.length()) {
        val item = categoriesArr.optString(i).trim()
        if (item.isNotBlank()) categories.add(item)
      }
    }
    // The built-in SongSearch.genres come first and server categories follow. distinct keeps the
    // first occurrence and is case-sensitive.
    return SongSearch(
      songs = parseSongs(json.optJSONArray("songs")).map { it.withAbsolute() },
      categories = (SongSearch.genres + categories).distinct()
    )
  }

  /**
   * A missing playlists array yields an empty list. A non-object element makes getJSONObject
   * throw.
   */
  fun playlists(): List<Playlist> {
    val json = request("GET", "/api/playlists.php?action=list")
    val arr = json.optJSONArray("playlists") ?: JSONArray()
    return buildList {
      for (i in 0 until arr.length()) {
        val row = arr.getJSONObject(i)
        add(
          Playlist(
            id = row.optInt("id"),
            name = row.optString("name"),
            songs = parseSongs(row.optJSONArray("songs")).map { it.withAbsolute() }
          )
        )
      }
    }
  }

  /**
   * Any exception from the JSON attempt, including an HTTP error, retries the same endpoint as a
   * form post. A 200 response with an error key still throws. A missing playlist object gives id 0
   * and the trimmed name.
   */
  fun createPlaylist(name: String): Playlist {
    refreshCsrf()
    val cleanName = name.trim().ifBlank { "Untitled" }
    val json = try {
      request(
        "POST",
        writePath("/api/playlists.php?action=create"),
        jsonWithCsrf(JSONObject().put("name", cleanName))
      )
    } catch (_: Exception) {
      request(
        "POST",
        writePath("/api/playlists.php?action=create"),
        formBody = listOf("name" to cleanName, "csrf" to (session.csrf ?: ""))
      )
    }
    if (json.has("error")) throw ApiException(json.optString("error"))
    val playlist = json.optJSONObject("playlist") ?: JSONObject()
    return Playlist(
      id = playlist.optInt("id"),
      name = playlist.optString("name", cleanName),
      songs = parseSongs(playlist.optJSONArray("songs")).map { it.withAbsolute() }
    )
  }

  /**
   * The ApiException thrown inside the try is caught by the same catch, so a server-reported error
   * also falls through to rewriting the whole playlist.
   */
  fun addToPlaylist(playlistId: Int, songId: Int) {
    refreshCsrf()
    try {
      val json = request(
        "POST",
        writePath("/api/playlists.php?action=add"),
        jsonWithCsrf(JSONObject().put("id", playlistId).put("song_id", songId))
      )
      if (json.has("error")) throw ApiException(json.optString("error"))
      return
    } catch (_: Exception) {
      // Fall back to saving the full playlist
    }
    // If the playlist is not found, ids holds only songId.
    val playlist = playlists().find { it.id == playlistId }
    // Order is preserved. For example, songs [3, 7] with songId 7 stay [3, 7], and with songId 9
    // become [3, 7, 9].
    val ids = (playlist?.songs?.map { it.id }.orEmpty() + songId).distinct()
    val json = request(
      "POST",
      writePath("/api/playlists.php?action=save"),
      jsonWithCsrf(JSONObject().put("id", playlistId).put("song_ids", JSONArray(ids)))
    )
    if (json.has("error")) throw ApiException(json.optString("error"))
  }

  /**
   * Returns true if either liked or favorited is truthy by jsonBool's rules; the count is 0 when
   * absent.
   */
  fun toggleLike(songId: Int): Pair<Boolean, Int> {
    refreshCsrf()
    val json = request(
      "POST",
      writePath("/api/favorites.php?action=toggle"),
      jsonWithCsrf(JSONObject().put("id", songId))
    )
    if (json.has("error")) throw ApiException(json.optString("error"))
    return (json.jsonBool("liked") || json.jsonBool("favorited")) to json.optInt("like_count")
  }

  fun me(): Me = parseMeFromWebsite(request("GET", "/api/me.php"))

  /**
   * No refreshCsrf here, so the CSRF and token already in the session are used. Both the order id
   * and the approval URL must be non-blank.
   */
  fun startDonation(planKey: String): Pair<String, String> {
    val json = request(
      "POST",
      writePath("/api/mobile.php?action=donate_start"),
      jsonWithCsrf(JSONObject().put("plan", planKey))
    )
    if (!json.optBoolean("ok", false)) {
      throw ApiException(json.optString("error", "Could not start PayPal checkout."))
    }
    val orderId = json.optString("id")
    val approveUrl = json.optString("approve_url")
    if (orderId.isBlank() || approveUrl.isBlank()) {
      throw ApiException("PayPal did not return a checkout link.")
    }
    return orderId to approveUrl
  }

  /**
   * If the response has no me object, a second request is made through me().
   */
  fun captureDonation(orderId: String): Me {
    val json = request(
      "POST",
      writePath("/api/mobile.php?action=donate_capture"),
      jsonWithCsrf(JSONObject().put("order_id", orderId))
    )
    if (!json.optBoolean("ok", false)) {
      throw ApiException(json.optString("error", "Could not complete the donation."))
    }
    return json.optJSONObject("me")?.let { parseMe(it) } ?: me()
  }

  /**
   * Every failure is swallowed, so a lost play count never reaches the caller.
   */
  fun recordPlay(id: Int) {
    try {
      refreshCsrf()
      request(
        "POST",
        writePath("/api/songs.php?action=play"),
        jsonWithCsrf(JSONObject().put("id", id))
      )
    } catch (_: Exception) {
    }
  }

  /**
   * Relative paths are joined to the base URL's origin and path. For example, with base path /app,
   * "covers/a b.jpg" becomes /app/covers/a b.jpg, which encodes to /app/covers/a%20b.jpg. A path
   * already under /app is kept, and blank input returns "".
   */
  private fun absUrl(path: String): String {
    val trimmed = path.trim()
    if (trimmed.isEmpty()) return ""
    val base = URI(session.baseUrl)
    val origin = "${base.scheme}://${base.authority}"
    val basePath = (base.path ?: "").trimEnd('/')
    val absolute = when {
      trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true) -> trimmed
      else -> {
        val rawPath = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        val fullPath = when {
          // The "$basePath/" check stops /app from being prefixed twice, while a path like /appx
          // still gets the prefix.
          basePath.isNotEmpty() && (rawPath == basePath || rawPath.startsWith("$basePath/")) ->
            rawPath
          else -> basePath + rawPath
        }
        "$origin$fullPath"
      }
    }
    // Collapse a base path that got doubled
    val cleaned = if (basePath.isNotEmpty()) absolute.replace("$basePath$basePath/", "$basePath/") else absolute
    // Encoding runs last, after the base path has been joined and collapsed.
    return encodeHttpUrl(cleaned)
  }

  /**
   * Only path segments are encoded; the origin and the query string are left as they are. Segments
   * that already contain % are kept to avoid double encoding. URLEncoder's + for a space becomes
   * %20, so "a b" turns into "a%20b". Empty segments keep the slashes.
   */
  private fun encodeHttpUrl(url: String): String {
    val schemeEnd = url.indexOf("://")
    if (schemeEnd < 0) return url
    val pathStart = url.indexOf('/', schemeEnd + 3)
    if (pathStart < 0) return url
    val origin = url.substring(0, pathStart)
    val pathAndQuery = url.substring(pathStart)
    val queryIndex = pathAndQuery.indexOf('?')
    val pathPart = if (queryIndex >= 0) pathAndQuery.substring(0, queryIndex) else pathAndQuery
    val queryPart = if (queryIndex >= 0) pathAndQuery.substring(queryIndex) else ""
    val encodedPath = pathPart.split("/").joinToString("/") { segment ->
      if (segment.isEmpty() || segment.contains('%')) {
        segment
      } else {
        URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
      }
    }
    return origin + encodedPath + queryPart
  }

  /**
   * An audio URL starting with http is kept, with the token appended unless it already has one.
   * Otherwise stream.php?id=<id> is built; id 42 with token abc gives
   * …/stream.php?id=42&token=abc. A blank cover stays "".
   */
  private fun Song.withAbsolute(): Song {
    val token = session.token.orEmpty()
    val tokenParam = token.isNotEmpty() && token != SessionStore.SESSION
    val stream = if (audioUrl.startsWith("http")) {
      if (tokenParam && !audioUrl.contains("token=")) {
        val sep = if (audioUrl.contains("?")) "&" else "?"
        "$audioUrl${sep}token=$token"
      } else audioUrl
    } else {
      val base = absUrl("stream.php?id=$id")
      if (tokenParam) {
        val sep = if (base.contains("?")) "&" else "?"
        "$base${sep}token=$token"
      } else base
    }
    return copy(
      audioUrl = stream,
      coverUrl = absUrl(coverUrl)
    )
  }

  /**
   * Failures are ignored, so callers go on with the old CSRF and token. writePath sends the
   * current values with the request.
   */
  private fun refreshCsrf() {
    try {
      val me = request("GET", writePath("/api/me.php?mobile_token=1"))
      session.csrf = me.optString("csrf").ifBlank { session.csrf }
      me.optString("token").takeIf { it.isNotBlank() }?.let { session.token = it }
    } catch (_: Exception) {
    }
  }

  /**
   * Modifies and returns the same object. guest_key is always added; country is added only when it
   * is exactly two characters.
   */
  private fun jsonWithCsrf(obj: JSONObject): JSONObject = obj.apply {
    session.csrf?.takeIf { it.isNotBlank() }?.let { put("csrf", it) }
    session.token?.takeIf { it.isNotBlank() && it != SessionStore.SESSION }?.let { put("token", it) }
    put("guest_key", session.guestKey)
    val country = session.country
    if (country.length == 2) put("country", country)
  }

  /**
   * Appends csrf, token, guest_key and country in that order. guest_key is always added, so a ? is
   * present by then and country can use & directly. For example, /a?x=1 with guest key g and
   * country US gives /a?x=1&guest_key=g&country=US.
   */
  private fun writePath(path: String): String {
    var out = path
    val csrf = session.csrf.orEmpty()
    if (csrf.isNotBlank()) {
      val sep = if (out.contains("?")) "&" else "?"
      out += "${sep}csrf=" + URLEncoder.encode(csrf, "UTF-8")
    }
    val token = session.token.orEmpty()
    if (token.isNotBlank() && token != SessionStore.SESSION) {
      val sep = if (out.contains("?")) "&" else "?"
      out += "${sep}token=" + URLEncoder.encode(token, "UTF-8")
    }
    val sep = if (out.contains("?")) "&" else "?"
    out += "${sep}guest_key=" + URLEncoder.encode(session.guestKey, "UTF-8")
    val country = session.country
    if (country.length == 2) {
      out += "&country=" + URLEncoder.encode(country, "UTF-8")
    }
    return out
  }

  /**
   * Example values: "1" or "TRUE" give true, 2 gives true, "yes" gives false, and JSON null gives
   * false.
   */
  private fun JSONObject.jsonBool(key: String): Boolean = when {
    !has(key) || isNull(key) -> false
    else -> when (val value = get(key)) {
      is Boolean -> value
      is Number -> value.toInt() != 0
      is String -> value == "1" || value.equals("true", ignoreCase = true)
      else -> false
    }
  }

  /**
   * The URL is the plain string join of baseUrl and path. A status of 400 or above becomes an
   * ApiException, and the message goes through loginHint.
   */
  private fun request(
    method: String,
    path: String,
    jsonBody: JSONObject? = null,
    formBody: List<Pair<String, String>>? = null,
    auth: Boolean = true
  ): JSONObject {
    val url = URL(session.baseUrl + path)
    val conn = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = method
      connectTimeout = 20000
      readTimeout = 25000
      // POST redirects are not followed, so a redirect to a POST comes back with its own status
      // code and body.
      instanceFollowRedirects = method == "GET"
      setRequestProperty("Accept", "application/json")
      setRequestProperty("X-Requested-With", "XMLHttpRequest")
      setRequestProperty("User-Agent", "BrireVexID-Android")
      setRequestProperty("X-Guest-Key", session.guestKey)
      session.country.takeIf { it.length == 2 }?.let {
        setRequestProperty("X-App-Country", it)
      }
      session.cookieHeader().takeIf { it.isNotBlank() }?.let {
        setRequestProperty("Cookie", it)
      }
      session.csrf?.takeIf { it.isNotBlank() }?.let {
        setRequestProperty("X-CSRF", it)
      }
      if (auth) {
        // A pending token is used once and cleared before session.token is consulted.
        val token = pendingToken?.also { pendingToken = null } ?: session.token
        if (!token.isNullOrBlank() && token != SessionStore.SESSION) {
          setRequestProperty("Authorization", "Bearer $token")
        }
      }
    }
    // Headers, including Content-Type, must be set before conn.outputStream is opened, because
    // opening it connects.
    if (jsonBody != null) {
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      OutputStreamWriter(conn.outputStream).use { it.write(jsonBody.toString()) }
    } else if (formBody != null) {
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
      val body = formBody.joinToString("&") { (k, v) ->
        "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
      }
      OutputStreamWriter(conn.outputStream).use { it.write(body) }
    }
    val code = conn.responseCode
    // When errorStream is null, the code falls back to inputStream, which HttpURLConnection makes
    // throw for error statuses.
    val stream = if (code >= 400) conn.errorStream else null
    val text = (stream ?: conn.inputStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    // Parsing comes before the status check so an error body's error or message field can become
    // the exception text.
    val json = parseObject(text, code)
    if (code >= 400) {
      throw ApiException(
        loginHint(json.optString("error", json.optString("message", "Request failed ($code)."))))
    }
    return json
  }

  /**
   * A JSON array is wrapped as {"items": [...]}. Any other text throws. A 404 status, or text
   * starting with "File", gives the phone-API message; text starting with < gives the web-page
   * message; otherwise the first 80 characters are used, with whitespace collapsed.
   */
  private fun parseObject(text: String, code: Int): JSONObject {
    val trimmed = text.trim()
    return when {
      trimmed.startsWith("{") -> JSONObject(trimmed)
      trimmed.startsWith("[") -> JSONObject().put("items", JSONArray(trimmed))
      else -> {
        val short = trimmed.replace(Regex("\\s+"), " ").take(80)
        val message = when {
          code == 404 || short.startsWith("File", ignoreCase = true) ->
            "The phone API is not on this server yet. Trying website login."
          short.startsWith("<") ->
            "The server returned a web page instead of login data."
          short.isNotBlank() -> short
          else -> "Empty response from the server ($code)."
        }
        throw ApiException(message)
      }
    }
  }

  /**
   * Applied to every request error, not only login. Any message mentioning Google is replaced with
   * password-setup instructions.
   */
  private fun loginHint(error: String): String {
    val message = error.trim()
    return when {
      message.contains("Google", ignoreCase = true) ->
        "This account uses Google. On the website open Account, set a password, then sign in here with email and that password."
      else -> message
    }
  }

  /**
   * A nested me object is parsed when one of user, premium or plans is present; in every other
   * case obj itself is parsed.
   */
  private fun parseMeFromWebsite(obj: JSONObject): Me {
    if (!obj.has("user") && !obj.has("premium") && !obj.has("plans")) {
      return parseMe(obj)
    }
    if (obj.optJSONObject("me") != null) return parseMe(obj.getJSONObject("me"))
    return parseMe(obj)
  }

  /**
   * plan may be a string or a number: a blank string becomes null and a number becomes its text.
   * guest defaults to true when there is no user object. downloadLimit uses daily_download_limit
   * when it is above 0, otherwise download_limit.
   */
  private fun parseMe(obj: JSONObject): Me {
    val user = obj.optJSONObject("user")
    val plans = obj.optJSONArray("plans") ?: JSONArray()
    val planValue = obj.opt("plan")
    val planKey = when (planValue) {
      is String -> planValue.takeIf { it.isNotBlank() }
      null, JSONObject.NULL -> null
      else -> planValue.toString()
    }
    return Me(
      name = user?.optString("name").orEmpty(),
      email = user?.optString("email").orEmpty(),
      premium = obj.optBoolean("premium"),
      plan = planKey,
      expiresAt = obj.optString("subscription_expires_at").takeIf { it.isNotBlank() && !obj.isNull("subscription_expires_at") },
      downloadsLeft = obj.optInt("downloads_left"),
      downloadLimit = obj.optInt("daily_download_limit").takeIf { it > 0 }
        ?: obj.optInt("download_limit"),
      singLeft = if (obj.has("sing_left") && !obj.isNull("sing_left")) obj.optInt("sing_left") else null,
      singUnlimited = obj.optBoolean("sing_unlimited"),
      sermonAccess = obj.optBoolean("sermon_access"),
      guest = obj.optBoolean("guest", user == null),
      accountUrl = obj.optString("account_url"),
      donationsVisible = if (obj.has("donations_visible")) obj.optBoolean("donations_visible", true) else true,
      paypalReady = if (obj.has("paypal_ready")) obj.optBoolean("paypal_ready", true) else true,
      verified = user?.optBoolean("verified") == true || user?.isNull("email_verified_at") == false && user.optString("email_verified_at").isNotBlank(),
      plans = if (!obj.has("donations_visible") || obj.optBoolean("donations_visible", true)) {
        // Plans are listed only when donations_visible is missing or true. A non-object entry
        // makes getJSONObject throw.
        buildList {
          for (i in 0 until plans.length()) {
            val p = plans.getJSONObject(i)
            add(
              Plan(
                key = p.optString("key", p.optString("plan_key")),
                name = p.optString("name"),
                priceUsd = p.optDouble("price_usd"),
                durationMonths = p.optInt("duration_months"),
                dailyDownloadLimit = p.optInt("daily_download_limit"),
                supporter = p.optBoolean("supporter") || p.optInt("is_supporter") == 1
              )
            )
          }
        }
      } else {
        emptyList()
      }
    )
  }

  /**
   * URLs are left raw here; callers apply withAbsolute. A blank album becomes null, and a missing
   * or null duration becomes null. kind defaults to song.
   */
  private fun parseSongs(arr: JSONArray?): List<Song> {
    if (arr == null) return emptyList()
    return buildList {
      for (i in 0 until arr.length()) {
        val row = arr.getJSONObject(i)
        add(
          Song(
            id = row.optInt("id"),
            title = row.optString("title"),
            artist = row.optString("artist"),
            album = row.optString("album").takeIf { it.isNotBlank() },
            category = row.optString("category"),
            duration = if (row.has("duration") && !row.isNull("duration")) row.optInt("duration") else null,
            audioUrl = row.optString("audio_url"),
            coverUrl = row.optString("cover_url"),
            kind = row.optString("kind", "song"),
            liked = row.optBoolean("liked"),
            likeCount = row.optInt("like_count")
          )
        )
      }
    }
  }

  /**
   * Unlike songs, artist cover URLs are made absolute right here.
   */
  private fun parseArtists(arr: JSONArray?): List<Artist> {
    if (arr == null) return emptyList()
    return buildList {
      for (i in 0 until arr.length()) {
        val row = arr.getJSONObject(i)
        add(
          Artist(
            name = row.optString("name"),
            coverUrl = absUrl(row.optString("cover_url")),
            songId = row.optInt("song_id")
          )
        )
      }
    }
  }
}
