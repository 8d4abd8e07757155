/*
 * Checks how ZIOTWidgetUrlBuilder reads an appObj out of sigma extension JSON and builds the
 * widget URL from it. The two cases differ in wrapping, revision and which fields are present.
 * Together they cover the v2 path with a revision and the defaults used when fields are missing.
 */
package com.zoho.iot.ziotwebviewpoc.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZIOTWidgetUrlBuilderTest {
    /**
     * Only the first widget's url appears in the expected URL; the second entry is ignored.
     */
    private val appObj = """{"appUUID":"a-b","version":"2.0","hashkey":"h","revision":"r7",
        "modules":{"widgets":[{"url":"w/index.html"},{"url":"/other.html"}]}}"""

    @Test
    fun wrappedJsonWithRevisionGivesV2UrlWithRevision() {
        val json = JSONObject("""{"sigma_extensions":{"extension_meta":{"appObj":$appObj}}}""")
        val config = ZIOTWidgetUrlBuilder.parseConfigFromSigmaJson(json, "https://app.example/x y")
        assertEquals("r7", config.revision)
        // The service origin is URL-encoded, so its space becomes %20. The path is v2, appUUID,
        // version, hashkey, revision, then the widget url.
        assertEquals(
            "https://a-b.localzappscontents.com/appfiles/v2/a-b/2.0/h/r7/w/index.html?serviceOrigin=https%3A%2F%2Fapp.example%2Fx%20y",
            ZIOTWidgetUrlBuilder.buildWidgetUrl(config)
        )
    }

    @Test
    fun rootJsonWithoutRevisionFallsBackToZappidAndDefaults() {
        // Without appUUID, version, revision or widgets, the builder uses zappid, 1.0 and
        // app/widget.html, and leaves out the v2 segment.
        val json = JSONObject("""{"extension_meta":{"appObj":{"zappid":"z1","hashkey":"k"}}}""")
        val config = ZIOTWidgetUrlBuilder.parseConfigFromSigmaJson(json, "o")
        assertNull(config.revision)
        assertEquals(
            "https://z1.localzappscontents.com/appfiles/z1/1.0/k/app/widget.html?serviceOrigin=o",
            ZIOTWidgetUrlBuilder.buildWidgetUrl(config)
        )
    }
}
