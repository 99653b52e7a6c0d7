/*
 * Launches MainActivity under Robolectric with native graphics, behind StubServer, and waits up to
 * 20 seconds for the view model to report ready. It then prints every text in the unmerged
 * semantics tree and writes a PNG screenshot of the window.
 */
package site.brirevex.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not part of the test run: the stand-in server, then MainActivity
 * with the base preference pointing at it. Prints the screen's text and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val stub = StubServer()
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The chain runs StubServer's setup before the activity rule, and its teardown after it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    @Test fun start() {
        rule.waitUntil(20_000) { rule.activity.vm.ui.value.ready }
        rule.waitForIdle()
        // Collects a node's own texts, then its children's texts depth-first, so the printed order
        // follows the layout tree.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        println("SCREEN:\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        val bmp = rule.activity.window.decorView.drawToBitmap()
        // PNG is lossless, so the quality of 100 has no effect on the output.
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT target/start.png ${bmp.width}x${bmp.height}")
    }
}
