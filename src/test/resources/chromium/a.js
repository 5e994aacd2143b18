var count = 0;
function tick(step) {
  var o = {inner: step};
  count += step;
  return count;
}
setInterval(function () { tick(2); }, 500);
