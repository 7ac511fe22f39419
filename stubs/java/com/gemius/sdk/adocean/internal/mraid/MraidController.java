package com.gemius.sdk.adocean.internal.mraid;

/**
 * Stand-in for the Gemius AdOcean SDK's MraidController: only the mraid.js the ad WebView serves,
 * here a small script written from the public MRAID 2.0 interface (state, events, open, close).
 * It talks to no native bridge: open navigates the WebView, which hands a touched link to the
 * browser, and close only changes the state.
 */
public class MraidController {
    public static final String MRAID_JS = """
            (function () {
              if (window.mraid) return;
              var listeners = {}, state = 'loading';
              function fire(name, args) {
                (listeners[name] || []).slice().forEach(function (l) { l.apply(null, args || []); });
              }
              function setState(s) { state = s; fire('stateChange', [s]); }
              window.mraid = {
                getVersion: function () { return '2.0'; },
                getState: function () { return state; },
                getPlacementType: function () { return 'inline'; },
                isViewable: function () { return state !== 'loading' && state !== 'hidden'; },
                addEventListener: function (name, l) { (listeners[name] = listeners[name] || []).push(l); },
                removeEventListener: function (name, l) {
                  var a = listeners[name] || [], i = a.indexOf(l);
                  if (i >= 0) a.splice(i, 1);
                },
                open: function (url) { window.location.href = url; },
                expand: function (url) { if (url) window.location.href = url; },
                close: function () { setState('hidden'); },
                useCustomClose: function () {}
              };
              function ready() { setState('default'); fire('ready'); fire('viewableChange', [true]); }
              if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', ready);
              else setTimeout(ready, 0);
            })();
            """;

    public static String getMraidJs() {
        return MRAID_JS;
    }
}
