/*
 * The app's icon family for the page, as the native IconFamily draws it: the art is not in the
 * tree, so each id is a placeholder polygon whose corner count (3 to 9) comes from the id, filled
 * for the full variant and outlined for the line one.
 */
window.CallatixIconFamily = {
  svg: function (id, full) {
    var hash = 0;
    for (var i = 0; i < id.length; i++) hash = (hash * 31 + id.charCodeAt(i)) | 0;
    var corners = 3 + ((hash % 7) + 7) % 7, points = [];
    for (var c = 0; c < corners; c++) {
      var angle = -Math.PI / 2 + 2 * Math.PI * c / corners;
      points.push((12 + 10 * Math.cos(angle)).toFixed(1) + ',' + (12 + 10 * Math.sin(angle)).toFixed(1));
    }
    return '<svg viewBox="0 0 24 24" width="24" height="24" aria-hidden="true"><polygon points="' +
      points.join(' ') + '" fill="' + (full ? 'currentColor' : 'none') + '" stroke="currentColor" stroke-width="2"/></svg>';
  }
};
