/*
 * Renders a parsed module as Java text through the inherited ToJavaString visitor, while recording
 * for each method the line where its text starts and which method follows it in visit order. That
 * start-line map and successor chain bound a cursor, currentIF, over the numbered intended
 * functions. Moving the cursor forward or back is allowed only while it stays inside the method
 * rendered last. renderMethod first pulls the cursor into the requested method, then draws that
 * method's lines with the current intended function highlighted.
 */
package srcview;

import annotated.Method;
import annotated.Module;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javaParser.ToJavaString;

import nifty.Intended;

/**
 * A module renderer that computes a layout and labels highlighted
 * zones.
 */
public class ShowLimited extends ToJavaString {

    public ShowLimited(Module m) {
        super(); // initialize other parts of the renderer
	this.m = m;
        methodToStartLine = new HashMap<MethodRef, Integer>();
	methodToSuccessor = new HashMap<MethodRef, MethodRef>();
	lastAdded = null;
        lastRendered = null;

        // collect the label for each method ...
        m.accept(this);

        currentIF = 0;
    }
    
    /**
     * Methods of the module itself are keyed by prototype alone; methods whose parent is anything
     * else also carry their class name, so equal prototypes in different classes get distinct
     * keys. The start line is numLines() before super.visit emits the method's text, and each
     * method becomes the successor of the one visited just before it.
     */
    public void visit(Method m) {
        MethodRef mr;
        if (m.getParent() == this.m) {
            mr = new MethodRef(m.prototype());
        } else {
            mr = new MethodRef(m.prototype(), m.myClass().name());
        }
	methodToStartLine.put(mr, numLines());
	if (lastAdded != null) {
	    methodToSuccessor.put(lastAdded, mr);
	}
	lastAdded = mr;
	
	super.visit(m);
    }

    // next in the sequence of methods ...
    public boolean hasSuccessor(MethodRef mr) {
	return methodToSuccessor.containsKey(mr);
    }

    public MethodRef successorOf(MethodRef mr) {
	return methodToSuccessor.get(mr);
    }

    public int currentIntended() {
        return currentIF;
    }
    
    public Intended currentIntendedFunction() {
        return nthIntended(currentIntended());
    }

    public void nextIntended() {
        final int next = currentIF+nextOffset();
        // The cursor advances only if the next intended function starts before the end of the last
        // rendered method; otherwise it stays put.
        if (beforeEndOf(next, lastRendered)) {
            currentIF = next;
        }
    }

    public void prevIntended() {
        final int prev = currentIF-prevOffset();
        if (prev >= 0 && afterStartOf(prev, lastRendered)) {
            currentIF = prev;
        }
    }

    public int nextOffset() {
        return 1;
    }

    public int prevOffset() {
        return 1;
    }
    
    public void setCurrentIntendedInside(MethodRef mr) {
        if (methodToStartLine.containsKey(mr)) {
            lastRendered = mr;

            // jump to the first intended function inside this method ...
            while (!afterStartOf(currentIF, mr)) {
                nextIntended();
            }

            while (!beforeEndOf(currentIF, mr)) {
                prevIntended();
            }
        }
    }

    private boolean afterStartOf(int withIF, MethodRef mr) {
        if (methodToStartLine.containsKey(mr)) {
            int methStart = methodToStartLine.get(mr);
            // A method not in the map counts as not started, so prevIntended refuses to move.
            return nthIntendedStartLine(withIF) >= methStart;
        }

        return false;
    }
    
    private boolean beforeEndOf(int withIF, MethodRef mr) {
        int methEnd = numLines()-1;
        
        if (hasSuccessor(mr)) {
            methEnd = methodToStartLine.get(successorOf(mr));
        }
        
        return nthIntendedStartLine(withIF) < methEnd;
    }

    public boolean inCurrentHighlightZone(int line) {
        int ifStart = nthIntendedStartLine(currentIF);

        if (line >= ifStart) {
            int nextIFStart = nthIntendedStartLine(currentIF + nextOffset());
            int ifEnd = ifStart;

            while (isIntendedFunction(ifEnd) && ifEnd < nextIFStart) {
                ifEnd++;
            }

            return line < ifEnd;
        }

        return false;
    }

    /**
     * Render a method at this position, position a pointer on the current
     * intended function in that method and return a dimension that reflects
     * the size of the rendered method.
     * 
     * @param mr  - the method to render
     * @param g   - the renderer context
     */
    public Dimension renderMethod(MethodRef mr, Graphics g) {
        if (methodToStartLine.containsKey(mr)) {
            setCurrentIntendedInside(mr);

            FontMetrics fm = g.getFontMetrics();
            int maxWidth = 0;
            // Drawing starts on the line after the recorded start line and stops at the next
            // method's start or at the end of the text.
            int methStartLine = methodToStartLine.get(mr);
            // The first baseline is one max ascent below the top, and each line advances by ascent
            // plus descent; for example, ascent 12 and descent 3 give baselines at 12, 27 and 42.
            int linePos = fm.getMaxAscent();
            int lineHeight = linePos + fm.getMaxDescent();

            // draw the method ...
            for (int i = methStartLine+1;
                i < numLines() && !isMethodStart(i);
                i++) {

                // highlight the thing we're currently looking at ...
                if (inCurrentHighlightZone(i)) {
                    g.setColor(Color.yellow);
                    // The highlight spans the full clip width, not just the text.
                    g.fillRect(0, linePos-fm.getMaxAscent(),
                        g.getClipBounds().width, lineHeight);
                }

                // color user intended functions blue, nifty ones red
                if (isUserIntendedFunction(i)) {
                    g.setColor(Color.blue);
                } else if (isNiftyIntendedFunction(i)) {
                    g.setColor(Color.red);
                } else {
                    g.setColor(Color.black);
                }

                g.drawString(getLine(i), 0, linePos);
                linePos += lineHeight;

                maxWidth = Math.max(maxWidth, (int) fm.getStringBounds(getLine(i), g).getWidth());
            }
        
            // The height is the baseline reached after the last line, for example 57 for three
            // lines with ascent 12 and descent 3.
            return new Dimension(maxWidth, linePos);
        }
        
        // An unknown method draws nothing and reports zero size.
        return new Dimension(0, 0);
    }
    
    private Map<MethodRef, Integer> methodToStartLine;
    private Map<MethodRef, MethodRef> methodToSuccessor;
    private MethodRef lastAdded, lastRendered;
    private Module m;
    private int currentIF;
    private static final boolean debug = false;
}
