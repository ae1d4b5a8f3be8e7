/* Tells the page's styles that it is shown inside the Android app. */
document.documentElement.setAttribute('data-platform', 'android');
