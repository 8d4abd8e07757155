/*
 * Launches MainActivity under Robolectric with native graphics against a SigmaTestSession and
 * works the start screens by their visible text. Routes are checked through the nav controller
 * kept in IotNavControllerHolder. Asynchronous results, such as backend requests, page loads and
 * toasts, are awaited with waitUntil for up to 10 seconds. The main looper is idled inside the
 * wait wherever that work is posted to it. The session is closed after every test.
 */
package com.zoho.iot.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.navigation.NavDestination.Companion.hasRoute
import com.zoho.iot.dashboard_mvi.SigmaWebViewCache
import com.zoho.iot.navigation.IotNavControllerHolder
import com.zoho.iot.sigmaextenstion.SigmaTestSession
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Starts the app's MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A new session for each test. It serves the backend URL and counts the detail requests per
     * id.
     */
    private val session = SigmaTestSession()

    @After
    fun stop() = session.close()

    /** The README's start command runs this: it saves what the first screen shows to target/screens/. */
    @Test
    fun firstScreenListsTheScreensAndIsSavedAsPng() {
        // startDestinations pairs each route with the title that the first screen must show.
        startDestinations.forEach { (_, title) -> rule.onNodeWithText(title).assertExists() }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size and the view is drawn into it, so the
        // PNG holds what is on screen.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // mkdirs creates target/screens when it is missing, because outputStream would fail
        // without it.
        val png = File("target/screens/first-screen.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
    }

    @Test
    fun everyDestinationOpensAndTheWidgetOpensItsExtension() {
        // The holder is set once the activity has built its navigation, which the rule has done
        // before the test body runs.
        val nav = IotNavControllerHolder.navController!!
        // Each destination is opened, its route compared, and the back stack popped so that the
        // next title can be found on the start screen.
        for ((route, title) in startDestinations) {
            rule.onNodeWithText(title).performClick()
            rule.waitForIdle()
            assertEquals(route, nav.currentDestination?.route)
            rule.runOnIdle { nav.popBackStack() }
        }
        rule.onNodeWithText("Dashboard").performClick()
        rule.onNodeWithText("Energy Console").performClick()
        // The widget opens its extension only after the session has received a details request for
        // START_SIGMA_ID. Then the destination's route matches SigmaExtensionScreenRoute by type.
        rule.waitUntil(10_000) { session.detailsRequests(START_SIGMA_ID) > 0 }
        assertTrue(nav.currentDestination!!.hasRoute(SigmaExtensionScreenRoute::class))
    }

    @Test
    fun dashboardShowsTheWebOnlyWidgetAsUnsupportedAndItsTapStays() {
        rule.onNodeWithText("Dashboard").performClick()
        rule.onNodeWithText("Mobile view isn't available").assertExists()
        // A widget shown as unsupported ignores taps, so the route stays "dashboard".
        rule.onNodeWithText("Shift Planner").performClick()
        rule.waitForIdle()
        assertEquals("dashboard", IotNavControllerHolder.navController!!.currentDestination?.route)
    }

    @Test
    fun dashboardShowsTheHeadlessPageSignedInOnAFreshStart() {
        // Collects every WebView in the view tree, searching depth first through the ViewGroups.
        fun View.webViews(): List<WebView> = if (this is WebView) listOf(this) else (this as? ViewGroup)?.children?.flatMap { it.webViews() }?.toList().orEmpty()
        // Counts the indeterminate progress indicators that are on screen.
        fun spinners() = rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().size
        val context = """{"dashboard_obj":{"id":"d1"},"widget_obj":{"id":"w3","name":"Energy Overview"}}"""
        // The page URL carries the widget context as a sigmaContext query value, encoded with
        // Uri.encode.
        val url = session.backend.url + "/headless-iot/extension/$START_SIGMA_ID?sigmaContext=" + Uri.encode(context)
        // A fresh start: no page view kept from an earlier test's activity.
        (SigmaWebViewCache::class.java.getDeclaredField("views").apply { isAccessible = true }.get(SigmaWebViewCache) as MutableMap<*, *>).clear()
        rule.onNodeWithText("Dashboard").performClick()
        // The WebView loads are posted to the main looper, so each poll idles it before looking
        // for a view whose last URL is exactly this one.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.activity.window.decorView.webViews().any { shadowOf(it).lastLoadedUrl == url } }
        val page = rule.activity.window.decorView.webViews().first { shadowOf(it).lastLoadedUrl == url }
        val headers = shadowOf(page).lastAdditionalHttpHeaders
        // The page is signed with the client token.
        assertEquals("Zoho-oauthtoken client-oauth-token-1", headers["Authorization"])
        // The same request, with the page's headers, is sent again over HttpURLConnection to prove
        // the backend serves the extension for them.
        val answer = (URL(url).openConnection() as HttpURLConnection).apply { headers.forEach(::setRequestProperty) }
        assertEquals(200, answer.responseCode)
        assertTrue(answer.inputStream.bufferedReader().readText().contains("Extension $START_SIGMA_ID"))
        val spinning = spinners()
        // The shadowed WebView only records the URL, so the finish callback is called directly.
        // Exactly one spinner must then disappear.
        page.webViewClient.onPageFinished(page, url)
        rule.waitUntil(10_000) { spinners() == spinning - 1 }
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    fun applyingTheFilterCountsTheStartsMatchingRecordsFromTheBackend() {
        // Finds a node inside the field tagged "filter-field-<id>", so fields showing the same
        // text do not clash.
        fun inField(id: String, matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(hasTestTag("filter-field-$id")))
        // The count arrives as a toast after the backend answers, so the wait idles the main
        // looper until that toast is the latest one.
        fun applied(count: Int) {
            rule.onNodeWithText("Apply").performClick()
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "$count records match" }
        }
        rule.onNodeWithText("Filter sheet").performClick()
        inField("name", isToggleable()).performClick()
        inField("name", hasText("contains")).performClick()
        inField("name", hasSetTextAction()).performTextInput("Boiler")
        // Name contains "Boiler" matches 3 records.
        applied(3)
        inField("status", isToggleable()).performClick()
        inField("status", hasContentDescription("Select value")).performClick()
        inField("status", hasText("Active")).performClick()
        inField("status", hasContentDescription("Done")).performClick()
        // Adding the status Active to the name condition narrows the count to 2.
        applied(2)
    }

    @Test
    fun reopeningTheFilterSheetShowsTheAppliedFilterNotLaterEdits() {
        fun inName(matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(hasTestTag("filter-field-name")))
        rule.onNodeWithText("Filter sheet").performClick()
        inName(isToggleable()).performClick()
        inName(hasSetTextAction()).performTextInput("pump")
        rule.onNodeWithText("Apply").performClick()
        // This edit comes after Apply, so reopening must not show it.
        inName(hasSetTextAction()).performTextInput("x")
        rule.runOnIdle { IotNavControllerHolder.navController!!.popBackStack() }
        rule.onNodeWithText("Filter sheet").performClick()
        // The reopened sheet shows the applied text without the later "x".
        inName(hasText("pump")).assertExists()
    }
}
