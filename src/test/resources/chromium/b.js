// b.ts
function greet(who) {
  return "hi " + who;
}
//# sourceMappingURL=b.js.map
