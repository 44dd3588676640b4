/*
 * Checks MiniProtocol's reading of LOGIN and LOGOUT frames and which stored directory payloads
 * DirectoryCache keeps.
 */
package ai.sigl.mini

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @Test
    fun loginFrameIsReadAndMalformedOnesRejected() {
        // A 19-byte LOGIN frame: 0x54, a 4-byte uid, 8-byte seconds 0x12c = 300, a 2-byte number
        // 7, a length byte 3, then "ann".
        val frame = hexBytes("54" + "01020304" + "000000000000012c" + "0007" + "03") + "ann".encodeToByteArray()
        val ack = MiniProtocol.login(frame)
        assertArrayEquals(hexBytes("01020304"), ack.uid)
        assertEquals(listOf(300L, 7L, "ann"), listOf(ack.seconds, ack.number.toLong(), ack.pseudo))
        // Cut to 18 bytes, the pseudonym is one byte short of its stated length.
        assertThrows(IllegalArgumentException::class.java) { MiniProtocol.login(frame.copyOf(18)) }
        // The same 19 bytes led by 0x4c instead of 0x54 must not be read as a login.
        assertThrows(IllegalArgumentException::class.java) { MiniProtocol.login(byteArrayOf(0x4c) + frame.copyOfRange(1, 19)) }
        // The first 13 bytes under 0x4c form a LOGOUT frame, whose seconds still read as 300.
        assertEquals(300L, MiniProtocol.seconds(byteArrayOf(0x4c) + frame.copyOfRange(1, 13)))
    }

    @Test
    fun storedDirectoryKeepsOnlyMatchingEntries() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val targets = MiniProtocol.fallbackTargets
        fun stored(payload: ByteArray): List<Target> {
            context.getSharedPreferences("sigl-directory-v2", Context.MODE_PRIVATE).edit()
                .putString("payload", Base64.encodeToString(payload, Base64.NO_WRAP)).commit()
            return DirectoryCache.loadPersisted(context)
        }
        // The second entry names index 3 with target 2's sid, and is dropped.
        val payload = byteArrayOf(0x53, 2, 5) + targets[5].sid + byteArrayOf(3) + targets[2].sid
        assertEquals(listOf(targets[5]), stored(payload))
        // Cut to 15 bytes, the payload yields the whole built-in list rather than part of it.
        assertEquals(targets, stored(payload.copyOf(15)))
    }
}
