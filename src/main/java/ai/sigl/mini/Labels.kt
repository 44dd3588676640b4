/*
 * Fixed composable texts for the menu entries and the contact dialog; each draws one Text, and the
 * confirm entry wraps its "OK" in a TextButton.
 */
package ai.sigl.mini

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** A plain placeholder for the menu icon. */
@Composable fun PicoMenuIcon() = Text("Menu", color = Color.White)
/**
 * AppTest finds these entries by their exact strings, so changing any of them breaks those
 * lookups.
 */
@Composable fun PickBackgroundLabel() = Text("Pick background")
@Composable fun RemoveBackgroundLabel() = Text("Remove background")
@Composable fun SpecLabel() = Text("Specification")
@Composable fun ContactLabel() = Text("Contact")
@Composable fun DialogTitle() = Text("Contact PICO")
@Composable fun DialogText() = Text("Questions about PICO go to the SIGL team.")
@Composable fun DialogConfirm(onClick: () -> Unit) = TextButton(onClick) { Text("OK") }
