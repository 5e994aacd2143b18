(function(source, url, functionName) {
  return source;
})
