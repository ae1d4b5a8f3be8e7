/*
 * Page side of the native message channel. The app calls this function after each load of one of
 * its own pages with (token, packageName, origin, config), then posts one end of a message channel
 * to the page with the token as data. Packets go over that port as JSON that carries the token as
 * nonce; "callatix-native/reply" answers come back by id, and any other packet from the app is
 * passed on as a "callatix-native-message" event.
 */
function (token, packageName, origin, config) {
  var port = null, next = 0, waiting = {}, queue = [];
  window.addEventListener('message', function listen(event) {
    if (event.data !== token || !event.ports || !event.ports.length) return;
    window.removeEventListener('message', listen);
    port = event.ports[0];
    port.onmessage = function (message) {
      var packet;
      try { packet = JSON.parse(message.data); } catch (error) { return; }
      if (!packet || packet.nonce !== token) return;
      if (packet.type === 'callatix-native/reply' && waiting[packet.id]) {
        waiting[packet.id](packet);
        delete waiting[packet.id];
      } else {
        window.dispatchEvent(new CustomEvent('callatix-native-message', { detail: packet }));
      }
    };
    queue.splice(0).forEach(function (text) { port.postMessage(text); });
  });
  function post(packet) {
    var text = JSON.stringify(Object.assign({}, packet, { nonce: token }));
    if (port) port.postMessage(text); else queue.push(text);
  }
  window.CallatixNative = {
    packageName: packageName,
    origin: origin,
    config: config,
    post: post,
    // Sends a packet with a fresh id of one to nine digits and resolves with its reply.
    request: function (type, fields) {
      next = next % 999999999 + 1;
      var id = String(next);
      return new Promise(function (resolve) {
        waiting[id] = resolve;
        post(Object.assign({}, fields, { type: type, id: id }));
      });
    }
  };
  window.dispatchEvent(new CustomEvent('callatix-native-ready', { detail: window.CallatixNative }));
}
