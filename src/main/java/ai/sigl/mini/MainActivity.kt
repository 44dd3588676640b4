package ai.sigl.mini

private const val SOURCE_VERSION = "0.2.12"
/**
 * This is a separate file from the directory cache's preferences.
 */
private const val PREFS = "sigl-pico-android-v1"
private const val BACKGROUND_FILE = "pico-background"
