// The V8 backend's support script (V8Vm installs it): in V8's debugger context it adds the requests
// of org.jetbrains.v8.protocol and an evaluate answering with EvaluateResult. Objects go by id (the
// mirror's handle) in the reply's "objects"; values as PropertyDescriptors, -1: no object/accessor.
(function () {
  var processor = DebugCommandProcessor.prototype, original = processor.processDebugJSONRequest, transients = {};
  // ValueType's order: getIndexedProperties' componentType is an index in it
  var TYPES = ["object", "number", "string", "function", "boolean", "array", "node", "undefined", "null"];

  // transient mirrors (scope objects) are not in the mirror cache
  function mirror(id) {
    var m = id < 0 ? transients[id] : LookupMirror(id);
    if (!m) {
      throw new Error("Object #" + id + "# not found");
    }
    return m;
  }

  function type(m) {
    return m.isArray() ? "array" : TYPES.indexOf(m.type()) < 0 ? "object" : m.type();
  }

  // adds the object's descriptor to the reply, once, and gives its id
  function id(m, c, withProperties) {
    var h = m.handle(), string = m.isString();
    if (h < 0) {
      transients[h] = m;
    }
    if (!c.seen[h]) {
      c.seen[h] = c.objects.push({id: h, type: type(m), className: m.isObject() ? m.className() : null, length: string ? m.length() : -1,
                                  description: !string ? m.toText() : c.max < 0 ? m.value() : m.getTruncatedValue(c.max)});
      c.objects[c.seen[h] - 1].properties = withProperties ? properties(m, c) : null;
    }
    return h;
  }

  // objects, and strings longer than maxStringLength, by id
  function value(m, c, name) {
    var d = {name: name, type: type(m), objectId: -1, getter: -1, setter: -1};
    if (m.isObject() || m.isString() && c.max >= 0 && m.length() > c.max) {
      d.objectId = id(m, c);
    }
    else if (!m.isUndefined() && !m.isNull()) {
      d.value = String(m.value());
    }
    return d;
  }

  // an array's elements come by getIndexedProperties
  function properties(m, c) {
    return m.properties(m.isArray() ? 1 : 3).map(function (p) {
      var name = String(p.name()), d = value(p.hasGetter() || p.hasSetter() ? MakeMirror(undefined) : p.value(), c, name);
      d.getter = p.hasGetter() ? id(p.getter(), c) : -1;
      d.setter = p.hasSetter() ? id(p.setter(), c) : -1;
      return d;
    });
  }

  function scopes(holder) {
    for (var list = [], i = 0; i < holder.scopeCount(); i++) {
      list.push({type: holder.scope(i).scopeType(), index: i});
    }
    return list;
  }

  function scriptId(f) {
    return f.resolved() && f.script() ? f.script().id() : -1;
  }

  var commands = {
    getFrames: function (args) {
      for (var frames = [], i = args.from || 0; i < Math.min(args.to == null ? 1e9 : args.to, this.exec_state_.frameCount()); i++) {
        var frame = this.exec_state_.frame(i), f = frame.func();
        frames.push({index: i, functionName: f.name() || f.inferredName(), scriptId: scriptId(f), line: frame.sourceLine(),
                     column: frame.sourceColumn(), scopes: scopes(frame), hasReceiver: !frame.receiver().isUndefined()});
      }
      return {frames: frames};
    },
    getFrameReceiver: function (args, c) {
      var receiver = this.exec_state_.frame(args.index).receiver();
      return {objectId: receiver.isUndefined() ? -1 : id(receiver, c)};
    },
    getFunction: function (args) {
      var f = mirror(args.id), location = f.sourceLocation() || {line: -1, column: -1};
      return {fun: {scriptId: scriptId(f), line: location.line, column: location.column, scopes: scopes(f)}};
    },
    getObjects: function (args, c) {
      args.ids.forEach(function (i) {
        id(mirror(i), c);
      });
      return {};
    },
    getProperties: function (args, c) {
      return {properties: properties(mirror(args.objectId), c)};
    },
    getScopeObject: function (args, c) {
      var holder = args.functionId == null ? this.exec_state_.frame(args.frameIndex) : mirror(args.functionId);
      return {id: id(holder.scope(args.scopeIndex).scopeObject(), c, true)};
    },
    // over bucketThreshold: buckets (first, last); else the elements, as text given a componentType
    getIndexedProperties: function (args, c) {
      var array = mirror(args.arrayId).value(), to = Math.min(args.to, array.length >>> 0), list = [];
      for (var step = Math.ceil((to - args.from) / args.bucketThreshold), i = args.from; step > 1 && i < to; i += step) {
        list.push(i, Math.min(i + step, to) - 1);
      }
      for (i = args.from; step <= 1 && i < to; i++) {
        list.push(args.componentType == null ? value(MakeMirror(array[i]), c, String(i)) : String(array[i]));
      }
      return step > 1 ? {ranges: list} : args.componentType == null ? {properties: list} : {values: list};
    },
    // frame -1: globally; additionalContext: values by handle, or by type and text
    evaluate: function (args, c) {
      var context = {}, state = this.exec_state_;
      (args.additionalContext || []).forEach(function (p) {
        var text = p.stringDescription;
        context[p.name] = p.handle != null ? mirror(p.handle).value() : p.type == "null" ? null : p.type == "number" ? Number(text) :
                          p.type == "boolean" ? text == "true" : text;
      });
      try {
        return {result: value(args.frame == -1 ? state.evaluateGlobal(args.expression, true, context) :
                              state.frame(args.frame).evaluate(args.expression, true, context), c, "result")};
      }
      catch (e) {
        return {result: value(MakeMirror(e), c, "wasThrown")};
      }
    }
  };

  processor.processDebugJSONRequest = function (json) {
    var request = JSON.parse(json), command = commands[request.command], args = request.arguments || {};
    if (!command) {
      return original.call(this, json);
    }
    var response = this.createResponse(request), c = {objects: [], seen: {}, max: args.maxStringLength == null ? 80 : args.maxStringLength};
    try {
      response.body = command.call(this, args, c);
      response.body.objects = c.objects;
    }
    catch (e) {
      response.failed(String(e));
    }
    response.running = this.running_;
    return response.toJSONProtocol();
  };
})();
