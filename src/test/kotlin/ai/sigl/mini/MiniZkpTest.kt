package ai.sigl.mini

import ai.sigl.mini.stubs.PicoServers
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniZkpTest {
    private val zkp = MiniZkp(ApplicationProvider.getApplicationContext())
    private val a = MiniProtocol.fallbackTargets[0].sid
    private val b = MiniProtocol.fallbackTargets[1].sid
    /**
     * Bytes 6 to 10 of marker, the five bytes that sit at the did's place in a presentation.
     */
    private val did = marker.copyOfRange(6, 11)
    private val otherDid = hexBytes("0a0b0c0d0e")

    @Test
    fun proofHoldsOnlyForItsTargetAndDid() {
        val proof = zkp.proof(a, did)
        assertTrue(PicoServers.proofHolds(a, did, proof))
        assertFalse(PicoServers.proofHolds(a, otherDid, proof))
        assertFalse(PicoServers.proofHolds(b, did, proof))
    }

    @Test
    fun pseudonymIsKeptPerDeviceAndDiffersPerTarget() {
        // The first 33 bytes of a proof are the compressed pseudonym point.
        val pseudonym = zkp.proof(a, did).copyOf(33)
        assertArrayEquals(pseudonym, zkp.proof(a, otherDid).copyOf(33))
        // A fresh MiniZkp on the same context reads the stored secret, so its pseudonym matches.
        assertArrayEquals(pseudonym, MiniZkp(ApplicationProvider.getApplicationContext()).proof(a, did).copyOf(33))
        assertFalse(pseudonym.contentEquals(zkp.proof(b, did).copyOf(33)))
    }

    @Test
    fun presentationCarriesTheTagOfItsRule() {
        val presentation = MiniProtocol.gatewayPresentation(zkp, marker.copyOf(6), did, a)
        val bytes = presentation.bytes
        val tag = MessageDigest.getInstance("SHA-256")
            .digest("SIGL-MINI-UID-1".encodeToByteArray() + a + bytes.copyOfRange(15, 48)).copyOf(4)
        // marker's first 6 bytes plus the 5-byte did rebuild all 11 marker bytes; the tag follows
        // at 11 to 14 and the proof fills 15 to 112, 113 bytes in all.
        assertArrayEquals(marker + tag, bytes.copyOf(15))
        assertArrayEquals(tag, presentation.uid)
        assertTrue(PicoServers.proofHolds(a, did, bytes.copyOfRange(15, 113)))
    }
}
