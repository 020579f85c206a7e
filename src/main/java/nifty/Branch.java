/*
 * Models a conditional intended function as a chain: a condition, an Assignment for when it holds,
 * and an optional Branch as the else-if, with null ending the chain. makeFrom keeps the true arm
 * an Assignment by flattening a nested Branch. It conjoins the nested conditions with the outer
 * one and links the outer false arm onto the end. Composition, keepOnly and rebound all walk the
 * chain recursively, and valueFor turns the chain into nested ternary values.
 */
package nifty;

import java.util.Map;

/**
 * An intended function.
 * Represents a branch from an if/else statement for composition with other 
 * intended functions.
 */
public class Branch extends Intended {
    private Value condition;
    private Assignment ifTrue;
    private Branch ifFalse;

    private final static boolean debug = false;
    private final static boolean debugHeap = false;

    /**
     * Make a Branch from the condition and intended functions.
     */
    public static Branch makeFrom(Value condition, Intended ifTrue, 
            Branch ifFalse) {
        // With condition c, a true arm d → A | e → B and a false arm F, the result is (c)&&(d) → A
        // | (c)&&(e) → B | F.
        if (ifTrue instanceof Branch) {
            Branch f = flatten(condition, (Branch)ifTrue);
            Branch current = f;
            // Walks to the last link of the flattened chain; the in-place change touches only
            // links that flatten has just created.
            while (current.hasFalseBranch()) {
                current = current.falseBranch();
            }
            current.changeFalseBranch(ifFalse);
            return f;
        } else if (ifTrue instanceof Assignment) {
            return new Branch(condition, (Assignment)ifTrue, ifFalse);
        }
        // Reached for any other Intended type, including null.
        throw new IllegalStateException("This should never happen");
    }

    /**
     * Construct a new branch from the given condition and assignments.
     */
    public Branch(Value cond, Assignment ifTrue) {
        this(cond, ifTrue, null);
    }

    /**
     * Construct a new branch from the given condition and intended functions.
     */
    public Branch(Value cond, Assignment ifTrue, Branch ifFalse) {
        this.condition = cond;
        this.ifTrue    = ifTrue;
        this.ifFalse   = ifFalse;
    }

    public Assignment trueBranch() {
        return ifTrue;
    }

    public boolean hasFalseBranch() {
        return ifFalse != null;
    }

    public Branch falseBranch() {
        return ifFalse;
    }

    public Value condition() {
        return condition;
    }

    /**
     * Replace the false branch of this branch in place.
     */
    public void changeFalseBranch(Branch f) {
        this.ifFalse = f;
    }

    /**
     * Create a new branch that moves ifTrue's condition into the given
     *   parent provided condition.
     * This is necessary because otherwise, variables conditioned by
     *   the condition stated by ifTrue will be interpreted as conditioned
     *   only by that condition, when it is by the parent one as well.
     */
    private static Branch flatten(Value condition, Branch ifTrue) {
        // Each inner condition is conjoined with the outer one, and the recursion down the false
        // chain conjoins every later link with that same outer condition.
        Value newCond = intersect(condition, ifTrue.condition());
        if (ifTrue.hasFalseBranch()) {
            if (ifTrue.falseBranch() instanceof Branch) {
                Branch flat = flatten(condition, ifTrue.falseBranch());
                return new Branch(newCond, ifTrue.trueBranch(), flat);
            } else {
                return new Branch(newCond, ifTrue.trueBranch(), ifTrue.falseBranch());
            }
        } else {
            return new Branch(newCond, ifTrue.trueBranch(), null);
        }
    }

    public Branch compose(Intended f) {
        if(f instanceof Identity) return this;
        // The condition is kept as is because it is tested before this branch's assignments run.
        // Only the arms are composed with f; the true arm may come back as a Branch, which
        // makeFrom flattens.
        Intended newIfTrue = this.ifTrue.compose(f);
        Branch newIfFalse  = this.hasFalseBranch() ? 
                ifFalse.compose(f) : null;
        return makeFrom(condition, newIfTrue, newIfFalse);
    }

    public Branch keepOnly(Keeper s) {
        // The condition is left unchanged; only the arms drop variables.
        Branch newFalse = this.hasFalseBranch() ? ifFalse.keepOnly(s) : null;
        return new Branch(condition, ifTrue.keepOnly(s), newFalse);
    }

    public Branch rebound(Map<Value,Value> values) {
        Branch rebound = this.ifFalse == null ? null : this.ifFalse.rebound(values);
        return new Branch(condition.rebound(values), 
                         ifTrue.rebound(values),
                         rebound);
    }

    public Value valueFor(Value var) {
        // For c → {x := 1} | d → {x := 2}, the result is the ternary of c with 1 and 2. The last
        // link contributes only its true value, so its own condition does not appear.
        Value trueBranch = ifTrue.valueFor(var);
        if (ifFalse == null) {
            return trueBranch;
        } else {
            return new TernaryValue(condition, trueBranch, ifFalse.valueFor(var));
        }
    }

    public boolean equals(Object o) {
        if (o instanceof Branch) {
            Branch b = (Branch)o;
            // Compares structurally; absent false arms match only each other.
            return condition.equals(b.condition) && 
                   ifTrue.equals(b.ifTrue) && 
                   (ifFalse == null ? b.ifFalse == null : ifFalse.equals(b.ifFalse));
        }
        return false;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints one line per link, with later links prefixed by |: two links print as c => x := 1
        // on one line and |d => x := 2 on the next.
        sb.append(condition.toString()); sb.append(" => ");
        sb.append(ifTrue.toString()); sb.append("\n");
        if (hasFalseBranch()) {
            sb.append("|");
            sb.append(ifFalse.toString());
        }
        return sb.toString();
    }

    public boolean isIdentity() {
        // Identity only when every arm in the chain assigns nothing.
        return ifTrue.isIdentity() && (ifFalse == null || ifFalse.isIdentity());
    }

    private static Value intersect(Value cond1, Value cond2) {
        // Wraps both sides in ParenExpr so operator precedence inside either condition cannot
        // regroup the &&.
        return new InfixExpr(new ParenExpr(cond1), "&&",
                new ParenExpr(cond2));
    }

    public void addToParseTree(StringBuilder sb, int indentLevel) {
        Intended.appendTabs(sb, indentLevel);
        sb.append("Branch:\n");
        Intended.appendTabs(sb, indentLevel+1);
        sb.append("Condition:\n"); condition.addToParseTree(sb, indentLevel + 1);
        Intended.appendTabs(sb, indentLevel+1);
        sb.append("IfTrue:\n"); ifTrue.addToParseTree(sb, indentLevel + 1);
        if (hasFalseBranch()) {
            Intended.appendTabs(sb, indentLevel+1);
            sb.append("IfFalse:\n"); ifFalse.addToParseTree(sb, indentLevel + 1);
        }
    }
}
