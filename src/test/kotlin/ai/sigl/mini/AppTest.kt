/*
 * Drives MainActivity under Robolectric with no pico server answering. It checks the built-in
 * cards, the menu's background, specification and contact actions, scans through the recorded
 * TestCamera, and a navigate without a link. The trust rule runs before the activity rule, so
 * PicoServers.trust() sets the JVM trust store before MainActivity can make a TLS call.
 */
package ai.sigl.mini

import ai.sigl.mini.stubs.PicoServers
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs that need no server; the pico names point at this machine, where none listens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestCamera::class])
class AppTest {
    @get:Rule(order = 0)
    val trust = object : ExternalResource() {
        override fun before() { PicoServers.trust() }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The first built-in target; its name labels its card and ends the log lines these tests wait
     * for.
     */
    private val first = MiniProtocol.fallbackTargets[0]

    @Test
    fun startShowsTheBuiltInTargets() {
        MiniProtocol.fallbackTargets.forEach {
            app.onNodeWithText(it.name).assertExists()
            app.onNodeWithText(it.icon).assertExists()
        }
        // With no session a card's counter reads "--:--:--", so eight placeholders mean eight
        // cards.
        assertEquals(8, app.onAllNodesWithText("--:--:--").fetchSemanticsNodes().size)
        app.onNodeWithText("PICO · v0.2.12").assertExists()
        app.awaitText("Directory loaded · 8 servers")
    }

    @Test
    fun menuPicksAndRemovesTheBackground() {
        val background = File(app.activity.filesDir, "pico-background")
        // A 4×4 PNG in the cache serves as the picked image; its bytes are later compared with the
        // stored copy.
        val image = File(app.activity.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A cancelled pick must write no file and show no background message.
        pickBackground(null)
        assertFalse(background.exists() || app.texts().any { "Background" in it })
        pickBackground(Uri.fromFile(image))
        app.awaitText("Background updated")
        assertTrue(background.readBytes().contentEquals(image.readBytes()))
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Remove background").performClick()
        assertFalse(background.exists())
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Remove background").assertDoesNotExist()
    }

    /**
     * Opens the picker from the menu, checks that an ACTION_GET_CONTENT request was started for a
     * result, then answers through Robolectric's shadow: cancelled when uri is null, otherwise OK
     * with uri as the data.
     */
    private fun pickBackground(uri: Uri?) {
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Pick background").performClick()
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(app.activity).receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
        app.waitForIdle()
    }

    @Test
    fun menuOpensTheSpecification() {
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Specification").performClick()
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://docs.example/spec.pdf", started.dataString)
    }

    @Test
    fun menuShowsAndClosesTheContactDialog() {
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Contact").performClick()
        app.onNodeWithText("Contact PICO").assertExists()
        app.onNodeWithText("Questions about PICO go to the SIGL team.").assertExists()
        app.onNodeWithText("OK").performClick()
        app.onNodeWithText("Contact PICO").assertDoesNotExist()
    }

    @Test
    fun scanHandsTheMarkerToTheTransport() {
        // marker is eleven bytes; nothing listens, so PRESENT fails and the scan ends as a
        // rejected request.
        app.scan(first.name, marker)
        app.awaitText("Request rejected · ${first.name}")
        val log = app.texts().joinToString("\n")
        listOf("Scan started", "QR read", "PRESENT failed").forEach { assertTrue(it, "$it · ${first.name}" in log) }
        // The camera must be released once the code is read.
        assertTrue(TestCamera.last!!.isReleased)
        app.onNodeWithText(first.name).assertExists()
    }

    @Test
    fun scanRejectsAMarkerOfAnotherLength() {
        // A five-byte payload is refused before any presentation is built, so no PRESENT or ZKP
        // line appears.
        app.scan(first.name, byteArrayOf(1, 2, 3, 4, 5))
        app.awaitText("Request rejected · ${first.name}")
        assertFalse(app.texts().any { "PRESENT" in it || "ZKP" in it })
    }

    @Test
    fun refusedPermissionEndsTheScan() {
        app.scan(first.name, null, granted = false)
        app.awaitText("Camera permission denied")
        // TestCamera.last is set only when a preview callback is installed, so null shows that the
        // scanner never got a camera.
        assertNull(TestCamera.last)
        app.onNodeWithText(first.name).assertExists()
    }

    @Test
    fun pressingTheScanningCardCancels() {
        app.scan(first.name, null)
        // hasText with an empty substring matches every node that has text, so this picks the one
        // clickable node without text, the scanning card.
        app.onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        app.awaitText("Scan cancelled · ${first.name}")
        assertTrue(TestCamera.last!!.isReleased)
    }

    @Test
    fun navigateWithoutALinkKeepsTheSession() {
        // Fakes a login directly: the uid is marker's first four bytes, with 5 seconds, number 3
        // and pseudonym "ann".
        app.runOnUiThread { app.activity.cameraSession(first.sid, SessionAck(marker.copyOf(4), 5, 3, "ann"), true) }
        app.onNodeWithText(MiniProtocol.fallbackTargets[1].name).performClick()
        // Without a link NAVIGATE fails, and the first card must still show "ann".
        app.awaitText("NAVIGATE unavailable · ${first.name}")
        app.onNodeWithText("ann").assertExists()
        app.onNodeWithText(first.name).performClick()
        app.awaitText("LOGOUT requested · ${first.name}")
    }
}
