/*
 * Declares the state, events and effects of a screen that shows one form by its id. Events are the
 * inputs, the immutable state holds the form's details, load phase and banner text, and effects
 * are the outputs. The load phase is kept in one sealed type, so the state holds exactly one phase
 * at a time.
 */
package com.zoho.iot.sigmaextenstion

import com.zoho.iot.mvi.UiEffect
import com.zoho.iot.mvi.UiEvents
import com.zoho.iot.mvi.UiState

class SigmaFormContract {
    /**
     * Every field has a default, so SigmaFormUiState() starts with an Idle load state and a null
     * extensionData. Changes are made with copy, since each field is a val.
     */
    data class SigmaFormUiState(
        val sigmaFormId: String = "",
        val formUrl: String = "",
        val title: String = "",
        val mobileCompatible: Boolean = false,
        val rawExtensionJson: String = "",
        val extensionData: SigmaExtensionData? = null,
        val loadState: SigmaFormLoadState = SigmaFormLoadState.Idle,
        val shouldReload: Boolean = false,
        val globalNotificationMessage: String = "",
        val globalNotificationApiName: String = "",
        // Counts the loads of the details; each one has the screen load the page again, at the same URL too.
        val pageLoads: Int = 0,
    ) : UiState

    sealed class SigmaFormLoadState {
        data object Idle : SigmaFormLoadState()
        data object FetchingDetails : SigmaFormLoadState()
        data object Loading : SigmaFormLoadState()
        data object Success : SigmaFormLoadState()
        data object Unsupported : SigmaFormLoadState()
        data class Error(val message: String) : SigmaFormLoadState()
    }

    sealed class Event : UiEvents {
        data class LoadSigmaForm(val sigmaFormId: String) : Event()
        data class GlobalRefresh(val shouldReload: Boolean) : Event()
        data class ShowGlobalBanner(val message: String, val apiName: String) : Event()
        data object HideGlobalBanner : Event()
        data class OnPageError(val message: String) : Event()
        data object OnPageStarted : Event()
        data object OnPageFinished : Event()
        /**
         * The secondary constructor wraps one key in a one-element list, so SubscribeLive("k")
         * equals SubscribeLive(listOf("k")) under data-class equality.
         */
        data class SubscribeLive(val pskeys: List<String>) : Event() {
            constructor(pskey: String) : this(listOf(pskey))
        }

        data class UnsubscribeLive(val pskeys: List<String>) : Event() {
            constructor(pskey: String) : this(listOf(pskey))
        }

        data object Retry : Event()
    }

    sealed class Effect : UiEffect {
        data class SendLiveMessageToWeb(val messageJson: String) : Effect()
        data object NavigateBack : Effect()
        data class ShowError(val message: String) : Effect()
    }
}
