/*
 * Drives a V8DebuggerExample through canned replies. Each request the VM writes is captured in
 * sent, and reply answers the newest one with a successful response that carries the same sequence
 * number. Every assertion can then compare the command and arguments the VM produced with what it
 * does with the answer. Values are built from handle JSON through one V8ValueManager, whose cache
 * carries over between calls within a test. Asynchronous results are read with get after the reply
 * that completes them, so each reply must follow the call that sends its request.
 */
package org.jetbrains.v8;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.util.ThreeState;
import org.chromium.sdk.internal.v8native.protocol.input.ValueHandle;
import org.chromium.sdk.internal.v8native.protocol.output.ScopeHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.*;
import org.jetbrains.debugger.values.*;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.jsonProtocol.JsonReaders;
import org.jetbrains.v8.protocol.ObjectDescriptor;
import org.jetbrains.v8.protocol.ScopeDescriptor;
import org.jetbrains.v8.value.*;
import org.junit.Test;

import java.util.*;

import static org.jetbrains.v8.V8DebuggerExample.get;
import static org.junit.Assert.*;

/** The V8 backend's rules, each reply fed to a V8Vm whose requests are recorded. */
public class V8ValuesTest {
  /**
   * Every message the VM writes, in order; reply always answers the last one, so a test must reply
   * before issuing the next request.
   */
  private final List<String> sent = new ArrayList<String>();
  private final List<String> consumed = new ArrayList<String>();
  /**
   * The write override stores the text instead of sending it; ArrayList.add returns true, so every
   * write reports success.
   */
  private final V8Vm vm = new V8DebuggerExample(new DebugEventAdapter()) {
    @Override
    protected boolean write(@NotNull CharSequence content) {
      return sent.add(content.toString());
    }
  };
  private final V8ValueManager values = new V8ValueManager(vm);
  /**
   * Records what getIndexedProperties delivers, either the range array's text or the variable
   * list's text, in arrival order.
   */
  private final IndexedVariablesConsumer consumer = new IndexedVariablesConsumer() {
    @Override
    public void consumeRanges(@NotNull int[] ranges) {
      consumed.add(Arrays.toString(ranges));
    }

    @Override
    public void consumeVariables(@NotNull List<Variable> variables) {
      consumed.add(variables.toString());
    }
  };

  /**
   * Replies with an empty refs array.
   */
  private String reply(String body) {
    return reply(body, "[]");
  }

  /** Answers the last request; returns it without its sequence number. */
  private String reply(String body, String refs) {
    // Example: for '{"seq":3,"type":"request","command":"lookup",...}' the first regex keeps 3 as
    // request_seq, and the returned text starts '{"command":"lookup"', so assertions do not depend
    // on how many requests came before.
    String request = sent.get(sent.size() - 1);
    vm.getCommandProcessor().processIncomingJson(new JsonReaderEx("{seq:0,type:'response',request_seq:" + request.replaceAll("\\{\"seq\":(\\d+).*", "$1") +
                                                                  ",success:true,running:false,body:" + body + ",refs:" + refs + "}"));
    return request.replaceAll("\\{\"seq\":\\d+,\"type\":\"request\",", "{");
  }

  private Value value(String handle) {
    // Reads a V8 value handle and converts it through the shared manager, which also remembers it
    // by handle for later ref lookups.
    return values.createValue(JsonReaders.read(ValueHandle.class, new JsonReaderEx(handle)));
  }

  private static <T> T read(Class<T> type, String json) {
    return JsonReaders.read(type, new JsonReaderEx(json));
  }

  @Test
  public void valuesFromHandlesAndRefs() {
    // The number handle without a value field still prints 2, taken from its text.
    assertEquals("NUMBER 2 UNDEFINED undefined", value("{handle:1,type:'number',value:2,text:'2'}").getType() + " " + value("{handle:1,type:'number',text:'2'}").getValueString() +
                 " " + value("{handle:2,type:'undefined',text:'undefined'}").getType() + " " + value("{handle:2,type:'undefined',text:'undefined'}").getValueString());
    // a string is cut when its length is more than its value's
    assertTrue(value("{handle:3,type:'string',value:'ab',length:2}") instanceof PrimitiveValue);
    // Length 5 against the two-character value makes this a truncated StringValue, while length 2
    // above gave a plain PrimitiveValue.
    StringValue cut = (StringValue)value("{handle:4,type:'string',value:'ab',length:5}");
    assertEquals("ab 5 true", cut.getValueString() + " " + cut.getLength() + " " + cut.isTruncated());
    // An empty scopes array gives NO, while a function handle with no scopes field has null
    // scopes.
    assertEquals(ThreeState.NO, ((FunctionValue)value("{handle:5,type:'function',scopes:[]}")).hasScopes());
    assertNull(((V8Function)value("{handle:6,type:'function'}")).getScopes());
    // refs seen are kept; the others are looked up
    AsyncResult<Value[]> found = values.getOrLoadValueFromRefs(Arrays.asList(new PropertyItem("a", 1), new PropertyItem("b", 9)));
    // Handle 1 was created above and is found in the cache, so only handle 9 goes into the lookup;
    // strings in the answer are capped at 80 characters.
    assertEquals("{\"command\":\"lookup\",\"arguments\":{\"handles\":[9],\"includeSource\":false,\"maxStringLength\":80}}",
                 reply("{'9':{handle:9,type:'boolean',text:'true'}}"));
    // Results keep the order of the property items, with the cached value first.
    assertEquals("2 true", get(found)[0].getValueString() + " " + get(found)[1].getValueString());
  }

  @Test
  public void scopesByType() {
    // A function with an empty scopes array serves as the host that scope requests name.
    ScopeHost function = (V8Function)value("{handle:5,type:'function',scopes:[]}");
    String[] types = new String[6];
    // Scope types 0 to 5 are read as numbers; 5 has no named kind here and maps to UNKNOWN.
    for (int i = 0; i < 6; i++) {
      types[i] = new V8Scope(function, read(ScopeDescriptor.class, "{type:" + i + ",index:0}"), values).getType().name();
    }
    assertEquals("[GLOBAL, LOCAL, WITH, CLOSURE, CATCH, UNKNOWN]", Arrays.toString(types));
    // a with scope: its object's properties
    AsyncResult<List<Variable>> with = new V8Scope(function, read(ScopeDescriptor.class, "{type:2,index:1}"), values).getVariables();
    // The scope request names scope index 1 and the host function's handle 5; the reply's object
    // ref 7 is resolved from refs, and its property g points at ref 8, a null.
    assertEquals("{\"command\":\"scope\",\"arguments\":{\"number\":1,\"functionHandle\":5}}",
                 reply("{object:{ref:7}}", "[{handle:7,type:'object',className:'Object',properties:[{name:'g',ref:8}]},{handle:8,type:'null',text:'null'}]"));
    assertEquals("[g = null]", get(with).toString());
    // no scope object in the refs: no variables
    AsyncResult<List<Variable>> none = new V8Scope(function, read(ScopeDescriptor.class, "{type:3,index:2}"), values).getVariables();
    // Ref 9 is not among the empty refs, so the variables complete with an empty list rather than
    // failing.
    reply("{object:{ref:9}}");
    assertEquals(0, get(none).size());
  }

  @Test
  public void supportScriptPath() {
    AsyncResult<Vm> connected = new AsyncResult<Vm>();
    vm.startCommunication(connected);
    // Connecting first sends a probe that runs processDebugJSONRequest; an undefined answer still
    // completes the connection and turns on hasJbDebuggerSupport.
    assertTrue(sent.get(0).contains("processDebugJSONRequest"));
    reply("{handle:1,type:'undefined',text:'undefined'}");
    assertTrue(connected.isDone() && vm.hasJbDebuggerSupport());
    // Answers the scripts request, whose context ref 3 is taken from refs; the request that
    // follows fetches only frame 0, from 0 to 1.
    reply("[{handle:2,type:'script',id:7,name:'/a.js',scriptType:2,lineCount:9,context:{ref:3}}]", "[{handle:3,type:'context',data:'node,1'}]");
    assertEquals("{\"command\":\"getFrames\",\"arguments\":{\"from\":0,\"to\":1}}",
                 reply("{frames:[{index:0,functionName:'f',scriptId:7,line:3,column:2,scopes:[{type:1,index:0}],hasReceiver:true}],objects:[]}"));
    V8SuspendContext context = vm.getSuspendContextManager().getContext();
    V8CallFrame top = context.getTopFrame();
    assertEquals("f 3 /a.js", top.getFunctionName() + " " + top.getLine() + " " + top.getScript().getUrl().getPath());
    AsyncResult<CallFrame[]> frames = context.getCallFrames();
    // Loading all call frames asks only from index 1 onward, since the top frame is already known;
    // index 1 of the result is the new frame g.
    assertEquals("{\"command\":\"getFrames\",\"arguments\":{\"from\":1}}",
                 reply("{frames:[{index:1,functionName:'g',scriptId:7,line:8,column:0,scopes:[],hasReceiver:false}],objects:[]}"));
    assertEquals("g", get(frames)[1].getFunctionName());
    AsyncResult<Variable> receiver = top.getReceiverVariable();
    // The receiver comes back as object id 5 and is named this.
    assertEquals("{\"command\":\"getFrameReceiver\",\"arguments\":{\"index\":0}}", reply("{objectId:5,objects:[{id:5,type:'object',className:'Object'}]}"));
    assertEquals("this = Object", get(receiver).toString());

    // the scope object comes with its properties; an accessor's functions are asked for, both at once
    AsyncResult<List<Variable>> variables = top.getVariableScopes().get(0).getVariables();
    // The getScopeObject reply holds three properties: a number inline, a string by object id 9
    // with 'ab' of length 5, and an accessor p with getter 8 and setter 11. The variables complete
    // only after one getObjects request for both accessor ids.
    assertEquals("{\"command\":\"getScopeObject\",\"arguments\":{\"scopeIndex\":0,\"frameIndex\":0}}", reply("{id:6,objects:[{id:6,type:'object',properties:[" +
      "{name:'a',type:'number',value:'1',objectId:-1,getter:-1,setter:-1},{name:'s',type:'string',objectId:9,getter:-1,setter:-1}," +
      "{name:'p',type:'object',objectId:-1,getter:8,setter:11}]},{id:9,type:'string',description:'ab',length:5}]}"));
    assertEquals("{\"command\":\"getObjects\",\"arguments\":{\"ids\":[8,11]}}",
                 reply("{objects:[{id:8,type:'function',description:'get p'},{id:11,type:'function',description:'set p'}]}"));
    List<Variable> list = get(variables);
    assertTrue(list.get(2) instanceof V8Property);
    // Variable s is loadable because its description is shorter than its length 5; getFullString
    // asks for object 9 again with maxStringLength -1, and the value becomes abcde.
    LoadableString s = (LoadableString)list.get(1).getValue();
    ActionCallback full = s.getFullString();
    assertEquals("{\"command\":\"getObjects\",\"arguments\":{\"ids\":[9],\"maxStringLength\":-1}}", reply("{objects:[{id:9,type:'string',description:'abcde',length:5}]}"));
    get(full);
    assertEquals("a = 1 abcde", list.get(0) + " " + s.getValueString());

    // indexed properties: buckets, or values of a component type
    ObjectValue scope = (ObjectValue)context.getValueManager().getValue(6);
    // For indices 0 to 20 with threshold 10, the reply gives the bucket ranges 0 to 9 and 10 to 19
    // instead of values.
    scope.getIndexedProperties(0, 20, 10, consumer, null);
    assertEquals("{\"command\":\"getIndexedProperties\",\"arguments\":{\"arrayId\":6,\"bucketThreshold\":10,\"from\":0,\"to\":20}}", reply("{ranges:[0,9,10,19],objects:[]}"));
    // With a component type, NUMBER is sent as componentType 1, and the two values are numbered
    // from the start index, giving 4 = 1 and 5 = 2.
    scope.getIndexedProperties(4, 6, 10, consumer, ValueType.NUMBER);
    assertTrue(reply("{values:['1','2'],objects:[]}").endsWith("\"componentType\":1}}"));
    assertEquals("[[0, 9, 10, 19], [4 = 1, 5 = 2]]", consumed.toString());

    // a function is resolved once: its position and scopes
    FunctionReference function = new FunctionReference(read(ObjectDescriptor.class, "{id:8,type:'function'}"), context.getValueManager());
    AsyncResult<FunctionValue> resolved = function.resolve();
    assertEquals("{\"command\":\"getFunction\",\"arguments\":{\"id\":8}}", reply("{fun:{scriptId:7,line:2,column:11,scopes:[]},objects:[]}"));
    assertSame(function, get(resolved));
    assertEquals("2 11 7 UNSURE", function.getOpenParenLine() + " " + function.getOpenParenColumn() + " " + function.getScriptId() + " " + function.hasScopes());
    assertNull(function.getScopes());
    // Script 7 is the /a.js loaded at connect time.
    assertEquals("/a.js", get(vm.getScriptManager().getScript(function)).getUrl().getPath());

    // an exception rejects the evaluation with the thrown value
    AsyncResult<Value> thrown = top.getEvaluateContext().evaluate("x", Collections.<String, EvaluateContextAdditionalParameter>singletonMap("y", s));
    // Passing s as additional context sends its handle 9 under the name y; a result named
    // wasThrown rejects the evaluation, while the result still holds the thrown Error.
    assertEquals("{\"command\":\"evaluate\",\"arguments\":{\"expression\":\"x\",\"frame\":0,\"additionalContext\":[{\"name\":\"y\",\"handle\":9}]}}",
                 reply("{result:{name:'wasThrown',type:'object',objectId:10,getter:-1,setter:-1},objects:[{id:10,type:'object',description:'Error: x'}]}"));
    assertTrue(thrown.isRejected());
    assertEquals("Error: x", thrown.getResult().getValueString());
  }

  @Test
  public void versionFeatures() {
    // Regexp breakpoints start at 3.10, and a null version counts as supported.
    assertEquals("false true true", V8VersionFeatures.isRegExpBreakpointSupported("3.9.1") + " " + V8VersionFeatures.isRegExpBreakpointSupported("3.10") + " " +
                                    V8VersionFeatures.isRegExpBreakpointSupported(null));
    // The accurate running state starts at 3.11.0, and restart frame starts at 3.12.
    assertEquals("false true", V8VersionFeatures.isRunningAccurate("3.10.9") + " " + V8VersionFeatures.isRunningAccurate("3.11.0"));
    assertEquals("false true", V8VersionFeatures.isRestartFrameSupported("3.11.10") + " " + V8VersionFeatures.isRestartFrameSupported("3.12"));
    ValueModifier modifier = new V8Object(ValueType.OBJECT, null, values);
    // At 3.15.9 checkValueModifier returns null and at 3.16 it returns the given modifier. Regexp
    // support follows setVmVersion too: present at 3.15.9, gone at 3.9.0.
    vm.setVmVersion("3.15.9");
    assertNull(vm.checkValueModifier(modifier));
    assertNotNull(vm.getBreakpointManager().getScriptRegExpSupport());
    vm.setVmVersion("3.9.0");
    assertNull(vm.getBreakpointManager().getScriptRegExpSupport());
    vm.setVmVersion("3.16");
    assertSame(modifier, vm.checkValueModifier(modifier));
  }
}
