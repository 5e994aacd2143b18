/*
 * Sends JavaScript expressions to the V8 VM and works out which expression the code under the
 * caret stands for. For editor elements, the helper tries three sources in turn: the standard JS
 * helper, then any JavaScriptDebugAware registered for the element's file type, then a rebuild of
 * the expression from generated-script text found through source-map entries on the element's
 * line. Offsets in the console history document are answered from the global evaluator's recorded
 * value ranges instead. Evaluation goes through the shared variable context, and each result
 * reaches the callback wrapped in a VariableView.
 */
package com.intellij.chromeConnector.debugger;

import com.google.common.base.CharMatcher;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.javascript.JSDebuggerSupportUtils;
import com.intellij.javascript.debugger.impl.JSDebugProcess;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairConsumer;
import com.intellij.util.SmartList;
import com.intellij.util.Url;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.ExpressionInfo;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.jetbrains.javascript.debugger.JavaScriptDebugAware;
import com.jetbrains.javascript.debugger.JavaScriptDebuggerEvaluator;
import com.jetbrains.javascript.debugger.SourceMapHelper;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.VariableContext;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.VariableView;
import org.jetbrains.debugger.sourcemap.MappingEntry;
import org.jetbrains.debugger.sourcemap.SourceMapDecoder;
import org.jetbrains.debugger.values.Value;

public class ChromeEvaluator extends JavaScriptDebuggerEvaluator {
  /**
   * trimFrom strips matching characters from both ends of a generated-code slice, so a slice such
   * as "(x," becomes "x" while inner characters stay.
   */
  static final CharMatcher NAME_TRIMMER = CharMatcher.invisible().or(CharMatcher.anyOf(",()[]{}="));

  /**
   * Shared by the helper and by evaluate: it locates the debug process and supplies the evaluate
   * context that runs expressions.
   */
  protected final VariableContext context;

  public ChromeEvaluator(@NotNull VariableContext context) {
    this.context = context;
  }

  @NotNull
  @Override
  protected JSDebuggerSupportUtils.Helper getElementCondition() {
    return helper;
  }

  private final JSDebuggerSupportUtils.Helper helper = new JSDebuggerSupportUtils.Helper() {
    @Override
    @Nullable
    public TextRange getRangeForNamedElement(@NotNull PsiElement element, @Nullable PsiElement selectedElement, int offset) {
      // The plain JS range is tried first; a JavaScriptDebugAware is consulted only when that
      // gives null, and without one the null is returned.
      TextRange result = JSDebuggerSupportUtils.JS_HELPER.getRangeForNamedElement(element, selectedElement, offset);
      if (result == null) {
        JavaScriptDebugAware debugAware = JavaScriptDebugAware.find(element.getLanguage().getAssociatedFileType());
        if (debugAware != null) {
          return debugAware.getRangeForNamedElement(element, selectedElement, offset);
        }
      }
      return result;
    }

    @Override
    public boolean isMy(@NotNull PsiElement element) {
      // An element is accepted either by the plain JS helper or because its language's file type
      // is breakpoint-aware.
      return JSDebuggerSupportUtils.JS_HELPER.isMy(element) || JavaScriptDebugAware.isBreakpointAware(element.getLanguage().getAssociatedFileType());
    }

    @Nullable
    @Override
    public ExpressionInfo getEvaluationExpression(@NotNull PsiElement element, @NotNull Document document, @NotNull Project project) {
      final JSDebugProcess<?> debugProcess = JavaScriptDebuggerViewSupport.getDebugProcess(context);
      VirtualFile file = element.getContainingFile().getVirtualFile();
      // When the process handles only local files, an element from a non-local virtual file yields
      // no expression at all.
      if (debugProcess.filesOnlyInLocalFileSystem() && !file.isInLocalFileSystem())  {
        return null;
      }

      JavaScriptDebugAware debugAware = JavaScriptDebugAware.find(element.getLanguage().getAssociatedFileType());
      // Language-specific evaluation info wins; the source-map rebuild runs only when there is no
      // JavaScriptDebugAware or it returns null.
      if (debugAware != null) {
        ExpressionInfo result = debugAware.getEvaluationInfo(element, document, project);
        if (result != null) {
          return result;
        }
      }
      return getEvaluationExpressionBySourceMap(element, document, debugProcess, file);
    }

    @Nullable
    private ExpressionInfo getEvaluationExpressionBySourceMap(@NotNull PsiElement element, @NotNull Document document, @NotNull JSDebugProcess<?> debugProcess, @NotNull VirtualFile file) {
      boolean useNameTrimmer = false;
      // A reference is mapped only if it resolves to a local variable or parameter, and only then
      // are slices trimmed; any other reference, unresolved ones included, gives null, while
      // non-reference elements go on untrimmed.
      if (element instanceof JSReferenceExpression) {
        PsiElement resolvedRef = ((JSReferenceExpression)element).resolve();
        if (resolvedRef instanceof JSLocalVariable || resolvedRef instanceof JSParameter) {
          useNameTrimmer = true;
        }
        else {
          return null;
        }
      }

      List<Url> urls = debugProcess.getFinder().getRemoteUrls(file);

      final int startOffset = element.getTextOffset();
      // startLine is zero-based, as Document line numbers are, and is the line whose mappings get
      // scanned.
      final int startLine = document.getLineNumber(startOffset);
      // Columns are relative to the line start. Example: offset 105 on a line starting at 100 with
      // text length 3 gives columns 5 to 8, the end exclusive.
      final int startColumn = startOffset - document.getLineStartOffset(startLine);
      final int endColumn = startColumn + element.getTextLength();
      final List<MappingEntry> mappings = new SmartList<MappingEntry>();
      // Keeps each entry on startLine whose source column falls in the half-open range
      // [startColumn, endColumn); returning true lets the scan go on through the whole line.
      SourceMapHelper.SourceEntriesProcessor processor = new SourceMapHelper.SourceEntriesProcessor() {
        @Override
        public boolean process(MappingEntry entry) {
          if (entry.getSourceColumn() >= startColumn && entry.getSourceColumn() < endColumn) {
            mappings.add(entry);
          }
          return true;
        }
      };
      SourceMapHelper.processMappingsInLine(debugProcess, urls, file, startLine, processor);

      if (mappings.isEmpty()) {
        return null;
      }

      // Sorting by generated position makes the slices join in generated-code order and makes the
      // following list entry the nearest end point for each span.
      Collections.sort(mappings, SourceMapDecoder.MAPPING_COMPARATOR_BY_GENERATED_POSITION);

      // The processor's script is resolved to a local file; without a Document for it there is no
      // text to cut, so the result is null.
      VirtualFile rawFile = debugProcess.findFile(processor.getScript());
      final Document rawDocument = rawFile == null ? null : FileDocumentManager.getInstance().getDocument(rawFile);
      if (rawDocument == null) {
        return null;
      }

      CharSequence rawContent = rawDocument.getImmutableCharSequence();
      StringBuilder expression = new StringBuilder();
      for (int i = 0, mappingSize = mappings.size(); i < mappingSize; i++) {
        MappingEntry mapping = mappings.get(i);
        MappingEntry nextMapping = i + 1 < mappingSize ? mappings.get(i + 1) : null;
        // "One possible approach to find the smallest span is to fetch the next entry in the target offset-sorted list. If such entry exists, distance between its generated position and the current one is the span."
        if (nextMapping == null) {
          //noinspection ConstantConditions
          nextMapping = processor.getMap().getMappings().getNext(mapping);
        }

        // Example: with a generated line starting at offset 200, a mapping at column 10 and the
        // next mapping at column 14 on the same line, the slice is 210 to 214; if the next mapping
        // is on another line or absent, the slice runs to that line's end.
        int start = rawDocument.getLineStartOffset(mapping.getGeneratedLine()) + mapping.getGeneratedColumn();
        int end = nextMapping != null && nextMapping.getGeneratedLine() == mapping.getGeneratedLine() ?
                  (rawDocument.getLineStartOffset(mapping.getGeneratedLine()) + nextMapping.getGeneratedColumn()) :
                  rawDocument.getLineEndOffset(mapping.getGeneratedLine());
        if (useNameTrimmer) {
          // Trimming drops the punctuation around a variable name so that only the identifier
          // joins the expression.
          expression.append(NAME_TRIMMER.trimFrom(rawContent.subSequence(start, end)));
        }
        else {
          expression.append(rawContent, start, end);
        }
      }

      // The reported range is the element's own source range, while the text is the rebuilt
      // generated code.
      return new ExpressionInfo(element.getTextRange(), expression.toString(), null);
    }
  };

  @Override
  @Nullable
  public final ExpressionInfo getExpressionInfoAtOffset(@NotNull Project project, @NotNull Document document, int offset, boolean sideEffectsAllowed) {
    V8DebugProcess<?> debugProcess = JavaScriptDebuggerViewSupport.getDebugProcess(context);
    // When the process cannot run commands, no expression is offered.
    if (!debugProcess.checkCanPerformCommands()) {
      return null;
    }

    final LanguageConsoleView languageConsoleView = ObjectUtils.tryCast(debugProcess.getSession().getConsoleView(), LanguageConsoleView.class);
    // Identity comparison: only the console history viewer's own document goes to the global
    // evaluator's ranges.
    if (languageConsoleView != null && languageConsoleView.getConsole().getHistoryViewer().getDocument() == document) {
      GlobalEvaluator evaluator = debugProcess.getGlobalEvaluator();
      //noinspection SynchronizeOnNonFinalField
      synchronized (evaluator.values) {
        int index = evaluator.values.getRangeIndex(offset);
        // -1 means no recorded range covers the offset.
        if (index == -1) {
          return null;
        }
        else {
          // The pair's first element supplies the expression text for that range.
          return new ExpressionInfo(evaluator.values.createRange(index), evaluator.values.getValueByIndex(index).first);
        }
      }
    }
    else {
      return super.getExpressionInfoAtOffset(project, document, offset, sideEffectsAllowed);
    }
  }

  @Override
  public void evaluate(@NotNull final String expression, @NotNull final XDebuggerEvaluator.XEvaluationCallback callback, @Nullable XSourcePosition expressionPosition) {
    context.getEvaluateContext().evaluate(expression)
      .doWhenDone(new Consumer<Value>() {
        @Override
        public void consume(final Value value) {
          callback.evaluated(new VariableView(new VariableImpl(expression, value, null), context));
        }
      })
      .doWhenRejected(new PairConsumer<Value, String>() {
        @Override
        public void consume(Value value, String errorText) {
          // A rejection that still carries a value is shown as a normal result; without a value,
          // the error text is reported, or "Internal error" when that text is null.
          if (value == null) {
            callback.errorOccurred(errorText == null ? "Internal error" : errorText);
          }
          else {
            callback.evaluated(new VariableView(new VariableImpl(expression, value, null), context));
          }
        }
      });
  }
}
