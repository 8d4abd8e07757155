/*
 * Checks that the processor serves its base address, platform id and a single-line key through the
 * data-processor interface type.
 */
package com.zoho.apptics.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AppticsResourceProcessorTest {
    @Test
    fun configurationIsReadThroughTheSdkInterface() {
        val processor: AppticsDataProcessor = AppticsResourceProcessor()
        assertEquals("https://sdk-apptics.zoho.in", processor.appticsBaseUrl)
        assertEquals("4", processor.appticsPlatformId)
        assertFalse(processor.appticsRsaKey.contains("\n"))
    }
}
