// Stand-in for the JavaScript debugger's JavaScriptDebugAware extensions (none here).
package com.jetbrains.javascript.debugger;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.evaluation.ExpressionInfo;
import org.jetbrains.annotations.Nullable;

public abstract class JavaScriptDebugAware {
  public static final ExtensionPoint EP_NAME = new ExtensionPoint();

  @Nullable
  public static JavaScriptDebugAware find(@Nullable FileType fileType) {
    for (JavaScriptDebugAware debugAware : EP_NAME.getExtensions()) {
      if (debugAware.getFileType() == fileType) {
        return debugAware;
      }
    }
    return null;
  }

  public static boolean isBreakpointAware(@Nullable FileType fileType) {
    return find(fileType) != null;
  }

  @Nullable
  protected abstract FileType getFileType();

  @Nullable
  public XLineBreakpointType<?> getBreakpointTypeClass(@Nullable Project project) {
    return null;
  }

  public boolean isOnlySourceMappedBreakpoints() {
    return false;
  }

  @Nullable
  public TextRange getRangeForNamedElement(PsiElement element, @Nullable PsiElement selectedElement, int offset) {
    return null;
  }

  @Nullable
  public ExpressionInfo getEvaluationInfo(PsiElement element, Document document, Project project) {
    return null;
  }

  public static final class ExtensionPoint {
    public JavaScriptDebugAware[] getExtensions() {
      // Always empty in this stub, so find gives null and isBreakpointAware gives false for every
      // file type; the IDE's extension point returns the extensions that plugins register.
      return new JavaScriptDebugAware[0];
    }
  }
}
