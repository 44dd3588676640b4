package ai.sigl.mini

import android.content.Context
import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint

/**
 * The device's proof for a target: the pseudonym P = x·H of the device secret x on the target's
 * base point H (P-256), then a Schnorr proof of knowledge of x. The proof is P ‖ R ‖ s, 98 bytes,
 * and it holds when s·H = R + c·P.
 */
class MiniZkp(context: Context) {
    private val preferences = context.getSharedPreferences("sigl-mini-zkp-v1", Context.MODE_PRIVATE)

    /** Made on first use and kept, so the device keeps one identity across launches. */
    private val secret: BigInteger by lazy {
        preferences.getString("secret", null)?.let { BigInteger(it, 16) }
            ?: randomScalar().also { preferences.edit().putString("secret", it.toString(16)).apply() }
    }

    fun proof(targetSid: ByteArray, did: ByteArray): ByteArray {
        val base = basePoint(targetSid)
        val pseudonym = base.multiply(secret).getEncoded(true)
        val k = randomScalar()
        val commitment = base.multiply(k).getEncoded(true)
        val s = k.add(challenge(targetSid, did, pseudonym, commitment).multiply(secret)).mod(curve.n)
        return pseudonym + commitment + scalarBytes(s)
    }

    companion object {
        internal val curve = CustomNamedCurves.getByName("secp256r1")
        private val random = SecureRandom()

        /** Hashes the target sid to a point: 48 bytes to an x coordinate, tried with a counter until one lies on the curve. */
        internal fun basePoint(targetSid: ByteArray): ECPoint {
            val p = curve.curve.field.characteristic
            for (counter in 0..255) {
                val wide = Xmd.expand(targetSid + counter.toByte(), "SIGL-MINI-H2C-1".encodeToByteArray(), 48)
                val x = BigInteger(1, wide).mod(p)
                runCatching { return curve.curve.decodePoint(byteArrayOf(2) + scalarBytes(x)) }
            }
            error("No point for this sid")
        }

        internal fun challenge(targetSid: ByteArray, did: ByteArray, pseudonym: ByteArray, commitment: ByteArray): BigInteger =
            BigInteger(1, Xmd.expand(Xmd.framed(listOf(targetSid, did, pseudonym, commitment)), "SIGL-MINI-CHAL-1".encodeToByteArray(), 48)).mod(curve.n)

        private fun randomScalar(): BigInteger = BigInteger(curve.n.bitLength() + 64, random).mod(curve.n - BigInteger.ONE) + BigInteger.ONE

        private fun scalarBytes(value: BigInteger): ByteArray = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
    }
}
