/*
 * Two overlays built from the same pieces as the tab screens. AddSongSheet is a bottom sheet with
 * the search filters and result rows that each carry an add button. PlaylistPicker is a dialog
 * listing playlists to pick from, plus a field for creating a new one. Both report choices only
 * through callbacks, and the picker's only local state is the new-name text.
 */
package site.brirevex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import site.brirevex.app.UiState
import site.brirevex.app.data.Song

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddSongSheet(
    state: UiState, onDismiss: () -> Unit, onSearch: (String?, String?, String?) -> Unit,
    onPlay: (Song) -> Unit, onLike: (Song) -> Unit, onAdd: (Song) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = panel) {
        Text("Add a song", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        // The same filters as the Search tab, so changes here update state.search, which that tab
        // also shows.
        SearchFilters(state, onSearch)
        LazyColumn(Modifier.fillMaxWidth()) {
            // Passing onAdd is what gives each row its add button here.
            items(state.search) { song -> SongRow(song, { onPlay(song) }, { onLike(song) }, { onAdd(song) }) }
        }
    }
}

@Composable
internal fun PlaylistPicker(state: UiState, onDismiss: () -> Unit, onPick: (Int) -> Unit, onCreate: (String) -> Unit) {
    // Kept only while the dialog is composed, so each opening starts with an empty name.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add to playlist") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Picking passes only the playlist's id.
                state.playlists.forEach { p -> TextButton(onClick = { onPick(p.id) }) { Text(p.name, color = gold) } }
                field(name, { name = it }, "New playlist name")
            }
        },
        confirmButton = { TextButton(onClick = { onCreate(name) }, enabled = name.isNotBlank()) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        // AlertDialog sizes itself; the platform default width never settles under Robolectric.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}
