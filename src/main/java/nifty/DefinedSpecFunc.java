/*
 * Pairs a SpecFunc with a textual meaning, whose string form is the parent's form followed by " =
 * `meaning`", built once in the constructor. Rebinding delegates to the parent and then rebuilds
 * with the same meaning text, so the meaning itself is never rebound.
 */
package nifty;

import java.util.ArrayList;
import java.util.Map;

public class DefinedSpecFunc extends SpecFunc {

    private String meaning;
    private String strVal;

    public DefinedSpecFunc(String name, ArrayList<Value> params, String meaning) {
        super(name, params);
        this.meaning = meaning;
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(" = ");
        sb.append("`");
        sb.append(meaning);
        sb.append("`");
        this.strVal = sb.toString();
    }

    public String definition() {
        return meaning;
    }

    protected DefinedSpecFunc reboundHelp(Map<Value, Value> bindings) {
        // The cast relies on the parent's rebinding returning a SpecFunc.
        SpecFunc rebound = (SpecFunc) super.reboundHelp(bindings);
        return new DefinedSpecFunc(rebound.name(), rebound.params(), meaning);
    }

    public String toString() {
        return strVal;
    }
}
