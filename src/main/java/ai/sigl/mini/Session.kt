package ai.sigl.mini

/** A server's LOGIN or LOGOUT notice: [seconds] spent there, the user's [number] and [pseudo]. */
class SessionAck(val uid: ByteArray, val seconds: Long, val number: Int, val pseudo: String)

/** A 113-byte presentation and its 4-byte tag, which is the user's [uid] at the target. */
class Presentation(val bytes: ByteArray, val uid: ByteArray)

/** A running session: its counter is [baseSeconds] plus the time since [startedAt]. */
class SessionState(val uid: ByteArray, val baseSeconds: Long, val startedAt: Long, val number: Int, val pseudo: String)

/** A card waiting for a login; [uid] is null until a presentation is prepared. */
class PendingState(val uid: ByteArray? = null)

fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun hexBytes(value: String): ByteArray = ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
