function greet(who: string) {
  return "hi " + who;
}
