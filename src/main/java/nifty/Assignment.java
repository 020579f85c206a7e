/*
 * Models an intended function as an ordered map from assigned variables to their new values. An
 * empty map means identity, and a return key marks a branch that ends execution. Composition
 * treats this assignment as running first: the other function's keys and values are rewritten in
 * terms of the state before this one, and a Branch is composed arm by arm. keepOnly drops
 * variables by substituting their values into the variables that remain, and the display text is
 * computed once at construction.
 */
package nifty;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * An intended function.
 * Represents a collection of assignments of values to their variables.
 * An intended function assigned to the keyword "return" represents the value
 * that will be output by the function.
 * Different representations of intended functions can be composed.
 * 
 * Intended Function representations:
 *   - Assignments: This assigns values to variables.
 *   - Empty Assignment: This is the identity, and assigns nothing.
 *   - Branch assignments: If/else statements with the potential
 *     to be composed with further intended functions.
 */
public class Assignment extends Intended {
    // varToVal maps variables to their new value.
    private Map<Value,Value> varToVal;
    /**
     * Display text, built once by buildStr from the map at construction time.
     */
    private String strVal;

    private final static boolean debug        = false;
    private final static boolean debugHeap    = false;
    private final static boolean debugForEach = false;
    
    /**
     * Construct a new Assignment that assigns a single value to a single key.
     */
    public Assignment(Value variable, Value value) {
        varToVal = new LinkedHashMap<Value,Value>();
        varToVal.put(variable, value);
        buildStr();
    }

    /**
     * Construct a new Assignment with the given map. 
     */
    public Assignment(Map<Value,Value> f) {
        // The map is kept as given, not copied; the text is computed now, so changing the map
        // afterwards leaves toString stale.
        this.varToVal = f; this.buildStr();
    }

    /**
     * Return true if this branch returns.
     */
    public boolean isTerminator() {
        return varToVal.containsKey(new Symbol("return"));
    }

    /**
     * Return true if this Assignment does not assign anything.
     */
    public boolean isIdentity() {
        return varToVal.keySet().size() == 0;
    }

    private void buildStr() {
        // For {x → 1, y → z} the text is "x, y := 1, z": the trailing ", " after the keys becomes
        // " :", and then "= " is appended.
        if (isIdentity()) {
            strVal = "I";
        } else {
            StringBuilder sb = new StringBuilder();
            for (Value key : varToVal.keySet()) {
                sb.append(key.toString());
                sb.append(", ");
            }
            sb.replace(sb.length()-2, sb.length(), " :");
            sb.append("= ");
            for (Value value : varToVal.keySet()) {
                sb.append(varToVal.get(value).toString());
                sb.append(", ");
            }
            sb.setLength(sb.length()-2);
            strVal = sb.toString();
        }
    }

    private Assignment compose(Assignment a) {
        if (a instanceof Identity) return this;

        Map<Value,Value> composed = new LinkedHashMap<Value,Value>();
        for (Value key : varToVal.keySet()) {
            composed.put(key, varToVal.get(key));
        }
        for (Value keyOther : a.varToVal.keySet()) {
            // Keys of a are rebound only in their parameters, so an array key like a[i] uses the
            // index value from before a runs. Values are fully rebound: composing {x → x + 1} with
            // {y → x * 2} sets y to x * 2 with x replaced by x + 1.
            Value addKey = keyOther.reboundParamsOnly(varToVal);
            Value addValue = a.varToVal.get(keyOther);
            // When this map already assigns the key and a's value is a Monad, the two are merged
            // by Monad.append instead of by substitution. Either way, put keeps the key's first
            // position and overwrites its value.
            if (varToVal.containsKey(addKey) && addValue instanceof Monad) {
                addValue = Monad.append(addKey, varToVal.get(addKey), (Monad)addValue);
                composed.put(addKey, addValue);
            } else {
                addValue = addValue.rebound(varToVal);
                composed.put(addKey, addValue);
            }
        }
        return new Assignment(composed);
    }

    private Branch compose(Branch b) {
        if (b == null) return null;
        // The branch condition is rebound through this map, because it is evaluated after this
        // assignment; each arm is composed the same way, and a missing false arm stays null.
        return new Branch(compose(b.condition()), compose(b.trueBranch()),
                            compose(b.falseBranch()));
    }

    public Intended compose(Intended f) {
        if (f == null) return null;
        // Once this assignment returns, anything composed after it is ignored.
        if (isTerminator()) return this;
        if (f instanceof Assignment) {
            // Composition of two assignments
            return compose((Assignment)f);
        } else if (f instanceof Branch) {
            // Composition of the branches of an assignment.
            return compose((Branch)f);
        } else {
            throw new IllegalArgumentException("Type not supported for " + f);
        }
    }

    public Value compose(Value v) {return v.rebound(varToVal);}

    public Assignment keepOnly(Keeper s) {
        Map<Value,Value> newAssign = new LinkedHashMap<Value,Value>();
        LinkedList<Value> removed = new LinkedList<Value>();
        // The first pass copies every entry and notes which variables the Keeper rejects.
        for (Value var : varToVal.keySet()) {
            newAssign.put(var, varToVal.get(var));
            if (!s.keep(var)) {
                removed.add(var);
            }
        }
        
        // Each rejected variable is removed and its value is substituted into all remaining
        // values. Dropping t from {t → a + b, x → t * 2} leaves x set to t * 2 with t replaced by
        // a + b.
        for (Value v : removed) {
            Map<Value,Value> value = new LinkedHashMap<Value,Value>();
            value.put(v, newAssign.get(v));
            newAssign.remove(v);
            for (Value var : varToVal.keySet()) {
                if (newAssign.containsKey(var)) {
                    newAssign.put(var, newAssign.get(var).rebound(value));
                }
            }
        }
        return new Assignment(newAssign);
    }

    public Assignment rebound(Map<Value,Value> values) {
        Map<Value,Value> rebound = new LinkedHashMap<Value,Value>();

        for(Value var : varToVal.keySet()) {
            // Both keys and values are rebound, unlike compose, where keys are rebound only in
            // their parameters.
            rebound.put(var.rebound(values), 
                        varToVal.get(var).rebound(values));
        }
        return new Assignment(rebound);
    }

    public Set<Value> stateVars() {return varToVal.keySet();}

    public Value valueFor(Value var) {
        // A variable this assignment does not set keeps its own value.
        return varToVal.containsKey(var) ? varToVal.get(var) : var;
    }

    public String toString() {return strVal;}

    public boolean equals(Object o) {
        // Equality is textual, so the same assignments in a different key order are unequal.
        return toString().equals(o.toString());
    }

    public void addToParseTree(StringBuilder sb, int indentLevel) {
        Intended.appendTabs(sb, indentLevel);
        if (isIdentity()) {
            sb.append("Identity");
        } else {
            sb.append("Assignment:\n");
            for(Value key : varToVal.keySet()) {
                Intended.appendTabs(sb, indentLevel+1);
                sb.append("Key:\n");
                key.addToParseTree(sb, indentLevel+1);
                Intended.appendTabs(sb, indentLevel+1);
                sb.append("Value:\n");
                varToVal.get(key).addToParseTree(sb, indentLevel+1);
            }
        }
    }
}
