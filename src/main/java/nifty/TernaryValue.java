/*
 * Holds a conditional expression made of a condition and two alternatives. Rebinding rebinds all
 * three parts into a new node, and the text wraps the whole in parentheses, which is why the node
 * reports itself atomic.
 */
package nifty;

import java.util.Map;

public class TernaryValue extends Value {
    private Value condition;
    private Value ifTrue, ifFalse;
    
    public TernaryValue(Value condition, Value ifTrue, Value ifFalse) {
        this.condition = condition;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
    }
    
    protected Value reboundHelp(Map<Value, Value> bindings) {
        return new TernaryValue(condition.rebound(bindings),
            ifTrue.rebound(bindings), ifFalse.rebound(bindings));
    }

    /**
     * No binding is looked up for the whole expression, so rebinding only the parameters is the
     * same as a full rebind.
     */
    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        return rebound(bindings);
    }

    public String toString() { 
        return "(" + condition + " ? " + ifTrue + " : " + ifFalse + ")";
    }
    
    public boolean atomic() { return true; }

    /**
     * The three labels sit one level below the heading, and each part is written at that same
     * level, under its label.
     */
    public void addToParseTree(StringBuilder b, int indent) {
        Intended.appendTabs(b, indent);
        b.append("TernaryValue:\n");
    	Intended.appendTabs(b, indent+1);
    	b.append("Condition:\n");
    	condition.addToParseTree(b, indent+1);
    	Intended.appendTabs(b, indent+1);
    	b.append("IfTrue:\n");
    	ifTrue.addToParseTree(b, indent+1);
    	Intended.appendTabs(b, indent+1);
    	b.append("IfFalse:\n");
    	ifFalse.addToParseTree(b, indent+1);
    }
}
