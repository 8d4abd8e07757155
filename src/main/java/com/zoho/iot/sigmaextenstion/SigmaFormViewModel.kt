/*
 * Drives a screen that shows a web-hosted extension form: it fetches the extension details, puts
 * the form URL and load state into UI state, and forwards live messages to the page as effects.
 * Events enter through handleEvent. Each load first clears all live subscriptions, so
 * subscriptions last only for the current page. Live subscriptions are tracked twice:
 * subscribedPsKeys picks the operator and keeps the loops running, and wmsJobs holds one 30-second
 * resubscribe job per key. wmsConnect writes the key and operator on the shared
 * IOTDelegate.wmsConfig and sends a copy with this call's values.
 */
package com.zoho.iot.sigmaextenstion

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.zoho.iot.IOTDelegate
import com.zoho.iot.gobalNotification.global_banner_ui.LiveEvent
import com.zoho.iot.gobalNotification.global_banner_ui.LiveMessageEventController
import com.zoho.iot.gobalNotification.global_banner_ui.RefreshTriggerEventController
import com.zoho.iot.mvi.base.BaseViewModel
import com.zoho.iot.networkutils.Resource
import com.zoho.iot.networkutils.ktor.ApiRepository
import com.zoho.iot.networkutils.ktor.AppRoute
import com.zoho.iot.sigmaextenstion.SigmaFormContract.SigmaFormLoadState
import com.zoho.iot.utils.Log
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class SigmaFormViewModel @Inject constructor(var apiRepository: ApiRepository) :
    BaseViewModel<SigmaFormContract.Event, SigmaFormContract.Effect, SigmaFormContract.SigmaFormUiState>() {
    init {
        // Turns every controller event into a SendLiveMessageToWeb effect. A String payload is
        // passed as it is, and any other payload is serialized with Gson. The exception is caught
        // inside the collect lambda, so one bad event is logged and collection goes on.
        viewModelScope.launch { //live event
            LiveMessageEventController.events.collect { event: LiveEvent ->
                try {
                    val data = event.data
                    val message = if (data is String) data else Gson().toJson(data)
                    Log.d("SigmaFormViewModel--1", "Live message collected from controller: $message")
                    setEffect { SigmaFormContract.Effect.SendLiveMessageToWeb(message) }
                } catch (e: Exception) {
                    Log.e("SigmaFormViewModel", "Error processing live message: ${e.message}")
                }
            }
        }

        viewModelScope.launch { //refresh trigger event controller
            // collectLatest reads the persisted "refreshed" flag into shouldReload. An event with
            // an empty message keeps the banner's current message and api name. For example, an
            // event with message "" and apiName "x" changes only shouldReload.
            RefreshTriggerEventController.events.collectLatest {
                val show = Prefs.getBoolean("refreshed")
                setState {
                    copy(
                        shouldReload = show,
                        globalNotificationMessage = it.message.ifEmpty { globalNotificationMessage },
                        globalNotificationApiName = if (it.message.isEmpty()) globalNotificationApiName else it.apiName
                    )
                }
            }
        }
    }

    /**
     * Holds full keys in the form IO_<APP_ID>_<pskey>. Whether it is empty decides the operator
     * for the next subscribe. Synchronized, as the periodic loops read it on IO threads.
     */
    private val subscribedPsKeys: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /**
     * Maps each full pub-sub key to its periodic resubscribe job. Subscribing again replaces and
     * cancels the old job, and unsubscribe or clearSubscriptions remove entries.
     */
    private val wmsJobs = mutableMapOf<String, Job>()

    override fun createInitialState() = SigmaFormContract.SigmaFormUiState()

    /**
     * Retry and GlobalRefresh reload with the sigmaFormId stored in state by the last
     * LoadSigmaForm. Loading and Success are set by the web page's start and finish callbacks, not
     * by the fetch.
     */
    override suspend fun handleEvent(event: SigmaFormContract.Event) {
        when (event) {
            is SigmaFormContract.Event.LoadSigmaForm -> loadSigmaForm(event.sigmaFormId)
            is SigmaFormContract.Event.Retry -> loadSigmaForm(uiState.value.sigmaFormId)
            is SigmaFormContract.Event.OnPageStarted -> setState { copy(loadState = SigmaFormLoadState.Loading) }
            is SigmaFormContract.Event.OnPageFinished -> setState { copy(loadState = SigmaFormLoadState.Success) }
            is SigmaFormContract.Event.OnPageError -> Unit
            is SigmaFormContract.Event.SubscribeLive -> handleSubscribeLive(event.pskeys)
            is SigmaFormContract.Event.UnsubscribeLive -> handleUnsubscribeLive(event.pskeys)
            is SigmaFormContract.Event.GlobalRefresh -> if (event.shouldReload) loadSigmaForm(uiState.value.sigmaFormId)
            is SigmaFormContract.Event.ShowGlobalBanner -> setState {
                // Showing a banner also sets shouldReload, so the UI can offer a reload together
                // with the message.
                copy(
                    globalNotificationMessage = event.message,
                    globalNotificationApiName = event.apiName,
                    shouldReload = true
                )
            }
            SigmaFormContract.Event.HideGlobalBanner -> {
                // Clears the persisted flag so the next refresh-trigger event reads false and does
                // not bring the reload back.
                Prefs.putBoolean("refreshed", false)
                setState {
                    copy(shouldReload = false)
                }
            }
        }
    }

    /**
     * Builds each full key from the app id and the trimmed pskey, connects at once, then starts a
     * job that resubscribes every 30 seconds. For example, with app id A1, " temp " becomes
     * "IO_A1_temp".
     */
    private fun handleSubscribeLive(pskeys: List<String>) {
        pskeys.forEach { psKey ->
            val pubSubKey = "IO_${IOTDelegate.appRoute?.APP_ID}_${psKey.trim()}"
            // The key is built before this check, but blank entries are skipped here, so only
            // non-blank pskeys are sent.
            if (psKey.isNotBlank()) {
                // An already tracked key is skipped, so no second connect and no second loop start
                // for it.
                if (subscribedPsKeys.contains(pubSubKey)) {
                    Log.d("SigmaFormViewModel", "Duplicate pskey ignored: $pubSubKey")
                    return@forEach
                }

                // The first key in an empty set gets "subscribe" and every later key gets
                // "resubscribe". For example, [a, b] on a fresh load gives a=subscribe and
                // b=resubscribe. After all keys are removed or cleared, the next key gets
                // "subscribe" again.
                val operator = if (subscribedPsKeys.isEmpty()) {
                    "subscribe"
                } else {
                    "resubscribe"
                }

                // Add to subscribed set
                subscribedPsKeys.add(pubSubKey)

                Log.d(
                    "SigmaFormViewModel",
                    "Connecting WMS pskey: $pubSubKey with operator: $operator"
                )
                wmsConnect(pubSubKey, operator)

                // Cancel existing job for this pskey if it exists
                wmsJobs[pubSubKey]?.cancel()

                // Create a new job for this pskey
                wmsJobs[pubSubKey] = viewModelScope.launch(Dispatchers.IO) {
                    // Membership is checked before and after the delay, so a key removed during
                    // the wait gets no further resubscribe even if its job has not been cancelled
                    // yet.
                    while (isActive && subscribedPsKeys.contains(pubSubKey)) {
                        delay(30000) // 30 seconds delay
                        if (isActive && subscribedPsKeys.contains(pubSubKey)) {
                            Log.d(
                                "SigmaFormViewModel",
                                "30-second periodic WMS resubscribe for pskey: $pubSubKey"
                            )
                            wmsConnect(pubSubKey, "resubscribe")
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same trimmed key form as subscribe. It only stops local tracking and the periodic
     * job; this code sends no request for it.
     */
    private fun handleUnsubscribeLive(pskeys: List<String>) {
        pskeys.forEach { psKey ->
            val trimmedKey = psKey.trim()
            if (trimmedKey.isNotEmpty()) {
                // Same key form as used when subscribing
                val pubSubKey = "IO_${IOTDelegate.appRoute?.APP_ID}_$trimmedKey"
                // Cancel the job for this pskey
                wmsJobs[pubSubKey]?.cancel()
                wmsJobs.remove(pubSubKey)

                // remove returns true only when the key was tracked, so unknown keys are dropped
                // quietly.
                if (subscribedPsKeys.remove(pubSubKey)) {
                    Log.d("SigmaFormViewModel", "Unsubscribed pskey: $pubSubKey")
                }
            }
        }
    }

    /**
     * Cancels every periodic job and empties both collections, so the next subscribe uses the
     * "subscribe" operator.
     */
    private fun clearSubscriptions() {
        wmsJobs.values.forEach { job ->
            job.cancel()
        }
        wmsJobs.clear()
        subscribedPsKeys.clear()
    }

    /**
     * Fetches the extension details and maps each result status onto loadState. Errors also emit a
     * ShowError effect, while an extension that is not mobile compatible only sets the Unsupported
     * state.
     */
    private fun loadSigmaForm(sigmaFormId: String) {
        viewModelScope.launch {
            // Runs first so keys from the previous page stop resubscribing before the new page
            // asks for its own.
            clearSubscriptions()
            setState {
                copy(
                    sigmaFormId = sigmaFormId,
                    loadState = SigmaFormLoadState.FetchingDetails,
                )
            }
            // Suspends until the repository returns a Resource. Everything after it runs in the
            // same coroutine.
            val result = SigmaFormRepository.getSigmaExtensionDetails(sigmaFormId)
            Log.d("SigmaFormViewModel", "Result of fetching sigma form details: $result")
            when (result.status) {
                Resource.Status.SUCCESS -> {
                    val extension = result.data?.sigmaExtension

                    // A success result without an extension counts as an error, both in state and
                    // as an effect.
                    if (extension == null) {
                        setState {
                            copy(
                                loadState = SigmaFormLoadState.Error("Sigma form details not found")
                            )
                        }
                        setEffect { SigmaFormContract.Effect.ShowError("Sigma form details not found") }
                        return@launch
                    }

                    // Check if extension is mobile compatible
                    if (!extension.mobileCompatible) {
                        // An incompatible extension stops here without a form URL, so no page is
                        // loaded.
                        setState {
                            copy(
                                mobileCompatible = false,
                                loadState = SigmaFormLoadState.Unsupported,
                                shouldReload = false,
                            )
                        }
                        return@launch
                    }

                    // Successfully got extension details - proceed to load form
                    val appUrl = AppRoute().APP_URL
                    // For example, extension id "abc" gives
                    // "<APP_URL>/iotmobilesigma/extension/abc".
                    val formUrl = "$appUrl/iotmobilesigma/extension/${extension.id}"
                    val extensionJson = Gson().toJson(extension)


                    // The state goes to Loading until the page reports it has finished. pageLoads
                    // grows on each successful fetch, so a reload of the same URL still makes a
                    // new state.
                    setState {
                        copy(
                            formUrl = formUrl,
                            mobileCompatible = true,
                            rawExtensionJson = extensionJson,
                            extensionData = extension,
                            title = extension.name.orEmpty(),
                            loadState = SigmaFormLoadState.Loading,
                            shouldReload = false,
                            pageLoads = pageLoads + 1,
                        )
                    }
                }

                Resource.Status.NO_INTERNET -> {
                    setState {
                        copy(
                            loadState = SigmaFormLoadState.Error("No internet connection"),
                            shouldReload = false,
                        )
                    }
                    setEffect { SigmaFormContract.Effect.ShowError("No internet connection") }
                }

                Resource.Status.ERROR -> {
                    // Falls back to a fixed message when the result has no error text, and the
                    // same text goes to both state and effect.
                    val errorMsg = result.errorMessage ?: "Failed to fetch sigma form details"
                    Log.e(
                        "SigmaFormViewModel",
                        "Error fetching sigma form details: ${result.errorMessage}"
                    )
                    setState {
                        copy(
                            loadState = SigmaFormLoadState.Error(errorMsg),
                            shouldReload = false
                        )
                    }
                    setEffect { SigmaFormContract.Effect.ShowError(errorMsg) }
                }
            }
        }
    }

    /**
     * Sends one subscribe or resubscribe request on the IO dispatcher without waiting. The
     * response is only logged and never changes state.
     */
    private fun wmsConnect(pskey: String, operator: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // pskey and opr are written on the shared IOTDelegate.wmsConfig; wmsSubscribe gets a
            // copy with this call's values, as calls for several keys run at once.
            IOTDelegate.wmsConfig.pskey = pskey
            IOTDelegate.wmsConfig.opr = operator
            val headerMap: HashMap<String, String> = HashMap()
            headerMap["Accept"] = "application/json"

            // The WMS domain URL must be configured
            IOTDelegate.appRoute?.WMS_DOMAIN_URL!!

            Log.e("success----wmsSubscribe", "----${IOTDelegate.wmsConfig}")

            // For example, pub-sub URL P, key IO_A1_temp and endpoint E give "P/IO_A1_temp/E".
            val wmsEndPointURL =
                IOTDelegate.appRoute?.WMS_PUB_SUB_URL + "/" + pskey + "/" + IOTDelegate.appRoute?.WMS_ENDPOINT
            val response = apiRepository.wmsSubscribe(
                headerMap,
                wmsEndPointURL,
                IOTDelegate.wmsConfig.copy(pskey = pskey, opr = operator),
                "ZohoIOT",
                "iotfullaccess",
                "all"
            )
            // The body or error body is read with !!, so a missing body throws inside this
            // coroutine.
            if (response.isSuccessful) {
                Log.e("success----wmsSubscribe", response.body()!!.string())
            } else {
                Log.e("error", response.errorBody()!!.string())
            }
        }

    }

    /**
     * Cancels the resubscribe jobs and empties the key set when the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        clearSubscriptions()
    }
}
