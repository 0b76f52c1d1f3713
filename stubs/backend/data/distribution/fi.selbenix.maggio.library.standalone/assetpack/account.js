// The sign-in and register pages' form: posts the e-mail and password to the backend stand-in's
// service at url, and hands the app the e-mail and the user's token that the service answers with.
function account(form, url) {
  var fields = new FormData(form);
  fetch(url, {method: 'POST', body: new URLSearchParams(fields)})
    .then(function (response) { return response.ok ? response.json() : Promise.reject(response.status); })
    .then(function (answer) {
      PaywallBridge.postMessage(JSON.stringify({name: 'did_sign_in', payload: {email: fields.get('email'), userToken: answer.token}}));
    })
    .catch(function () { document.getElementById('error').hidden = false; });
  return false;
}
