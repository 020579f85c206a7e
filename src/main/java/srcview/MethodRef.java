/*
 * Names a method prototype together with the classes it is nested in. Its text puts each outer
 * class name and a dot before the prototype, and brackets the prototype when there are outer
 * classes, as in Outer.[prototype]. Equality and hashing compare that text.
 */
package srcview;

import annotated.Prototype;

import java.util.ArrayList;

public class MethodRef {
    private Prototype p;
    private ArrayList<String> outerClasses;
    
    public MethodRef(Prototype p, String... outers) {
        this.p = p;
        outerClasses = new ArrayList<String>();
        for (String s : outers)
            outerClasses.add(s);
    }
    
    public Prototype getPrototype() { return p; }
    
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (String s : outerClasses)
            b.append(s).append(".");
        if (hasOuter())  b.append('[');
        b.append(p.toString());
        if (hasOuter())  b.append(']');
        return b.toString();
    }
    
    public boolean hasOuter() {
        return outerClasses.size() > 0;
    }
    
    public int hashCode() {
        return toString().hashCode();
    }
    
    /**
     * Compares with any object's toString, not only that of another MethodRef.
     */
    public boolean equals(Object other) {
        return toString().equals(other.toString());
    }
}
