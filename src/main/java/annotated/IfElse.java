/*
 * Traces an if statement, with an optional else part that is a ScopedBlock or, for "else if",
 * another IfElse. Each part is traced from the identity in a branch table, and the parts make a
 * Branch on the condition. The state before the if is composed with that Branch, which also reads
 * the condition in the state before the if; with no else part, the other arm is that state.
 */
package annotated;

import nifty.Branch;
import nifty.Identity;
import nifty.Intended;
import nifty.Symbol;

public class IfElse extends Code {
	private CodeValue condition;
	private ScopedBlock onTrue;
	private Code onFalse;

	/** <code>onFalse</code> is null when there is no else part */
	public IfElse(Scope parent, int line, CodeValue condition, ScopedBlock onTrue, Code onFalse) {
		super(parent, line);
		this.condition = condition;
		this.onTrue = onTrue;
		this.onFalse = onFalse;
	}

	/** @return the condition of this if statement - used by a Visitor */
	public CodeValue condition() { return condition; }

	public void makeTrace(TraceTable table) {
		table.applyValue(condition);
		Intended before = table.currentState();
		Intended ifTrue = traceArm(table, onTrue);
		Intended ifFalse = (onFalse == null) ? new Identity() : traceArm(table, onFalse);
		Branch otherwise = (ifFalse instanceof Branch)
			? (Branch)ifFalse : Branch.makeFrom(new Symbol("true"), ifFalse, null);
		table.trace(this, before.compose(Branch.makeFrom(condition.returnVal(), ifTrue, otherwise)));
	}

	/* traces one part from the identity and returns its function */
	private Intended traceArm(TraceTable table, Code arm) {
		TraceTable armTable = table.makeBranch();
		armTable.resetCurrentState();
		arm.makeTrace(armTable);
		table.adopt(armTable);
		return armTable.forCode(arm);
	}

	/** sends the visitor to this if, its true block and then to the else part */
	public void accept(Visitor visitor) {
		visitor.visit(this);
		onTrue.accept(visitor);
		if(onFalse != null) {
			visitor.insertElse();
			onFalse.accept(visitor);
		}
	}
}
