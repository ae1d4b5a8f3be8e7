/* Fills in what an older Android WebView lacks and the page relies on. */
if (typeof globalThis === 'undefined') window.globalThis = window;
if (!Object.fromEntries) {
  Object.fromEntries = function (entries) {
    var result = {};
    Array.from(entries).forEach(function (entry) { result[entry[0]] = entry[1]; });
    return result;
  };
}
