package annotated;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The methods of a Scope keyed by Prototype, iterated in declaration order.
 */
public class MethodMap implements Iterable<Method> {
	private Map<Prototype, Method> methods;

	public MethodMap() {
		methods = new LinkedHashMap<Prototype, Method>();
	}

	/* adds the method; a method with the same prototype replaces the earlier one */
	public void add(Method method) { methods.put(method.prototype(), method); }

	public boolean has(Prototype prototype) { return methods.containsKey(prototype); }

	public Method get(Prototype prototype) { return methods.get(prototype); }

	/* returns true if a method is named <code>name</code> and takes <code>numParams</code> parameters */
	public boolean hasName(String name, int numParams) { return getByName(name, numParams) != null; }

	/* returns the first method declared with this name and number of parameters, or null */
	public Method getByName(String name, int numParams) {
		for(Method method : methods.values())
			if(method.name().equals(name) && method.numParams() == numParams)
				return method;
		return null;
	}

	public int numMethods() { return methods.size(); }

	public Iterator<Method> iterator() { return methods.values().iterator(); }
}
