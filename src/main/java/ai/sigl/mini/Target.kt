/*
 * Holds one target's name, icon, sid bytes, URL and optional favicon URL.
 */
package ai.sigl.mini

data class Target(
    val name: String,
    val icon: String,
    val sid: ByteArray,
    val url: String,
    val faviconUrl: String? = null,
)
