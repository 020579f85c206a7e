/*
 * Represents an indexed array access as a Value made of an array value and an ordered list of
 * index values. Its text form is built once in the constructor. Rebinding substitutes only into
 * the indices, then checks whether the whole access is itself bound to a replacement.
 */
package nifty;

import java.util.ArrayList;
import java.util.Map;

/**
 * A value representing an array indexed at a specific index by the Values.
 */
public class ArrayElement extends Value {
    private Value           array;
    private ArrayList<Value> indices;
    private String          str;

    /**
     * Construct a new array indexed by the initial value at the given indecis.
     */
    public ArrayElement(Value array, ArrayList<Value> indices) {
        this.array   = array;
        this.indices = indices;
        // The text is fixed here: array a with indices i and j + 1 gives "a[i][j + 1]", and later
        // changes to the index list do not update it.
        str          = array.toString();
        for (Value index : indices) {
            str += "[" + index + "]";
        }
    }

    /**
     * Return the array object.
     */
    public Value array() {
        return array;
    }

    /**
     * Return the indices into the array.
     */
    public ArrayList<Value> indices() {
        return indices;
    }

    private final static boolean debug = false;

    protected Value reboundHelp(Map<Value,Value> bindings) {
        // Indices are rebound first, so with bindings {i → 0, a[0] → v} the access a[i] becomes
        // a[0], then matches the binding and yields v wrapped in a ParenExpr. An access with no
        // matching binding returns the rebound copy.
        ArrayElement a = reboundParamsOnly(bindings);
        return bindings.containsKey(a) ? 
                new ParenExpr(bindings.get(a)) : a;
    }

    /**
     * Only the indices are rebound; the array value is reused as is, and a new ArrayElement is
     * returned, leaving this one unchanged.
     */
    public ArrayElement reboundParamsOnly(Map<Value,Value> bindings) {
        ArrayList<Value> sIndices = new ArrayList<Value>();
        for (Value index : indices) {
            sIndices.add(index.rebound(bindings));
        }
        return new ArrayElement(array, sIndices);
    }

    public String toString() {
        return str;
    }

    public String arrayName() {
        return array.toString();
    }

    public boolean equals(Object o) {
        boolean r;
        if (o instanceof ArrayElement) {
            ArrayElement a = (ArrayElement) o;
            // Equal only when the arrays match and the index lists have the same length and
            // pairwise equal entries in order.
            r = array.equals(a.array) && indices.size() == 
                    a.indices.size();
            if (r) {
                for (int i = 0; i < indices.size(); i++) {
                    if (!indices.get(i).equals(a.indices.get(i))) return false;
                }
                return true;
            }
        } else {
            r = false;
        }
        return r;
    }

    public boolean atomic() {
        return true;
    }

    public void addToParseTree(StringBuilder sb, int indentLevel) {
        Intended.appendTabs(sb, indentLevel);
        addClassName(sb);
        sb.append(":\n");
        Intended.appendTabs(sb, indentLevel+1);
        sb.append("array:\n");
        array.addToParseTree(sb, indentLevel+1);
        for (Value index : indices) {
            Intended.appendTabs(sb, indentLevel+1);
            sb.append("index:\n");
            index.addToParseTree(sb, indentLevel+1);
        }
    }

    protected void addClassName(StringBuilder sb) {
        sb.append("ArrayElement");
    }
}
