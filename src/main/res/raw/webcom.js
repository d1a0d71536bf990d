/*
 * The realtime client that the Java classes drive through main.js's helper: references,
 * snapshots and onDisconnect operations over one WebSocket connection a server, and sign-in
 * over XMLHttpRequest. The messages are written down at the top of the stand-in server,
 * stubs/backend/BackendServer.java.
 *
 * The network calls back on other threads than the app's, so the state that both touch is kept
 * in objects, and arrays are replaced rather than changed in place.
 */

var connections = {};
var pushCount = 0;

/** The keys of a path, for example 'a/b' or '/a/b/' gives ['a', 'b']. */
function keys(path) {
    return String(path == null ? '' : path).split('/').filter(function (key) {
        return key.length > 0;
    });
}

/** The keys of a value's children, in key order. */
function childKeys(value) {
    return value !== null && typeof value == 'object' ? Object.keys(value).sort() : [];
}

function Connection(base) {
    var self = this;
    this.base = base;
    this.requests = {};
    this.listens = {};
    this.lastRequest = 0;
    this.offline = false;
    this.socket = null;
    this.token = null;
    window.addEventListener('online', function () {
        self.open();
    });
}

Connection.prototype = {
    open: function () {
        if (this.socket || this.offline) return;
        var self = this;
        var socket = this.socket = new WebSocket(this.base.replace(/^http/, 'ws') + '/.ws');
        function opened() {
            if (self.token) self.write({a: 'auth', token: self.token});
            for (var path in self.listens) self.write({a: 'listen', p: path});
            for (var r in self.requests) self.write(self.requests[r].message);
        }
        function closed() {
            if (self.socket !== socket) return;
            self.socket = null;
            if (!self.offline) window.setTimeout(function () {
                self.open();
            }, 1000);
        }
        socket.onopen = opened;
        socket.onmessage = function (event) {
            self.receive(JSON.parse(event.data));
        };
        socket.onclose = socket.onerror = closed;
        // The socket connects from its constructor, on another thread, so it may have opened or
        // failed before these handlers were set.
        if (socket.readyState == 1) opened();
        if (socket.readyState == 3) closed();
    },

    write: function (message) {
        if (this.socket && this.socket.readyState == 1) this.socket.send(JSON.stringify(message));
    },

    /** Sends a request now or once connected; callback(error, data) gets the server's answer. */
    send: function (message, callback) {
        message.r = ++this.lastRequest;
        this.requests[message.r] = {message: message, callback: callback};
        this.open();
        this.write(message);
    },

    receive: function (message) {
        if (message.a == 'data') return this.update(message.p, message.d);
        var request = this.requests[message.r];
        delete this.requests[message.r];
        if (request && request.callback) request.callback(message.error || null, message.d);
    },

    goOffline: function () {
        this.offline = true;
        var socket = this.socket;
        this.socket = null;
        if (socket) socket.close();
    },

    goOnline: function () {
        this.offline = false;
        this.open();
    },

    /** Authenticates the connection, now and after each reconnect; callback(error, auth). */
    auth: function (token, callback) {
        var self = this;
        this.send({a: 'auth', token: token}, function (error, auth) {
            if (!error) self.token = token;
            if (callback) callback(error, auth);
        });
    },

    unauth: function (callback) {
        this.token = null;
        this.send({a: 'unauth'}, callback);
    },

    /** A GET to the server's /.auth/action with the params in its query; callback(error, answer). */
    request: function (action, params, callback) {
        var xhr = new XMLHttpRequest();
        var query = Object.keys(params).map(function (name) {
            return name + '=' + encodeURIComponent(params[name]);
        });
        xhr.open('GET', this.base + '/.auth/' + action + '?' + query.join('&'), true);
        xhr.onreadystatechange = function () {
            var answer = xhr.status ? JSON.parse(xhr.responseText) :
                {error: {code: 'NETWORK_ERROR', message: 'No answer from ' + xhr.url}};
            if (callback) callback(answer.error || null, answer);
        };
        xhr.send();
    },

    /** The key of this server's session in localStorage (remembered) or sessionStorage. */
    sessionKey: function () {
        return 'webcom:host:' + this.base;
    },

    signIn: function (action, params, remember, callback) {
        var self = this;
        this.request(action, params, function (error, session) {
            if (error) return callback(error);
            self.forget();
            (remember ? localStorage : sessionStorage).setItem(self.sessionKey(), JSON.stringify(session));
            self.auth(session.token, callback);
        });
    },

    forget: function () {
        localStorage.removeItem(this.sessionKey());
        sessionStorage.removeItem(this.sessionKey());
    },

    listen: function (path, registration) {
        var self = this;
        var listen = this.listens[path];
        if (listen) {
            listen.registrations = listen.registrations.concat([registration]);
            if ('value' in listen) this.fire(registration, undefined, listen.value);
            return;
        }
        listen = this.listens[path] = {registrations: [registration]};
        this.send({a: 'listen', p: path}, function (error) {
            if (!error || self.listens[path] !== listen) return;
            delete self.listens[path];
            listen.registrations.forEach(function (each) {
                if (each.cancel) each.cancel(error);
            });
        });
    },

    off: function (path, matches) {
        var listen = this.listens[path];
        if (!listen) return;
        listen.registrations = listen.registrations.filter(function (registration) {
            return !matches(registration);
        });
        if (listen.registrations.length) return;
        delete this.listens[path];
        this.send({a: 'unlisten', p: path});
    },

    /** The server's value at a listened path: fires the events that its change makes. */
    update: function (path, value) {
        var self = this;
        var listen = this.listens[path];
        if (!listen || ('value' in listen && JSON.stringify(listen.value) == JSON.stringify(value))) return;
        var old = listen.value;
        listen.value = value;
        listen.registrations.forEach(function (registration) {
            self.fire(registration, old, value);
        });
    },

    fire: function (registration, old, value) {
        var self = this;
        var ref = registration.ref;
        function call(snapshot, previous) {
            if (registration.once) {
                if (registration.done) return;
                registration.done = true;
                self.off(ref.location(), function (each) {
                    return each === registration;
                });
            }
            registration.callback(snapshot, previous);
        }
        if (registration.event == 'value') return call(new Snapshot(ref, value), null);
        var removed = registration.event == 'child_removed';
        var from = removed ? value : old, to = removed ? old : value;
        var names = childKeys(to), fromNames = childKeys(from);
        names.forEach(function (name, i) {
            var before = fromNames.indexOf(name) >= 0;
            var changed = before && JSON.stringify(from[name]) != JSON.stringify(to[name]);
            if (registration.event == 'child_changed' ? changed : !before) {
                call(new Snapshot(ref.child(name), to[name]), i > 0 ? names[i - 1] : null);
            }
        });
    }
};

function at(connection, path) {
    var ref = Object.create(Webcom.prototype);
    ref.connection = connection;
    ref.path = path;
    return ref;
}

/** A reference to the location of a URL, such as http://host:port/a/b. */
function Webcom(url) {
    var a = document.createElement('a');
    a.href = url;
    var base = a.protocol + '//' + a.hostname + (a.port ? ':' + a.port : '');
    this.connection = connections[base] || (connections[base] = new Connection(base));
    this.path = keys(a.pathname);
}

Webcom.prototype = {
    child: function (path) {
        return at(this.connection, this.path.concat(keys(path)));
    },

    parent: function () {
        return this.path.length ? at(this.connection, this.path.slice(0, -1)) : null;
    },

    root: function () {
        return at(this.connection, []);
    },

    name: function () {
        return this.path.length ? this.path[this.path.length - 1] : null;
    },

    location: function () {
        return String('/' + this.path.join('/'));
    },

    toString: function () {
        return String(this.connection.base + '/' + this.path.map(encodeURIComponent).join('/'));
    },

    set: function (value, onComplete) {
        this.connection.send({a: 'set', p: this.location(), d: value === undefined ? null : value}, onComplete);
    },

    update: function (values, onComplete) {
        this.connection.send({a: 'update', p: this.location(), d: values}, onComplete);
    },

    remove: function (onComplete) {
        this.set(null, onComplete);
    },

    /** A child under a new key that sorts after those pushed before it. */
    push: function (value, onComplete) {
        var key = '-' + ('000000000' + Date.now().toString(36)).slice(-9) +
            ('0000' + (pushCount++).toString(36)).slice(-4) + Math.random().toString(36).slice(2, 6);
        var ref = this.child(key);
        if (value !== undefined) ref.set(value, onComplete);
        return ref;
    },

    on: function (event, callback, cancelCallback) {
        this.connection.listen(this.location(), {ref: this, event: event, callback: callback, cancel: cancelCallback});
        return callback;
    },

    once: function (event, callback, cancelCallback) {
        this.connection.listen(this.location(), {ref: this, event: event, callback: callback, cancel: cancelCallback, once: true});
    },

    off: function (event, callback) {
        this.connection.off(this.location(), function (registration) {
            return (!event || registration.event == event) && (!callback || registration.callback === callback);
        });
    },

    onDisconnect: function () {
        return new OnDisconnect(this);
    },

    goOffline: function () {
        this.connection.goOffline();
    },

    goOnline: function () {
        this.connection.goOnline();
    },

    auth: function (token, onAuth) {
        this.connection.auth(token, onAuth);
    },

    unauth: function () {
        this.connection.unauth();
    },

    logout: function (onComplete) {
        this.connection.forget();
        this.connection.unauth(onComplete);
    },

    /** Signs in again with the kept session; onAuth(null, null) when there is none. */
    resume: function (onAuth) {
        var key = this.connection.sessionKey();
        var session = localStorage.getItem(key) || sessionStorage.getItem(key);
        if (session) this.connection.auth(JSON.parse(session).token, onAuth);
        else if (onAuth) onAuth(null, null);
    },

    authAnonymously: function (onAuth) {
        this.connection.signIn('anonymous', {}, false, onAuth);
    },

    authWithPassword: function (credentials, onAuth) {
        var params = {email: credentials.email, password: credentials.password};
        this.connection.signIn('password', params, credentials.rememberMe, onAuth);
    },

    createUser: function (email, password, onAuth) {
        this.connection.request('create', {email: email, password: password}, onAuth);
    },

    removeUser: function (email, password, onAuth) {
        this.connection.request('remove', {email: email, password: password}, onAuth);
    },

    changePassword: function (email, oldPassword, newPassword, onAuth) {
        this.connection.request('change', {email: email, password: oldPassword, newPassword: newPassword}, onAuth);
    },

    sendPasswordResetEmail: function (email, onAuth) {
        this.connection.request('reset', {email: email}, onAuth);
    },

    queryObject: function () {
        return {path: this.location()};
    },

    queryIdentifier: function () {
        return String(JSON.stringify(this.queryObject()));
    }
};

/** Writes that the server keeps and carries out when this client's connection closes. */
function OnDisconnect(ref) {
    this.ref = ref;
}

OnDisconnect.prototype = {
    send: function (op, value, onComplete) {
        this.ref.connection.send({a: 'onDisconnect', op: op, p: this.ref.location(), d: value}, onComplete);
    },

    set: function (value, onComplete) {
        this.send('set', value === undefined ? null : value, onComplete);
    },

    update: function (values, onComplete) {
        this.send('update', values, onComplete);
    },

    remove: function (onComplete) {
        this.send('set', null, onComplete);
    },

    cancel: function (onComplete) {
        this.send('cancel', null, onComplete);
    }
};

/** The data at a location, as the server sent it. */
function Snapshot(ref, value) {
    this.reference = ref;
    this.value = value === undefined ? null : value;
}

Snapshot.prototype = {
    val: function () {
        return this.value;
    },

    exportVal: function () {
        return this.value;
    },

    child: function (path) {
        var value = this.value;
        keys(path).forEach(function (key) {
            value = childKeys(value).indexOf(key) >= 0 ? value[key] : null;
        });
        return new Snapshot(this.reference.child(path), value);
    },

    hasChild: function (path) {
        return this.child(path).value !== null;
    },

    hasChildren: function () {
        return this.numChildren() > 0;
    },

    numChildren: function () {
        return childKeys(this.value).length;
    },

    forEach: function (callback) {
        var self = this;
        return childKeys(this.value).some(function (key) {
            return callback(self.child(key)) === true;
        });
    },

    ref: function () {
        return this.reference;
    },

    name: function () {
        return this.reference.name();
    }
};

module.exports = Webcom;
