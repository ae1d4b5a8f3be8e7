/* Lets the page ask the app for the Play donation badge over the native bridge. */
window.CallatixPlayBadge = {
  product: function (fields) { return window.CallatixNative.request('callatix-native/badge-product', fields || {}); },
  purchase: function (fields) { return window.CallatixNative.request('callatix-native/badge-purchase', fields || {}); },
  restore: function (fields) { return window.CallatixNative.request('callatix-native/badge-restore', fields || {}); }
};
