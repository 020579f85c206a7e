/*
 * Represents a unary operator applied to one value. The printed form is fixed when the object is
 * built, and equality compares those printed forms, so two expressions with the same text are
 * equal.
 */
package nifty;

import java.util.Map;

public class PrefixExpr extends Value {

    private Value v;
    private String op;
    private String strVal;

    public PrefixExpr(String op, Value v) {
        this.op = op;
        this.v = v;
        // For example op "-" and value x give "- x"; it is computed once, here.
        this.strVal = op + " " + v;
    }

    @Override
    protected Value reboundHelp(Map<Value, Value> bindings) {
        return new PrefixExpr(op, v.rebound(bindings));
    }

    @Override
    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        // Parameter-only rebinding falls through to full rebinding of the operand.
        return rebound(bindings);
    }

    @Override
    public String toString() {
        return strVal;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PrefixExpr) {
            return toString().equals(obj.toString());
        } else {
            return false;
        }
    }

    @Override
    public boolean atomic() {
        return false;
    }

    @Override
    public void addToParseTree(StringBuilder sb, int tabs) {
        Intended.appendTabs(sb, tabs);
        sb.append(op);
        sb.append('\n');
        v.addToParseTree(sb, tabs + 1);
    }

}
