/*
 * Represents values written side by side as an ordered list of terms, which Parser fills through
 * addTerm. Rebinding returns a new PhraseValue of rebound terms and leaves this one as it was, and
 * printing joins the terms with spaces.
 */
package nifty;

import java.util.ArrayList;
import java.util.Map;

public class PhraseValue extends Value {


    /**
     * Terms keep the order in which addTerm received them.
     */
    private ArrayList<Value> values = new ArrayList<>();

    public PhraseValue() {

    }

    public void addTerm(Value v) {
        values.add(v);
    }


    @Override
    protected Value reboundHelp(Map<Value, Value> bindings) {
        // Builds a fresh phrase and leaves this one unchanged.
        PhraseValue pv = new PhraseValue();
        for (Value v : values) {
            pv.addTerm(v.rebound(bindings));
        }
        return pv;
    }

    @Override
    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        PhraseValue pv = new PhraseValue();
        for (Value v : values) {
            pv.addTerm(v.reboundParamsOnly(bindings));
        }
        return pv;
    }

    /**
     * Every term is followed by a space, so [a, b] prints as "a b " with a trailing space.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Value v : values) {
            sb.append(v.toString());
            sb.append(' ');
        }
        return sb.toString();
    }


    @Override
    public boolean atomic() {
        return false;
    }

    @Override
    public void addToParseTree(StringBuilder sb, int tabs) {
        // Nested terms are indented one tab deeper than the "Phrase:" heading.
        Intended.appendTabs(sb, tabs);
        sb.append("Phrase:\n");
        for (Value v : values) {
            v.addToParseTree(sb, tabs + 1);
        }
    }
}
