/*
 * Collects warning messages in the order they are added. toString renders each on its own line
 * prefixed with WARNING:, and an empty collection renders as an empty string.
 */
package javaParser;

import java.util.ArrayList;

/**
 * Contains any warnings generated during parsing and prints them as WARNING
 * lines.
 */
public class WarningMsgs {
    private ArrayList<String> msgs;
    
    public WarningMsgs() {
        msgs = new ArrayList<String>();
    }
    
    public void add(String msg) {
        msgs.add(msg);
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String msg : msgs) {
            sb.append("WARNING: ");
            sb.append(msg);
            sb.append('\n');
        }
        return sb.toString();
    }
}
