/*
 * Binary expression left op right, whose string form is fixed at construction with single spaces
 * around the operator. Rebinding rebuilds it from the rebound operands, and two instances are
 * equal exactly when those strings match.
 */
package nifty;

import java.util.Map;

public class InfixExpr extends Value {
    private Value left;
    private Value right;
    private String op;
    private String strVal;
    private static final boolean debug = false;

    public InfixExpr(Value left, String op, Value right) {
        this.left = left;
        this.op = op;
        this.right = right;
        this.strVal = left + " " + op + " " + right;
    }

    protected Value reboundHelp(Map<Value, Value> bindings) {
        return new InfixExpr(left.rebound(bindings), op, right.rebound(bindings));
    }

    /**
     * Parameter-only rebinding falls back to a full rebind of both operands.
     */
    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        return rebound(bindings);
    }

    public String toString() {
        return strVal;
    }

    /**
     * Comparison is by rendered text, so two InfixExpr values printing "a + b" are equal even if
     * built separately.
     */
    public boolean equals(Object o) {
        if (o instanceof InfixExpr) {
            return toString().equals(o.toString());
        } else {
            return false;
        }
    }

    public boolean atomic() {
        return false;
    }

    /**
     * The operator goes on the header line, and both operands are written one level deeper, left
     * first.
     */
    public void addToParseTree(StringBuilder sb, int tabs) {
        Intended.appendTabs(sb, tabs);
        sb.append("InfixExpr: ");
        sb.append(op);
        sb.append('\n');
        left.addToParseTree(sb, tabs + 1);
        right.addToParseTree(sb, tabs + 1);
    }
}
