/*
 * Tests the sigma widget on a dashboard page. A mobile-ready widget shows its card and loads its
 * page into a web view; one without mobile support shows a notice and ignores taps; a tap on a
 * ready widget navigates to the extension route. Navigation goes through the controller that
 * showOnDashboard hands to IotNavControllerHolder, and the route's arguments are captured in
 * opened.
 */
package com.zoho.iot.dashboard_mvi

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.IOTDelegate
import com.zoho.iot.dashboard_mvi.SigmaWidgetDataClass.SigmaData
import com.zoho.iot.dashboard_mvi.SigmaWidgetDataClass.SigmaExtensionData
import com.zoho.iot.main.SigmaExtensionScreenRoute
import com.zoho.iot.navigation.IotNavControllerHolder
import com.zoho.iot.sigmaextenstion.shadowWebView
import com.zoho.iot.sigmaextenstion.waitFor
import com.zoho.iot.sigmaextenstion.webViewOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SigmaWidgetUiTest {
	@get:Rule
	val rule = createAndroidComposeRule<ComponentActivity>()

	private var opened: SigmaExtensionScreenRoute? = null

	/**
	 * Prefs must be set up before IOTDelegate, and the stored domain fixes the base of every
	 * loaded page, so the expected addresses below start with it.
	 */
	@Before
	fun signIn() {
		val app = RuntimeEnvironment.getApplication()
		Prefs.init(app)
		Prefs.putString("domainurl", "http://127.0.0.1:9")
		IOTDelegate.init(app)
	}

	/**
	 * The boolean is the widget's mobile-support flag, which picks between the two views under
	 * test.
	 */
	private fun widget(mobile: Boolean) = SigmaWidgetDataClass(
		id = "w1", name = "Tank level",
		sigmaExtensionData = SigmaExtensionData("5001", mobile), sigmaData = SigmaData(dashBoardId = "d9")
	)

	// The widget on a dashboard page of a NavHost whose controller the holder hands out, as the app's start does.
	private fun showOnDashboard(data: SigmaWidgetDataClass) = rule.setContent {
		val nav = rememberNavController()
		IotNavControllerHolder.navController = nav
		NavHost(nav, startDestination = "dashboard") {
			composable("dashboard") { SigmaWidgetUi(data) }
			composable<SigmaExtensionScreenRoute> {
				opened = it.toRoute<SigmaExtensionScreenRoute>()
				Text("sigma extension")
			}
		}
	}

	@Test
	fun mobileWidgetShowsItsCardWithTheSigmaPage() {
		showOnDashboard(widget(true))
		rule.onNodeWithText("Tank level").assertIsDisplayed()
		// The mobile page path ends with the extension id 5001 given by widget.
		assertEquals("http://127.0.0.1:9/iotmobilesigma/extension/5001", rule.shadowWebView().lastLoadedUrl)
		rule.onNodeWithText("Mobile view isn't available").assertDoesNotExist()
	}

	@Test
	fun headlessPageLoadsTheNewExtensionWhenItsIdChanges() {
		val id = mutableStateOf("7101")
		rule.setContent { SigmaWebViewContent(id.value, JSONObject()) }
		// waitFor polls because the web view appears and loads after composition; the null check
		// skips polls made before it exists.
		rule.waitFor { rule.webViewOrNull()?.let { rule.shadowWebView().lastLoadedUrl } == "http://127.0.0.1:9/headless-iot/extension/7101" }
		// Changing the state recomposes with the new id, which must start a fresh load.
		id.value = "7102"
		rule.waitFor { rule.shadowWebView().lastLoadedUrl == "http://127.0.0.1:9/headless-iot/extension/7102" }
	}

	@Test
	fun unsupportedWidgetShowsTheUnsupportedViewAndTapsStay() {
		showOnDashboard(widget(false))
		rule.onNodeWithText("Mobile view isn't available").assertIsDisplayed()
		assertNull(rule.webViewOrNull())
		rule.onNodeWithText("Tank level").performClick()
		// Lets any navigation settle before checking that no route was opened.
		rule.waitForIdle()
		assertNull(opened)
	}

	@Test
	fun tappingSupportedWidgetOpensTheSigmaExtensionRouteWithItsIds() {
		showOnDashboard(widget(true))
		rule.onNodeWithText("Tank level").performClick()
		rule.onNodeWithText("sigma extension").assertIsDisplayed()
		// fullScreen false and isMobile true come from the dashboard tap on a mobile widget.
		assertEquals(SigmaExtensionScreenRoute("5001", "Tank level", fullScreen = false, isMobile = true), opened)
	}
}
