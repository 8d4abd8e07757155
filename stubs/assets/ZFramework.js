/* Stand-in for the maker's ZFramework (not served). A small widget host: bootstrap with the
   extension data, load the extension, load its widget into an iframe, and pass messages between
   the page and the widget with postMessage. It logs the [SIGMA] markers the app's console watches. */
(function () {
  var listeners = {};
  var widgetFrame = null;

  function emit(name, data) {
    (listeners[name] || []).forEach(function (cb) { try { cb(data); } catch (e) { console.error(e); } });
  }

  function widgetDoc(title) {
    return '<!DOCTYPE html><html><body style="font-family:sans-serif">' +
      '<h3 id="t"></h3><pre id="live"></pre><script>' +
      'document.getElementById("t").textContent=' + JSON.stringify(title) + ';' +
      'window.addEventListener("message",function(e){var m=e.data||{};' +
      'if(m.type==="registered"){console.log("SDK is now READY");}' +
      'if(m.type==="message"){document.getElementById("live").textContent=JSON.stringify(m.data);}});' +
      'parent.postMessage({type:"register"},"*");<\/script></body></html>';
  }

  window.ZFramework = {
    config: null,
    extension: null,
    on: function (name, cb) { (listeners[name] = listeners[name] || []).push(cb); },
    bootstrap: function (config) {
      this.config = config || {};
      console.log("[SIGMA] Bootstrap COMPLETE");
      return this;
    },
    loadExtension: function (data) {
      this.extension = data || {};
      console.log("[SIGMA] LoadExtension COMPLETE");
      return this.extension;
    },
    loadWidget: function (container, url, title) {
      console.log("[SIGMA] LoadWidget START");
      widgetFrame = document.createElement("iframe");
      widgetFrame.id = "sigma-widget";
      widgetFrame.onload = function () { console.log("[SIGMA] iframe ONLOAD"); };
      if (url && /^https?:/.test(url)) widgetFrame.src = url; else widgetFrame.srcdoc = widgetDoc(title || "");
      container.appendChild(widgetFrame);
      console.log("[SIGMA] iframe returned = " + (widgetFrame !== null));
      return widgetFrame;
    },
    sendToWidget: function (channel, data) {
      if (widgetFrame && widgetFrame.contentWindow) {
        widgetFrame.contentWindow.postMessage({ type: "message", channel: channel, data: data }, "*");
      }
      emit(channel, data);
    }
  };

  window.addEventListener("message", function (e) {
    var m = e.data || {};
    if (m.type === "register" && widgetFrame && e.source === widgetFrame.contentWindow) {
      console.log("Widget registration received");
      widgetFrame.contentWindow.postMessage({ type: "registered" }, "*");
      console.log("Registration response sent");
    }
  });

  console.log("[SIGMA] ZFramework loaded");
})();
