/*
 * Base for named atomic values that also serve as CodeValues: the value is returned unchanged, has
 * no side effects and is left as it is by parameter-only rebinding.
 */
package nifty;

import annotated.CodeValue;

import java.util.Map;

public abstract class Primitive extends Value implements CodeValue {

    private String name;

    public Primitive(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public String name() {
        return name;
    }

    public Value returnVal() {
        return this;
    }

    /**
     * A new Identity is created on each call.
     */
    public Intended sideEffects() {
        return new Identity();
    }


    // Primitives are atomic! It's the whole point.
    @Override
    public boolean atomic() {
        return true;
    }

    @Override
    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        return this;
    }
}
