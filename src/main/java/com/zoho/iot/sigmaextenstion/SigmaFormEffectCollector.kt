/*
 * Handles form-contract effects for the Compose form screen: NavigateBack calls onBack, ShowError
 * does nothing, and each live message JSON is logged and stored in activeLiveMessage for the UI to
 * read, replacing any earlier message.
 */
package com.zoho.iot.sigmaextenstion

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SigmaFormEffectCollector(
    private val onBack: () -> Unit,
    private val activeLiveMessage: MutableState<String?>
) : FlowCollector<SigmaFormContract.Effect> {

    override suspend fun emit(effect: SigmaFormContract.Effect) {
        when (effect) {
            is SigmaFormContract.Effect.ShowError -> {
            }
            is SigmaFormContract.Effect.NavigateBack -> {
                onBack()
            }
            is SigmaFormContract.Effect.SendLiveMessageToWeb -> {
                Log.d("SigmaFormUi", "Client App: Live message received in Compose UI: ${effect.messageJson}")
                activeLiveMessage.value = effect.messageJson
            }
        }
    }
}
