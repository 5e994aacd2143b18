// Stand-in for the script debugger's BreakpointTarget: where a breakpoint is set.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;

public abstract class BreakpointTarget {
  public abstract <R> R accept(@NotNull Breakpoint.TargetExtendedVisitor<R> visitor);

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  private abstract static class Named extends BreakpointTarget {
    protected final String name;

    Named(@NotNull String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public static final class ScriptName extends Named {
    public ScriptName(@NotNull String scriptName) {
      super(scriptName);
    }

    @Override
    public <R> R accept(@NotNull Breakpoint.TargetExtendedVisitor<R> visitor) {
      return visitor.visitScriptName(name);
    }
  }

  public static final class RegExp extends Named {
    public RegExp(@NotNull String regExp) {
      super(regExp);
    }

    @Override
    public <R> R accept(@NotNull Breakpoint.TargetExtendedVisitor<R> visitor) {
      return visitor.visitRegExp(name);
    }
  }

  public static final class Function extends Named {
    public Function(@NotNull String expression) {
      super(expression);
    }

    @Override
    public <R> R accept(@NotNull Breakpoint.TargetExtendedVisitor<R> visitor) {
      return visitor.visitFunction(name);
    }
  }

  public static final class ScriptTarget extends BreakpointTarget {
    private final Script script;

    public ScriptTarget(@NotNull Script script) {
      this.script = script;
    }

    @Override
    public <R> R accept(@NotNull Breakpoint.TargetExtendedVisitor<R> visitor) {
      return visitor.visitScript(script);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ScriptTarget && ((ScriptTarget)o).script.equals(script);
    }

    @Override
    public int hashCode() {
      return script.hashCode();
    }

    @Override
    public String toString() {
      return script.getUrl().toString();
    }
  }
}
