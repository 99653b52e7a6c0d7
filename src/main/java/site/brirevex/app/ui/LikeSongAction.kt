/*
 * Binds one song to a like callback, giving a no-argument click handler.
 */
package site.brirevex.app.ui

import site.brirevex.app.data.Song

internal class LikeSongAction(private val onLike: (Song) -> Unit, private val song: Song) :
    () -> Unit {
    override fun invoke() {
        onLike(song)
    }
}
