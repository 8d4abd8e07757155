/*
 * Turns form-contract effects into actions for a WebView-hosted extension: NavigateBack calls
 * onBack, ShowError does nothing, and each live message is pushed into the page as JavaScript. The
 * WebView is read from the shared holder only when an effect arrives, so a message emitted while
 * it is null is not delivered.
 */
package com.zoho.iot.sigmaextenstion

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class SigmaExtensionEffectCollector(
    private val onBack: () -> Unit,
    private val webViewHolder: WebViewHolder
) : FlowCollector<SigmaFormContract.Effect> {

    override suspend fun emit(effect: SigmaFormContract.Effect) {
        when (effect) {
            is SigmaFormContract.Effect.ShowError -> Unit
            is SigmaFormContract.Effect.NavigateBack -> onBack()
            is SigmaFormContract.Effect.SendLiveMessageToWeb -> {
                // Forward the live message to the page as an escaped JS string literal
                Log.d("SigmaExtensionUi", "Delivering live message effect to WebView: ${effect.messageJson}")
                // Backslashes are doubled first so the backslashes added for quotes and line
                // breaks are not doubled again; for example a'b becomes a\'b inside the
                // single-quoted literal.
                val escaped = effect.messageJson.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                // The script parses the text as JSON, falling back to the raw string, then passes
                // it to the bridge's sendMessage under an app-specific topic and to
                // onLiveMessageReceived, calling each only if the page defines it.
                val js = """
                        (function() {
                            var liveMsgStr = '$escaped';
                            var liveData;
                            try { liveData = JSON.parse(liveMsgStr); } catch(e) { liveData = liveMsgStr; }
                            
                            if (window.ZIOT && window.ZIOT.sigma && typeof window.ZIOT.sigma.sendMessage === 'function') {
                                var appUuid = (window.__DYNAMIC_SIGMA_EXTENSION_DATA__ && (window.__DYNAMIC_SIGMA_EXTENSION_DATA__.appUUID || window.__DYNAMIC_SIGMA_EXTENSION_DATA__.zappid)) || '00000000-0000-0000-0000-000000000000';
                                window.ZIOT.sigma.sendMessage(appUuid + '_iot_message', liveData);
                            }
                            if (typeof window.onLiveMessageReceived === 'function') {
                                window.onLiveMessageReceived(liveData);
                            }
                        })();
                    """.trimIndent()
                
                webViewHolder.webView?.evaluateJavascript(js, null)
            }
        }
    }
}
