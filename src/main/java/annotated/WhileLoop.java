/*
 * Traces a while loop from its user-supplied intended function, and makeTrace throws when there is
 * none. The body is traced in a branch table that starts after the condition's side effects. The
 * branch entries are then adopted, and the loop is recorded as a Branch on the condition: body
 * then intended function, or else the current state.
 */
package annotated;

import nifty.Branch;
import nifty.Intended;
import nifty.Symbol;

public class WhileLoop extends Code {
	private CodeValue condition;
	private Code body;

	// note that <code>body</code> should be a <code>ScopedBlock</code>
	public WhileLoop(Scope parent, int line, CodeValue condition, Code body) {
		super(parent, line);
		this.condition = condition;
		this.body = body;
	}

	/** @return the value of the condition for this while loop - used by a Visitor */
	public CodeValue condition() { return condition; }

	/**
	 * @return the Code instance that makes up this loop's body.  Used by
	 * visitors that need to recurse thru a Java file's code
	 */
	public Code body() { return body; }

	// generate Nifty functions
	public void makeTrace(TraceTable table) {
	  if(hasUserIntendedFunction()) {
			TraceTable otherLevel = table.makeBranch();
			otherLevel.applyValue(condition);
			body.makeTrace(otherLevel);
			table.adopt(otherLevel);
			Intended loop = otherLevel.forCode(body).compose(getUserIntendedFunction());
			// An unconditional branch holding the table's current state; it serves as the arm
			// taken when the condition is false.
			Branch branch = Branch.makeFrom(new Symbol("true"),table.currentState(),null);
  		// trace records this Branch for the loop and, since the loop has a user function, advances
  		// current by that function.
  		table.trace(this,Branch.makeFrom(condition.returnVal(),loop,branch));
		} else
			throw new IllegalStateException("No intended function for loop");
	}

	/** sends the visitor to this loop and then to its body */
	public void accept(Visitor visitor) {
		visitor.visit(this);
		// The loop node is visited before its body.
		body().accept(visitor);
	}
}
