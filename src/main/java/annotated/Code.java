/*
 * Base of all traced code. Each piece of code is also a Scope, so the states it declares are
 * visible to the code nested in it. A piece of code may carry the intended function its user
 * wrote before it; makeTrace records in a TraceTable what the code really computes.
 */
package annotated;

import nifty.Intended;

public abstract class Code extends Scope implements Visitable {
	/** line number of this code on its file */
	private int line;
	/** the intended function the user wrote for this code, or null */
	private Intended userIntended;

	public Code(Scope parent, int line) {
		super(parent);
		this.line = line;
		userIntended = null;
	}

	/** @return the line number of this code on its file */
	public int line() { return line; }

	public boolean hasUserIntendedFunction() { return userIntended != null; }

	public Intended getUserIntendedFunction() { return userIntended; }

	public void setUserIntendedFunction(Intended userIntended) { this.userIntended = userIntended; }

	/* records the Nifty function of this code, and of the code inside it, in <code>table</code> */
	public abstract void makeTrace(TraceTable table);
}
