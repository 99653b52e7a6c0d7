package site.brirevex.app.data

/** A featured artist, optionally linked to a song by [songId]. */
data class Artist(val name: String, val coverUrl: String = "", val songId: Int = 0)
