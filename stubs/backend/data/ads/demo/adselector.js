// The ad selector of app "demo": the native ad fills slots "front", "article-banner" (in an
// article's page) and "epaper", the MRAID ad slot "article" (between articles).
// An ad is picked only once it has been enabled (downloaded); the state counts displays per ad.
var adSelector = (function () {
    var base = "http://127.0.0.1:8080/ads/demo/";
    var ads = [
        { id: "native-demo", url: base + "native-ad.zip", slots: ["front", "article-banner", "epaper"] },
        { id: "mraid-demo", url: base + "mraid-ad.zip", slots: ["article"] }
    ];

    function AdSelector() {
        this.enabled = {};
        this.displays = {};
    }

    AdSelector.prototype.getAdList = function () {
        return ads.map(function (ad) { return { id: ad.id, url: ad.url }; });
    };

    AdSelector.prototype.enableAd = function (id) {
        this.enabled[id] = true;
    };

    AdSelector.prototype.getAd = function (parameters) {
        for (var i = 0; i < ads.length; i++) {
            if (ads[i].slots.indexOf(parameters.slotName) >= 0 && this.enabled[ads[i].id]) {
                return { id: ads[i].id, currentState: this.getState() };
            }
        }
        return null;
    };

    AdSelector.prototype.didShowAdForSlot = function (id, slot) {
        this.displays[id] = (this.displays[id] || 0) + 1;
    };

    AdSelector.prototype.didNotShowAdForSlot = function (id, slot) {
    };

    AdSelector.prototype.getState = function () {
        return JSON.stringify({ displays: this.displays });
    };

    AdSelector.prototype.setState = function (state) {
        this.displays = JSON.parse(state).displays || {};
    };

    var instance = new AdSelector();
    return { getInstance: function () { return instance; } };
})();
