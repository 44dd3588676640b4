package ai.sigl.mini

import java.security.MessageDigest

object Xmd {
    /**
     * Expands [message] to [outputLength] bytes in the expand_message_xmd style,
     * using SHA-256 and [domain] as the domain separation tag.
     */
    fun expand(message: ByteArray, domain: ByteArray, outputLength: Int): ByteArray {
        // Rounds up to whole 32-byte digests, so 48 bytes needs 2 blocks.
        val blockCount = (outputLength + 31) / 32
        val domainPrime = domain + byteArrayOf(domain.size.toByte())
        // The 64 zero bytes fill one SHA-256 block, and the length follows as two big-endian
        // bytes.
        val initialMessage = ByteArray(64) + message +
            byteArrayOf(
                ((outputLength ushr 8) and 0xff).toByte(),
                (outputLength and 0xff).toByte(),
                0,
            ) + domainPrime
        val b0 = sha256(initialMessage)
        val output = mutableListOf<Byte>()
        var previous = sha256(b0 + byteArrayOf(1) + domainPrime)
        output += previous.toList()

        for (index in 2..blockCount) {
            // Each later block hashes b0 XOR previous digest with a one-byte counter.
            val xorInput = ByteArray(32) { i -> (b0[i].toInt() xor previous[i].toInt()).toByte() }
            previous = sha256(xorInput + index.toByte() + domainPrime)
            output += previous.toList()
        }

        // Drops the surplus of the last digest, e.g. 64 bytes produced and 48 kept.
        return output.take(outputLength).toByteArray()
    }

    /** Concatenates [parts], each prefixed with its length as a 4-byte big-endian integer. */
    fun framed(parts: List<ByteArray>): ByteArray {
        val output = mutableListOf<Byte>()
        for (part in parts) {
            output += ((part.size ushr 24) and 0xff).toByte()
            output += ((part.size ushr 16) and 0xff).toByte()
            output += ((part.size ushr 8) and 0xff).toByte()
            output += (part.size and 0xff).toByte()
            output += part.toList()
        }
        return output.toByteArray()
    }

    private fun sha256(value: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value)
}
