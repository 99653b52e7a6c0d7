/*
 * Drives MainActivity as a guest against StubServer, with one user job per test: playing a home
 * row, searching by filters, liking, signing in, the sleep timer, cover loading and messages. Each
 * test acts through the UI and then checks the view model's UiState and, where it matters, what
 * the server recorded. The rule chain sets up StubServer before the activity starts.
 */
package site.brirevex.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import coil.imageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The jobs a guest does, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GuestJobsTest {
    private val stub = StubServer()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)
    /**
     * A getter, so each use reads the view model of the activity that is current at that moment.
     */
    private val vm get() = rule.activity.vm


    @Test fun homeFeedPlaysARowAndLinksToPremium() {
        rule.shows("Trending")
        // Trending holds ids 1 to 8 in order.
        assertEquals((1..8).toList(), vm.ui.value.home.trending.map { it.id })
        rule.click("Paper Boats")
        rule.until { vm.ui.value.playerOpen }
        assertEquals(vm.ui.value.home.trending, vm.ui.value.queue)
        // Index 1 is the second trending song, id 2, so the tapped row became the queue with
        // "Paper Boats" at index 1.
        assertEquals(1, vm.ui.value.index)
        rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        rule.click("Premium")
        rule.shows("Current access")
    }

    @Test fun searchByGenreAndArtistAndBlankFiltersClearIt() {
        rule.shows("Trending")
        rule.click("Search")
        rule.click("Gospel")
        rule.shows("Still Waters")
        assertEquals(listOf(7, 8), vm.ui.value.search.map { it.id })
        // The server's own categories join the fixed chips once a search has listed them.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("Blues"))
        rule.click("Blues")
        rule.shows("River Song")
        assertEquals(listOf(10), vm.ui.value.search.map { it.id })
        // Tapping the selected chip again sends an empty genre, and the results empty out.
        rule.click("Blues")
        rule.until { vm.ui.value.search.isEmpty() }
        rule.onAllNodesWithText("Artist").onFirst().performTextInput("maple")
        rule.shows("Paper Boats")
        // The artist filter "maple" matches songs 1 and 2, and song 2 is the one titled "Paper
        // Boats".
        assertEquals(listOf(1, 2), vm.ui.value.search.map { it.id })
        rule.click("Paper Boats")
        rule.until { vm.ui.value.playerOpen && vm.current?.id == 2 }
    }

    @Test fun likeChangesEveryCopyAndTheServerCount() {
        rule.shows("Trending")
        rule.click("Search")
        rule.onAllNodesWithText("Title").onFirst().performTextInput("morning")
        rule.shows("Morning Light")
        rule.onAllNodesWithContentDescription("Like").onFirst().performClick()
        // The server records the like under the song id as a string key, "1".
        rule.until { stub.state().getJSONObject("likes").has("1") }
        rule.until { vm.ui.value.search[0].likeCount == 1 }
        // Song 1 appears in both search and trending, and both copies must show the like, not only
        // the one that was tapped.
        assertTrue(vm.ui.value.search[0].liked && vm.ui.value.home.trending[0].liked)
        assertEquals(1, vm.ui.value.home.trending[0].likeCount)
    }

    @Test fun signInShowsTheServersErrorThenSignsIn() {
        rule.shows("Trending")
        rule.click("Premium")
        rule.shows("LOGIN")
        // LOGIN starts disabled while the fields are empty.
        rule.onNodeWithText("LOGIN").assertIsNotEnabled()
        rule.onAllNodesWithText("Email").onFirst().performTextInput("ana@example.com")
        rule.onAllNodesWithText("Password").onFirst().performTextInput("wrong")
        rule.click("LOGIN")
        rule.shows("Wrong email or password.")
        rule.onAllNodesWithText("Password").onFirst().performTextReplacement("ana-pass-1")
        rule.click("LOGIN")
        rule.until { vm.ui.value.loggedIn && vm.ui.value.me.email == "ana@example.com" }
        rule.shows("Free account")
        // The token saved in prefs must be the same one the server returns when asked about that
        // token.
        assertEquals(stub.call("/api/me.php?mobile_token=1&token=" + stub.prefs.getString("token", null)).getString("token"), stub.prefs.getString("token", null))
    }

    @Test fun sleepTimerCountsDownThenPauses() {
        rule.shows("Trending")
        rule.click("Morning Light")
        rule.until { vm.ui.value.playing }
        // The argument is in minutes: one minute minus the two idled seconds leaves "0:58".
        vm.sleep(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("0:58", vm.ui.value.sleepLabel)
        rule.onNodeWithText("Sleep 0:5", substring = true).assertExists() // the screen may run on a little
        // Idles the main looper one second per check until the timer reaches "Off", after which
        // playback must stop.
        rule.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); vm.ui.value.sleepLabel == "Off" }
        rule.until { !vm.ui.value.playing }
        rule.shows("Sleep Off")
        vm.sleep(2)
        // sleep(0) right after sleep(2) cancels that timer, leaving "Off".
        vm.sleep(0)
        assertEquals("Off", vm.ui.value.sleepLabel)
    }

    @Test fun coversLoadThroughTheAppsSvgImageLoader() {
        rule.shows("Trending")
        // Covers load through the app's image loader, whose memory cache must hold a key ending in
        // song 1's cover path.
        rule.until { rule.activity.imageLoader.memoryCache!!.keys.any { it.key.endsWith("/stream/cover.php?id=1") } }
    }

    @Test fun messagesShowInTheSnackbar() {
        rule.shows("Trending")
        rule.click("Library")
        rule.click("Playlist")
        // A guest who taps Playlist gets the sign-in message instead of a dialog.
        rule.shows("Sign in on Premium to save playlists.")
        rule.click("Song")
        // Song opens the add sheet, which lists all 10 songs.
        rule.until { vm.ui.value.search.size == 10 }
        rule.onAllNodesWithContentDescription("Add").onFirst().performClick()
        // For a guest, Add keeps the sheet open and does not open the picker. A signed-in user
        // gets the picker instead.
        assertTrue(vm.ui.value.addSongOpen && !vm.ui.value.playlistOpen)
    }
}
