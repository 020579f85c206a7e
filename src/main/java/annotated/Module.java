/*
 * A class or package: a Scope with a name and the imports its source lists. Creating a Module
 * with a parent adds it to that parent's modules. A visitor sees the module, then its states, its
 * methods and its nested modules, and is then told that the module's block is closed.
 */
package annotated;

import java.util.ArrayList;

public class Module extends Scope implements Visitable {
	private String name;
	private ArrayList<TypeName> imports;
	private ArrayList<String> importSources;

	/** Constructor -- for the top level Module */
	public Module(String name) {
		this(null, name);
	}

	/** Constructor -- for a Module inside <code>parent</code> */
	public Module(Scope parent, String name) {
		super(parent);
		this.name = name;
		imports = new ArrayList<TypeName>();
		importSources = new ArrayList<String>();
		if(parent != null) parent.addModule(this);
	}

	public String name() { return name; }

	/** @return the names of the enclosing modules and this one, joined by dots */
	public String path() {
		return (getParent() instanceof Module) ? ((Module)getParent()).path() + "." + name : name;
	}

	/* adds an import with the line of code that declares it */
	public void addImport(TypeName type, String source) {
		imports.add(type);
		importSources.add(source);
	}

	/** @return the imports of this module */
	public ArrayList<TypeName> getImports() { return imports; }

	/** @return the lines of code that declare the imports, in order */
	public ArrayList<String> getImportSources() { return importSources; }

	public void accept(Visitor visitor) {
		visitor.visit(this);
		for(State state : introducedStates().values())
			state.accept(visitor);
		for(Method method : introducedMethods())
			method.accept(visitor);
		for(Module module : introducedModules().values())
			module.accept(visitor);
		visitor.closeBlock();
	}
}
