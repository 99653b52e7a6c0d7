/*
 * Shows the home screen's newest songs as a horizontal scrolling row inside one item of an
 * enclosing lazy list, giving each song's content to NewestSongItem along with the whole list,
 * onPlay and state.
 */
package site.brirevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import site.brirevex.app.UiState
import site.brirevex.app.data.Song

internal class HomeNewestRowItem(
    private val state: UiState,
    private val onPlay: (List<Song>, Song) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val newest = state.home.newest
            // Each key is the song id with an "n" in front, so an item keeps its identity when the
            // list changes order; it also means two songs with the same id in newest would clash.
            items(
                items = newest,
                key = { "n${it.id}" },
                itemContent = NewestSongItem(
                    newest,
                    onPlay,
                    state
                ),
            )
        }
    }
}
