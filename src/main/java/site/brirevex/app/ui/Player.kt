/*
 * Draws the full-screen player and the one-row mini player from a UiState and a Song, and hands
 * every user action back through callbacks instead of changing any state itself. The only local
 * state is the slider's drag value in PlayerScreen. While the thumb moves, the slider and the
 * elapsed-time label show the dragged position, and a seek is sent once, when the drag ends. Times
 * arrive in milliseconds and are formatted by mss. MiniPlayer draws nothing when it is given no
 * song.
 */
package site.brirevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import site.brirevex.app.UiState
import site.brirevex.app.data.Song

/**
 * Splits milliseconds into whole minutes and two-digit seconds, for example 125000 gives 125000 /
 * 60000 = 2 and 125000 / 1000 % 60 = 5, so "2:05". Minutes never roll over into hours, so 3723000
 * shows as "62:03".
 */
private fun mss(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

@Composable
internal fun PlayerScreen(
    state: UiState, song: Song, onClose: () -> Unit, onSeek: (Long) -> Unit, onNext: () -> Unit, onPrev: () -> Unit,
    onPlayPause: () -> Unit, onShuffle: () -> Unit, onAddToList: () -> Unit, onLike: () -> Unit, onGoHostify: () -> Unit,
) {
    // Holds the slider value while the user drags, and null means no drag is in progress. It is
    // remembered so that the recompositions caused by position updates do not reset it mid-drag.
    var drag by remember { mutableStateOf<Float?>(null) }
    Column(Modifier.fillMaxSize().background(navy).padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Default.KeyboardArrowDown, "Close", tint = ink) }
            Spacer(Modifier.weight(1f))
            Text("Sleep ${state.sleepLabel}", color = muted)
        }
        // aspectRatio(1f) after fillMaxWidth makes the cover as tall as it is wide, and Crop fills
        // that square whatever the image's shape.
        AsyncImage(
            song.coverUrl, null, Modifier.fillMaxWidth().padding(vertical = 20.dp).aspectRatio(1f).clip(RoundedCornerShape(20.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(song.title, style = MaterialTheme.typography.headlineMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(song.artist, color = muted)
        // The value prefers the drag, so position updates arriving during a drag do not pull the
        // thumb back. onSeek fires only on release, with the dragged value truncated to whole
        // milliseconds. Clearing drag afterwards hands the thumb back to state.position. The range
        // end is at least 1, so a duration of 0 still gives the valid range 0..1.
        Slider(
            value = drag ?: state.position.toFloat(),
            onValueChange = { drag = it },
            onValueChangeFinished = { drag?.let { onSeek(it.toLong()) }; drag = null },
            valueRange = 0f..maxOf(state.duration, 1L).toFloat(),
            modifier = Modifier.padding(top = 16.dp),
        )
        Row(Modifier.fillMaxWidth()) {
            // While dragging, the label previews the seek target instead of the playing position.
            Text(mss(drag?.toLong() ?: state.position), color = muted)
            Spacer(Modifier.weight(1f))
            Text(mss(state.duration), color = muted)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = onPrev) { Text("Prev", color = gold) }
            // The label only mirrors state.playing. The actual toggle is left to onPlayPause.
            TextButton(onClick = onPlayPause) { Text(if (state.playing) "Pause" else "Play", color = gold) }
            TextButton(onClick = onNext) { Text("Next", color = gold) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // This is a read-out of state.shuffle, and onShuffle does the switching.
            TextButton(onClick = onShuffle) { Text(if (state.shuffle) "Shuffle on" else "Shuffle off", color = gold) }
            IconButton(onClick = onAddToList) { Icon(Icons.Default.Add, "Add to playlist", tint = gold) }
            IconButton(onClick = onLike) {
                Icon(if (song.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Like", tint = gold)
            }
            // The count comes from the Song passed in, so it changes only when the caller supplies
            // an updated Song.
            Text("${song.likeCount}", color = muted)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onGoHostify) { Text("Leaderboard", color = gold) }
        }
    }
}

/**
 * Compact bar for the current song. Tapping the row opens the full player, and the add and play
 * buttons handle their own taps.
 */
@Composable
internal fun MiniPlayer(song: Song?, playing: Boolean, onPlayPause: () -> Unit, onOpen: () -> Unit, onAddToList: () -> Unit) {
    // With no song the composable emits nothing and takes up no space.
    if (song == null) return
    Row(
        Modifier.fillMaxWidth().background(panel).clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(song.coverUrl, null, Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(song.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artist, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onAddToList) { Icon(Icons.Default.Add, "Add to playlist", tint = gold) }
        TextButton(onClick = onPlayPause) { Text(if (playing) "Pause" else "Play", color = gold) }
    }
}
