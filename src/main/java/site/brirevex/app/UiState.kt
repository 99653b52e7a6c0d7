/*
 * Holds one immutable snapshot of everything the screens show: session and login flags, home feed,
 * playlists, song search results and filters, the playback queue with position and duration, and
 * which panels are open.
 */
package site.brirevex.app

import site.brirevex.app.data.HomeFeed
import site.brirevex.app.data.Me
import site.brirevex.app.data.Playlist
import site.brirevex.app.data.Song
import site.brirevex.app.data.SongSearch

/**
 * Every field has a default, so UiState() describes the state before anything loads, with empty
 * lists, zero times, search categories seeded from SongSearch.genres, and the sleep label "Off".
 */
data class UiState(
    val ready: Boolean = false,
    val loggedIn: Boolean = false,
    val loading: Boolean = false,
    val message: String? = null,
    val me: Me = Me(),
    val home: HomeFeed = HomeFeed(),
    val playlists: List<Playlist> = emptyList(),
    val search: List<Song> = emptyList(),
    val searchGenre: String = "",
    val searchArtist: String = "",
    val searchTitle: String = "",
    val searchCategories: List<String> = SongSearch.genres,
    val addSongOpen: Boolean = false,
    val pendingSongId: Int? = null,
    val queue: List<Song> = emptyList(),
    val index: Int = 0,
    val playing: Boolean = false,
    val position: Long = 0,
    val duration: Long = 0,
    val shuffle: Boolean = false,
    val playerOpen: Boolean = false,
    val playlistOpen: Boolean = false,
    val sleepLabel: String = "Off",
    val donatingPlan: String? = null,
)
