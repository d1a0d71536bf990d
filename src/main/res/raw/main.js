/*
 * Loaded once by Engine into the shared scope: the browser-like globals that the host
 * objects make, then the client and the helper through which the Java classes reach it.
 */
var window = new Window();
window.console = new Console();
window.navigator = new Navigator();
window.location = new Location();
window.document = new Document();
window.localStorage = new WindowLocalStorage();
window.sessionStorage = new WindowSessionStorage();
window.Math = Math;

var console = window.console;
var navigator = window.navigator;
var location = window.location;
var document = window.document;
var localStorage = window.localStorage;
var sessionStorage = window.sessionStorage;
['setTimeout', 'clearTimeout', 'setImmediate', 'clearImmediate', 'setInterval', 'clearInterval'].forEach(function (name) {
    this[name] = function () {
        return window[name].apply(window, arguments);
    };
}, this);
