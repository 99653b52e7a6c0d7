/*
 * Immutable playlist record whose song list defaults to empty.
 */
package site.brirevex.app.data

data class Playlist(val id: Int, val name: String, val songs: List<Song> = emptyList())
