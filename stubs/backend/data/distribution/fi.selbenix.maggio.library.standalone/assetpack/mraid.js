window.mraid = {
    getVersion: function () { return "3.0"; },
    getState: function () { return "default"; },
    addEventListener: function () {},
    removeEventListener: function () {},
    open: function (url) { window.location.href = url; },
    close: function () {}
};
