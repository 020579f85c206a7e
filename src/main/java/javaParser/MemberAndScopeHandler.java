/*
 * Tracks variable scopes and member accessors for a Java translator. scopeIn pushes a marker,
 * addToCurrentScope pushes declared variables above it, and scopeOut pops back through the nearest
 * marker. All lookups run against that one shared stack, so the innermost declaration of a name
 * wins. A separate name-keyed map pairs global variables with accessor method names;
 * getGlobalAccessor substitutes these only when the innermost scope does not redeclare the name. A
 * third map records method return types.
 */
package javaParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MemberAndScopeHandler {
    /**
     * Keyed by Variable, whose equality and hash use the name only, so a lookup with new
     * Variable(name) finds the entry whatever type it was registered with.
     */
    private Map<Variable,AccessFunction> globalAccessors;
    private Stack<StackElement> scope;
    private Map<String,String> returnTypes;
    
    /**
     * By default an element is neither a scope marker nor global and equals nothing; any element
     * that is asked for a type must override getType.
     */
    private abstract class StackElement {
        public boolean isParentScope() {return false;}
        @Override public boolean equals(Object o) {return false;}
        public boolean isGlobalScope() {return false;}
        public String getType() {throw new UnsupportedOperationException("getType() must be overridden!");}
    }
    
    private class Variable extends StackElement {
        private String type;
        private String var;
        
        public Variable(String type, String var) {
            this.type = type;
            this.var = var;
        }
        
        public Variable(String var) {
            this.type = null;
            this.var = var;
        }
        
        /**
         * Hashing and equality use only the name, so int x and String x are the same map key and
         * match each other in stack searches.
         */
        @Override public int hashCode() {return var.hashCode();}
        public String getName() {return var;}
        @Override public String getType() {return type;}
        @Override public String toString() {
            if (type != null) return type + " " + var;
            return var;
        }
        
        @Override
        public boolean equals(Object o) {
            if(o instanceof Variable) {
                Variable v = (Variable)o;
                if (v.getName().equals(var)) return true;
            }
            return false;
        }
    }
    
    private class AccessFunction {
        private String name;
        
        public AccessFunction(String name) {
            this.name = name;
        }
        
        @Override
        public boolean equals(Object o) {
            if(o instanceof AccessFunction) {
                AccessFunction a = (AccessFunction)o;
                if (name.equals(a.getName())) return true;
            }
            return false;
        }
        
        @Override public int hashCode() {return name.hashCode();}
        public String getName() {return name;}
    }
    
    /**
     * Marks the bottom of a local scope; scopeOut and canUseGlobalAccessor stop on its
     * isParentScope result.
     */
    private class ScopeChanger extends StackElement {
        @Override
        public String toString() {
            return null;
        }
        
        @Override public String getType() {
            throw new UnsupportedOperationException("SHOLUDNt ASKF RO A TYPE FROM SCOPECHANGER");
        }
        
        public boolean isParentScope() {return true;}
    }
    
    private class GlobalScope extends StackElement {
        @Override
        public String toString() {
            return null;
        }
        
        public boolean isGlobalScope() {return true;}
    }
    
    public MemberAndScopeHandler() {
        this.globalAccessors = new HashMap<Variable,AccessFunction>();
        this.scope = new Stack<StackElement>();
        this.returnTypes = new HashMap<String,String>();
    }
    
    public void addReturnTypeFor(String method, String type) {
        returnTypes.put(method, type);
    }
    
    public String getReturnTypeFor(String method) {
        // Unknown methods give null.
        if (returnTypes.containsKey(method)) return returnTypes.get(method);
        return null;
    }
    
    public void addGlobalAccessorFor(String type, String var, String accessor) {
        // Registering a name again replaces its accessor, because keys compare by name only.
        globalAccessors.put(new Variable(type,var),new AccessFunction(accessor));
    }
    
    public void scopeIn() {
        scope.push(new ScopeChanger());
    }
    
    /**
     * Pops up to and including the nearest ScopeChanger, discarding that scope's variables. It
     * needs a matching scopeIn, since popping an empty Stack throws EmptyStackException.
     */
    public void scopeOut() {
        while(!scope.pop().isParentScope()) {
            // skip the local scope elements
        }
    }
    
    public void addToCurrentScope(String type, String var) {
        scope.push(new Variable(type,var));
    }
    
    /**
     * Ignores local shadowing: after addGlobalAccessorFor("int", "count", "getCount"),
     * forceGlobalAccessor("count") gives "getCount()" even if count is declared in the current
     * scope. Unregistered names come back unchanged.
     */
    public String forceGlobalAccessor(String var) {
        if (globalAccessors.containsKey(new Variable(var))) {
            AccessFunction a = globalAccessors.get(new Variable(var));
            return a.getName()+"()";
        } else {
            return var;
        }
    }
    
    /**
     * Makes the same substitution as forceGlobalAccessor, but only when the innermost scope does
     * not declare var. Otherwise, or when no accessor is registered, the plain name is returned.
     */
    public String getGlobalAccessor(String var) {
        if (canUseGlobalAccessor(var)) {
            if (globalAccessors.containsKey(new Variable(var))) {
                AccessFunction a = globalAccessors.get(new Variable(var));
                return a.getName()+"()";
            }
        }
        return var;
    }
    
    public String getType(String var) {
        String type = null;
        // Stack.search gives the 1-based distance from the top of the nearest equal element, or
        // -1. The search crosses scope markers, so variables in outer scopes are found too.
        int found = scope.search(new Variable(var));
        if (found != -1) {
            // Converts distance to an index: with stack [marker, a, b] (size 3), finding b gives 1
            // and elementAt(2) is b. The result stays null when var is absent.
            type = scope.elementAt(scope.size()-found).getType();
        }
        return type;
    }
    
    /**
     * Pops elements down to the nearest ScopeChanger, so only the innermost scope is checked. An
     * open scope is required; otherwise popping empties the stack and throws.
     */
    private boolean canUseGlobalAccessor(String var) {
        boolean canUse = true;
        Variable v = new Variable(var);
        Stack<StackElement> store = new Stack<StackElement>();
        StackElement cur;
        for(cur = scope.pop();!cur.isParentScope();cur = scope.pop()) {
            if (cur.equals(v)) canUse = false;
            store.push(cur);
        }
        // Pushes the marker and the popped variables back, so the stack keeps its scope depth,
        // contents and order after the check.
        scope.add(cur);
        while (!store.isEmpty()) scope.push(store.pop());
        return canUse;
    }
}
