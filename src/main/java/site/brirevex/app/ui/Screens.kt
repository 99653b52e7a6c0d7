/*
 * Builds the four tab screens, the bottom bar that switches between them, and the shared pieces
 * they use: song row, song card, text field and loading label. Each screen reads one UiState and
 * reports actions through callbacks. The only local state is the library's create-dialog flag and
 * name, and the premium screen's email and password. Home rows and library playlists pass a whole
 * list together with the tapped song, and that list becomes the play queue. Search filters call
 * onSearch with the changed value and null for the other two filters.
 */
package site.brirevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import site.brirevex.app.UiState
import site.brirevex.app.data.Plan
import site.brirevex.app.data.Playlist
import site.brirevex.app.data.Song

/**
 * Row of cover, title and artist, a like button with its count, and an add button. The add button
 * appears only when onAdd is given: AddSongSheet passes it, while SearchScreen and LibraryScreen
 * do not.
 */
@Composable
internal fun SongRow(song: Song, onClick: () -> Unit, onLike: () -> Unit, onAdd: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(song.coverUrl, null, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(song.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artist, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onLike) {
            Icon(if (song.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Like", tint = gold)
        }
        Text("${song.likeCount}", color = muted)
        // A null onAdd removes the button entirely instead of showing a disabled one.
        if (onAdd != null) IconButton(onClick = onAdd) { Icon(Icons.Default.Add, "Add", tint = gold) }
    }
}

/**
 * The fixed 120dp width keeps cards in a row aligned and makes long titles ellipsize instead of
 * widening the card.
 */
@Composable
internal fun SongCard(song: Song, onClick: () -> Unit) {
    Column(Modifier.width(120.dp).clickable(onClick = onClick)) {
        AsyncImage(song.coverUrl, null, Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
        Text(song.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Text(song.artist, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Returns item content instead of drawing directly. Each card plays its song with the whole newest
 * list as the queue.
 */
internal fun NewestSongItem(newest: List<Song>, onPlay: (List<Song>, Song) -> Unit, state: UiState): @Composable LazyItemScope.(Song) -> Unit =
    { song -> SongCard(song) { onPlay(newest, song) } }

@Composable
private fun Title(text: String) =
    Text(text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 20.dp, top = 24.dp, bottom = 10.dp))

/**
 * Adds a heading item and one horizontally scrolling row of cards to the enclosing LazyColumn. An
 * empty list adds nothing, so no bare heading appears. A tap passes the whole row plus the tapped
 * song, which is how a home row becomes the queue (GuestJobsTest checks that the queue equals
 * trending).
 */
private fun LazyListScope.songSection(title: String, row: List<Song>, onPlay: (List<Song>, Song) -> Unit) {
    if (row.isEmpty()) return
    item { Title(title) }
    item {
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(row) { song -> SongCard(song) { onPlay(row, song) } }
        }
    }
}

/**
 * Home sections appear in a fixed order: recent, trending, newest, then artists. Each section is
 * skipped when its list is empty.
 */
@Composable
internal fun HomeScreen(state: UiState, onPlay: (List<Song>, Song) -> Unit, onPremium: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("BrireVexID", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = onPremium) { Text("Premium", color = gold) }
            }
        }
        songSection("Recently played", state.home.recent, onPlay)
        songSection("Trending", state.home.trending, onPlay)
        if (state.home.newest.isNotEmpty()) {
            item { Title("Newest") }
            item { with(HomeNewestRowItem(state, onPlay)) { Content() } }
        }
        if (state.home.artists.isNotEmpty()) {
            item { Title("Artists") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Artist tiles have no click handler and only show a round cover and a name.
                    items(state.home.artists) { a ->
                        Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            AsyncImage(a.coverUrl, null, Modifier.size(96.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                            Text(a.name, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                }
            }
        }
        // Bottom spacer so the last row is not flush with whatever sits below the list.
        item { Spacer(Modifier.height(16.dp)) }
    }
}

/**
 * Used by both SearchScreen and AddSongSheet, so both read and change the same search fields in
 * UiState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SearchFilters(state: UiState, onSearch: (String?, String?, String?) -> Unit) {
    Column {
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Blank category names are dropped, so no empty chip is shown.
            items(state.searchCategories.filter { it.isNotBlank() }) {
                val selected = state.searchGenre == it
                // Tapping the selected chip sends "" as the genre, and GuestJobsTest then sees the
                // results empty. Any other chip sends its own name. Artist and title go as null,
                // so only the genre changes.
                FilterChip(selected = selected, onClick = { onSearch(if (selected) "" else it, null, null) }, label = { Text(it) })
            }
        }
        Column(Modifier.padding(horizontal = 20.dp)) {
            // Every keystroke sends the field's full new text. Typing "maple" sends each prefix in
            // turn.
            field(state.searchArtist, { onSearch(null, it, null) }, "Artist")
            field(state.searchTitle, { onSearch(null, null, it) }, "Title")
        }
    }
}

@Composable
internal fun SearchScreen(state: UiState, onSearch: (String?, String?, String?) -> Unit, onPlay: (Song) -> Unit, onLike: (Song) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { Text("Search", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(20.dp)) }
        item { SearchFilters(state, onSearch) }
        // Results sit in the same LazyColumn as the filters, so the filters and results scroll
        // together.
        items(state.search) { song -> SongRow(song, { onPlay(song) }, { onLike(song) }) }
    }
}

@Composable
internal fun LibraryScreen(
    state: UiState, onPlay: (List<Song>, Song) -> Unit, onCreate: (String) -> Unit, onLike: (Song) -> Unit,
    onOpenPlaylist: (Playlist) -> Unit, onAdd: () -> Unit, onNeedAccount: () -> Unit,
) {
    // This is a MutableState rather than a delegated var so it can be handed to LibraryHeaderItem,
    // which can open the dialog, and still be read below.
    val showCreate = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { with(LibraryHeaderItem(state, onNeedAccount, onAdd, showCreate)) { Content() } }
        // Each playlist adds a header item followed by one item per song, all in one flat list.
        // The items are rebuilt from state.playlists whenever the list is recomposed.
        state.playlists.forEach { playlist ->
            item {
                Column(Modifier.fillMaxWidth().clickable { onOpenPlaylist(playlist) }.padding(horizontal = 20.dp, vertical = 12.dp)) {
                    Text(playlist.name, style = MaterialTheme.typography.titleLarge)
                    // Uses the singular only for exactly one song: 1 gives "1 song", while 0 and 2
                    // give "0 songs" and "2 songs".
                    Text(if (playlist.songs.size == 1) "1 song" else "${playlist.songs.size} songs", color = muted)
                }
            }
            // Tapping a song plays it within its playlist. SignedInJobsTest expects queue [1, 2]
            // with song 2 current after tapping the second song of "Mix".
            items(playlist.songs) { song -> SongRow(song, PlaySongFromPlaylist(onPlay, playlist, song), LikeSongAction(onLike, song)) }
        }
    }
    // The dialog is composed outside the list. Its name is remembered only while the dialog is
    // shown, so reopening it starts empty. Create sends the name as typed and closes the dialog in
    // the same click.
    if (showCreate.value) {
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreate.value = false },
            title = { Text("New playlist") },
            text = { field(name, { name = it }, "Name") },
            confirmButton = { TextButton(onClick = { onCreate(name); showCreate.value = false }) { Text("Create") } },
            dismissButton = { TextButton(onClick = { showCreate.value = false }) { Text("Cancel") } },
            // AlertDialog sizes itself; the platform default width never settles under Robolectric.
            properties = DialogProperties(usePlatformDefaultWidth = false),
        )
    }
}

/**
 * Single-line, full-width outlined field in the app's colours, used by the search filters, both
 * create dialogs and the sign-in fields.
 */
@Composable
fun field(value: String, onValueChange: (String) -> Unit, label: String) =
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, colors = fieldColors())

@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = gold, unfocusedBorderColor = line, focusedLabelColor = gold, unfocusedLabelColor = muted,
    cursorColor = gold, focusedTextColor = ink, unfocusedTextColor = ink,
)

/**
 * Shows a small spinner in place of the text whenever state.loading is true.
 */
@Composable
fun ButtonLabel(state: UiState, text: String) {
    if (state.loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Text(text, fontWeight = FontWeight.Bold)
}

@Composable
internal fun PremiumScreen(
    state: UiState, onUpgrade: () -> Unit, onPlay: (List<Song>, Song) -> Unit,
    onDonate: (String) -> Unit, onLogin: (String, String) -> Unit,
) {
    // Both fields are MutableState objects so PremiumScreenItem can read and write them. They keep
    // their text across recompositions of this screen.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Offers are empty when donations are hidden. Otherwise the list is the server's plans, or
    // Plan.catalog if that list is empty.
    val offers = if (!state.me.donationsVisible) emptyList() else state.me.plans.ifEmpty { Plan.catalog }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
        // PremiumScreenItem returns content that is invoked with this item scope as its receiver.
        item { PremiumScreenItem(state, onLogin, offers, email, password)(this) }
        items(offers) { plan ->
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(16.dp)).background(panel)
                    .border(1.dp, line, RoundedCornerShape(16.dp)).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(plan.name, style = MaterialTheme.typography.titleMedium)
                    // Two decimals after a dollar sign, for example 4.5 becomes "$4.50".
                    Text("$" + "%.2f".format(plan.priceUsd), color = gold2, fontWeight = FontWeight.Bold)
                    Text(plan.durationLabel, color = muted)
                }
                // Donate passes the plan's key, and is enabled only when paypalReady is true and
                // no request is loading.
                Button(
                    onClick = { onDonate(plan.key) }, enabled = state.me.paypalReady && !state.loading,
                    colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color(0xFF1A1408)),
                ) { Text("Donate") }
            }
        }
        // The completion button exists only while donatingPlan is set, that is, after Donate.
        // SignedInJobsTest scrolls down to reach it.
        if (state.donatingPlan != null) item {
            Button(
                onClick = onUpgrade, modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color(0xFF1A1408)),
            ) { Text("Complete donation") }
        }
    }
}

/**
 * Tab indices follow the list order: 0 Home, 1 Search, 2 Library, 3 Premium. The caller owns the
 * selected index and receives the tapped one.
 */
@Composable
internal fun BottomBar(tab: Int, onTab: (Int) -> Unit) {
    NavigationBar(containerColor = panel) {
        listOf("Home" to Icons.Default.Home, "Search" to Icons.Default.Search, "Library" to Icons.Default.List, "Premium" to Icons.Default.Star)
            .forEachIndexed { i, (label, icon) ->
                NavigationBarItem(selected = tab == i, onClick = { onTab(i) }, icon = { Icon(icon, null) }, label = { Text(label) })
            }
    }
}
