/*
 * Drives AppViewModel through a launched MainActivity against the stub server, signed in as ana,
 * and checks the rules it keeps by reading `vm.ui`. The rule chain makes the server and saved
 * preferences exist before the activity starts. `started()` waits for the first home and playlist
 * loads. Tests then either step the Robolectric main looper's clock or use `rule.until`, so
 * debounce timers and replies from IO threads can both finish.
 */
package site.brirevex.app

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules AppViewModel applies, on the running app (signed in as ana) and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val stub = StubServer(signIn = true)
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The stub is outermost, so its base and token preferences are written before the activity
     * launches, and its process is destroyed only after the activity rule ends.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)
    private val vm get() = rule.activity.vm
    private val state get() = vm.ui.value

    /**
     * Every test starts here, so later assertions don't race the app's initial fetches.
     */
    private fun started() = rule.until { state.ready && state.home.trending.isNotEmpty() && state.playlists.isNotEmpty() }

    @Test fun aSearchStillInItsDebounceNeverRunsAndOneCancelledInFlightSaysNothing() {
        started()
        vm.search(title = "rain")
        vm.search(title = "")
        // Moving the clock a second on, sleeping for IO threads, then idling again runs any
        // delayed search and posts its result; the empty list shows that "rain" was dropped once
        // "" replaced it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(state.search.isEmpty())
        vm.search(title = "rain")
        rule.until { state.search.map { it.id } == listOf(4, 6) }
        vm.search(title = "sun", immediate = true)
        vm.search(title = "", immediate = true)
        // The empty query's 10 results must win over the cancelled "sun" request, and that
        // cancellation must leave no message.
        rule.until { state.search.size == 10 }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(state.message)
    }

    @Test fun aFailedLikeRollsBackAndSaysWhy() {
        started()
        // Killing the server process makes the like request fail.
        stub.after()
        vm.toggleLike(1)
        rule.until { state.message != null }
        assertFalse(state.home.trending[0].liked)
        assertEquals(0, state.home.trending[0].likeCount)
    }

    @Test fun nextAndPrevWrapSeekAndPrevRestartPastFourSecondsAndShuffleMoves() {
        started()
        vm.play(state.home.trending, state.home.trending[0])
        vm.prev()
        // `prev` from index 0 wraps to the last trending song, index 7.
        assertEquals(7, state.index)
        vm.next()
        assertEquals(0, state.index)
        vm.seek(6_000)
        assertEquals(6_000, state.position)
        // At 6,000 ms, which is past four seconds, `prev` restarts the current song rather than
        // stepping back.
        vm.prev()
        assertEquals(0, state.index)
        rule.until { state.position < 4_000 }
        vm.toggleShuffle()
        repeat(5) { val before = state.index; vm.next(); assertNotEquals(before, state.index) }
    }

    @Test fun aNewPlaylistShowsAtOnceThenTakesTheServersIdOrGoesOnFailure() {
        started()
        vm.createPlaylist("  Road ")
        // A blank-trimmed name appears at once, with a negative id until the server answers.
        assertTrue(state.playlists.single { it.name == "Road" }.id < 0)
        rule.until { state.playlists.any { it.name == "Road" && it.id > 0 } }
        stub.after()
        vm.createPlaylist("") // a refused connection can fail before this returns: only the end is checked
        // A blank name is created as "Untitled", and that entry is removed when the request fails.
        rule.until { state.playlists.none { it.name == "Untitled" } }
        assertTrue(state.message != "Created Untitled")
    }

    @Test fun aCancelledOrOrderlessPaypalReturnNeverCaptures() {
        started()
        stub.prefs.edit().putString("paypal_order", "X1").commit()
        // A return whose host is not `paypal` is ignored; the cancelled one clears the stored
        // order and sets the message.
        vm.handlePaypalReturn(Uri.parse("brirevex://other?token=X1"))
        vm.handlePaypalReturn(Uri.parse("brirevex://paypal?status=Cancelled&token=X1"))
        assertEquals("Payment was cancelled. Nothing was charged.", state.message)
        assertNull(stub.prefs.getString("paypal_order", null))
        vm.consumeMessage()
        vm.handlePaypalReturn(Uri.parse("brirevex://paypal?status=approved"))
        assertFalse(state.loading)
        assertNull(state.message)
    }
}
