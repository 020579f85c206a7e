/*
 * Base for single-line statements. It stores the source text and builds its Nifty function once,
 * on demand, through the subclass hook makeNiftyIntendedFunction. During tracing it records the
 * table's current state composed with that function.
 */
package annotated;

import nifty.Intended;

/**
 * The abstract class for the implementation
 * of a line of code in Java.
 */
public abstract class Statement extends Code implements Visitable {
	/** the line of code in the original file that results in this statement */
	private String codeLine;
	/** line number of this statement on its file */
	private int lineNumber;
	/** the Nifty code representation of this object */
	private Intended generated;
	/** prints debug info to console if <code>true</code> */
	private static final boolean debugAccept = false;

	/**
	 * Constructor.
	 * @param source The line of code in the original Java file or a synthetic
	 * a line representing the statement's original code.
	 * @param line The line number in the Method that the statement occurs.
	 */
	public Statement(Scope parent, String source, int line) {
		super(parent, line);
		this.codeLine = source;
		// null means the function has not been built yet; getNiftyIntendedFunction relies on this
		// to fill its cache.
		generated = null;
	}

	public void makeTrace(TraceTable table) {
		// Cached, so tracing the same statement again reuses the same function object.
		Intended func = getNiftyIntendedFunction();
		
		// The result becomes this statement's entry. It also becomes the table's new current state
		// unless the statement carries a user intended function.
		table.trace(this,table.currentState().compose(func));
	}

	/* @return the Nifty representation of <code>this</code> statement */
	public Intended getNiftyIntendedFunction() {
		// this code acts like a cache -- it stores
		// the code in a field so that if this method
		// is called twice (for different purposes), the
		// resulting Intended function will be the same
		if(generated == null)
			generated = makeNiftyIntendedFunction();
		// If makeNiftyIntendedFunction returns null the cache stays empty, and the next call
		// builds again.
		return generated;
	}

	/* creates Nifty Intended function to represent this class */
	protected abstract Intended makeNiftyIntendedFunction();

	/** @return <code>codeLine</code> */
	public String toString() { return codeLine; }

	/** @return codeLine */
	public String getCode() { return toString(); }

	/* accepts this instance and sends that to the accept method of the visitor */
	public void accept(Visitor visitor) {
		if(debugAccept) System.out.println("Statement.accept: " + toString());
		visitor.visit(this);
	}
}
