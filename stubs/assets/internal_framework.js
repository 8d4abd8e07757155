/* Stand-in for the maker's internal framework (not served). window.ZIOT: the page-side API of the
   sigma pages. Native calls go through ZIOT.native, which ziot-android-adapter.js fills in with the
   app's bridges; the app calls back into ZIOT.mobileSigmaUtils, ZIOT.utils and ZIOT.sigma. */
(function () {
  var pending = {};
  var seq = 0;
  var liveHandlers = [];
  var tokenHandlers = [];

  var ZIOT = window.ZIOT = window.ZIOT || {};
  ZIOT.native = ZIOT.native || null;
  ZIOT.token = null;

  function receiveOauthToken(token) {
    ZIOT.token = token;
    tokenHandlers.forEach(function (cb) { cb(token); });
  }

  ZIOT.utils = {
    receiveOauthToken: receiveOauthToken,
    onToken: function (cb) { tokenHandlers.push(cb); }
  };

  ZIOT.mobileSigmaUtils = {
    receiveOauthToken: receiveOauthToken,
    receiveLiveData: function (payload) {
      liveHandlers.forEach(function (cb) { cb(payload); });
    },
    onLiveData: function (cb) { liveHandlers.push(cb); }
  };

  ZIOT.sigma = {
    sendMessage: function (channel, data) {
      if (window.ZFramework) window.ZFramework.sendToWidget(channel, data);
    }
  };

  ZIOT.api = {
    /* A GET through the native bridge; resolves with {success, status, response} or rejects with the error answer. */
    get: function (url, params) {
      var requestId = "ziot_req_" + (++seq);
      return new Promise(function (resolve, reject) {
        pending[requestId] = { resolve: resolve, reject: reject };
        ZIOT.native.executeGetRequest({ requestId: requestId, request: { url: url, method: "GET", params: params || {} } });
      });
    },
    /* Called with the native answer to an api request. */
    resolve: function (answer) {
      var p = pending[answer.requestId];
      if (!p) return;
      delete pending[answer.requestId];
      if (answer.success) p.resolve(answer); else p.reject(answer);
    }
  };

  ZIOT.live = {
    subscribe: function (pskeys) { ZIOT.native.liveStreamControl({ operation: "subscribe", pskeys: pskeys }); },
    unsubscribe: function (pskeys) { ZIOT.native.liveStreamControl({ operation: "unsubscribe", pskeys: pskeys }); }
  };

  ZIOT.auth = {
    /* The cached token at once (or null); a fresh one arrives through receiveOauthToken. */
    getToken: function () { return ZIOT.native.requestToken(); }
  };
})();
