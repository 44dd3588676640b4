/*
 * Receives a transport's events for one target, each keyed by the target's raw sid bytes and
 * mostly a uid; only a rejection may come without a uid.
 */
package ai.sigl.mini

/** What [CameraTransport] reports; sids and uids are raw bytes. */
interface CameraListener {
    fun cameraLog(value: String)
    fun cameraPrepared(targetSid: ByteArray, uid: ByteArray)
    fun cameraAccepted(targetSid: ByteArray, uid: ByteArray)
    fun cameraRejected(targetSid: ByteArray, uid: ByteArray?)
    fun cameraNavigate(targetSid: ByteArray)
    fun cameraSession(targetSid: ByteArray, ack: SessionAck, loggedIn: Boolean)
    fun cameraDisconnected(targetSid: ByteArray, uid: ByteArray)
}
