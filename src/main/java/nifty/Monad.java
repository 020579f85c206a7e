/*
 * Holds an initial value and a sequence of actions applied under a state, printed as init |- a1 |-
 * a2. Actions live in an immutable singly linked list with the newest at the head. Extending a
 * monad that has an equal state pushes onto its list and shares the tail. actionList and toString
 * reverse the list into oldest-first order, and append replays another monad's actions in that
 * order onto a new state and initial value. Rebinding rebuilds the list node by node.
 */
package nifty;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Monad extends Value {
    /**
     * Iterating a node yields values from that node toward the oldest action.
     */
    private class ValueNode implements Iterable<Value> {
        public Value v;
        public ValueNode next;

        public ValueNode(Value v, ValueNode next) {
            this.v = v;
            this.next = next;
        }

        public Iterator<Value> iterator() {
            return new ValueNodeIter(this);
        }
    }

    private class ValueNodeIter implements Iterator<Value> {
        private ValueNode current;

        public ValueNodeIter(ValueNode current) {
            this.current = current;
        }

        public boolean hasNext() {
            return current != null;
        }

        public Value next() {
            Value out = current.v;
            current = current.next;
            return out;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private ValueNode actionSeq;
    private Value state;
    private Value initialValue;

    /**
     * Monad(s, x, a) gives x |- a, and then Monad(s, that, b) gives x |- a |- b with the list b ->
     * a. If the previous value is not a monad with an equal state, it becomes the initial value
     * whole.
     */
    public Monad(Value state, Value previousValue, Value nextValue) {
        actionSeq = null;
        this.state = state;
        if (previousValue instanceof Monad && ((Monad) previousValue).state().equals(state)) {
            Monad pv = ((Monad) previousValue);
            actionSeq = new ValueNode(nextValue, pv.actionSeq);
            initialValue = pv.initialValue;
        } else {
            initialValue = previousValue;
            actionSeq = new ValueNode(nextValue, null);
        }
    }

    /**
     * Fully rebinds the actions, the state and the initial value, leaving the source monad
     * untouched.
     */
    private Monad(Monad monad, Map<Value, Value> bindings) {
        this.actionSeq = monad.getReboundParams(bindings, false);
        this.state = monad.state.rebound(bindings);
        this.initialValue = monad.initialValue.rebound(bindings);
    }

    /**
     * Pushing each newest-first value onto the front reverses the order to oldest first.
     */
    private LinkedList<Value> actionList() {
        LinkedList<Value> out = new LinkedList<>();
        for (Value v : actionSeq) {
            out.addFirst(v);
        }
        return out;
    }

    /**
     * Rebuilds the sequence with each action rebound, or rebound in its parameters only, keeping
     * newest first: reversing into ll and then pushing restores the order.
     */
    private ValueNode getReboundParams(Map<Value, Value> bindings, boolean paramsOnly) {
        ValueNode acc = null;
        LinkedList<Value> ll = new LinkedList<>();
        for (Value v : actionSeq) {
            ll.addFirst(paramsOnly ? v.reboundParamsOnly(bindings) : v.rebound(bindings));
        }
        for (Value v : ll) {
            acc = new ValueNode(v, acc);
        }
        return acc;
    }

    private Monad(ValueNode actionSeq, Value state, Value initialValue) {
        this.actionSeq = actionSeq;
        this.state = state;
        this.initialValue = initialValue;
    }

    public String toString() {
        LinkedList<Value> vs = new LinkedList<>();
        for (Value v : actionSeq) {
            vs.addFirst(v);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(initialValue.toString());
        for (Value v : vs) {
            sb.append(" |- ");
            sb.append(v.toString());
        }
        return sb.toString();
    }

    protected Value reboundHelp(Map<Value, Value> bindings) {
        return new Monad(this, bindings);
    }

    /**
     * Mirrors the full-rebind constructor but rebinds only parameters in each part.
     */
    public Value reboundParamsOnly(Map<Value, Value> bindings) {
        return new Monad(getReboundParams(bindings, true), state.reboundParamsOnly(bindings), initialValue.reboundParamsOnly(bindings));
    }

    public boolean atomic() { return false; }

    /**
     * Writes only the state and the initial value; the actions do not appear in the tree.
     */
    public void addToParseTree(StringBuilder sb, int tabs) {
        Intended.appendTabs(sb, tabs);
        sb.append("Monad:\n");
        Intended.appendTabs(sb, tabs + 1);
        sb.append("State:\n");
        state.addToParseTree(sb, tabs + 1);
        Intended.appendTabs(sb, tabs + 1);
        sb.append("Initial value:\n");
        initialValue.addToParseTree(sb, tabs + 1);
    }

    public Value state() { return state; }

    /**
     * Replays the action's steps oldest first under the new state. For example, an action x |- a
     * |- b appended with state s and initial y gives y |- a |- b.
     */
    public static Monad append(Value state, Value initialValue, Monad action) {
        Monad out = null;
        for (Value v : action.actionList()) {
            if (out == null) {
                out = new Monad(state, initialValue, v);
            } else {
                // Since out already carries state s, each later step is pushed onto out's own
                // list.
                out = new Monad(state, out, v);
            }
        }
        return out;
    }
}
