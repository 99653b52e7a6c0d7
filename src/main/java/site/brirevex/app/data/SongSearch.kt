/*
 * Search result that holds matching songs and categories, both empty by default, with a companion
 * genre list available without an instance.
 */
package site.brirevex.app.data

data class SongSearch(
    val songs: List<Song> = emptyList(),
    val categories: List<String> = emptyList(),
) {
    companion object {
        /** Fixed list of genres. */
        val genres = listOf(
            "Christian", "Gospel", "Pop", "", "Rock", "", "Country",
            "Folk & Acoustic", "Indie", "Dance/Electronic", "Instrumental", "Jazz",
            "Classical", "Kids", "Holiday",
        )
    }
}
