/*
 * Drives the chart-customisation settings screen in Compose under Robolectric. The tests cover the
 * half-card switch's persistence in Prefs, opening the widget-spacing page and coming back, and
 * the top bar's back callback. backPresses counts calls to the screen's backPress lambda, so tests
 * can tell back navigation inside the screen apart from leaving it.
 */
package com.zoho.iot.settings.chartcustomization

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomizationSettingScreenTest {
	@get:Rule
	val rule = createComposeRule()

	private var backPresses = 0

	@Before
	fun initPrefs() {
		Prefs.init(RuntimeEnvironment.getApplication())
	}

	/**
	 * Mounts the screen with a backPress that only increments backPresses; onAction is ignored.
	 */
	private fun setScreen() = rule.setContent { CustomizationSettingScreen(onAction = {}, backPress = { backPresses++ }) }

	// The screen is opened again after the change, so the stored value is read back under the same key.
	@Test
	fun halfCardSwitchStartsFromPrefsAndStoresEachChange() {
		val shown = mutableStateOf(true)
		rule.setContent { if (shown.value) CustomizationSettingScreen(onAction = {}, backPress = {}) }
		// The same finder is reused after the screen is added again; it matches the single
		// toggleable node, which is off after the first click.
		val switch = rule.onNode(isToggleable())
		switch.assertIsOn().performClick()
		// The default passed to Prefs.getBoolean is the opposite of the expected value, so each
		// assertion passes only if the key was really written.
		assertFalse(Prefs.getBoolean("is_half_card_show", true))
		shown.value = false
		rule.waitForIdle()
		shown.value = true
		switch.assertIsOff().performClick()
		assertTrue(Prefs.getBoolean("is_half_card_show", false))
	}

	@Test
	fun spacingRowAndItsArrowOpenTheWidgetSpacePageAndBackReturns() {
		setScreen()
		// Both the row text and its arrow icon must open the spacing page, and that page's own
		// back button must return to the main page.
		for (target in listOf("Widget Spacing & Corner Radius", "arrow button")) {
			val node = if (target == "arrow button") rule.onNodeWithContentDescription(target) else rule.onNodeWithText(target)
			node.performClick()
			rule.onNodeWithText("Widget Spacing").assertExists()
			rule.onNodeWithText("UI Customization").assertDoesNotExist()
			rule.onNodeWithContentDescription("back button").performClick()
			rule.onNodeWithText("UI Customization").assertExists()
		}
		// Back from the sub-page stays inside the screen, so the outer backPress is never called.
		assertEquals(0, backPresses)
	}

	@Test
	fun topBarBackCallsBackPress() {
		setScreen()
		rule.onNodeWithContentDescription("back button").performClick()
		assertEquals(1, backPresses)
	}
}
