/*
 * Lets the debugger mark values. Each mark gets a fresh integer, the marked expression is stored
 * in the page under that integer in a global object, and the marker's reference id is recorded in
 * the current ChromeSuspendContext. markValue and unmarkValue expect a suspended session whose
 * context is a ChromeSuspendContext. The set of live markers is only touched under a lock on
 * itself, and computeRefIds snapshots it and reads the page object back.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.chromeConnector.debugger.frame.ChromeSuspendContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.xdebugger.frame.XValueMarkerProvider;

import gnu.trove.TIntHashSet;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableView;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;

public class V8ValueMarkerProvider extends XValueMarkerProvider<VariableView, Integer> {
  private static final Logger LOG = Logger.getInstance(V8ValueMarkerProvider.class);

  @NonNls
  static final String MARKED_OBJECTS_PROPERTY = "__IDEA__MARKED__VALUES__";
  private static final String MARKED_OBJECTS_EXPRESSION = "window." + MARKED_OBJECTS_PROPERTY;

  private final TIntHashSet markers = new TIntHashSet();
  private final V8DebugProcess<?> debugProcess;

  /**
   * Only ever increases, so markers are not reused: after marking 0 and 1 and then unmarking 0,
   * the next marker is 2.
   */
  private int nextMarker;

  public V8ValueMarkerProvider(V8DebugProcess<?> debugProcess) {
    super(VariableView.class);
    this.debugProcess = debugProcess;
  }

  @Override
  public boolean canMark(@NotNull VariableView value) {
    // The evaluation expression is required because storeMarkedValue pastes it into the script as
    // the value to keep.
    return getRefId(value.getValue()) != null && value.getEvaluationExpression() != null;
  }

  // reference ids are not available, so no value can be marked
  private static String getRefId(@Nullable Value value) {
    return null;
  }

  @NotNull
  @Override
  public Integer markValue(@NotNull VariableView value) {
    int marker;
    // Taking the number and registering it in one locked step gives concurrent callers distinct
    // markers.
    synchronized (markers) {
      marker = nextMarker++;
      markers.add(marker);
    }

    ChromeSuspendContext context = (ChromeSuspendContext)debugProcess.getSession().getSuspendContext();
    assert context != null;
    context.getMarkersRefIds().addMarker(marker, getRefId(value.getValue()));
    storeMarkedValue(value.getEvaluateContext(), marker, value.getEvaluationExpression());
    return marker;
  }

  private static void storeMarkedValue(EvaluateContext evaluateContext, int marker, String value) {
    // The object is created on first use. For marker 3 and value a.b, the script ends with
    // window.__IDEA__MARKED__VALUES__[3]=a.b, with the value inserted as raw source text. A failed
    // evaluation is only logged, and the marker stays registered.
    String expression = "(function(){ if (!" + MARKED_OBJECTS_EXPRESSION + "){" + MARKED_OBJECTS_EXPRESSION + "= {};}" + MARKED_OBJECTS_EXPRESSION + "[" + marker + "]=" + value + ";})()";
    evaluateContext.evaluate(expression).doWhenRejected(new Consumer<String>() {
      @Override
      public void consume(String error) {
        LOG.info("Cannot set marker object: " + error);
      }
    });
  }

  @Nullable
  @Override
  public Integer getMarker(@NotNull VariableView value) {
    String refId = getRefId(value.getValue());
    if (refId == null) {
      return null;
    }
    return ((ChromeSuspendContext)debugProcess.getSession().getSuspendContext()).getMarkersRefIds().getMarker(refId);
  }

  @Override
  public void unmarkValue(@NotNull VariableView value, @NotNull Integer marker) {
    ChromeSuspendContext context = (ChromeSuspendContext)debugProcess.getSession().getSuspendContext();
    assert context != null;
    context.getMarkersRefIds().removeMarker(marker);
    synchronized (markers) {
      markers.remove(marker);
    }
    // The slot is overwritten with null rather than deleted; computeRefIds still ignores it
    // because the marker has left the set.
    storeMarkedValue(value.getEvaluateContext(), marker, "null");
  }

  /**
   * Returns at once, and the result is filled later, after the page object and its properties
   * arrive, so callers may first see it empty. With no live markers nothing is evaluated.
   */
  public ValueMarkersRefIds computeRefIds() {
    final ValueMarkersRefIds result = new ValueMarkersRefIds();
    int[] ids;
    synchronized (markers) {
      // The copy is taken under the lock, so the later callback works on a fixed array.
      ids = markers.toArray();
    }
    if (ids.length > 0) {
      debugProcess.getVm().getEvaluateContext().evaluate(MARKED_OBJECTS_EXPRESSION).doWhenDone(new Consumer<Value>() {
        @Override
        public void consume(Value value) {
          if (!(value instanceof ObjectValue)) {
            return;
          }

          ((ObjectValue)value).getProperties().doWhenDone(new Consumer<List<Variable>>() {
            @Override
            public void consume(List<Variable> variables) {
              // Sorting is needed for the binary search below; ids is this call's own copy.
              Arrays.sort(ids);
              for (Variable property : variables) {
                // Non-numeric property names give -1 and are skipped; a name such as "7" counts
                // only if 7 was live in the snapshot.
                int id = StringUtil.parseInt(property.getName(), -1);
                if (id != -1 && Arrays.binarySearch(ids, id) >= 0) {
                  result.addMarker(id, V8ValueMarkerProvider.getRefId(property.getValue()));
                }
              }
            }
          });
        }
      });
    }
    return result;
  }
}
