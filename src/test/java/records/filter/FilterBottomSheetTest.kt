/*
 * Robolectric Compose tests that drive FilterBottomSheetComposable over a real FilterStateManager,
 * then read back both the manager's field state and the filter string it builds. Each test calls
 * show once, which gives the manager a main-dispatcher scope and the test's fetcher and then
 * composes the sheet over the given field metas. The helpers look for nodes only inside one
 * field's subtree, tagged "filter-field-<id>", scroll them into view and click them, so the tests
 * read as a user's taps. field then reads that field's current meta out of the manager. Apply
 * writes the built filter JSON to filterStringState and Clear empties it, and the assertions check
 * both.
 */
package records.filter

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.FilterFieldState
import com.zoho.iot.filter.FilterFieldValueFetcher
import com.zoho.iot.filter.FilterStateManager
import com.zoho.iot.main.StartFilterFields
import com.zoho.iot.models.records.AllowedValue
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.ComparatorMeta
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.DynamicPickList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.FieldValueResponseState
import com.zoho.iot.models.records.ListFieldValueState.AllowedValueList
import com.zoho.iot.models.records.PickListField
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.models.records.TimeZoneField
import com.zoho.iot.networkutils.FiledValueResponseState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URLDecoder
import java.time.LocalDate

// A tall screen, so that open value lists are not hidden under Clear and Apply.
@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class FilterBottomSheetTest {
    /**
     * Compose allows one setContent per test, which is why every test calls show exactly once.
     */
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit builds a new test instance for each test, so every test starts with a fresh manager
     * and its own allowedValuesFilterKey map.
     */
    private val manager = FilterStateManager()
    /**
     * Two values whose shown labels are Ann and Bob, each with its lowercased name as the first
     * two arguments; the fetcher below filters these by label.
     */
    private val owners = listOf("Ann", "Bob").map { SelectableAllowedValue(AllowedValue(it.lowercase(), it.lowercase(), it)) }

    // Answers a dynamic field's url with the owners whose label holds the url's search text.
    private val fetcher = object : FilterFieldValueFetcher {
        // Only url is read; uiType, moduleApi and allowedValueKeyMeta are ignored, so the answer
        // depends only on the search text the sheet puts into the url.
        override suspend fun fetchFieldValue(url: String, uiType: Int, moduleApi: String, allowedValueKeyMeta: AllowedValueKeyMeta?): FiledValueResponseState {
            // Decodes the url and takes the text between the first "value":" and the next quote,
            // so a url holding %22value%22%3A%22bo%22 gives bo; where the url has no such part,
            // the search is empty and both owners come back, which is what the first open in the
            // dynamic test sees.
            val text = URLDecoder.decode(url, "UTF-8").substringAfter("\"value\":\"", "").substringBefore("\"")
            // The match ignores case, so bo finds Bob; this fetcher always answers Success, never
            // an error.
            return FiledValueResponseState.Success(AllowedValueList(owners.filter { it.allowedValue.label.contains(text, true) }))
        }
    }

    /**
     * The manager gets its scope and this fetcher before the sheet is composed, so value loads
     * started from the sheet go through fetcher.
     */
    private fun show(vararg fields: FieldMeta) {
        manager.init(CoroutineScope(Dispatchers.Main), fetcher)
        rule.setContent { FilterBottomSheetComposable(filterStateManager = manager, fields = fields.toList()) }
    }

    /**
     * Pairing the matcher with a tagged ancestor keeps the same text in two fields apart, such as
     * the operator is in both owner and team; onNode still fails when more than one node inside
     * that field matches.
     */
    private fun inField(id: String, matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(hasTestTag("filter-field-$id")))

    /**
     * Scrolls before clicking because on the long sheet the node may lie outside the visible part
     * of its scrolling list.
     */
    private fun click(id: String, matcher: SemanticsMatcher) = inField(id, matcher).performScrollTo().performClick()

    /**
     * Reads the live state, so each call sees the latest edit; it throws if the state is not Data
     * or no field has that id.
     */
    private fun field(id: String) = (manager.filterFields.value as FilterFieldState.Data).fields.fields.first { it.id == id }

    /**
     * The toggle is matched inside the field, so only that field's checkbox is clicked, and the
     * operator is picked after it by its shown text.
     */
    private fun tick(id: String, operator: String) {
        click(id, isToggleable())
        click(id, hasText(operator))
    }

    @Test
    fun tickedFieldsTakeValuesApplyBuildsTheFilterAndClearEmptiesIt() {
        manager.allowedValuesFilterKey["status"] = AllowedValueKeyMeta("status", "status")
        // Three kinds of field in one sheet: free text, a fixed list with two values, and the date
        // field taken from the app's start list.
        show(
            TextTypeFieldMeta("name", "Name", "name", comparator = listOf(ComparatorMeta("contains" to "contains"))),
            AllowedValuesFieldType("status", "Status", "status", comparator = listOf(ComparatorMeta("is" to "is")),
                fieldValue = AllowedValueList(listOf(SelectableAllowedValue(AllowedValue("1", "on", "On")), SelectableAllowedValue(AllowedValue("2", "off", "Off"))))),
            StartFilterFields.fields.first { it.id == "installed" }
        )

        tick("name", "contains")
        // The value box is the field's only node with a set-text action, and the typed text
        // reaches the meta at once, before any Apply.
        inField("name", hasSetTextAction()).performTextInput("pump")
        assertEquals("pump", (field("name") as TextTypeFieldMeta).fieldValue.textValue)

        tick("status", "is")
        click("status", hasContentDescription("Select value"))
        // The search box is found by its own tag alone; n occurs in On but not in Off, so only Off
        // drops out of the list.
        rule.onNodeWithTag("allowed-status").performTextInput("n")
        inField("status", hasText("Off")).assertDoesNotExist()
        click("status", hasText("On"))
        // single also proves that exactly one value is checked after the click.
        assertEquals("On", (field("status") as AllowedValuesFieldType).fieldValue.allowedValues.single { it.isChecked }.allowedValue.label)
        click("status", hasContentDescription("Done"))

        // The start's date field comes with its first operator chosen, so a date can be picked at once.
        click("installed", isToggleable())
        click("installed", hasContentDescription("Select value"))
        click("installed", hasContentDescription("Select start date"))
        rule.onNodeWithText("Done").performClick()
        // Accepting the date dialog unchanged stores the date with a midnight time, hence the
        // T00:00 ending.
        assertTrue((field("installed") as TimeZoneField.DateSelectionFieldMeta).fieldValue.fieldValue.endsWith("T00:00"))

        rule.onNodeWithText("Apply").performClick()
        val filter = manager.filterStringState.value
        // The three ticked fields are numbered in sheet order and joined with AND, and the status
        // value appears by its label On; passing filter as the message puts the whole string into
        // a failure report.
        assertTrue(filter, filter.contains("\"condition_text\":\"(1 AND 2 AND 3)\"") && filter.contains("pump") && filter.contains("On"))

        rule.onNodeWithText("Clear").performClick()
        // Clear leaves an empty filter string rather than a filter with no conditions.
        assertEquals("", manager.filterStringState.value)
    }

    @Test
    fun dynamicValuesOpenAreSearchedAndPickedAndAChipRemovesThePick() {
        manager.allowedValuesFilterKey["owner"] = AllowedValueKeyMeta("id", "name")
        // Both dynamic fields point at loopback urls that nothing fetches; the test's fetcher only
        // reads the search text out of them.
        show(DynamicAllowedValueList("owner", "Owner", "owner", comparator = listOf(ComparatorMeta("is" to "is")),
            uiType = 113, moduleApiName = "users", url = "http://127.0.0.1/owners"),
            DynamicPickList("team", "Team", "team", comparator = listOf(ComparatorMeta("is" to "is")),
                uiType = 113, moduleApiName = "users", url = "http://127.0.0.1/teams"))

        tick("owner", "is")
        click("owner", hasContentDescription("Select value"))
        // Lets the load started by the open finish and the sheet recompose before the assertion.
        rule.waitForIdle()
        // Nothing has been typed yet, so the fetcher got no search text and returned both owners.
        inField("owner", hasText("Ann")).assertExists()

        // Typing bo starts a new load; only Bob's label holds it, so Ann is gone once the sheet is
        // idle.
        rule.onNodeWithTag("dynamic-owner").performTextInput("bo")
        rule.waitForIdle()
        inField("owner", hasText("Ann")).assertDoesNotExist()
        click("owner", hasText("Bob"))
        // A local function, so each call reads the field afresh from the manager; the cast needs
        // the values to have loaded as Data.
        fun bob() = ((field("owner") as DynamicAllowedValueList).fieldValue as FieldValueResponseState.Data).value
            .allowedValues.single { it.allowedValue.label == "Bob" }
        assertTrue(bob().isChecked)

        // The picker's tick ends the picking; the picked value then shows as a chip.
        click("owner", SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("")))
        // Removing the chip clears both the selection and the tick on the same value.
        click("owner", hasContentDescription("Remove Bob"))
        assertTrue(!bob().isSelected && !bob().isChecked)

        // A dynamic pick list loads its values when opened, too.
        tick("team", "is")
        // The same open-and-wait steps as for owner; the fetcher answers team's url with the same
        // owners, so Ann showing up proves that the load ran.
        click("team", hasContentDescription("Select value"))
        rule.waitForIdle()
        inField("team", hasText("Ann")).assertExists()
    }

    @Test
    fun betweenRangesArePickedEndByEndAndSentAsPairs() {
        // A comparator list with only between, used by both fields.
        val between = listOf(ComparatorMeta("between" to "between"))
        // due offers equal first, so a single date can be picked before the switch, while seen
        // offers only between.
        show(
            TimeZoneField.DateSelectionFieldMeta("due", "Due", "due", comparator = listOf(ComparatorMeta("equal" to "is")) + between),
            TimeZoneField.DateAndTimeSelectionFieldMeta("seen", "Seen", "seen", comparator = between)
        )
        // The date dialogs are accepted as they open, and the assertions expect that date to be
        // today.
        val today = LocalDate.now()
        // A collapsed range shows a card for each end: the first opens the field.
        fun first(id: String, matcher: SemanticsMatcher) =
            rule.onAllNodes(matcher and hasAnyAncestor(hasTestTag("filter-field-$id"))).onFirst().performScrollTo().performClick()
        // Clicks the first match in the field and accepts the dialog it opens with Done.
        fun pick(id: String, matcher: SemanticsMatcher) {
            first(id, matcher)
            rule.onNodeWithText("Done").performClick()
        }
        // Switching to between drops the date picked under another operator: the end stands in for the start.
        tick("due", "equal")
        first("due", hasContentDescription("Select value"))
        // A single date picked under equal; the switch on the next line drops it.
        pick("due", hasContentDescription("Select start date"))
        // Clicked directly by its text, because the field is already ticked.
        click("due", hasText("between"))
        pick("due", hasContentDescription("Select end date"))
        // Both range cards show the date, not the millis the range holds.
        rule.onAllNodes(hasText("$today") and hasAnyAncestor(hasTestTag("filter-field-due"))).assertCountEquals(2)
        tick("seen", "between")
        first("seen", hasContentDescription("Select value"))
        // Each round opens the first date-and-time card, accepts its date in pick and then its
        // time with the second Done, which fills the two ends in turn.
        repeat(2) {
            pick("seen", hasContentDescription("Select date and time"))
            rule.onNodeWithText("Done").performClick()
        }

        rule.onNodeWithText("Apply").performClick()
        val filter = manager.filterStringState.value
        // A date range goes out as a list of two value objects holding plain dates with no time.
        assertTrue(filter, filter.contains("""[{"value":"$today"},{"value":"$today"}]"""))
        // A date-time range carries the time too, midnight here because each time dialog was
        // accepted unchanged.
        assertTrue(filter, filter.contains("""[{"value":"${today}T00:00"},{"value":"${today}T00:00"}]"""))
    }

    @Test
    fun aDateTimeFieldTakesTheTimePickedAfterItsDate() {
        // The start list's date-time field on its own.
        show(StartFilterFields.fields.first { it.id == "seen" })
        click("seen", isToggleable())
        click("seen", hasContentDescription("Select value"))
        // Accepting the date dialog brings up the time dialog, where the hour is set next.
        click("seen", hasContentDescription("Select date and time"))
        rule.onNodeWithText("Done").performClick()
        // Clicking 10 on the clock face sets the hour while the minutes stay at zero, which gives
        // T10:00.
        rule.onNodeWithContentDescription("10 o'clock").performClick()
        rule.onNodeWithText("Done").performClick()
        assertEquals("${LocalDate.now()}T10:00", (field("seen") as TimeZoneField.DateAndTimeSelectionFieldMeta).fieldValue.fieldValue)
        rule.onNodeWithText("Apply").performClick()
        // Apply sends the same date-time text that the field holds.
        assertTrue(manager.filterStringState.value, manager.filterStringState.value.contains("${LocalDate.now()}T10:00"))
    }

    @Test
    fun clearingAValueSearchBringsTheWholeListBackWithItsTicks() {
        // Only the start list's allowed-values and pick-list fields, spread into show's vararg.
        show(*StartFilterFields.fields.filter { it is AllowedValuesFieldType || it is PickListField }.toTypedArray())
        // The pick list takes the same path as the allowed values.
        for ((id, search, hit, hidden) in listOf(listOf("status", "allowed-status", "Inactive", "Active"), listOf("model", "picklist-model", "TS-200", "TS-100"))) {
            click(id, isToggleable())
            click(id, hasContentDescription("Select value"))
            // Four letters are enough to split each pair: Inac is not in Active, and TS-2 is not
            // in TS-100.
            rule.onNodeWithTag(search).performTextInput(hit.take(4))
            inField(id, hasText(hidden)).assertDoesNotExist()
            click(id, hasText(hit))
            // Clearing the search brings back the whole list, and the hit ticked during the search
            // stays ticked.
            rule.onNodeWithTag(search).performTextClearance()
            // The value the search hid can now be clicked, so both values end up ticked.
            click(id, hasText(hidden))
            click(id, hasContentDescription("Done"))
        }
        val status = (field("status") as AllowedValuesFieldType).fieldValue.allowedValues
        // After Done both values of each list are selected; comparing whole lists also pins each
        // list to exactly two values.
        assertEquals(listOf(true, true), status.map { it.isSelected })
        assertEquals(listOf(true, true), (field("model") as PickListField).fieldValue.picks.map { it.isSelected })
    }
}
