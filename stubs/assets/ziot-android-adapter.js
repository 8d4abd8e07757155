/* Stand-in for the maker's Android adapter (not served). Joins window.ZIOT to the bridges the app
   registers ("AndroidZIOT": ZIOTJavaScriptBridge, "Android": IAMTokenBridge), receives the app's
   answers, then starts the extension from window.__DYNAMIC_SIGMA_EXTENSION_DATA__. */
(function () {
  var ZIOT = window.ZIOT;

  ZIOT.native = {
    /* The bridge encodes each param as it builds the query, so they go as the page gave them. */
    executeGetRequest: function (request) {
      if (window.AndroidZIOT) window.AndroidZIOT.executeGetRequest(JSON.stringify(request));
    },
    liveStreamControl: function (message) {
      if (window.AndroidZIOT) window.AndroidZIOT.captureLiveRequest(JSON.stringify({ eventType: message.operation, pskeys: JSON.stringify(message.pskeys) }));
      if (window.Android) window.Android.liveStreamControl(JSON.stringify(message));
    },
    requestToken: function () {
      return window.Android ? window.Android.requestToken() : null;
    }
  };

  /* The app answers executeGetRequest here, with the answer as JSON text. */
  window.__ZIOTNativeApiResponse = function (text) {
    ZIOT.api.resolve(JSON.parse(text));
  };

  /* Live messages the app evaluates with ZIOT.sigma.sendMessage also reach this hook. */
  window.onLiveMessageReceived = function (data) {
    console.log("Live message: " + JSON.stringify(data));
  };

  ZIOT.mobileSigmaUtils.onLiveData(function (payload) {
    ZIOT.sigma.sendMessage("live_" + payload.pskey, payload.message);
  });

  function start() {
    var data = window.__DYNAMIC_SIGMA_EXTENSION_DATA__ || {};
    var status = document.getElementById("sigma-status");
    var meta = data.extension_meta || {};
    var appObj = meta.appObj || {};
    var widgets = (appObj.modules && appObj.modules.widgets) || [];
    window.ZFramework.bootstrap({ appUUID: appObj.appUUID || appObj.zappid || "", hasNative: !!window.AndroidZIOT });
    window.ZFramework.loadExtension(data);
    window.ZFramework.loadWidget(document.getElementById("sigma-container"), widgets.length ? widgets[0].url : "", data.name || "");
    if (status) status.textContent = data.id ? "Extension " + data.id : "No extension data";
    var token = ZIOT.auth.getToken();
    if (token) ZIOT.utils.receiveOauthToken(token);
    console.log("SDK initialization completed");
  }

  if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", start); else start();
})();
