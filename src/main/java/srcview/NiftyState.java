/*
 * Holds the source viewer's state: the opened classes by name, the current class and method, and a
 * limited renderer and a full renderer for each class, plus a switch for which one to use.
 * addClass parses a file, builds a module under the shared top-level scope and makes it current,
 * and setCurrentClass builds fresh renderers for it. Rendering and method listing then work on the
 * current class. Exceptions from parsing, building and rendering go as messages to the registered
 * error listeners and are also printed.
 */
package srcview;

import annotated.Method;
import annotated.MethodMap;
import annotated.Module;

import blackbox.ErrorListener;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javaParser.AnnotatedCodeBuilder;
import javaParser.GlobalScopeBuilder;
import javaParser.JavaParser;

import squirrel.Squirrel;

public class NiftyState {
    /**
     * Keyed by module name; the linked maps keep classes in the order they were opened, which is
     * the order getClassList returns.
     */
    private Map<String, Module> openedClasses;
    private Map<String, ShowLimited> limitedViews;
    private Map<String, ShowAll> allViews;
    private String currentClass;
    private MethodRef currentMethod;
    /**
     * Size returned by the last successful render, starting at zero.
     */
    private Dimension sizePref;
    
    private int showWhat;
    private JavaParser parser;
    private AnnotatedCodeBuilder acb;
    private ArrayList<ErrorListener> errorListeners;
    private Module top;
    
    private static final int SHOW_LTD = 0;
    private static final int SHOW_ALL = 1;
    
    private static final boolean debug = false;
    // if true, exceptions are printed to the console
    private static final boolean printErrors = true; 
    
    public NiftyState() {
        openedClasses = new LinkedHashMap<String, Module>();
        limitedViews = new LinkedHashMap<String, ShowLimited>();
        allViews = new LinkedHashMap<String, ShowAll>();
        errorListeners = new ArrayList<ErrorListener>();
        
        currentClass = null;
        currentMethod = null;
        
        chooseShowLimited();
        
        parser = new JavaParser();
        acb = new AnnotatedCodeBuilder();
        
        sizePref = new Dimension(0, 0);
        
        try {
            // Top-level scope shared by every module built in addClass; no listener can be
            // registered yet at this point, so a failure here only prints its stack trace and
            // leaves top null.
            top = GlobalScopeBuilder.buildTopLevel();
        } catch (Exception e) {
            reportException(e);
        }
    }

    public void addClass(File toOpen) {
        try {
            Squirrel.ParseTree parsed = parser.parse(toOpen);
            Module ann = acb.makeModule(top, parsed);
            // A class with the same name as one already open replaces it.
            openedClasses.put(ann.name(), ann);
            setCurrentClass(ann.name());
        } catch (Exception e) {            
            reportException(e);
        }
    }
    
    public String getCurrentClass() {
        return currentClass;
    }
    
    public MethodRef getCurrentMethod() {
        return currentMethod;
    }
    
    public Module getCurrentModule() {
        return openedClasses.get(getCurrentClass());
    }
    
    public void setCurrentClass(String className) {
        if (openedClasses.containsKey(className)) {
            Module cc = openedClasses.get(className);
            // Fresh renderers are built on each call, even for a class that is already current,
            // replacing the earlier ones.
            limitedViews.put(className, new ShowLimited(cc));
            allViews.put(className, new ShowAll(cc));
            // set last, so a class that cannot be traced does not become current
            currentClass = className;
        }
    }
    
    public void setCurrentMethod(MethodRef specifier) {
        currentMethod = specifier;
        // the function view shows the chosen method's intended function before it is rendered
        methodRenderer().setCurrentIntendedInside(specifier);
    }

    public ShowLimited methodRenderer() {
        // Returns null when the current class has no renderers, such as before any class is
        // opened; showWhat is set only by the two choose methods, so the default case is not
        // reached.
        switch (showWhat) {
        case SHOW_LTD:
            return limitedViews.get(currentClass);
        case SHOW_ALL:
            return allViews.get(currentClass);
        default: return null;
        }
    }
    
    public void renderCurrentMethod(Graphics g) {
        // Both maps are filled together in setCurrentClass, so checking the limited map also
        // covers the full view.
        if (limitedViews.containsKey(currentClass)) {
            try {
                sizePref = methodRenderer().renderMethod(currentMethod, g);
            } catch (Exception e) {
                reportException(e);
            }
        }
    }
    
    public Dimension currentPreferredSize() {
        return sizePref;
    }
    
    public MethodRef[] getMethodList() {
        MethodMap methods = getCurrentModule().introducedMethods();
        int totalMeths = methods.numMethods();
        for (String k : getCurrentModule().introducedModules().keySet()) {
            totalMeths += getCurrentModule().introducedModules().get(k).introducedMethods().numMethods();
        }
        
        // Sized by counting first: the class's own methods plus those of each module it
        // introduces. It is then filled in the same order, with the class's own methods first and
        // each nested method tagged with its module's name.
        MethodRef[] result = new MethodRef[totalMeths];
        int next = 0;
        for (Method m : methods) {
            result[next] = new MethodRef(m.prototype());
            next += 1;
        }
        for (String k : getCurrentModule().introducedModules().keySet()) {
            Module i = getCurrentModule().introducedModules().get(k);
            for (Method m : i.introducedMethods()) {
                result[next] = new MethodRef(m.prototype(), i.name());
                next += 1;
            }
        }
        return result;
    }
    
    public Object [] getClassList() {
        Object [] result = new Object[openedClasses.size()];
        int next = 0;
        for (String key : openedClasses.keySet()) {
            result[next] = key;
            next += 1;
        }
        return result;
    }
    
    public void chooseShowLimited() { showWhat = SHOW_LTD; }
    public void chooseShowAll() { showWhat = SHOW_ALL; }

    public void addErrorListener(ErrorListener l) { errorListeners.add(l); }
    private void reportException(Exception exn) {
        // Each listener receives only the exception message, which is null for exceptions created
        // without one.
        for (ErrorListener l : errorListeners)
            l.errorMessage(exn.getMessage());
        if (printErrors)
        	exn.printStackTrace();
    }
}
