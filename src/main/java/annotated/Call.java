/*
 * A call of a method: a lone statement, a value in an expression, or a link of a chain such as
 * a.b().c. The callee is the method of the previous link's scope with this name and number of
 * arguments. The call's function is the previous links' function, the arguments' side effects,
 * and then the callee's intended function without its return entry, with the parameters replaced
 * by the arguments and, for a call on another object, the fields by that object's fields. Its
 * value is the callee's return value, or name(arguments) when no callee is found.
 */
package annotated;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import nifty.ChainValue;
import nifty.Intended;
import nifty.SpecFunc;
import nifty.Value;
import nifty.Variable;

public class Call extends Statement implements CodeValue, ScopeChainable {
	private String name;
	private ScopeChainable prev;
	private ArrayList<CodeValue> args;

	public Call(Scope parent, String source, int line, String name, ScopeChainable prev) {
		super(parent, source, line);
		this.name = name;
		this.prev = prev;
		args = new ArrayList<CodeValue>();
	}

	/* adds the next argument of this call */
	public void addParam(CodeValue value, TypeName type) {
		args.add(value);
	}

	/** @return the called method, or null if it is not found */
	protected Method callee() {
		Scope scope = prev.getScope();
		return (scope == null) ? null : scope.getMethodByName(name, args.size());
	}

	/* the callee's parameters bound to the argument values */
	private Map<Value, Value> paramBindings(Method callee) {
		Map<Value, Value> bindings = new LinkedHashMap<Value, Value>();
		for(int i=0; i<args.size(); i++)
			bindings.put(new Variable(callee.paramName(i)), args.get(i).returnVal());
		return bindings;
	}

	protected Intended makeNiftyIntendedFunction() {
		Intended ret = prev.getNiftyIntendedFunction();
		for(CodeValue arg : args)
			ret = ret.compose(arg.sideEffects());
		Method callee = callee();
		if(callee != null && callee.hasUserIntendedFunction()) {
			Map<Value, Value> bindings = paramBindings(callee);
			// a call on another object changes that object's fields
			if(!prev.isStart())
				for(String field : callee.myClass().introducedStates().keySet()) {
					ArrayList<Value> chain = new ArrayList<Value>();
					chain.add(prev.returnVal());
					chain.add(new Variable(field));
					bindings.put(new Variable(field), ChainValue.make(chain));
				}
			Intended effects = callee.getUserIntendedFunction()
				.keepOnly(v -> !v.toString().equals("return"));
			ret = ret.compose(effects.rebound(bindings));
		}
		return ret;
	}

	public Intended sideEffects() { return getNiftyIntendedFunction(); }

	public Value linkVal() {
		Method callee = callee();
		if(callee == null) {
			ArrayList<Value> values = new ArrayList<Value>();
			for(CodeValue arg : args)
				values.add(arg.returnVal());
			return new SpecFunc(name, values);
		}
		Value ret = callee.hasUserIntendedFunction()
			? callee.getUserIntendedFunction().valueFor(new Variable("return")) : new Variable("return");
		return ret.rebound(paramBindings(callee));
	}

	public Value returnVal() { return ChainValue.make(this); }

	/** @return the class of the callee's return type, or null if it is unknown */
	public Scope getScope() {
		Method callee = callee();
		return (callee == null || callee.type() == null) ? null : callee.type().getClassFor();
	}

	public ScopeChainable prev() { return prev; }

	public boolean isStart() { return false; }

	public String toString() {
		return prev.isStart() ? super.toString() : (prev + "." + super.toString());
	}
}
