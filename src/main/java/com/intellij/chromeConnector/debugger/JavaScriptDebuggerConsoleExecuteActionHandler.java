/*
 * Runs the text typed into the JavaScript debugger console, prints its result, and keeps the
 * console's completion data in step with the debugger. Before each run, beforeExecution scans the
 * console code for a var statement outside function bodies. execute then evaluates the text in the
 * selected stack frame, or in the VM's global context when no frame is selected. If a var was
 * found, it refreshes the local or global variable holder. The value or error is printed through
 * the global evaluator, so printed objects stay inspectable. A session listener clears the local
 * holder's frame and repoints the console's PSI context on every pause, resume, stop and frame
 * change.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.execution.console.BaseConsoleExecuteActionHandler;
import com.intellij.execution.console.LanguageConsoleImpl;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSExpressionCodeFragmentImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Consumer;
import com.intellij.util.PairConsumer;
import com.intellij.util.SystemProperties;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionAdapter;
import com.intellij.xdebugger.XSourcePosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.PsiVisitors;
import org.jetbrains.debugger.RejectErrorReporter;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.frame.CallFrameView;
import org.jetbrains.debugger.values.Value;

class JavaScriptDebuggerConsoleExecuteActionHandler extends BaseConsoleExecuteActionHandler implements Disposable {
   private static final Key STRING_KEY = new Key("JS_DEBUG_STRING");
   private static final Key NUMBER_KEY = new Key("JS_DEBUG_NUMBER");
   private static final Key KEYWORD_KEY = new Key("JS_DEBUG_KEYWORD");
   /**
    * dispose sets this to null; the listener and the callbacks read the field each time they run
    * rather than keeping their own copy.
    */
   private V8DebugProcess<?> debugProcess;
   final LocalVariablesHolder localVariables;
   final GlobalVariablesHolder globalVariables;
   /**
    * Set by beforeExecution and consumed by the next execute, which resets it to false before
    * evaluating.
    */
   private boolean variableWillBeAdded;

    public JavaScriptDebuggerConsoleExecuteActionHandler(@NotNull V8DebugProcess<?> debugProcess) {
       super(true);
       this.debugProcess = debugProcess;
       this.globalVariables = new GlobalVariablesHolder(debugProcess.getDebuggerViewSupport());
       // Loading global names when the connection starts can be turned off with this system
       // property; it defaults to on.
       if(SystemProperties.getBooleanProperty("js.debugger.load.global.variables.on.start", true)) {
          debugProcess.getConnection().executeOnStart(new Runnable() {
             public void run() {
                JavaScriptDebuggerConsoleExecuteActionHandler.this.globalVariables.update();
             }
          });
       }

       this.localVariables = new LocalVariablesHolder(debugProcess.getDebuggerViewSupport());
       debugProcess.getSession().addSessionListener(new XDebugSessionAdapter() {
          public void stackFrameChanged() {
             this.updateConsoleContext();
          }

          private void updateConsoleContext() {
             // The frame that the local holder refers to is cleared on every session event;
             // execute sets it again only after a var is declared in the current frame.
             JavaScriptDebuggerConsoleExecuteActionHandler.this.localVariables.callFrame = null;
             XDebugSession session = JavaScriptDebuggerConsoleExecuteActionHandler.this.debugProcess.getSession();
             ConsoleView consoleView = session.getConsoleView();
             if (consoleView instanceof LanguageConsoleView) {
                JSExpressionCodeFragmentImpl consolePsiFile = (JSExpressionCodeFragmentImpl)((LanguageConsoleView)consoleView).getConsole().getFile();
                XSourcePosition position = session.getCurrentPosition();
                // A negative offset points at no element, so the console gets no context, the same
                // as when there is no position.
                if (position != null && position.getOffset() >= 0) {
                   AccessToken token = ReadAction.start();

                   PsiElement context;
                   try {
                      // The PSI lookup needs a read action, which is ended in finally before
                      // setContext is called outside it.
                      PsiFile contextPsiFile = PsiManager.getInstance(session.getProject()).findFile(position.getFile());
                      context = contextPsiFile == null?null:contextPsiFile.findElementAt(position.getOffset());
                   } finally {
                      token.finish();
                   }

                   // Setting the element at the current position as the fragment's context makes
                   // console code resolve against that source location.
                   consolePsiFile.setContext(context);
                } else {
                   consolePsiFile.setContext(null);
                }

             }
          }

          public void sessionStopped() {
             this.updateConsoleContext();
          }

          public void sessionResumed() {
             this.updateConsoleContext();
          }

          public void sessionPaused() {
             this.updateConsoleContext();
          }
       });
    }

    public boolean isEmptyCommandExecutionAllowed() {
       return false;
    }

    protected void beforeExecution(@NotNull LanguageConsoleImpl console) {
       // The walk stops at the first var statement and does not descend into function elements, so
       // a var declared inside a function in the console text does not set the flag.
       console.getFile().accept(new PsiVisitors.FilteringPsiRecursiveElementWalkingVisitor() {
          public void visitElement(PsiElement element) {
             if(element instanceof JSVarStatement) {
                JavaScriptDebuggerConsoleExecuteActionHandler.this.variableWillBeAdded = true;
                this.stopWalking();
             } else if(!(element instanceof JSFunction)) {
                super.visitElement(element);
             }

          }
       });
    }

    /**
     * Returns the first scope of type LOCAL in the frame's scope list, or null when the frame has
     * none.
     */
    @Nullable
    static Scope getLocalScope(@NotNull CallFrame callFrame) {
       for (Scope scope : callFrame.getVariableScopes()) {
          if (scope.getType() == Scope.Type.LOCAL) {
             return scope;
          }
       }

       return null;
    }

    protected void execute(@NotNull final String text, @NotNull final LanguageConsoleView console) {
       final CallFrameView currentCallFrame = (CallFrameView)this.debugProcess.getSession().getCurrentStackFrame();
       // The flag is captured and cleared now, so a later command starts without it even while
       // this evaluation is still pending.
       final boolean variableWillBeAdded = this.variableWillBeAdded;
       this.variableWillBeAdded = false;
       (currentCallFrame == null?this.debugProcess.getVm().getEvaluateContext():currentCallFrame.getEvaluateContext()).evaluate(text).doWhenDone(new Consumer<Value>() {
          public void consume(@NotNull Value value) {
             if (variableWillBeAdded) {
                // A var run in the global context adds a global, so the global names are loaded
                // again.
                if (currentCallFrame == null) {
                   JavaScriptDebuggerConsoleExecuteActionHandler.this.globalVariables.update();
                } else if (currentCallFrame == JavaScriptDebuggerConsoleExecuteActionHandler.this.debugProcess.getSession().getCurrentStackFrame()) {
                   CallFrame callFrame = currentCallFrame.getCallFrame();
                   JavaScriptDebuggerConsoleExecuteActionHandler.this.localVariables.callFrame = callFrame;
                   Scope localScope = JavaScriptDebuggerConsoleExecuteActionHandler.getLocalScope(callFrame);
                   if(localScope != null) {
                      // The scope's cached variables are cleared first so the update and the
                      // rebuilt views see the new variable; a failure is reported to the session.
                      localScope.clearCaches().doWhenDone(new Runnable() {
                         public void run() {
                            JavaScriptDebuggerConsoleExecuteActionHandler.this.localVariables.update();
                            JavaScriptDebuggerConsoleExecuteActionHandler.this.debugProcess.getSession().rebuildViews();
                         }
                      }).doWhenRejected(new RejectErrorReporter(JavaScriptDebuggerConsoleExecuteActionHandler.this.debugProcess.getSession()));
                   }
                }
             }

             // zero-width non-joiner marks the start of an output entry
             console.print("\u200c", ConsoleViewContentType.NORMAL_OUTPUT);
             // Printing through the global evaluator records objects at their console offset, and
             // the content type follows the value's type; e.g. a number is shown with number
             // highlighting.
             JavaScriptDebuggerConsoleExecuteActionHandler.this.debugProcess.getGlobalEvaluator().printAndStoreValueToInspect(value, text, ConsoleViewContentType.getConsoleViewType(JavaScriptDebuggerConsoleExecuteActionHandler.getValueKey(value)));
             console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
          }
       }).doWhenRejected(new PairConsumer<Value, String>() {
          // A rejection may carry a message, a thrown value, or neither. The message takes
          // precedence, a value is printed as error output, and with neither "Internal error" is
          // shown.
          public void consume(@Nullable Value value, @Nullable String errorMessage) {
             console.print("\u200c", ConsoleViewContentType.NORMAL_OUTPUT);
             if(errorMessage == null) {
                if(value == null) {
                   console.print("Internal error", ConsoleViewContentType.ERROR_OUTPUT);
                } else {
                   JavaScriptDebuggerConsoleExecuteActionHandler.this.debugProcess.getGlobalEvaluator().printAndStoreValueToInspect(value, text, ConsoleViewContentType.ERROR_OUTPUT);
                }
             } else {
                console.print(errorMessage, ConsoleViewContentType.ERROR_OUTPUT);
             }

             console.print("\n", ConsoleViewContentType.ERROR_OUTPUT);
          }
       });
    }

    @NotNull
    private static Key getValueKey(Value value) {
       switch(value.getType()) {
       case BOOLEAN:
       case NULL:
       case UNDEFINED:
          return KEYWORD_KEY;
       case NUMBER:
          return NUMBER_KEY;
       case STRING:
          return STRING_KEY;
       default:
          return ProcessOutputTypes.STDOUT;
       }
    }

    public void dispose() {
       this.debugProcess = null;
    }

    static {
       // Registering the three keys during class initialisation makes them known before execute
       // passes getValueKey's result to getConsoleViewType.
       ConsoleViewContentType.registerNewConsoleViewType(NUMBER_KEY, DefaultLanguageHighlighterColors.NUMBER);
       ConsoleViewContentType.registerNewConsoleViewType(STRING_KEY, DefaultLanguageHighlighterColors.STRING);
       ConsoleViewContentType.registerNewConsoleViewType(KEYWORD_KEY, DefaultLanguageHighlighterColors.KEYWORD);
    }
}
