package nifty;

import java.util.Map;

/**
 * A value which can result from some assignment.
 * These objects are <i>logically</i> immutable.
 */
public abstract class Value implements Comparable<Value> {
	private static boolean debug = false; 
	
	/**
	 * Non-atomic replacements are wrapped in ParenExpr so that, for example, binding x to a + b
	 * inside x * 2 prints as (a + b) * 2.
	 */
	protected Value lookupThis(Map<Value, Value> bindings) {
        if (bindings.containsKey(this)) {
            Value v = bindings.get(this);
            return v.atomic()  ?  v  :  new ParenExpr(v);
        } else {
            return this;
        }
    }
    
    /**
     * Substitutes values for variables in this
     * @param bindings  the bindings to substitute
     * @return  the bound expression.
     */
    public Value rebound(Map<Value, Value> bindings) {
    	Value curr = reboundHelp(bindings);
    	if (debug) {
    	System.out.println("reboundResult: " + curr);
    	System.out.println("this: " + this + " this.getClass(): " + this.getClass()); }
    	// Returns the original object when the result is textually equal, so callers can use
    	// identity to see that nothing changed.
    	return this.equals(curr) ? this : curr;
    }
    
    protected abstract Value reboundHelp(Map<Value, Value> bindings);
    
    /**
     * Substitutes values for variables in the parameters of this.
     * @param bindings  the bindings to substitute
     * @return  the bound expression.
     */
    public abstract Value reboundParamsOnly(Map<Value, Value> bindings);
    
    /**
     * The string which represents this.
     */
    public abstract String toString();
    
    /**
     * The hashcode used for this.
     */
    public int hashCode() {
        // Equality and hashing both follow toString, so two values with the same text are equal
        // even when their classes differ.
        return toString().hashCode();
    }
    
    /**
     * A deep equals method for values.
     * @param other  the other object
     * @return  this is "equivalent" to other.
     */
    public boolean equals(Object other) {
        if (other instanceof Value) {
            Value otherVal = (Value) other;
            return compareTo(otherVal) == 0;
        } else {
            return false;
        }
    }
    
    /**
     * A total ordering for state values.
     */
    public int compareTo(Value f) {
        // Ordering is lexicographic on the printed form; for example "a" sorts before "b".
        return toString().compareTo(f.toString());
    }
    
    /**
     * Gets whether or not this is atomic.
     */
    public abstract boolean atomic();
    
    /**
     * @return a string representing the parse tree that generated this.
     */
	public String toParseTree() {
		StringBuilder result = new StringBuilder();
		addToParseTree(result, 0);
		return result.toString();
    }
	
	public abstract void addToParseTree(StringBuilder b, int indent);
}
