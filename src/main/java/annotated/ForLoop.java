/*
 * Traces a for loop from its user-supplied intended function, like WhileLoop. The initialiser is
 * traced first; it is the scope of the loop's contents, so its variable is visible to the
 * condition, the update and the body, and not after the loop. The loop is recorded as a Branch on
 * the condition: body, update and then the intended function, or else the state after the
 * initialiser.
 */
package annotated;

import nifty.Branch;
import nifty.Intended;
import nifty.Symbol;

public class ForLoop extends Code {
	private Code init;
	private CodeValue condition;
	private Code update;
	private ScopedBlock body;

	public ForLoop(Scope parent, int line, Code init) {
		super(parent, line);
		this.init = init;
	}

	/** @return the Scope of the condition, the update and the body: the initialiser's own */
	public Scope getContents() { return init; }

	public void setContents(CodeValue condition, Code update, ScopedBlock body) {
		this.condition = condition;
		this.update = update;
		this.body = body;
	}

	public Code init() { return init; }

	public CodeValue condition() { return condition; }

	public Code update() { return update; }

	public void makeTrace(TraceTable table) {
		if(!hasUserIntendedFunction())
			throw new IllegalStateException("No intended function for loop");
		init.makeTrace(table);
		TraceTable otherLevel = table.makeBranch();
		otherLevel.applyValue(condition);
		body.makeTrace(otherLevel);
		update.makeTrace(otherLevel);
		table.adopt(otherLevel);
		Intended loop = otherLevel.currentState().compose(getUserIntendedFunction());
		Branch branch = Branch.makeFrom(new Symbol("true"), table.currentState(), null);
		table.trace(this, Branch.makeFrom(condition.returnVal(), loop, branch));
	}

	/** sends the visitor to this loop and then to its body */
	public void accept(Visitor visitor) {
		visitor.visit(this);
		body.accept(visitor);
	}
}
