/*
 * Records, for each Code node, the Nifty function traced for it, and keeps a running current
 * state. trace stores a node's function and advances current to that function. When the node
 * carries a user intended function, current instead becomes current composed with it, and that
 * result is stored in a second map. Branch tables start from this table's current state and are
 * merged back with adopt.
 */
package annotated;

import java.util.LinkedHashMap;
import java.util.Map;

import nifty.Identity;
import nifty.Intended;

public class TraceTable {
	private Map<Code, Intended> codeToIntended;
	private Map<Code, Intended> codeToUser;
	private Intended current;
	private static boolean debug = false;

	public TraceTable() {
		// A fresh table starts from the Identity.
		this(new Identity());
	}

	private TraceTable(Intended current) {
		codeToIntended = new LinkedHashMap<Code, Intended>();
		codeToUser = new LinkedHashMap<Code, Intended>();
		this.current = current;
	}

	public boolean hasFrom(Code code) {
		return codeToIntended.containsKey(code);
	}

	public Intended forCode(Code code) {
		return codeToIntended.get(code);
	}

	public boolean hasUserFrom(Code code) {
		return codeToUser.containsKey(code);
	}

	public Intended fromUserFor(Code code) {
		return codeToUser.get(code);
	}

	public Intended currentState() { return current; }
	public void resetCurrentState() { current = new Identity(); }

	public void applyValue(CodeValue value) {
		// Folds in the side effects of evaluating a value, such as a loop condition, before the
		// code that follows it is traced.
		current = current.compose(value.sideEffects());
	}

	public void trace(Code code, Intended func) {
		if(func == null)
			throw new IllegalArgumentException("func is null; bad news!");
		codeToIntended.put(code,func);
		// With a user function, the traced func is still stored, but current advances by the user
		// function instead.
		if(code.hasUserIntendedFunction()) {
			if(debug) {
				System.out.println("current: " + current);
				System.out.println("from user: " + code.getUserIntendedFunction());
			}
			current = current.compose(code.getUserIntendedFunction());
			if(debug) {
				System.out.println("current after user: " + current);
				System.out.println();
			}
			codeToUser.put(code,current);
		} else
			current = func;
	}

	public TraceTable makeBranch() {
		// The branch shares no maps with this table, only its starting state; its entries reach
		// this table only through adopt.
		return new TraceTable(current);
	}

	public void adopt(TraceTable branch) {
		// Copies entries, overwriting any already present for the same node, and leaves this
		// table's current state unchanged.
		for(Code code : branch.codeToIntended.keySet())
			codeToIntended.put(code, branch.forCode(code));
		for(Code code : branch.codeToUser.keySet())
			codeToUser.put(code, branch.fromUserFor(code));
	}
}
