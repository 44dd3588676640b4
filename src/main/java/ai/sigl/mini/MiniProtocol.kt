/*
 * Holds the built-in catalogue of targets and builds or parses the binary messages exchanged with
 * them: the presentation built from a zero-knowledge proof, the login ACK, the seconds message and
 * the navigate request. The activity assigns targets as the directory loads. Sizes are enforced
 * with require, so malformed input throws IllegalArgumentException instead of being read partly.
 */
package ai.sigl.mini

import java.security.MessageDigest

object MiniProtocol {
    /**
     * The favicon URL is derived by appending a fixed path to the origin.
     */
    private fun target(name: String, label: String, sidHex: String, origin: String) = Target(
        name = name,
        icon = label,
        sid = hexBytes(sidHex),
        url = origin,
        faviconUrl = "$origin/favicon.png",
    )

    /**
     * Decode in the directory cache refers to these entries by their position, so reordering this
     * list changes which site a directory index selects.
     */
    val fallbackTargets: List<Target> = listOf(
        target("Soleil & Montagne", "SM", "6e0281d9d9f6", "https://pico1.directory.example"),
        target("Box Énergie", "BE", "d521f768cfbf", "https://pico2.directory.example"),
        target("Autoconsommation Collective", "AC", "78ee3c494080", "https://pico3.directory.example"),
        target("Vigie Baignade", "VB", "50d1610c2483", "https://pico4.directory.example"),
        target("Piscine O'Vive", "PO", "7adc123c12cb", "https://pico5.directory.example"),
        target("Toki pona", "TP", "c70f17f215af", "https://pico6.directory.example"),
        target("Sleep", "S", "e89240e1cf23", "https://pico7.directory.example"),
        Target(
            "App SIGL",
            "AS",
            hexBytes("924d8a532b96"),
            "https://pico8.directory.example",
        ),
    )

    /**
     * Volatile, so a list assigned on the main thread is visible to other threads that read it.
     */
    @Volatile
    var targets: List<Target> = fallbackTargets

    fun gatewayPresentation(zkp: MiniZkp, gatewaySid: ByteArray, did: ByteArray, targetSid: ByteArray): Presentation {
        // The gateway and target SIDs must be 6 bytes and the DID 5 bytes, or the call throws
        // before any proof is computed.
        require(gatewaySid.size == 6 && did.size == 5 && targetSid.size == 6)
        val proof = zkp.proof(targetSid, did)
        // Checked here because the uid slice and the fixed 113-byte layout depend on exactly 98
        // proof bytes.
        require(proof.size == 98)
        // The uid is the first 4 bytes of SHA-256 over the label, the target SID and the first 33
        // proof bytes.
        val uid = MessageDigest.getInstance("SHA-256").digest(
            "SIGL-MINI-UID-1".encodeToByteArray() + targetSid + proof.copyOfRange(0, 33))
            .copyOfRange(0, 4)
        // Layout is gateway SID 6 + DID 5 + uid 4 + proof 98 = 113 bytes.
        val message = gatewaySid + did + uid + proof
        require(message.size == 113)
        return Presentation(message, uid)
    }

    fun login(message: ByteArray): SessionAck {
        // Layout is 0x54, uid at 1–4, big-endian seconds at 5–12, user number at 13–14, pseudo
        // length at 15, then the pseudo. A length of 3 gives 19 bytes.
        require(message.size >= 16 && message[0].toInt() == 0x54)
        // Read as unsigned, so a pseudonym can be 0 to 255 bytes long.
        val pseudoLength = message[15].toInt() and 255
        // Any trailing or missing byte rejects the message.
        require(message.size == 16 + pseudoLength)
        return SessionAck(
            uid = message.copyOfRange(1, 5),
            seconds = u64(message, 5),
            number = ((message[13].toInt() and 255) shl 8) or (message[14].toInt() and 255),
            pseudo = message.copyOfRange(16, message.size).decodeToString(),
        )
    }

    /**
     * Only the length is checked. Bytes 0 to 4 are not inspected, and the seconds come from bytes
     * 5 to 12.
     */
    fun seconds(message: ByteArray): Long {
        require(message.size == 13)
        return u64(message, 5)
    }

    /**
     * Big-endian and unsigned per byte, but a first byte of 0x80 or more yields a negative Long.
     */
    private fun u64(bytes: ByteArray, offset: Int): Long =
        bytes.copyOfRange(offset, offset + 8).fold(0L) { total, byte -> (total shl 8) or (byte.toLong() and 255L) }

    fun navigate(targetSid: ByteArray): ByteArray {
        require(targetSid.size == 6)
        // Produces 7 bytes: the value 1 followed by the target SID.
        return byteArrayOf(1) + targetSid
    }
}
