function fail(uncaught: boolean) {
  try { throw new TypeError("caught"); } catch (e) {}
  if (uncaught) throw new RangeError("uncaught");
}
