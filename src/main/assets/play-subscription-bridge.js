/* Lets the page ask the app for the Play Pro subscription over the native bridge. */
window.CallatixPlaySubscription = {
  product: function (fields) { return window.CallatixNative.request('callatix-native/subscription-product', fields || {}); },
  purchase: function (fields) { return window.CallatixNative.request('callatix-native/subscription-purchase', fields || {}); },
  restore: function (fields) { return window.CallatixNative.request('callatix-native/subscription-restore', fields || {}); },
  manage: function (fields) { return window.CallatixNative.request('callatix-native/subscription-manage', fields || {}); }
};
