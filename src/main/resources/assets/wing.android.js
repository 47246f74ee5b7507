/* Page side of the native bridge: window._wingNative calls, their callbacks, events and AMD modules. */
(function (win) {
    var nat = win._wingNative, doc = win.document, seq = 0, calls = {}, defs = {}, mods = {}, ons = {}, resps = {};

    win.define = function (name, factory) {
        defs[name] = factory;
    };
    win.require = function (name) {
        if (!mods.hasOwnProperty(name)) {
            var module = {exports: {}};
            mods[name] = module.exports;
            defs[name](win.require, module.exports, module);
            mods[name] = module.exports;
        }
        return mods[name];
    };

    function strings(args) {
        return (args || []).map(function (v) {
            return typeof v === 'string' ? v : JSON.stringify(v);
        });
    }

    function callbackId(fn) {
        if (!fn) {
            return 0;
        }
        calls[++seq] = fn;
        return seq;
    }

    // Native answers: _wingClient.call(id, result). Callbacks stay, since some APIs answer more than once.
    win._wingClient = {
        call: function (id, result) {
            if (calls[id]) {
                calls[id](result);
            }
        }
    };
    // A reply to request() arrives under its request id alone: native has already dropped "_WHCB_<id>:<reqId>".
    win._wingNativeEventOnHandler = function (name, data) {
        if (/^\d+$/.test(name) && calls[name]) {
            calls[name](data);
            delete calls[name];
        } else if (ons[name]) {
            ons[name](data);
        }
    };
    win._wingNativeEventRequestHandler = function (name, data, callbackName) {
        if (resps[name]) {
            var result = resps[name](data);
            nat.trigger(callbackName, result == null ? null : String(result));
        }
    };

    win.Wing = {
        sync: function (api, args) {
            var result = nat.syncHandler(api, strings(args));
            return result ? JSON.parse(result) : null;
        },
        async: function (api, args, fn) {
            nat.asyncHandler(callbackId(fn), api, strings(args));
        },
        ui: function (api, args, fn) {
            nat.uiHandler(callbackId(fn), api, strings(args));
        },
        on: function (name, fn) {
            ons[name] = fn;
            nat.on(name);
        },
        off: function (name) {
            delete ons[name];
            nat.off(name);
        },
        trigger: function (name, data) {
            nat.trigger(name, data == null ? null : String(data));
        },
        response: function (name, fn) {
            resps[name] = fn;
            nat.response(name);
        },
        request: function (name, data, fn) {
            nat.request(name, data == null ? null : String(data), String(callbackId(fn)));
        },
        fireDocumentEvent: function (name, data) {
            var event = doc.createEvent('Events');
            event.initEvent(name, false, false);
            event.data = data;
            doc.dispatchEvent(event);
        }
    };
${jsbridge}
})(window);
