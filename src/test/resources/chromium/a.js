var count = 0;
function tick(step) {
  var o = {inner: step};
  count += step;
  return count;
}
setInterval(function () { tick(2); }, 500);
function talk() {
  console.log("log", 1, {a: 1});
  console.group("group");
  console.warn("inside");
  console.groupEnd();
  console.assert(false, "assert");
  console.error("error");
  console.clear();
}
console.log("loaded");
