/*
 * Drives the custom-module picker rows under a Robolectric compose rule: single-select,
 * multi-select and lookup rows, and the rule that decides when a lookup search starts. Each test
 * lists rows in a LazyColumn, clicks by text, and then checks the callback arguments and the sheet
 * or selection state.
 */
package com.zoho.iot.custommodule.customCompose

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zoho.iot.custommodule.custommodulemodel.LookUpCustom
import com.zoho.iot.custommodule.custommodulemodel.LookUpDataList
import com.zoho.iot.custommodule.custommodulemodel.LookUpObject
import com.zoho.iot.custommodule.custommodulemodel.LookUpSearchData
import com.zoho.iot.custommodule.custommodulemodel.PickListInsideData
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomModuleRowsTest {
	@get:Rule
	val rule = createComposeRule()

	private val picks = listOf(PickListInsideData("Red"), PickListInsideData("Blue"))

	@Test
	fun singleSelectRowSetsTheValueAndClosesTheSheet() {
		val sheet = mutableStateOf(true)
		val set = mutableListOf<Pair<String, String>>()
		rule.setContent {
			LazyColumn {
				// Red is passed as the current value, so it starts selected.
				items(picks.size) { DropDownItemContent(it, picks, "Red", { v, a, _ -> set += v to a }, sheet) }
			}
		}
		rule.onNodeWithText("Red").assertIsSelected()
		rule.onNodeWithText("Blue").assertIsNotSelected().performClick()
		// The callback's first two arguments are recorded; for a pick both hold its text, and the
		// tap also sets the sheet state to false.
		assertEquals(listOf("Blue" to "Blue"), set)
		assertFalse(sheet.value)
	}

	@Test
	fun multiSelectRowsAddAndRemoveValues() {
		val selected = SnapshotStateSet<String>()
		val values = mutableListOf<String>()
		rule.setContent {
			LazyColumn {
				// Only the callback's first argument is kept: the joined selection after each tap.
				items(picks.size) { MultiSelectItemContent(it, picks, selected, { v, _, _ -> values += v }) }
			}
		}
		rule.onNodeWithText("Red").performClick()
		rule.onNodeWithText("Blue").performClick()
		assertEquals(setOf("Red", "Blue"), selected)
		rule.onNodeWithText("Red").assertIsOn().performClick()
		rule.onNodeWithText("Red").assertIsOff()
		assertEquals(setOf("Blue"), selected)
		// Trace: ticking Red gives Red, ticking Blue gives Red,Blue in insertion order, and
		// unticking Red gives Blue.
		assertEquals(listOf("Red", "Red,Blue", "Blue"), values)
	}

	@Test
	fun lookupRowSetsNameAndIdAndClosesTheSheet() {
		val sheet = mutableStateOf(true)
		val set = mutableListOf<Triple<String, String, Int>>()
		val rows = listOf(LookUpObject("1", "Alpha"), LookUpObject("2", "Beta"))
		rule.setContent {
			LazyColumn {
				items(rows.size) {
					// The row's selection follows the id, 1 here, not the name.
					LookUpItemContent(it, rows, "1", LookUpDataList("be"), { n, i, d -> set += Triple(n, i, d.size) }, sheet)
				}
			}
		}
		rule.onNodeWithText("Alpha").assertIsSelected()
		rule.onNodeWithText("Beta").assertIsNotSelected().performClick()
		// A pick reports name, then id; the third recorded value is the size of the list handed to
		// the callback, zero here.
		assertEquals(listOf(Triple("Beta", "2", 0)), set)
		assertFalse(sheet.value)
	}

	@Test
	fun lookupSearchStartsOnlyForAnOpenSheetWithAValueAndNoHeldSearch() = runTest {
		val searches = mutableListOf<Pair<String, Boolean>>()
		val onSearch: (String, Boolean) -> Unit = { v, t -> searches += v to t }
		val held = LookUpSearchData(LookUpDataList("ac"))
		// Three cases that must not search: a closed sheet, a blank value (a single space counts
		// as blank), and a value that already holds a search.
		checkLookupSearch(onSearch, mutableStateOf(false), LookUpCustom("acme"))
		checkLookupSearch(onSearch, mutableStateOf(true), LookUpCustom(" "))
		checkLookupSearch(onSearch, mutableStateOf(true), LookUpCustom("acme", held))
		assertEquals(emptyList<Pair<String, Boolean>>(), searches)
		// Only an open sheet with a value and no held search reports the value with true.
		checkLookupSearch(onSearch, mutableStateOf(true), LookUpCustom("acme"))
		assertEquals(listOf("acme" to true), searches)
	}
}
