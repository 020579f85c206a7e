/*
 * Represents a declared variable or field: a name, a type and an initial Nifty value, plus access
 * and static flags set after construction. Its Nifty function assigns getValue() to a Symbol of
 * the name, so subclasses change what is assigned by overriding getValue. A visitor reaches it
 * through accept.
 */
package annotated;

import nifty.Assignment;
import nifty.Intended;
import nifty.Symbol;
import nifty.Value;

public class State implements ClassMember {
	private String name;
	/**
	 * May be null; SideEffectState passes null and supplies its value through getValue instead.
	 */
	private nifty.Value value;
	private TypeName type;
	private boolean priv;
	private boolean prot;
	private boolean publ;
	private boolean stat;
	/** <code>inh</code> is always <code>false</code> for a <code>State</code> */
	private boolean inh;
	private Module mod;

	/** constructor */
	public State(String name, TypeName type, nifty.Value value) {
		this.name = name;
		this.type = type;
		this.value = value;
		// All flags start false, so a new state reports no access modifier until a setter is
		// called.
		inh = stat = publ = prot = priv = false;
		// Stays null until setClass is called.
		mod = null;
	}

	/** @return Nifty IntendedFunction for this instance */
	public Intended getNiftyIntendedFunction() {
		// Calls getValue() rather than reading the field, so subclass overrides decide the
		// assigned value.
		return new Assignment(new Symbol(name), getValue());
	}

	/** @return the Value associated with this instance */
	public Value getValue() {
		return value;
	}

	/** sets the class of this member -- shouldn't be used by the user... */
	public void setClass(Module mod) {
		this.mod = mod;
	}

	/** @return the Class that contains this member */
	public Module myClass() {
		return mod;
	}

	/** makes this member public */
	public void setPublic() {
		// The three access setters are mutually exclusive: each sets its own flag and clears the
		// other two, so the last call wins.
		publ = true;
		prot = priv = false;
	}

	/** makes this member protected */
	public void setProtected() {
		prot = true;
		priv = publ = false;
	}

	/** makes this member private */
	public void setPrivate() {
		priv = true;
		prot = publ = false;
	}

	/** makes this member static */
	public void setStatic() {
		// Independent of the access level, and nothing here clears it once set.
		stat = true;
	}

	/** returns the State's name */
	public String name() { return name; }

	/** @return <code>true</code>, if and only if, the field is public */
	public boolean isPublic() { return publ; }

	/** @return <code>true</code>, if and only if, the field is protected */
	public boolean isProtected() { return prot; }

	/** @return <code>true</code>, if and only if, the field is private */
	public boolean isPrivate() { return priv; }

	/** @return <code>true</code>, if and only if, the field is static */
	public boolean isStatic() { return stat; }

	/** @return true, if and only if, this member is inherited */
	public boolean inherited() { return inh; }

	/** @return true, if and only if, this member is an overriden member of an inherited member */
	public boolean overriden() { return false; }

	/** @return the type of the State instance */
	public TypeName type() { return type; }

	/* accepts the Visitor visitor */
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}
}
