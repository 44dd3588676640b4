package ai.sigl.mini

import android.hardware.Camera
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

/** Robolectric's camera as a 240×240 device, recorded so that a test can hand it preview frames. */
@Implements(Camera::class)
class TestCamera : ShadowCamera() {
    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        getParameters().setPreviewSize(SIZE, SIZE)
        last = this
    }

    companion object {
        const val SIZE = 240
        var last: TestCamera? = null

        /** An NV21 frame that shows a QR code holding [payload] in byte mode. */
        fun frame(payload: ByteArray): ByteArray {
            val code = QRCodeWriter().encode(String(payload, Charsets.ISO_8859_1), BarcodeFormat.QR_CODE, SIZE, SIZE,
                mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1"))
            return ByteArray(SIZE * SIZE * 3 / 2) { i -> if (i >= SIZE * SIZE) -128 else if (code[i % SIZE, i / SIZE]) 0 else -1 }
        }
    }
}

val marker = hexBytes("0102030405060708090a0b")

/** Every text on the screen, the log panel's among them. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun ComposeTestRule.awaitText(part: String) = waitUntil(10_000) { texts().any { part in it } }

/** Presses [name]'s card, answers a camera permission request and, given a code, shows it to the camera. */
fun AndroidComposeTestRule<*, MainActivity>.scan(name: String, code: ByteArray?, granted: Boolean = true) {
    TestCamera.last = null
    onNodeWithText(name).performClick()
    shadowOf(activity).lastRequestedPermission?.let {
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(if (granted) 0 else -1))
    }
    waitForIdle()
    code?.let { TestCamera.last!!.invokePreviewCallback(TestCamera.frame(it)) }
}
