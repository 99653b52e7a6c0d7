/*
 * Keeps one immutable UiState in a MutableStateFlow and replaces it through update calls, so
 * screens always read a whole snapshot. Backend work runs on the IO dispatcher inside
 * viewModelScope coroutines, and the results are written back into that state. ExoPlayer plays the
 * audio, and a 400 ms ticker copies its position, duration and playing flag into the state.
 * Playback starts with play, which fixes the queue and index, starts the foreground service and
 * calls load. next, prev and the end-of-track listener move the index and call load again.
 * Donations go through PayPal: startDonate stores a pending order id in the session, and
 * handlePaypalReturn or capturePendingDonation captures it.
 */
package site.brirevex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import site.brirevex.app.data.Api
import site.brirevex.app.data.ApiException
import site.brirevex.app.data.Me
import site.brirevex.app.data.Playlist
import site.brirevex.app.data.SessionStore
import site.brirevex.app.data.Song
import site.brirevex.app.player.PlaybackService
import java.util.Locale

/** Owns the UI state, backend calls, and the foreground audio player. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Holds the token, country, pending PayPal order id, base URL and cookie header that the
     * methods below read and write.
     */
    private val session = SessionStore(app)
    internal val api = Api(session)

    /**
     * The player's media source factory shares this factory, so the headers load sets here apply
     * to later audio requests. Redirects between http and https are followed.
     */
    private val http = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setUserAgent("BrireVexID-Android")
    private val player = ExoPlayer.Builder(app)
        .setMediaSourceFactory(DefaultMediaSourceFactory(http))
        .build()

    /**
     * The stored token decides the first loggedIn value, before any network call has run.
     */
    internal val _ui = MutableStateFlow(UiState(loggedIn = session.token != null))
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    /**
     * Null when the queue is empty or the index is past its end. For example, index 3 in a
     * three-song queue gives null.
     */
    val current: Song? get() = _ui.value.queue.getOrNull(_ui.value.index)

    /**
     * The position poller started by tick; onCleared cancels it.
     */
    private var ticker: Job? = null
    private var sleepTimer: CountDownTimer? = null
    /**
     * The pending search, kept so a newer search can cancel it before it starts.
     */
    private var searchJob: Job? = null

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Pushes play/pause changes at once instead of waiting for the next ticker pass.
                _ui.update { it.copy(playing = isPlaying) }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Advance to the next track when one finishes.
                if (playbackState == Player.STATE_ENDED) next()
            }
        })
        // Runs synchronously, so session.country is set before the first refresh coroutine starts.
        detectCountry()
        refresh()
        tick()
    }

    // ---- Auth / session ----

    private fun detectCountry() {
        // Any failure, including the system service cast, leaves session.country unchanged.
        try {
            val tm = getApplication<Application>().getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager
            // Network country first, then SIM, then locale; the first value that is two letters
            // after trimming wins. For example, network "" and SIM "gb" give "GB".
            val code = listOf(tm.networkCountryIso, tm.simCountryIso, Locale.getDefault().country)
                .map { it.orEmpty().trim().uppercase(Locale.US) }
                .firstOrNull { it.length == 2 }
            // code is null when none of the three sources yields two letters.
            if (!code.isNullOrBlank()) session.country = code
        } catch (e: Exception) {
        }
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            _ui.update { it.copy(message = null, loading = true) }
            try {
                // The token goes into api before me() so that request is authenticated.
                // session.token is stored only after both calls succeed.
                val (token, me) = withContext(Dispatchers.IO) {
                    val r = api.login(email, password)
                    api.setToken(r.first)
                    r.first to api.me()
                }
                session.token = token
                _ui.update { it.copy(loggedIn = true, loading = false, me = me) }
                // Reloads home and playlists for the new account.
                refresh()
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, message = e.message ?: "Sign in failed.") }
            }
        }
    }

    fun startDonate(planKey: String, openCheckout: (String) -> Unit) {
        // A blank plan key does nothing; no state changes.
        if (planKey.isBlank()) return
        viewModelScope.launch {
            // donatingPlan marks which plan is in progress until success, failure or cancellation
            // clears it.
            _ui.update { it.copy(loading = true, message = null, donatingPlan = planKey) }
            try {
                val (orderId, url) = withContext(Dispatchers.IO) { api.startDonation(planKey) }
                // Stored before checkout opens so a return link without a token can fall back to
                // it.
                session.pendingPayPalOrder = orderId
                _ui.update { it.copy(loading = false) }
                // Runs on viewModelScope's main dispatcher, after the loading flag is cleared.
                openCheckout(url)
            } catch (e: Exception) {
                session.pendingPayPalOrder = null
                _ui.update {
                    it.copy(loading = false, message = e.message ?: "Could not open PayPal.", donatingPlan = null)
                }
            }
        }
    }

    fun handlePaypalReturn(uri: Uri?) {
        // Only return URIs whose host is "paypal" are handled; anything else is ignored.
        if (uri == null || uri.host != "paypal") return
        val status = uri.getQueryParameter("status").orEmpty()
        val token = uri.getQueryParameter("token").orEmpty().ifBlank {
            session.pendingPayPalOrder.orEmpty()
        }
        // Cancellation is checked before the token, case-insensitively, and it also drops the
        // pending order.
        if (status.equals("cancelled", ignoreCase = true)) {
            session.pendingPayPalOrder = null
            _ui.update {
                it.copy(loading = false, message = "Payment was cancelled. Nothing was charged.", donatingPlan = null)
            }
            return
        }
        // With no token in the link and no pending order, nothing is captured.
        if (token.isBlank()) return
        captureDonation(token)
    }

    fun capturePendingDonation() {
        // Does nothing when no order is pending.
        val orderId = session.pendingPayPalOrder ?: return
        captureDonation(orderId)
    }

    private fun captureDonation(orderId: String) {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, message = null) }
            try {
                val me = withContext(Dispatchers.IO) { api.captureDonation(orderId) }
                // The pending order is cleared only on success, so a failed capture can be retried
                // through capturePendingDonation.
                session.pendingPayPalOrder = null
                _ui.update {
                    it.copy(loading = false, me = me, donatingPlan = null,
                        message = "Thank you. Your donation is complete and extra access is active.")
                }
                refresh()
            } catch (e: Exception) {
                _ui.update {
                    it.copy(loading = false, message = e.message ?: "Could not complete the donation.", donatingPlan = null)
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The message is kept: callers such as addCurrentTo set it just before refreshing.
            _ui.update { it.copy(loading = true) }
            try {
                // Home and playlists load one after the other. If either fails, neither is applied
                // and only the message changes.
                val home = withContext(Dispatchers.IO) { api.home() }
                val lists = withContext(Dispatchers.IO) { api.playlists() }
                _ui.update {
                    // loggedIn is recomputed from the session, so a refresh after logout or login
                    // reflects the token.
                    it.copy(ready = true, loading = false, loggedIn = session.token != null, me = home.me, home = home, playlists = lists)
                }
            } catch (e: Exception) {
                // ready is set on both paths. A null exception message here clears any earlier
                // message.
                _ui.update { it.copy(ready = true, loading = false, message = e.message) }
            }
        }
    }

    fun search(genre: String? = null, artist: String? = null, title: String? = null, immediate: Boolean = false) {
        // A null argument keeps the current field, while an empty string clears it. For example,
        // search(title = "abc") keeps the genre and artist already set.
        val nextGenre = genre ?: _ui.value.searchGenre
        val nextArtist = artist ?: _ui.value.searchArtist
        val nextTitle = title ?: _ui.value.searchTitle
        _ui.update {
            it.copy(searchGenre = nextGenre, searchArtist = nextArtist, searchTitle = nextTitle)
        }
        // Blank fields load nothing unless the request is immediate or the add-song sheet is open.
        val shouldLoad = immediate || _ui.value.addSongOpen ||
            nextGenre.isNotBlank() || nextArtist.isNotBlank() || nextTitle.isNotBlank()
        // Cancelled before the check, so clearing the fields also drops a pending debounced
        // search.
        searchJob?.cancel()
        if (!shouldLoad) {
            _ui.update { it.copy(search = emptyList()) }
            return
        }
        searchJob = viewModelScope.launch {
            // Debounce typed input; explicit requests run at once.
            if (!immediate) delay(300)
            try {
                val page = withContext(Dispatchers.IO) {
                    api.search(genre = nextGenre, artist = nextArtist, title = nextTitle)
                }
                _ui.update {
                    // Results are applied only if the fields still match what was searched. A
                    // stale response for "ab" is dropped once "abc" is in state.
                    if (it.searchGenre == nextGenre && it.searchArtist == nextArtist && it.searchTitle == nextTitle) {
                        // An empty category list from the server keeps the categories already
                        // shown.
                        it.copy(search = page.songs, searchCategories = page.categories.ifEmpty { it.searchCategories })
                    } else it
                }
            } catch (e: Exception) {
                // A search cancelled by a newer one ends quietly.
                if (e is CancellationException) throw e
                _ui.update { it.copy(message = e.message ?: "Search failed.") }
            }
        }
    }

    fun openAddSong(show: Boolean) {
        _ui.update { it.copy(addSongOpen = show) }
        // An immediate search with blank fields still runs, because addSongOpen is now true.
        if (show) search(immediate = true)
    }

    // ---- Playback ----

    /** Play a specific song, queuing the whole list so the player can move next/prev within it. */
    fun play(songs: List<Song>, start: Song) {
        if (songs.isEmpty()) return
        // Keeps the first copy of each id. For example, [A, B, A, C] becomes [A, B, C].
        val clean = songs.distinctBy { it.id }
        // If start is not in the list, playback begins at index 0. With start C above, idx is 2.
        val idx = clean.indexOfFirst { it.id == start.id }.coerceAtLeast(0)
        _ui.update { it.copy(queue = clean, index = idx, playerOpen = true) }
        startForeground()
        load(clean[idx], record = true)
    }

    /** Plays the playlist from its first song; an empty one does nothing. */
    fun openPlaylist(playlist: Playlist) {
        playlist.songs.firstOrNull()?.let { play(playlist.songs, it) }
    }

    /** Opens the site's leaderboard page in the browser. */
    fun goLeaderboard() {
        val app = getApplication<Application>()
        // The URL is the session base URL plus a fixed path. NEW_TASK is needed because the
        // activity starts from the application context.
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(session.baseUrl + "/leaderboard.php"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun togglePlay() {
        // With nothing loaded in the player, the current queue song is loaded again and recorded
        // as a play.
        if (player.mediaItemCount == 0) {
            current?.let { load(it, record = true) }
            return
        }
        if (player.isPlaying) player.pause() else player.play()
    }

    fun next() {
        val s = _ui.value
        if (s.queue.isEmpty()) return
        // Shuffle picks a random index other than the current one; a one-song queue stays on index
        // 0. Otherwise the index wraps, so index 4 of 5 goes to 0.
        val n = if (s.shuffle) s.queue.indices.filter { it != s.index }.randomOrNull() ?: s.index
        else (s.index + 1) % s.queue.size
        // s is the snapshot read before the update, so s.queue[n] is the song just selected.
        _ui.update { it.copy(index = n) }; load(s.queue[n], record = true)
    }

    fun prev() {
        val s = _ui.value
        if (s.queue.isEmpty()) return
        // More than four seconds in, the song restarts instead of going back, and no play is
        // recorded.
        if (player.currentPosition > 4_000) { player.seekTo(0); return }
        // Going back from the first song wraps to the last.
        val n = if (s.index == 0) s.queue.lastIndex else s.index - 1
        _ui.update { it.copy(index = n) }; load(s.queue[n], record = true)
    }

    /**
     * Negative targets clamp to 0, and the position is read back at once rather than waiting for
     * the ticker.
     */
    fun seek(ms: Long) { player.seekTo(ms.coerceAtLeast(0)); _ui.update { it.copy(position = player.currentPosition) } }
    fun toggleShuffle() = _ui.update { it.copy(shuffle = !it.shuffle) }
    fun openPlayer(open: Boolean) = _ui.update { it.copy(playerOpen = open) }
    /**
     * The target song is the given id, else the current song. Closing the dialog clears it.
     */
    fun askPlaylist(show: Boolean, songId: Int? = null) =
        _ui.update { it.copy(playlistOpen = show, pendingSongId = if (show) songId ?: current?.id else null) }

    fun needAccount() { _ui.update { it.copy(message = "Sign in on Premium to save playlists.") } }

    /** Optimistically shows the playlist immediately, then syncs it to the server. */
    fun createPlaylist(name: String, addCurrent: Boolean = false) {
        // Creating playlists needs a stored token; without one only the prompt message is set.
        if (session.token == null) {
            needAccount()
            return
        }
        val clean = name.trim().ifBlank { "Untitled" }
        // A negative placeholder id from -1 to -999000. For example, a remainder of 41 gives -42.
        val temporaryId = -((System.currentTimeMillis() % 999_000L).toInt() + 1)
        val songId = if (addCurrent) _ui.value.pendingSongId ?: current?.id else null
        // The optimistic playlist shows the song only if it is found in already loaded lists.
        val optimisticSong = songId?.let { findSong(it) }
        val optimistic = Playlist(temporaryId, clean, optimisticSong?.let { listOf(it) } ?: emptyList())
        _ui.update {
            it.copy(playlists = it.playlists + optimistic, message = "Created $clean", playlistOpen = false)
        }

        viewModelScope.launch {
            try {
                val created = withContext(Dispatchers.IO) {
                    // A failure of either call takes the catch path, which removes the
                    // placeholder.
                    api.createPlaylist(clean).also { playlist ->
                        if (addCurrent && songId != null) api.addToPlaylist(playlist.id, songId)
                    }
                }
                _ui.update { state ->
                    val synced = state.playlists.map {
                        if (it.id == temporaryId) {
                            // The placeholder takes the server id and name but keeps its
                            // optimistic songs.
                            it.copy(id = created.id, name = created.name)
                        } else it
                    }
                    state.copy(playlists = synced, message = "Created ${created.name}")
                }
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        playlists = it.playlists.filterNot { playlist -> playlist.id == temporaryId },
                        message = e.message ?: "Could not create playlist."
                    )
                }
            }
        }
    }

    fun addCurrentTo(playlistId: Int) {
        // needAccount returns Unit, so this both prompts and exits.
        if (session.token == null) return needAccount()
        val songId = _ui.value.pendingSongId ?: current?.id ?: return
        // Only ApiException is caught here. On success the pending song and dialog are cleared
        // before refresh reloads the playlists.
        viewModelScope.launch { try { withContext(Dispatchers.IO) { api.addToPlaylist(playlistId, songId) }; _ui.update { it.copy(message = "Added to playlist", pendingSongId = null, playlistOpen = false) }; refresh() } catch (e: ApiException) { _ui.update { it.copy(message = e.message) } } }
    }

    /** Optimistically changes every copy of the song the user is seeing, then confirms with the API. */
    fun toggleLike(songId: Int) {
        // Ids of 0 or below are ignored.
        if (songId <= 0) return
        val existing = findSong(songId)
        val wasLiked = existing?.liked ?: false
        // Liked with 5 becomes 4, and unliked with 0 becomes 1. A song not found counts as unliked
        // with 0 likes.
        val optimisticCount = ((existing?.likeCount ?: 0) + if (wasLiked) -1 else 1).coerceAtLeast(0)
        applyLike(songId, !wasLiked, optimisticCount)
        viewModelScope.launch {
            try {
                val (liked, count) = withContext(Dispatchers.IO) { api.toggleLike(songId) }
                // The server's state and count replace the optimistic guess.
                applyLike(songId, liked, count)
            } catch (e: Exception) {
                // The pre-click state is restored if the request fails.
                applyLike(songId, wasLiked, existing?.likeCount ?: 0)
                _ui.update { it.copy(message = e.message ?: "Could not like this song.") }
            }
        }
    }

    /**
     * The first match wins, searched in order: queue, playlists, search results, then home lists.
     */
    private fun findSong(songId: Int): Song? = _ui.value.let { s ->
        s.queue.find { it.id == songId }
            ?: s.playlists.flatMap { it.songs }.find { it.id == songId }
            ?: s.search.find { it.id == songId }
            ?: (s.home.recent + s.home.trending + s.home.newest).find { it.id == songId }
    }

    private fun applyLike(songId: Int, liked: Boolean, likeCount: Int) {
        // Only the matching id is changed; every other song instance is returned unchanged.
        fun Song.patched() = if (id == songId) copy(liked = liked, likeCount = likeCount) else this
        _ui.update { s -> s.copy(
            home = s.home.copy(recent = s.home.recent.map { it.patched() }, trending = s.home.trending.map { it.patched() }, newest = s.home.newest.map { it.patched() }),
            playlists = s.playlists.map { it.copy(songs = it.songs.map { song -> song.patched() }) },
            search = s.search.map { it.patched() }, queue = s.queue.map { it.patched() }
        ) }
    }

    fun sleep(minutes: Int) {
        // Any running timer is replaced; minutes of 0 or less just switch it off.
        sleepTimer?.cancel()
        if (minutes <= 0) return _ui.update { it.copy(sleepLabel = "Off") }
        _ui.update { it.copy(sleepLabel = "$minutes min") }
        sleepTimer = object : CountDownTimer(minutes * 60_000L, 1_000L) {
            // Shows the remaining time as m:ss. For example, 90500 ms gives 90 seconds, shown as
            // "1:30".
            override fun onTick(ms: Long) { val total = (ms / 1000).toInt(); _ui.update { x -> x.copy(sleepLabel = "%d:%02d".format(total / 60, total % 60)) } }
            // Only pauses; the queue and position stay as they are.
            override fun onFinish() { player.pause(); _ui.update { it.copy(sleepLabel = "Off") } }
        }.start()
    }

    fun consumeMessage() = _ui.update { it.copy(message = null) }
    /**
     * Stops the player and clears account data, then refresh reloads home with no token.
     */
    fun logout() { session.token = null; player.stop(); _ui.update { it.copy(loggedIn = false, me = Me(), playlists = emptyList(), playlistOpen = false) }; refresh() }

    private fun load(song: Song, record: Boolean) {
        // Send the session cookie with audio requests.
        val headers = buildMap { session.cookieHeader().takeIf { it.isNotBlank() }?.let { put("Cookie", it) } }
        http.setDefaultRequestProperties(headers)
        // Replaces whatever item was loaded, so the player holds only one song; the queue lives in
        // UiState.
        player.setMediaItem(MediaItem.fromUri(song.audioUrl))
        player.prepare(); player.play()
        // The play record is sent in its own coroutine and is not awaited before playback.
        if (record) viewModelScope.launch(Dispatchers.IO) { api.recordPlay(song.id) }
    }

    private fun startForeground() {
        val app = getApplication<Application>()
        // Starts the foreground playback service.
        ContextCompat.startForegroundService(app, Intent(app, PlaybackService::class.java))
    }

    private fun tick() {
        ticker = viewModelScope.launch {
            while (isActive) {
                // duration is clamped because the player reports a negative unset value before the
                // length is known.
                _ui.update { it.copy(playing = player.isPlaying, position = player.currentPosition, duration = player.duration.coerceAtLeast(0)) }
                delay(400)
            }
        }
    }

    /**
     * Stops the poller and the sleep timer before releasing the player, so neither touches it
     * after release.
     */
    override fun onCleared() { ticker?.cancel(); sleepTimer?.cancel(); player.release(); super.onCleared() }
}
