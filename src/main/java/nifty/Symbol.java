package nifty;

import java.util.Map;

/**
 * Represents a memory region that never changes.
 */
public class Symbol extends Primitive {
    /**
     * Creates a Symbol
     * @param name  the name of the symbol
     */
    public Symbol(String name) {
        super(name);
    }
    
    /**
     * Never rebinds a Symbol, since its value never changes.
     * @param bindings  irrelevant
     * @return  this
     */
    protected Value reboundHelp(Map<Value, Value> bindings) {
        return this;
    }

	public void addToParseTree(StringBuilder b, int indent) {
		Intended.appendTabs(b, indent);
		b.append("Symbol: ").append(name()).append("\n");
	}
}
