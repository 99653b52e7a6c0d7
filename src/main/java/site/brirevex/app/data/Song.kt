/*
 * Immutable song record; most fields are optional, and kind defaults to song.
 */
package site.brirevex.app.data

data class Song(
    val id: Int,
    val title: String,
    val artist: String,
    val album: String? = null,
    val category: String = "",
    val duration: Int? = null,
    val audioUrl: String = "",
    val coverUrl: String = "",
    val kind: String = "song",
    val liked: Boolean = false,
    val likeCount: Int = 0,
)
