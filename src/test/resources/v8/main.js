var count = 1;
var config = {"name": "demo", "items": [1, 2, 3], "nested": {"flag": true}};
debugger;
count = 2;
greet("world");
count = 3;
fail();
count = 4;
