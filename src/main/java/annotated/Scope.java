/*
 * Holds one level of a symbol table: states and modules keyed by name, methods in a MethodMap, and
 * an optional parent. Every lookup checks the local tables first and then recurses up the parent
 * chain, so inner definitions shadow outer ones. The state and module getters throw when nothing
 * matches at the root, while the method getters return null. The static findIn helpers resolve a
 * name to the Scope it denotes: a state's class or a module, falling back to the imports of the
 * nearest enclosing Module.
 */
package annotated;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a scope for a set of
 * Java code represented by this library.
 */
public class Scope {
	private Scope parent;
	/**
	 * LinkedHashMap keeps insertion order for introducedStates, and adding a state with a name
	 * already present replaces the earlier entry.
	 */
	private Map<String, State> states;
	private MethodMap functions;
	private Map<String, Module> modules;

	public Scope() {
		// With no parent this is a top-level scope, and every lookup stops here.
		this(null);
	}

	/**
	 * Constructor -- sets <code>parent</code> as the Scope
	 * that is using this class as a parent. If the top
	 * level scope is intended to be created, <code>parent</code>
	 * should be <code>null</code>.
	 */
	public Scope(Scope parent) {
		this.parent = parent;
		states = new LinkedHashMap<String, State>();
		functions = new MethodMap();
		modules = new LinkedHashMap<String, Module>();
	}

	/* adds the argument to this scope */
	public void addState(State state) { states.put(state.name(), state); }

	/* adds the argument to this scope */
	public void addMethod(Method method) { functions.add(method); }

	/* adds the argument to this scope */
	public void addModule(Module module) { modules.put(module.name(), module); }

	/* returns true if <code>name</code> is a state in scope */
	public boolean stateInScope(String name) {
		// The recursion ends at a scope whose parent is null, so the cost grows with the depth of
		// the chain.
		return states.keySet().contains(name) || (parent != null && parent.stateInScope(name));
	}

	/* returns true if <code>prototype</code> is a method in scope */
	public boolean methodInScope(Prototype prototype) {
		return functions.has(prototype)
			|| (parent != null && parent.methodInScope(prototype));
	}

	/* returns true if <code>name</code> is a method name with <code>numParams</code> parameters in scope */
	public boolean methodNameInScope(String name, int numParams) {
		return functions.hasName(name, numParams)
			|| (parent != null && parent.methodNameInScope(name, numParams));
	}

	/* returns true if <code>name</code> is a module in scope */
	public boolean moduleInScope(String name) {
		return modules.keySet().contains(name) || (parent != null && parent.moduleInScope(name));
	}

	/**
	 * @param name the name of the state to return
	 * @return the State associated with the name of <code>name</code>, if it
	 *         is in scope, will check parent's scope.
	 * @throws IllegalArgumentException if the State is not in scope
	 */
	public State getStateFor(String name) {
		// Local entries are checked first, so a state declared here hides a same-named state in
		// any outer scope.
		if(states.keySet().contains(name))
			return states.get(name);
		else if(parent != null)
			return parent.getStateFor(name);
		else throw new IllegalArgumentException(name + " is not in scope");
	}

	/**
	 * @param prototype the prototype of the method to return
	 * @return the Method object associated with <code>prototype</code>, if it
	 * is in scope, will check parent's scope. Will return null if not found
	 */
	public Method getMethodFor(Prototype prototype) {
		// A miss at the root returns null instead of throwing, unlike getStateFor and
		// getModuleFor.
		if(functions.has(prototype))
			return functions.get(prototype);
		else if(parent != null)
			return parent.getMethodFor(prototype);
		else return null;
	}

	/**
	 * @param name name of method to find
	 * @param numParams number of parameters for Method to find
	 * @return an arbitrary Method implementation of <code>name</code> with
	 *         <code>numParams</code> parameters
	 */
	public Method getMethodByName(String name, int numParams) {
		// When several methods share the name and arity, MethodMap.getByName decides which one
		// comes back.
		if(functions.hasName(name, numParams))
			return functions.getByName(name, numParams);
		else if(parent != null)
			return parent.getMethodByName(name, numParams);
		else return null;
	}

	/**
	 * @param name the name of the Module to find
	 * @return a Module object mapped to <code>name</code>
	 * @throws IllegalArgumentException if no module is
	 *         in scope with the name <code>name</code>
	 */
	public Module getModuleFor(String name) {
		if(modules.keySet().contains(name))
			return modules.get(name);
		else if(parent != null)
			return parent.getModuleFor(name);
		else throw new IllegalArgumentException(name + " is not in scope");
	}

	/** @return all of the states that are added to this scope */
	public Map<String, State> introducedStates() { return states; }

	/** @return all of the methods that are added to this scope */
	public MethodMap introducedMethods() { return functions; }

	/** @return all of the modules that are added to this scope */
	public Map<String, Module> introducedModules() { return modules; }

	/* finds a scope for a name in a parent scope, based on its component name */
	public static Scope findIn(Scope scope, String name) {
		// Resolution order is state first, then module. A state resolves to the Module of its
		// declared type, so a state p of type Point yields the Point module. A null scope or an
		// unknown name yields null.
		Scope ret = null;
		if(scope == null) ret = null;
		else if(scope.stateInScope(name)) {
			TypeName type = scope.getStateFor(name).type();
			ret = type.getClassFor();
		} else if(scope.moduleInScope(name))
			ret = scope.getModuleFor(name);
		else ret = null;
		return ret;
	}

	public static Scope findInImports(ArrayList<TypeName> imports, String name) {
		Scope ret = null;
		// Stops at the first import whose class resolves the name, so imports listed earlier take
		// precedence.
		for(int i=0; i<imports.size() && ret == null; i++) {
			ret = findIn(imports.get(i).getClassFor(), name);
		}
		return ret;
	}

	public static Scope findWherever(Scope scope, ArrayList<TypeName> imports, String name) {
		// The local scope chain is always searched before any import.
		Scope ret = findIn(scope, name);
		if(ret == null) ret = findInImports(imports, name);
		return ret;
	}

	// ---------- Scope navigation tools ----------

	/* returns true if, and only if, <code>this</code> is an ancestor of <code>other</code> */
	public boolean isAncestorFor(Scope other) {
		// Walks up from other, testing its parent, then its grandparent, and so on. A scope
		// therefore never counts as its own ancestor, and a parentless other gives false.
		while(other.hasParent()) {
			if(other.getParent() == this) return true;
			other = other.getParent();
		}
		return false;
	}

	/* returns true if, and only if, <code>this</code> is a descendent of <code>other</code> */
	public boolean isDescendentOf(Scope other) { return other.isAncestorFor(this); }

	/* returns true if this Scope has a parent Scope */
	public boolean hasParent() { return parent != null; }

	/* the parent Scope */
	public Scope getParent() { return parent; }

	/**
	 * Lookups made after this call follow the new parent chain.
	 */
	public void setParent(Scope parent) {
		this.parent = parent;
	}

	/*
	 * returns the first module occuring in this scope's parent line,
	 * or null if there is none
	 */
	public Module getClosestModule() {
		Scope scope = this;
		// The walk starts at this scope, so a Module returns itself.
		while(scope != null && !(scope instanceof Module))
			scope = scope.getParent();
		return (scope instanceof Module) ? (Module)scope : null;
	}

	/* returns the imports that exist for this scope */
	public ArrayList<TypeName> getImports() {
		// With no enclosing Module there are no imports, and a fresh empty list is returned.
		if(getClosestModule() == null) return new ArrayList<TypeName>();
		else return getClosestModule().getImports();
	}

	/* returns the Scope found at the top of the current Scope's chain */
	public Scope getTopLevel() {
		// Ends at the root; a scope without a parent returns itself.
		Scope scope = this;
		while(scope.getParent() != null)
			scope = scope.getParent();
		return scope;
	}
}
