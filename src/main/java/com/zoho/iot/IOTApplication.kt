/*
 * Runs once at process start: the preferences store is set up first, and then the session holder
 * creates its SDKs and routes.
 */
package com.zoho.iot

import android.app.Application
import com.pixplicity.easyprefs.library.Prefs

/** The app's start: opens the settings and the session. The domain comes from the `domainurl` setting. */
class IOTApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        IOTDelegate.init(this)
    }
}
