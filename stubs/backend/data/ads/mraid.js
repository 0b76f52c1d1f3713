// The MRAID script an ad's index.html loads: mraid.* and richie.* post their events to the app
// through RichieBridge.postMessage(event, parameters JSON, callback); the app calls richie.sdk.*.
(function () {
    var callbacks = {};
    var nextRequest = 1;

    function post(event, parameters) {
        RichieBridge.postMessage(event, JSON.stringify(parameters || {}), "");
    }

    function request(event, payload, callback) {
        var id = nextRequest++;
        callbacks[id] = callback;
        post(event, { requestIdentifier: id, payload: payload });
    }

    window.mraid = {
        getVersion: function () { return "2.0"; },
        open: function (url) { post("mraid.open", { payload: { url: url } }); },
        close: function () { post("richie.close"); }
    };

    window.richie = {
        close: function () { post("richie.close"); },
        analyticsEvent: function (payload) { post("richie.analyticsevent", payload); },
        getGlobalPersistedParameter: function (key, callback) {
            request("richie.getGlobalPersistedParameter", { key: key }, function (json) { callback(JSON.parse(json).value); });
        },
        setGlobalPersistedParameter: function (key, value, maxAge) {
            var payload = { key: key, value: value };
            if (maxAge !== undefined) payload["max-age"] = maxAge;
            post("richie.setGlobalPersistedParameter", { payload: payload });
        },
        nativeRequest: function (payload, callback) { request("richie.nativeRequest", payload, callback); },
        sdk: {
            supports: [],
            visible: false,
            adWasLoaded: function (info) { this.supports = info.supports; },
            adBecameVisible: function () { this.visible = true; },
            adWasDismissed: function () { this.visible = false; },
            executeCallback: function (id, result) {
                var callback = callbacks[id];
                delete callbacks[id];
                if (callback) callback(result);
            }
        }
    };
})();
