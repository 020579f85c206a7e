/*
 * An Assignment over an empty map, whose compose hands back the following Intended unchanged.
 */
package nifty;

import java.util.TreeMap;

public class Identity extends Assignment {
    public Identity() {
        super(new TreeMap<Value, Value>());
    }

    public Intended compose(Intended after) {
        return after;
    }
}
