/* Draws the icon family into every element of the page that names an icon with data-icon. */
(function () {
  function paint(root) {
    root.querySelectorAll('[data-icon]:not([data-icon-drawn])').forEach(function (element) {
      element.innerHTML = window.CallatixIconFamily.svg(element.dataset.icon, element.dataset.iconFull === 'true');
      element.setAttribute('data-icon-drawn', '');
    });
  }
  document.addEventListener('DOMContentLoaded', function () {
    paint(document);
    new MutationObserver(function () { paint(document); }).observe(document.body, { childList: true, subtree: true });
  });
})();
