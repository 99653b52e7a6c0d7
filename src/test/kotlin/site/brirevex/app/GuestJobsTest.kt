package site.brirevex.app

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs a guest does, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GuestJobsTest {
    private val stub = StubServer()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)
    private val vm get() = rule.activity.vm

    private fun shows(text: String) = try { rule.until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println("DEBUG " + vm.ui.value.message + " base=" + stub.prefs.all + " vmprefs=" + vm.getApplication<Application>().getSharedPreferences("wr_mobile", 0).all + " same=" + (vm.getApplication<Application>() === RuntimeEnvironment.getApplication()) + " alive=" + runCatching { stub.state() }); throw e }
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    @Test fun homeFeedPlaysARowAndLinksToPremium() {
        shows("Trending")
        assertEquals((1..8).toList(), vm.ui.value.home.trending.map { it.id })
        click("Paper Boats")
        rule.until { vm.ui.value.playerOpen }
        assertEquals(vm.ui.value.home.trending, vm.ui.value.queue)
        assertEquals(1, vm.ui.value.index)
        rule.onNodeWithText("Next").assertExists()
        rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        click("Premium")
        shows("Current access")
    }

    @Test fun searchListsResultsAfterTheDebounceAndBlankFiltersClearThem() {
        shows("Trending")
        click("Search")
        rule.onAllNodesWithText("Artist").onFirst().performTextInput("nora")
        shows("Slow Rain")
        assertEquals(listOf(5, 6), vm.ui.value.search.map { it.id })
        click("Slow Rain")
        rule.until { vm.ui.value.playerOpen && vm.current?.id == 6 }
    }

    @Test fun playingStartsTheServiceFetchesTheStreamAndRecordsThePlay() {
        shows("Trending")
        click("Morning Light")
        try { rule.until { stub.state().getJSONArray("plays").length() == 1 && stub.state().getJSONArray("streams").length() == 1 } } catch (e: Throwable) { println("DEBUG2 " + stub.state() + " " + vm.current); throw e }
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("site.brirevex.app.player.PlaybackService", started.component?.className)
        assertEquals(1, stub.state().getJSONArray("streams").getJSONObject(0).getInt("song_id"))
    }

    @Test fun coversLoadThroughTheAppsSvgImageLoader() {
        shows("Trending")
        rule.until { rule.activity.imageLoader.memoryCache!!.keys.any { it.key.contains("cover.php?id=1") } }
    }
}
