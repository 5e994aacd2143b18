var message = "hello";
function greet(who) {
  var greeting = "hi";
  message = who;
  helper();
}
function helper() {
  var depth = 2;
}
function fail() {
  throw {"code": 42, "reason": "boom"};
}
var done = true;
var banner = "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789";
