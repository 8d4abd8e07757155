/*
 * Robolectric Compose tests of single filter rows: when a value list refuses to open and why, how
 * a load error shows, and how the sheet's own search narrows the fields. Here show also passes
 * connection to the sheet, and every fetch fails, so any list that loads shows an error. Fields
 * are built already ticked with their operator chosen, so a test can open their values without
 * ticking them first.
 */
package records.filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zoho.iot.common.ConnectionStates
import com.zoho.iot.deviceList.AllowedValueKeyMeta
import com.zoho.iot.filter.FilterFieldActionState
import com.zoho.iot.filter.FilterFieldState
import com.zoho.iot.filter.FilterFieldValueFetcher
import com.zoho.iot.filter.FilterStateManager
import com.zoho.iot.models.records.AllowedValue
import com.zoho.iot.models.records.AllowedValuesFieldType
import com.zoho.iot.models.records.ComparatorMeta
import com.zoho.iot.models.records.DynamicAllowedValueList
import com.zoho.iot.models.records.FieldMeta
import com.zoho.iot.models.records.ListFieldValueState.AllowedValueList
import com.zoho.iot.models.records.SelectableAllowedValue
import com.zoho.iot.models.records.TextTypeFieldMeta
import com.zoho.iot.networkutils.FiledValueResponseState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class FilterFieldRowTest {
    @get:Rule
    val rule = createComposeRule()

    private val manager = FilterStateManager()
    /**
     * The sheet reads this state, so setting its value between clicks takes the sheet offline or
     * back online without composing it again.
     */
    private val connection: MutableState<ConnectionStates> = mutableStateOf(ConnectionStates.Available)
    /**
     * Every load fails with this message and code, which the row shows as Server down (503).
     */
    private val failingFetcher = object : FilterFieldValueFetcher {
        override suspend fun fetchFieldValue(url: String, uiType: Int, moduleApi: String, allowedValueKeyMeta: AllowedValueKeyMeta?) =
            FiledValueResponseState.Error("Server down", 503)
    }
    /**
     * An operator list whose only entry is already selected; together with SELECTED it lets a test
     * open values at once.
     */
    private val isOperator = listOf(ComparatorMeta("is" to "is", isSelected = true))

    private fun show(vararg fields: FieldMeta) {
        manager.init(CoroutineScope(Dispatchers.Main), failingFetcher)
        rule.setContent { FilterBottomSheetComposable(manager, fields.toList(), connection = connection) }
    }

    private fun inField(id: String, matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(hasTestTag("filter-field-$id")))

    private fun field(id: String) = (manager.filterFields.value as FilterFieldState.Data).fields.fields.first { it.id == id }

    @Test
    fun aClosedListWithChosenValuesToastsTheirCountInsteadOfOpening() {
        // The one value already chosen, out of two.
        val on = SelectableAllowedValue(AllowedValue("1", "on", "On"), isSelected = true, isChecked = true)
        show(AllowedValuesFieldType("status", "Status", "status", FilterFieldActionState.SELECTED, comparator = isOperator,
            fieldValue = AllowedValueList(listOf(on, SelectableAllowedValue(AllowedValue("2", "off", "Off"))))))

        inField("status", hasContentDescription("Select value")).performClick()
        // The toast counts the chosen values, one here, and the list stays shut.
        assertEquals("1 values are selected", ShadowToast.getTextOfLatestToast())
        assertFalse(field("status").isValueExpanded)
    }

    @Test
    fun aDynamicListOpensOnlyOnlineAndShowsTheLoadError() {
        // Offline is set before the sheet is composed, so the first click already sees no
        // connection.
        connection.value = ConnectionStates.Unavailable
        show(DynamicAllowedValueList("owner", "Owner", "owner", FilterFieldActionState.SELECTED, comparator = isOperator,
            uiType = 113, url = "http://127.0.0.1/owners"))

        inField("owner", hasContentDescription("Select value")).performClick()
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast())
        // Offline, the dynamic list does not open at all.
        assertFalse(field("owner").isValueExpanded)

        connection.value = ConnectionStates.Available
        // The same click, now online, opens the list and starts its load.
        inField("owner", hasContentDescription("Select value")).performClick()
        rule.waitForIdle()
        // Once the failing load settles, the row shows the error message with its code in
        // parentheses.
        inField("owner", hasText("Server down (503)")).assertExists()
    }

    @Test
    fun searchingTheSheetListsOnlyTheMatchingFields() {
        show(TextTypeFieldMeta("name", "Name", "name"), TextTypeFieldMeta("serial", "Serial number", "serial"))

        // The search ignores case: seri finds Serial number, and Name, which lacks it, leaves the
        // list.
        rule.onNodeWithTag("filter-search").performTextInput("seri")
        rule.onNodeWithText("Serial number").assertExists()
        rule.onNodeWithText("Name").assertDoesNotExist()
    }
}
