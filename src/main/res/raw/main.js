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

var Webcom = require('webcom');

/**
 * Keeps the script objects under the ids that the Java side makes, and makes the callbacks that
 * report to the Java handler registered under an id.
 */
var helper = (function () {
    var objects = {};
    var queries = {};

    function save(object, id) {
        if (object == null) throw new Error('Nothing to save under ' + id);
        objects[id] = object;
    }

    function get(id) {
        return objects[id];
    }

    /** callback(error, data) for writes and sign-in */
    function report(id) {
        return function (error, data) {
            if (error) engine.callback(id, 'onError', error);
            else engine.callback(id, 'onComplete', data === undefined ? null : data);
        };
    }

    return {
        saveRef: save,
        getRef: get,
        saveSnapShot: save,
        getSnapShot: get,
        saveOnDisconnect: save,
        getOnDisconnect: get,

        formatSnapshot: function (snapshot) {
            var snapId = String(engine.refId());
            var refId = String(engine.refId());
            save(snapshot, snapId);
            save(snapshot.ref(), refId);
            return {snapId_: snapId, ref_: refId};
        },

        onComplete: report,
        onAuth: report,

        /** the same function each time for one id, so that off finds what on added */
        onQuery: function (id) {
            return queries[id] || (queries[id] = function (snapshot, previousChildName) {
                engine.callback(id, 'onComplete', [helper.formatSnapshot(snapshot), previousChildName]);
            });
        },

        onCancel: function (id) {
            return function (error) {
                engine.callback(id, 'onCancel', error);
            };
        }
    };
})();
