// The app's host for the start command (not a test; its name is outside surefire's test patterns):
// starts the stand-in server on -Dstub.port (default 8080) with fresh data, registers the device keystore
// stand-in, launches MainActivity under Robolectric and prints the server URL and the first screen's texts.
package stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.EvviRex.AppClient.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = StubServer.start()
        FakeAndroidKeyStore.install()
        val texts = SemanticsMatcher("has text") {
            SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) { compose.onAllNodes(texts, true).fetchSemanticsNodes(false).isNotEmpty() }
            compose.waitForIdle()
            println("Stand-in server: ${server.url}")
            println("First screen shows:")
            compose.onAllNodes(texts, true).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }.forEach { n ->
                val c = n.config
                (c.getOrElse(SemanticsProperties.Text) { emptyList() } + listOfNotNull(c.getOrElseNullable(SemanticsProperties.EditableText) { null }))
                    .map { it.text }.filter { it.isNotBlank() }.forEach { println("  $it") }
            }
        }
        server.stop()
    }
}
