/*
 * Renders the app's whole screen tree from the view model's UI state flow, and every branch is
 * chosen by reading that state. User actions go back as calls on activity.vm. The composable
 * itself holds only the selected tab index and the snackbar host. The Box shows either the full
 * player or a column of tab content, mini player and bottom bar. The snackbar host and two
 * optional sheets are drawn over that in the same Box. A song picked in the add-song sheet goes
 * through onSongChosen.
 */
package site.brirevex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import site.brirevex.app.data.Song
import site.brirevex.app.ui.AddSongSheet
import site.brirevex.app.ui.BottomBar
import site.brirevex.app.ui.HomeScreen
import site.brirevex.app.ui.LibraryScreen
import site.brirevex.app.ui.MiniPlayer
import site.brirevex.app.ui.PlayerScreen
import site.brirevex.app.ui.PlaylistPicker
import site.brirevex.app.ui.PremiumScreen
import site.brirevex.app.ui.SearchScreen
import site.brirevex.app.ui.navy

/** The composable root of MainActivity: tab screens, player, snackbar host and overlay sheets. */
internal class MainActivityContent(private val activity: MainActivity) : @Composable () -> Unit {

    /**
     * Implementing the no-argument composable function type lets an instance be passed wherever a
     * composable lambda with no parameters is expected.
     */
    @Composable
    override fun invoke() {
        // collectAsState triggers a recomposition on each new UiState, and reading s through the
        // delegate always sees the latest emitted value.
        val s by activity.vm.ui.collectAsState()
        val snack = remember { SnackbarHostState() }
        // Kept with remember, so it survives recomposition but resets to 0 if the composition is
        // recreated; 0 is home, 1 search, 2 library, and any other value shows the premium screen.
        val tab = remember { mutableIntStateOf(0) }

        // Show each new message in the snackbar.
        LaunchedEffect(s.message) { s.message?.let { snack.showSnackbar(it) } }

        Box(Modifier.fillMaxSize().background(navy), contentAlignment = Alignment.TopStart) {
            when {
                !s.ready -> {}  // no screen until the state is ready
                // The player replaces the tabs only when the flag is set and a current song
                // exists, so an open flag with no current song still shows the tab layout. The
                // shown song is the queue entry at s.index, or vm.current when that index is
                // outside the queue, since getOrNull returns null.
                s.playerOpen && activity.vm.current != null -> PlayerScreen(
                    state = s,
                    song = s.queue.getOrNull(s.index) ?: activity.vm.current!!,
                    onClose = { activity.vm.openPlayer(false) },
                    onSeek = activity.vm::seek,
                    onNext = activity.vm::next, onPrev = activity.vm::prev,
                    onPlayPause = activity.vm::togglePlay,
                    onShuffle = activity.vm::toggleShuffle,
                    onAddToList = { activity.vm.askPlaylist(true) },
                    onLike = { activity.vm.current?.let { activity.vm.toggleLike(it.id) } },
                    onGoHostify = activity.vm::goLeaderboard,
                )
                else -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // weight(1f) gives the tab content whatever height is left once the mini
                    // player and bottom bar are measured.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        when (tab.intValue) {
                            // The third argument jumps straight to tab 3, which falls into the
                            // else branch and shows the premium screen.
                            0 -> HomeScreen(s, activity.vm::play, { tab.intValue = 3 })
                            // Playing a result queues the whole search list; if the list is empty,
                            // the queue becomes just that one song.
                            1 -> SearchScreen(
                                state = s,
                                onSearch = { g, a, t -> activity.vm.search(g, a, t) },
                                onPlay = { song ->
                                    activity.vm.play(s.search.ifEmpty { listOf(song) }, song)
                                },
                                onLike = { song -> activity.vm.toggleLike(song.id) },
                            )
                            2 -> LibraryScreen(
                                state = s,
                                onPlay = activity.vm::play,
                                onCreate = { name -> activity.vm.createPlaylist(name) },
                                onLike = { song -> activity.vm.toggleLike(song.id) },
                                onOpenPlaylist = activity.vm::openPlaylist,
                                onAdd = { activity.vm.openAddSong(true) },
                                onNeedAccount = activity.vm::needAccount,
                            )
                            else -> PremiumScreen(
                                state = s,
                                onUpgrade = { activity.vm.capturePendingDonation() },
                                onLogin = activity.vm::login,
                                onPlay = activity.vm::play,
                                onDonate = { planKey ->
                                    activity.vm.startDonate(planKey) { url ->
                                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    }
                                },
                            )
                        }
                    }
                    // Receives vm.current directly, which may be null when nothing has been
                    // played.
                    MiniPlayer(
                        song = activity.vm.current,
                        playing = s.playing,
                        onPlayPause = activity.vm::togglePlay,
                        onOpen = { activity.vm.openPlayer(true) },
                        onAddToList = { activity.vm.askPlaylist(true) },
                    )
                    BottomBar(tab = tab.intValue, onTab = { tab.intValue = it })
                }
            }
            // Declared after the content so it draws above it; the 96 dp bottom padding is added
            // on top of the navigation bar inset.
            SnackbarHost(
                hostState = snack,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 96.dp),
                snackbar = { data -> Snackbar(data) },
            )
            // The sheet's search passes a fourth argument of false, unlike the search tab. Both
            // sheets are declared after the snackbar host, so they draw above it.
            if (s.addSongOpen) AddSongSheet(
                state = s,
                onDismiss = { activity.vm.openAddSong(false) },
                onSearch = { g, a, t -> activity.vm.search(g, a, t, false) },
                onPlay = { song ->
                    activity.vm.play(s.search.ifEmpty { listOf(song) }, song)
                },
                onLike = { song -> activity.vm.toggleLike(song.id) },
                onAdd = { song -> onSongChosen(s, song) },
            )
            // Creating a playlist here passes addCurrent = true, so the new list is made and the
            // current song is added in one call.
            if (s.playlistOpen) PlaylistPicker(
                state = s,
                onDismiss = { activity.vm.askPlaylist(false) },
                onPick = activity.vm::addCurrentTo,
                onCreate = { name -> activity.vm.createPlaylist(name, addCurrent = true) },
            )
        }
    }

    private fun onSongChosen(s: UiState, song: Song) {
        // Guests are sent to needAccount and the add-song sheet stays open; otherwise that sheet
        // closes before the playlist picker opens with the chosen song's id.
        if (s.me.guest) activity.vm.needAccount()
        else { activity.vm.openAddSong(false); activity.vm.askPlaylist(true, song.id) }
    }
}
