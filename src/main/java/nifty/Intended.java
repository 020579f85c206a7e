/*
 * Abstract base for composable, rebindable terms that can render themselves as text and as an
 * indented parse tree. hashCode derives from the string form, which keeps it consistent with the
 * subclasses here whose equals compares strings.
 */
package nifty;

import java.util.Map;

public abstract class Intended {
    public abstract Intended compose(Intended other);

    public abstract Intended keepOnly(Keeper keep);

    public abstract Intended rebound(Map<Value, Value> bindings);

    public abstract Value valueFor(Value v);

    public abstract String toString();

    public int hashCode() {
        return toString().hashCode();
    }

    public abstract boolean equals(Object o);

    public abstract boolean isIdentity();

    /**
     * Starts the tree at depth zero; each subclass writes its own header and then recurses into
     * its children.
     */
    public String toParseTree() {
        StringBuilder sb = new StringBuilder();
        addToParseTree(sb, 0);
        return sb.toString();
    }

    public abstract void addToParseTree(StringBuilder sb, int tabs);

    /**
     * Each level of depth is four spaces.
     */
    public static void appendTabs(StringBuilder sb, int tabs) {
        for (int i = 0; i < tabs; i++) {
            sb.append("    ");
        }
    }
}
