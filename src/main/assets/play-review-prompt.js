/* Lets the page tell the app of a moment to ask for a Play review over the native bridge. */
window.CallatixPlayReview = {
  opportunity: function (fields) { return window.CallatixNative.request('callatix-native/review-opportunity', fields || {}); }
};
