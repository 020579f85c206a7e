/*
 * Represents an inclusive-looking pair start...end, built by Parser for index and parameter
 * ranges. Rebinding rebinds both ends into a new Range, printing with the static debug flag on.
 */
package nifty;

import java.util.Map;

public class Range extends Value{


    private Value start;
    private Value end;
    /**
     * Static, so it applies to every Range, and it can be changed only in code.
     */
    private static boolean debug = false;

    public Range(Value start, Value end) {
        this.start = start;
        this.end = end;
    }

    @Override
    protected Value reboundHelp(Map<Value, Value> bindings) {
        Value reStart = start.rebound(bindings);
        Value reEnd = end.rebound(bindings);
        if (debug) {
            System.out.println("Range.reboundHelp() (this is " + this + ")");
            System.out.println("bindings: " + bindings);
            System.out.println("reStart: " + reStart);
            System.out.println("reEnd: " + reEnd);
        }


        // A new Range is returned; this one keeps its original ends.
        return new Range(reStart, reEnd);
    }

    @Override
    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        return rebound(bindings);
    }

    @Override
    public String toString() {
        // For example start 1 and end n print as "1...n".
        return start + "..." + end;
    }

    @Override
    public boolean atomic() {
        // Counted as atomic even though it has two parts.
        return true;
    }

    @Override
    public void addToParseTree(StringBuilder sb, int tabs) {
        Intended.appendTabs(sb, tabs);
        sb.append("Range:\n");
        start.addToParseTree(sb, tabs + 1);
        end.addToParseTree(sb, tabs + 1);
    }
}
