/*
 * A call of a constructor, new C(args). Its value is the new expression itself, as nifty.Parser
 * reads one, and its function is the side effects of its arguments.
 */
package annotated;

import nifty.Symbol;
import nifty.Value;

public class ConstructorCall extends Call {
	public ConstructorCall(Scope parent, String source, int line, String className) {
		super(parent, source, line, className, new ScopeChainStart(parent));
	}

	/** @return null: a constructor adds nothing but its arguments' side effects */
	protected Method callee() { return null; }

	public Value returnVal() { return new Symbol(toString()); }
}
