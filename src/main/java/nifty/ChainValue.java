/*
 * Represents a dotted path of values, printed as a.b.c, built either from a list or by walking a
 * ScopeChainable back to its start. The backing list can be shared between instances, and
 * prefixLength limits how many leading links count, so shorter prefixes can be probed without
 * copying. Rebinding first tries the whole chain, then the longest bound proper prefix, which is
 * replaced by its binding while the remaining links are rebound; otherwise every link is rebound
 * on its own.
 */
package nifty;

import annotated.ScopeChainable;

import java.util.ArrayList;
import java.util.Map;

public class ChainValue extends Value {
    private ArrayList<Value> chain;
    private int prefixLength;

    /**
     * These switches print the incoming list and the rebinding inputs to standard output when set.
     */
    private static boolean debug = false;
    private static boolean debugRebind = false;

    /**
     * A single value is returned unwrapped, so a chain always has two or more links: [a] gives a,
     * while [a, b] gives the chain a.b.
     */
    public static Value make(ArrayList<Value> vs) {
        if (debug) {
            System.out.print("[");
            for (Value v : vs) {
                System.out.print(v + " ");
            }
            System.out.println("]");
        }
        if (vs.size() == 0) {
            throw new IllegalArgumentException();
        }
        if (vs.size() == 1) {
            return vs.get(0);
        }
        else {
            return new ChainValue(vs);
        }
    }

    /**
     * Links are collected from the current one back to the start, so they arrive newest first and
     * are swapped in place into start-to-end order. For example, reaching y then x gives [y, x],
     * which becomes [x, y]; with no links the result is the variable "this".
     */
    public static Value make(ScopeChainable sca) {
        ArrayList<Value> values = new ArrayList<>();
        while (!sca.isStart()) {
            values.add(sca.linkVal());
            sca = sca.prev();
        }
        for (int i = 0; i < values.size() / 2; i++) {
            int j = values.size() - i - 1;
            Value tmp = values.get(j);
            values.set(j, values.get(i));
            values.set(i, tmp);
        }
        if (values.size() == 0) {
            return new Variable("this");
        }
        return make(values);
    }

    private ChainValue(ArrayList<Value> vs) {
        prefixLength = vs.size();
        chain = vs;
    }

    /**
     * Shares the old backing list and only shortens the visible prefix, which lets reboundHelp
     * build lookup keys for prefixes cheaply.
     */
    private ChainValue(ChainValue old, int length) {
        this.chain = old.chain;
        this.prefixLength = length;
    }

    public int length() {
        return prefixLength;
    }

    public Value nth(int i) {
        return chain.get(i);
    }

    protected Value reboundHelp(Map<Value, Value> bindings) {
        if (debugRebind) {
            System.out.println("bindings: " + bindings);
            System.out.println("this: " + this);
        }
        if (bindings.containsKey(this)) {
            return lookupThis(bindings);
        }
        // Probes the longest proper prefix first, down to the first link alone. For a.b.c, i = 2
        // probes a.b; if a.b is bound to d, links from index 2 onward are rebound, giving d.c.
        for (int i = prefixLength - 1; i > 0; i--) {
            ChainValue cv = new ChainValue(this, i);
            if (bindings.containsKey(cv)) {
                ArrayList<Value> rebound = new ArrayList<>();
                rebound.add(cv.lookupThis(bindings));
                for (int j = i; j < prefixLength; j++) {
                    rebound.add(chain.get(j).rebound(bindings));
                }
                // The list holds the binding plus at least one remaining link, so it always has
                // two or more entries and can bypass make.
                return new ChainValue(rebound);
            }
        }
        // No prefix is bound, so each visible link is rebound independently.
        ArrayList<Value> rebound = new ArrayList<>();
        for (int i = 0; i < prefixLength; i++) {
            rebound.add(chain.get(i).rebound(bindings));
        }
        return new ChainValue(rebound);
    }

    /**
     * Only each link's parameters are rebound; no prefix lookup is done here.
     */
    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        ArrayList<Value> rebound = new ArrayList<>();
        for (int i = 0; i < prefixLength; i++) {
            rebound.add(chain.get(i).reboundParamsOnly(bindings));
        }
        return new ChainValue(rebound);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(chain.get(0));
        for (int i = 1; i < prefixLength; i++) {
            sb.append(".");
            sb.append(chain.get(i));
        }
        return sb.toString();
    }

    public boolean atomic() {
        return true;
    }

    /**
     * Each link gets a "Link:" header one level deeper, and its own tree is written at that same
     * depth.
     */
    public void addToParseTree(StringBuilder sb, int tabs) {
        Intended.appendTabs(sb, tabs);
        sb.append("ChainValue:\n");
        for (Value v : chain) {
            Intended.appendTabs(sb, tabs + 1);
            sb.append("Link:\n");
            v.addToParseTree(sb, tabs + 1);
        }
    }
}
