/*
 * A chain of code: its first piece and the Block of the rest, which AnnotatedCodeBuilder scopes
 * under this Block. The states a declaration introduces are added to this Block too, so the code
 * after the declaration sees them, while the enclosing ScopedBlock does not.
 */
package annotated;

public class Block extends Code {
	private Code first;
	private Block rest;

	public Block(Scope container, Code first) {
		super(container, first.line());
		this.first = first;
		if(first instanceof Vars)
			for(State state : first.introducedStates().values())
				addState(state);
	}

	/** @return the first code of this block */
	public Code first() { return first; }

	/** sets the Block of the code after the first */
	public void setRest(Block rest) { this.rest = rest; }

	/* traces the code in order, then records the state reached for this Block */
	public void makeTrace(TraceTable table) {
		for(Block block = this; block != null; block = block.rest)
			block.first.makeTrace(table);
		table.trace(this, table.currentState());
	}

	/** sends the visitor to this block and then to its code in order */
	public void accept(Visitor visitor) {
		visitor.visit(this);
		for(Block block = this; block != null; block = block.rest)
			block.first.accept(visitor);
	}
}
