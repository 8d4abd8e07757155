/*
 * Checks ZIotFieldValueWrapperView for a date field. With the Between operation it shows start and
 * end cards; otherwise it shows one card with the formatted display value. show builds
 * DateSelectionFieldMeta with fixed dates and collects every MutableState<Boolean> the view passes
 * to updateValue. Tests can then count taps and tell which card was tapped.
 */
package records.filter

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import com.zoho.iot.models.records.TextValueState
import com.zoho.iot.models.records.TimeZoneField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalSharedTransitionApi::class)
@RunWith(RobolectricTestRunner::class)
class DateFieldValueViewTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The operation is the second argument of the field value, and only it decides which layout is
     * shown.
     */
    private fun show(operation: String, reported: MutableList<MutableState<Boolean>>) {
        val meta = TimeZoneField.DateSelectionFieldMeta(
            id = "due", label = "Due", apiName = "due",
            fieldValue = TextValueState.SimpleTextValue("2026-01-05", operation, "due"),
            endDate = TextValueState.SimpleTextValue("2026-01-09"),
            formatedDisplayValue = "05 Jan 2026"
        )
        rule.setContent {
            // Each state the view reports is appended to reported.
            SharedTransitionLayout { ZIotFieldValueWrapperView(meta = meta, updateValue = { reported += it }) }
        }
    }

    @Test
    fun betweenShowsStartAndEndCardsAndReportsTheTappedOne() {
        val reported = mutableListOf<MutableState<Boolean>>()
        show("Between", reported)
        // Between shows the raw start and end values, not formatedDisplayValue.
        rule.onNodeWithText("2026-01-05").assertExists()
        rule.onNodeWithText("2026-01-09").assertExists()
        val buttons = rule.onAllNodes(hasClickAction())
        buttons.assertCountEquals(2)
        buttons[0].performClick()
        buttons[1].performClick()
        assertEquals(2, reported.size)
        // Each card reports its own state object, so a caller can tell the start card from the end
        // card.
        assertNotSame(reported[0], reported[1])
    }

    @Test
    fun otherOperationShowsOneCardWithTheDisplayValue() {
        val reported = mutableListOf<MutableState<Boolean>>()
        show("is", reported)
        rule.onNodeWithText("05 Jan 2026").assertExists()
        // For other operations the end date is not shown at all.
        rule.onAllNodesWithText("2026-01-09").assertCountEquals(0)
        rule.onAllNodes(hasClickAction()).assertCountEquals(1)[0].performClick()
        assertEquals(1, reported.size)
    }
}
