/*
 * Models a named function applied to an argument list as a Value node. The constructor builds its
 * text once: the name, then the arguments separated by commas, in parentheses. That text serves as
 * both toString and prototype, so the text-based equality and hashing in Value compare calls by
 * it. Rebinding replaces the whole call when the bindings hold it, and otherwise rebinds each
 * argument into a new call.
 */
package nifty;

import java.util.ArrayList;
import java.util.Map;

/**
 * Represents application of a built-in function.
 */
public class SpecFunc extends Value {
    private String name;
    private String strVal;
    /**
     * Computed once from params at construction; for example, name f with arguments x and 1 gives
     * f(x, 1), and no arguments gives f().
     */
    private String shortStr;
    private ArrayList<Value> params;
    
    private static final boolean debug = false;
    
    private static ArrayList<Value> toArrayList(Value[] vals) {
        ArrayList<Value> result = new ArrayList<Value>();
        for (Value v : vals)
            result.add(v);
        return result;
    }
    
    public SpecFunc(String name, Value... params) {
        // Copies the varargs array into a list so both constructors share one path.
        this(name, toArrayList(params));
    }
    
    public SpecFunc(String name, ArrayList<Value> params) {
        this.name = name;
        this.params = params;
        
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("(");
        
        // Writing the first argument apart means only later arguments get a leading separator; an
        // empty list skips straight to the closing parenthesis.
        if (params.size() >= 1) {
            sb.append(params.get(0).toString());
            for (int c = 1; c < params.size(); c++) {
                sb.append(", ").append(params.get(c).toString());
            }
        }
        sb.append(")");
        shortStr = sb.toString();
    }
    
    public String name() {
        return name;
    }
    
    public int numParams() {
        return params.size();
    }
        
    public ArrayList<Value> params() {
        return params;
    }
    
    public String definition() {
        return "";
    }
        
    protected Value reboundHelp(Map<Value, Value> bindings) {
        // A binding for the whole call wins over rebinding its arguments; lookupThis wraps a
        // non-atomic replacement in parentheses.
        if (bindings.containsKey(this)) {
            return lookupThis(bindings);
        } else {
            return reboundParamsOnly(bindings);
        }
    }

    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        ArrayList<Value> newParams = new ArrayList<Value>();
        for (Value v : params)
            newParams.add(v.rebound(bindings));
        // A new call is built even when no argument changes; when reached through rebound, that
        // copy is dropped in favour of this because the texts compare equal.
        return new SpecFunc(name(), newParams);
    }
    
    public String toString() {
        return shortStr;
    }
    
    /**
     * Because this reports atomic, lookupThis puts a call in as a replacement without wrapping it
     * in parentheses.
     */
    public boolean atomic() {
        return true;
    }
    
    public String prototype() {
        return shortStr;
    }

	public void addToParseTree(StringBuilder b, int indent) {
		Intended.appendTabs(b, indent);
		b.append("SpecFunc ").append(name).append(":\n");
		for (Value v : params)
			v.addToParseTree(b, indent+1);
	}
}
