/*
 * Builds a no-argument handler that plays the chosen song, passing the playlist's song list with
 * it.
 */
package site.brirevex.app.ui

import site.brirevex.app.data.Playlist
import site.brirevex.app.data.Song

internal class PlaySongFromPlaylist(
    private val onPlay: (List<Song>, Song) -> Unit,
    private val playlist: Playlist,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        // The list is read from playlist.songs only when the handler is invoked, not when it is
        // built.
        onPlay(playlist.songs, song)
    }
}
