/*
 * A method or constructor of a Module; a constructor has no return type. Its parameters are
 * states of its own scope, under which its body is scoped. Creating a Method adds it to its
 * Module. Each method is traced from the identity, and its entry is its body's function.
 */
package annotated;

import java.util.ArrayList;
import java.util.LinkedList;

import nifty.Intended;
import nifty.Variable;

public class Method extends Code implements ClassMember {
	private Module mod;
	private String name;
	private TypeName returnType;
	private LinkedList<Pair<String, TypeName>> params;
	private ScopedBlock body;
	private boolean priv, prot, publ, stat;

	/**
	 * Constructor.
	 * @param parent the class of this method
	 * @param line the line of the method on its file
	 * @param name the name of the method
	 * @param returnType the return type, or null for a constructor
	 * @param params the names and types of the parameters, in order
	 */
	public Method(Module parent, int line, String name, TypeName returnType, LinkedList<Pair<String, TypeName>> params) {
		super(parent, line);
		this.mod = parent;
		this.name = name;
		this.returnType = returnType;
		this.params = params;
		for(Pair<String, TypeName> param : params)
			addState(new State(param.first(), param.second(), new Variable(param.first())));
		parent.addMethod(this);
	}

	public void setBody(ScopedBlock body) { this.body = body; }

	public String name() { return name; }

	/** @return the return type, null for a constructor */
	public TypeName type() { return returnType; }

	public Prototype prototype() {
		ArrayList<TypeName> types = new ArrayList<TypeName>();
		for(Pair<String, TypeName> param : params)
			types.add(param.second());
		return new Prototype(name, returnType, types);
	}

	public int numParams() { return params.size(); }

	public TypeName paramType(int i) { return params.get(i).second(); }

	public String paramName(int i) { return params.get(i).first(); }

	/** @return the Module that contains this method */
	public Module myClass() { return mod; }

	public void setPublic() { publ = true; prot = priv = false; }
	public void setProtected() { prot = true; priv = publ = false; }
	public void setPrivate() { priv = true; prot = publ = false; }
	public void setStatic() { stat = true; }
	public boolean isPublic() { return publ; }
	public boolean isProtected() { return prot; }
	public boolean isPrivate() { return priv; }
	public boolean isStatic() { return stat; }

	/* traces the body from the identity and records its function for this method */
	public void makeTrace(TraceTable table) {
		table.resetCurrentState();
		body.makeTrace(table);
		Intended func = table.forCode(body);
		// trace composes the user function onto the current state: from the identity it shows as written
		table.resetCurrentState();
		table.trace(this, func);
	}

	/** sends the visitor to this method and then to its body */
	public void accept(Visitor visitor) {
		visitor.visit(this);
		body.accept(visitor);
	}
}
