// c.ts
function fail(uncaught) {
  try { throw new TypeError("caught"); } catch (e) {}
  if (uncaught) throw new RangeError("uncaught");
}
//# sourceMappingURL=data:application/json;base64,eyJ2ZXJzaW9uIjozLCJzb3VyY2VzIjpbImMudHMiXSwibmFtZXMiOltdLCJtYXBwaW5ncyI6IjtBQUFBO0FBQ0E7QUFDQTtBQUNBIn0=
