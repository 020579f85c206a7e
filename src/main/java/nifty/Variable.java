package nifty;

import java.util.Map;

/**
 * A piece of state.
 * This isn't necessarily a simple memory location.
 */
public class Variable extends Primitive {
	
	private static boolean debug = false;
    /**
     * Creates a Variable
     * @param name  the name of the variable.
     */
    public Variable(String name) {
        super(name);
    }
    
    /**
     * Only an exact key match in bindings replaces a Variable; otherwise it is returned unchanged.
     */
    protected Value reboundHelp(Map<Value, Value> bindings) {
        if (debug)
        	System.out.println("rebinding " + this + "; bindings: " + bindings );
    	return lookupThis(bindings);
    }

	public void addToParseTree(StringBuilder b, int indent) {
		Intended.appendTabs(b, indent);
		b.append("Variable: ").append(name()).append("\n");
	}
}
