/*
 * Bundles an account snapshot with three song lists and artists, each defaulting to empty.
 */
package site.brirevex.app.data

data class HomeFeed(
    val me: Me = Me(),
    val recent: List<Song> = emptyList(),
    val trending: List<Song> = emptyList(),
    val newest: List<Song> = emptyList(),
    val artists: List<Artist> = emptyList(),
)
