/*
 * Traces a for-each loop from its user-supplied intended function, like WhileLoop. The element
 * variable is a state of the loop, under which the body is scoped. The body is traced in a branch
 * table after the element's assignment, x := elementOf(sequence), and the loop is recorded as the
 * body followed by the intended function.
 */
package annotated;

import java.util.ArrayList;

import nifty.Variable;

public class ForEachLoop extends Code {
	private State each;
	private Variable sequence;
	private ScopedBlock body;
	/** the declaration of the element variable, traced before the body */
	private Vars element;

	public ForEachLoop(Scope parent, int line, State each, Variable sequence) {
		super(parent, line);
		this.each = each;
		this.sequence = sequence;
		addState(each);
		ArrayList<State> states = new ArrayList<State>();
		states.add(each);
		element = new Vars(this, each.type() + " " + each.name(), line, states);
	}

	public void attachBody(ScopedBlock body) { this.body = body; }

	public State each() { return each; }

	public Variable sequence() { return sequence; }

	public void makeTrace(TraceTable table) {
		if(!hasUserIntendedFunction())
			throw new IllegalStateException("No intended function for loop");
		TraceTable otherLevel = table.makeBranch();
		element.makeTrace(otherLevel);
		body.makeTrace(otherLevel);
		table.adopt(otherLevel);
		table.trace(this, otherLevel.forCode(body).compose(getUserIntendedFunction()));
	}

	/** sends the visitor to this loop and then to its body */
	public void accept(Visitor visitor) {
		visitor.visit(this);
		body.accept(visitor);
	}
}
