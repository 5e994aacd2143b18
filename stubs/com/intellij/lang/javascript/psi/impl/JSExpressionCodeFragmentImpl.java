// Stand-in for the IDE's JSExpressionCodeFragmentImpl: a JavaScript fragment (the console's input)
// over a file, resolved in the context of another element. Unparsed: it has no child elements.
package com.intellij.lang.javascript.psi.impl;

import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Exposes the backing file's current document text as the fragment's text, or an empty string when
 * the file has no document; the fragment is always valid, parentless and childless, so a visitor
 * sees only the fragment itself.
 */
public class JSExpressionCodeFragmentImpl implements PsiFile {
  private final Project project;
  private final VirtualFile file;
  private volatile PsiElement context;

  public JSExpressionCodeFragmentImpl(Project project, VirtualFile file) {
    this.project = project;
    this.file = file;
  }

  /**
   * What completion offers besides the names the language resolves (none here).
   */
  public List<LookupItem> getVariants() {
    return Collections.emptyList();
  }

  public void setContext(@Nullable PsiElement context) {
    this.context = context;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return file;
  }

  @Nullable
  @Override
  public PsiElement findElementAt(int offset) {
    return null;
  }

  @Override
  public FileViewProvider getViewProvider() {
    return new FileViewProvider() {
      @Override
      public CharSequence getContents() {
        Document document = FileDocumentManager.getInstance().getDocument(file);
        return document == null ? "" : document.getImmutableCharSequence();
      }
    };
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public ASTNode getNode() {
    return new ASTNode() {
      @Override
      public int getStartOffset() {
        return 0;
      }
    };
  }

  @Nullable
  @Override
  public PsiElement getParent() {
    return null;
  }

  @Override
  public PsiElement[] getChildren() {
    return new PsiElement[0];
  }

  @Override
  public Language getLanguage() {
    return JavaScriptFileType.INSTANCE.getLanguage();
  }

  @Override
  public int getTextOffset() {
    return 0;
  }

  @Override
  public int getTextLength() {
    return getText().length();
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(0, getTextLength());
  }

  @Override
  public Project getProject() {
    return project;
  }

  @Override
  public String getText() {
    // Each call fetches the document again, so length and range track edits to it.
    return getViewProvider().getContents().toString();
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }
}
