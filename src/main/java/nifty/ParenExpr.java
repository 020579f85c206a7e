/*
 * Wraps a value in parentheses, with the string form fixed at construction. Rebinding rebuilds
 * around the rebound inner value, and parameter-only rebinding does a full rebind. The wrapper
 * reports itself as atomic.
 */
package nifty;

import java.util.Map;

public class ParenExpr extends Value {
    private Value middle;
    private String strVal;

    public ParenExpr(Value middle) {
        this.middle = middle;
        strVal = "(" + middle + ")";
    }

    protected Value reboundHelp(Map<Value, Value> bindings) {
        return new ParenExpr(middle.rebound(bindings));
    }

    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        return rebound(bindings);
    }

    public String toString() {
        return strVal;
    }

    /**
     * Compares against any object's string form, so "(x)" equals anything that prints as "(x)".
     */
    public boolean equals(Object o) {
        return toString().equals(o.toString());
    }

    public boolean atomic() {
        return true;
    }

    public void addToParseTree(StringBuilder sb, int tabs) {
        Intended.appendTabs(sb, tabs);
        sb.append("ParenExpr:\n");
        middle.addToParseTree(sb, tabs + 1);
    }
}
