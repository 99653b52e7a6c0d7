/*
 * Same setup as GuestJobsTest, but with StubServer(signIn = true), so the app starts signed in
 * with one playlist, "Mix", holding songs 1 and 2. The tests cover the signed-in feed, creating
 * and playing playlists, the add sheet and picker, foreground playback with streaming credentials,
 * the leaderboard link, donation checkout and return, and sign-out. serverPlaylist reads back what
 * the server stored, so each check sees both the app side and the server side.
 */
package site.brirevex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.brirevex.app.player.PlaybackService
import java.time.Duration

/** The jobs of a signed-in user (ana, with the playlist "Mix" of songs 1 and 2), through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SignedInJobsTest {
    private val stub = StubServer(signIn = true)
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)
    private val vm get() = rule.activity.vm
    /**
     * A shadow of the application, used to read the activities and services the app started.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Finds the named playlist among the server's playlists for the signed-in email. It returns
     * the playlist's song_ids as JSON text such as "[1,2]", or null when no playlist has that
     * name.
     */
    private fun serverPlaylist(name: String) = stub.state().getJSONObject("playlists").getJSONArray("ana@example.com")
        .let { all -> (0 until all.length()).map { all.getJSONObject(it) }.find { it.getString("name") == name } }
        ?.getJSONArray("song_ids")?.toString()

    @Test fun startShowsTheServersFeedAndLoadsThePlaylists() {
        rule.shows("Newest")
        // The newest feed holds eight songs, ids 10 down to 3.
        assertEquals((10 downTo 3).toList(), vm.ui.value.home.newest.map { it.id })
        rule.until { vm.ui.value.playlists.map { it.name } == listOf("Mix") }
        assertTrue(vm.ui.value.loggedIn)
        assertEquals("ana@example.com", vm.ui.value.me.email)
        // Starting up leaves "US" stored as the country preference.
        assertEquals("US", stub.prefs.getString("country", null))
    }

    @Test fun libraryCreatesAPlaylistAndPlaysOne() {
        rule.shows("Trending")
        rule.click("Library")
        rule.shows("2 songs")
        rule.click("Playlist")
        rule.onAllNodesWithText("Name").onFirst().performTextInput("Road")
        rule.click("Create")
        // Waits until a playlist named "Road" with a positive id is listed.
        rule.until { vm.ui.value.playlists.any { it.name == "Road" && it.id > 0 } }
        // A newly created playlist is stored on the server with no songs.
        assertEquals("[]", serverPlaylist("Road"))
        rule.click("Paper Boats")
        rule.until { vm.ui.value.playerOpen }
        // Tapping "Paper Boats" inside Mix queues Mix's songs [1, 2] and plays song 2.
        assertEquals(listOf(1, 2), vm.ui.value.queue.map { it.id })
        assertEquals(2, vm.current?.id)
        rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        rule.click("Mix")
        // Tapping the playlist's name starts it from its first song, id 1.
        rule.until { vm.current?.id == 1 }
    }

    @Test fun addSongSheetLoadsAllSongsFiltersAndOpensThePicker() {
        rule.shows("Trending")
        rule.click("Library")
        rule.click("Song")
        rule.until { vm.ui.value.search.size == 10 }
        rule.onAllNodesWithText("Title").onFirst().performTextInput("slow")
        // The title filter "slow" leaves only song 6.
        rule.until { vm.ui.value.search.map { it.id } == listOf(6) }
        rule.onAllNodesWithContentDescription("Add").onFirst().performClick()
        rule.shows("New playlist name")
        assertFalse(vm.ui.value.addSongOpen)
        // When signed in, Add closes the sheet, opens the picker, and remembers song 6 as pending.
        assertEquals(6, vm.ui.value.pendingSongId)
    }

    @Test fun pickerAddsTheSongOrCreatesAPlaylistWithIt() {
        rule.shows("Trending")
        rule.click("Iron Bridge")
        rule.until { vm.ui.value.playerOpen }
        rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        rule.onAllNodesWithContentDescription("Add to playlist").onFirst().performClick()
        // The mini player's add button sets the pending song, which the picker then uses.
        val song = vm.ui.value.pendingSongId!!
        rule.click("Mix")
        rule.shows("Added to playlist")
        // Picking Mix appends the pending song after its existing songs 1 and 2.
        assertEquals("[1,2,$song]", serverPlaylist("Mix"))
        rule.mainClock.advanceTimeBy(5_000) // the snackbar covers the mini player until it times out
        rule.onAllNodesWithContentDescription("Add to playlist").onFirst().performClick()
        val next = vm.ui.value.pendingSongId!!
        rule.onAllNodesWithText("New playlist name").onFirst().performTextInput("Night")
        rule.click("Create")
        // Creating "Night" from the picker stores the pending song as its only member.
        rule.until { serverPlaylist("Night") == "[$next]" }
        rule.click("Library")
        rule.shows("1 song")
    }

    @Test fun playGoesForegroundStreamsWithTokenAndCookieAndMovesOn() {
        rule.shows("Trending")
        rule.click("Morning Light")
        rule.until { stub.state().getJSONArray("plays").length() == 1 }
        // Builds the service from the intent the app started, in order to inspect its foreground
        // notification.
        val service = Robolectric.buildService(PlaybackService::class.java, app.nextStartedService).create().get()
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        rule.click("Next")
        fun streams() = stub.state().getJSONArray("streams").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
        rule.until { streams().any { it.getInt("song_id") == 2 } }
        val stream = streams().first { it.getInt("song_id") == 2 }
        // The stream request carried the same token that prefs hold, and a cookie containing SID.
        assertEquals(stub.prefs.getString("token", null), stream.getString("token"))
        assertTrue(stream.getString("cookie").contains("SID="))
        rule.shows("Pause")
        rule.click("Pause")
        rule.until { !vm.ui.value.playing }
        rule.click("Play")
        rule.until { vm.ui.value.playing }
        // After Next the index is 1. Idling the looper one second at a time lets that song end and
        // the queue move past it.
        rule.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); vm.ui.value.index > 1 }
        rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        rule.onAllNodesWithContentDescription("Add to playlist").onFirst().assertExists() // the mini player
    }

    @Test fun playerOpensTheLeaderboardLikesAndAddsToAPlaylist() {
        rule.shows("Trending")
        rule.click("Morning Light")
        rule.until { vm.ui.value.playerOpen }
        rule.click("Leaderboard")
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Leaderboard starts a view intent for the server base plus /leaderboard.php.
        assertEquals(stub.base + "/leaderboard.php", view.dataString)
        rule.onAllNodesWithContentDescription("Like").onFirst().performClick()
        rule.until { vm.current?.liked == true && stub.state().getJSONObject("likes").has("1") }
        rule.onAllNodesWithContentDescription("Add to playlist").onFirst().performClick()
        rule.shows("New playlist name")
    }

    @Test fun premiumShowsAccessAndOffersAndDonateOpensCheckout() {
        rule.shows("Trending")
        rule.click("Premium")
        rule.shows("Free account")
        rule.shows("1 month")
        rule.click("Donate")
        // Donate records one order on the server and starts a checkout activity.
        rule.until { stub.state().getJSONArray("orders").length() == 1 && app.peekNextStartedActivity() != null }
        val order = stub.state().getJSONArray("orders").getJSONObject(0)
        assertEquals("monthly", order.getString("plan"))
        assertFalse(order.getBoolean("paid"))
        val checkout = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        // The checkout URL ends with the order's id as its token.
        assertTrue(checkout.dataString!!.endsWith("token=" + order.getString("id")))
    }

    @Test fun donationReturnCapturesOnlyAPaidOrder() {
        rule.shows("Trending")
        rule.click("Premium")
        rule.click("Donate")
        // The pending order id is kept in prefs under "paypal_order" until the donation is
        // captured.
        rule.until { stub.prefs.getString("paypal_order", null) != null }
        val id = stub.prefs.getString("paypal_order", null)!!
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Complete donation"))
        rule.click("Complete donation")
        // Before approval, completion fails and the stored order id stays unchanged.
        rule.shows("Payment not approved yet.")
        assertEquals(id, stub.prefs.getString("paypal_order", null))
        stub.call("/test/approve?id=$id")
        // The return link reaches the activity through onNewIntent, which passes its data to
        // handlePaypalReturn.
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("brirevex://paypal?status=approved")))
        rule.shows("Thank you. Your donation is complete and extra access is active.")
        assertTrue(vm.ui.value.me.premium)
        assertEquals("monthly", vm.ui.value.me.plan)
        rule.shows("Active until " + vm.ui.value.me.expiresAt)
        // A successful capture clears the stored order id.
        assertNull(stub.prefs.getString("paypal_order", null))
    }

    @Test fun signOutClearsTheTokenStopsThePlayerAndReturnsToGuest() {
        rule.shows("Trending")
        rule.click("Morning Light")
        rule.until { vm.ui.value.playing && vm.ui.value.playlists.isNotEmpty() }
        vm.logout()
        // The token is gone as soon as logout returns. The guest state, the stopped player and the
        // empty playlists are checked only after waiting.
        assertNull(stub.prefs.getString("token", null))
        rule.until { vm.ui.value.me.guest && !vm.ui.value.loading && !vm.ui.value.playing }
        assertFalse(vm.ui.value.loggedIn)
        assertTrue(vm.ui.value.playlists.isEmpty())
    }
}
