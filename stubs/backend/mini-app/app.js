// Shows the package version (version.json, added by the server) and the signed-in user from localStorage.
fetch('version.json').then(function (r) { return r.json(); }).then(function (v) {
  document.getElementById('version').textContent = '版本 ' + v.version_name;
}).catch(function () {});
document.getElementById('user').textContent = localStorage.getItem('token') ? '已登录' : '未登录';
