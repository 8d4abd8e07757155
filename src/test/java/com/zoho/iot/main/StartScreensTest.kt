/*
 * Opens two start screens of MainActivity and checks what a user sees: the contrast and arrow size
 * on the UI customisation page, and the search that the custom-module lookup sheet runs when it is
 * reopened.
 */
package com.zoho.iot.main

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start's screens under the app's theme, and the custom-module lookup search. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The card behind the spacing label is light under its dark onSurface text, and the row's arrow keeps its width.
    @Test
    fun uiCustomisationCardIsReadableAndItsArrowOpensTheSpacingPage() {
        rule.onNodeWithText("UI customisation").performClick()
        val label = rule.onNodeWithText("Widget Spacing & Corner Radius").fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screens/ui-customisation.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Samples the pixel 4 px left of the label at its vertical centre. A luminance above 0.5
        // means the card there is light.
        assertTrue(Color(bitmap.getPixel(label.left.toInt() - 4, label.center.y.toInt())).luminance() > 0.5f)
        // The width is checked before the click, so a shrunken arrow fails even if it would still
        // open the page.
        rule.onNodeWithContentDescription("arrow button").assertWidthIsAtLeast(40.dp).performClick()
        rule.onNodeWithText("Widget Spacing").assertExists()
    }

    // Reopening the lookup sheet searches for the picked value: only its row stays, with the text in bold.
    @Test
    fun reopenedLookupSheetSearchesForThePickedValue() {
        rule.onNodeWithText("Custom-module rows").performClick()
        rule.onNodeWithText("Chennai Warehouse").performClick()
        // After the pick, the other row is gone.
        rule.onNodeWithText("Chennai Plant").assertDoesNotExist()
        rule.onNodeWithText("Chennai Warehouse").performClick()
        rule.onNodeWithText("Chennai Plant").assertDoesNotExist()
        // The reopened sheet shows the picked row as selected.
        val row = rule.onNode(hasText("Chennai Warehouse") and isSelectable()).assertIsSelected()
        val name = row.fetchSemanticsNode().config[SemanticsProperties.Text].single()
        // The row's text must carry exactly one span style, and that style must be bold.
        assertEquals(listOf(FontWeight.Bold), name.spanStyles.map { it.item.fontWeight })
    }
}
