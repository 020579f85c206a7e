package javaParser;

import annotated.Block;
import annotated.Call;
import annotated.ClassMember;
import annotated.Code;
import annotated.CodeValue;
import annotated.ConstructorCall;
import annotated.ForEachLoop;
import annotated.ForLoop;
import annotated.IfElse;
import annotated.KnownClass;
import annotated.Method;
import annotated.Module;
import annotated.Pair;
import annotated.Replacer;
import annotated.ReturnNoArg;
import annotated.Scope;
import annotated.ScopeChainStart;
import annotated.ScopeChainable;
import annotated.ScopedBlock;
import annotated.SideEffectState;
import annotated.State;
import annotated.TypeName;
import annotated.Updater;
import annotated.Vars;
import annotated.WhileLoop;
import annotated.WrappedArrayElement;
import annotated.WrappedArrayEltChainable;
import annotated.WrappedChainValue;
import annotated.WrappedInfixExpr;
import annotated.WrappedParenValue;
import annotated.WrappedPrefixExpr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import nifty.Intended;
import nifty.Parser;
import nifty.SpecFunc;
import nifty.Symbol;
import nifty.Value;
import nifty.Variable;

import squirrel.Squirrel;

/**
 * Parse Trees returned by JavaParser are built into the annotated code objects
 */
public class AnnotatedCodeBuilder {
    private Parser niftyParser = new Parser();
    private Map<String, String> defaultValues = new LinkedHashMap<>();

    private static final boolean debug = false;
    private static final boolean debugChain = false;
    private static final boolean debugCall = false;
    private static final boolean debugInitCall = false;

    // number of children to an importStatement node in the parse tree
    private static final int importChildren = 4;

    public AnnotatedCodeBuilder() {
        addDefault("int", "0");
        addDefault("short", "0");
        addDefault("long", "0");
        addDefault("byte", "0");
        addDefault("boolean", "false");
        addDefault("float", "0.0");
        addDefault("double", "0.0");
        addDefault("char", "\0");
    }

    private void addDefault(String typeName, String defaultValue) {
        defaultValues.put(typeName, defaultValue);
    }

    private Symbol getDefault(String typeName) {
        if (defaultValues.containsKey(typeName)) {
            return new Symbol(defaultValues.get(typeName));
        }
        return new Symbol("null");
    }

    /**
     * Build code objects into the given Module for a parse tree
     * Assumes the Module is empty, except for import statements
     * @param start The empty Module for the parse tree
     * @param tree The parse tree to use
     * @return The top level Module, built
     */
    public Module makeModule(Module start, Squirrel.ParseTree tree) {
        // A tree that failed to parse or parsed to nothing is rejected before any child index is
        // read, so the fixed child positions below are never tried on a partial tree.
        if (tree.isError()) {
            throw new IllegalArgumentException(tree.toString());
        } else if (tree.isEmpty()) {
            throw new IllegalArgumentException("No input parsed");
        } else if (tree.getName().equals("<start>")) {
            // Recursing on the class node first and then adding imports means the imports land on
            // the Module built for the class, not on start. The class Module therefore already
            // holds the java.lang import before the file's own imports are added.
            Module top = makeModule(start, tree.getChild(2));
            addImportsTo(top, tree.getChild(1));
            return top;
        } else if (tree.getName().equals("<class>")) {
            // Child 3 of a class node is its name and child 7 is its contents. These positions,
            // like every getChild index in this file, follow the grammar's node layout and must
            // change with it.
            Module result = new Module(start, childStr(tree,3));
            addDefaultImports(result);
            tree = tree.getChild(7);
            // The contents form a right-nested list in which child 0 is one member and child 1 is
            // the rest. The walk stops at an empty node or at any node that is not classContents.
            while (tree.getName().equals("<classContents>") && !tree.isEmpty()) {
                addMemberTo(result, tree.getChild(0));
                tree = tree.getChild(1);
            }
            return result;
        } else {
            throw new IllegalArgumentException("This should never happen; name is " + tree.getName());
        }
    }

    /**
     * Add the default import "import java.lang.*;" which are in every Java program
     * @param toAddTo The Module to add the default imports to
     */
    private void addDefaultImports(Module toAddTo) {
        // The keys of defaultValues are the primitive type names. Every TypeName is given them, so
        // they serve as the set of built-in types throughout this builder.
        TypeName toImport = new TypeName(toAddTo, defaultValues.keySet(), "java.lang");
        toImport.setIsImportedPackage();
        toImport.addModule("java");
        toImport.setName("lang");
        toAddTo.addImport(toImport, "import java.lang.*;");
    }

    /**
     * Handle a series of zero or more import statements, adding them to the provided Module
     * @param toAddTo The Module to add the imports to
     * @param tree The parse tree for the import statements
     */
    private void addImportsTo(Module toAddTo, Squirrel.ParseTree tree) {
        if (!tree.isEmpty()) {
            // A comment line before or between imports is skipped by moving on to child 1. Any
            // node that is neither a comment nor an import ends the walk without an error.
            if (tree.getChild(0).getName().equals("<commentedLine>")) {
                addImportsTo(toAddTo, tree.getChild(1));
            } else if (tree.getChild(0).toString().equals("import")) {
                // Child 2 holds the dotted import text and child 5 holds the remaining imports.
                toAddTo.addImport(makeImportType(toAddTo, tree.getChild(2)), makeImportString(tree));
                addImportsTo(toAddTo, tree.getChild(5));
            }
        }
    }

    /**
     * Build a TypeName from an import statement, which is always avaliable and fully qualified
     * @param toAddTo This parent of the TypeName
     * @param tree The parse tree to use, should be from an import statement
     * @return The built TypeName object
     */
    private TypeName makeImportType(Scope toAddTo, Squirrel.ParseTree tree) {
        if (!tree.getName().equals("<importText>")) {
            throw new IllegalArgumentException("tree: " + tree.getName() + " \"" + tree + "\"");
        }
        TypeName result = new TypeName(toAddTo, defaultValues.keySet(), tree.reconstructInput());
        ArrayList<String> importParts = new ArrayList<>();
        extractImportFrom(tree, importParts);
        // index of the inner-most class to import in importParts
        int nameIndex = importParts.size() - 1;
        // For a wildcard import such as "a.b.*", the parts are [a, b, *]. The name becomes "b" and
        // only "a" is added as a module. An import of "a.b.C" gives the name "C" with modules a
        // and b.
        if (importParts.get(nameIndex).equals("*")) {
            nameIndex--;
        }
        result.setName(importParts.get(nameIndex));
        for (int i = 0; i < nameIndex; i++) {
            result.addModule(importParts.get(i));
        }
        result.setIsImportedPackage();
        return result;
    }

    /**
     * Build the import name into parts which are appended to result
     * @param tree Parse tree to use
     * @param result The resulting import parts are appended to this
     */
    private void extractImportFrom(Squirrel.ParseTree tree, ArrayList<String> result) {
        // A leaf is the final segment. An inner node holds a segment at child 0 and, when it has
        // three children, the dot at child 1 and the rest of the name at child 2.
        if (tree.isLeaf()) {
            result.add(tree.reconstructInput().trim());
        } else {
            result.add(tree.getChild(0).reconstructInput().trim());
            if (tree.numChildren() == 3) {
                extractImportFrom(tree.getChild(2), result);
            }
        }
    }

    /**
     * Return the import declaration as String
     * @param importNode The parse tree to use
     * @return The import as Java code
     */
    private String makeImportString(Squirrel.ParseTree importNode) {
        StringBuilder result = new StringBuilder();
        // Only the first importChildren (4) children are joined. Child 5, the following imports,
        // is left out, so the string covers just this one statement.
        for (int i = 0; i < importChildren; i++) {
            result.append(importNode.getChild(i).reconstructInput());
        }
        return result.toString();
    }

    /**
     * Build a ClassMember and add it to toAddTo
     * @param toAddTo The Module this member is part of, used for scoping
     * @param tree The parse tree for the member
     */
    private void addMemberTo(Module toAddTo, Squirrel.ParseTree tree) {
        String memberType = tree.getName();
        if (memberType.equals("<memberVar>")) {
            Squirrel.ParseTree stateTree = tree.getChild(0);
            ArrayList<State> states = buildStates(toAddTo, stateTree);
            // A declaration such as "int a, b;" yields several States. When modifiers are present,
            // each of these States gets the same modifiers.
            boolean hasModifiers = stateTree.getChild(0).numChildren() > 0;
            for (State s : states) {
                s.setClass(toAddTo);
                if (hasModifiers) {
                    setProtection(stateTree.getChild(0).getChild(0), s);
                }
                toAddTo.addState(s);
            }
        } else if (memberType.equals("<constructor>")) {
            // A constructor is built with a null return type, which is how makeMethod tells a
            // constructor from a typed method.
            makeMethod(toAddTo, tree.getChild(3), tree.getChild(2), null, tree.getChild(0), tree.getChild(1), tree.getChild(5));
        } else if (memberType.equals("<method>")) {
            makeTypedMethod(toAddTo, tree.getChild(1), tree.getChild(0), tree.getChild(3));
        } else if (memberType.equals("<accessorMethod>")) {
            // An accessor method has no intended-function tree, so null is passed and makeMethod
            // skips the intended-function step.
            makeTypedMethod(toAddTo, tree.getChild(0), null, tree.getChild(3));
        } else if (memberType.equals("<commentedLine>")) {
            return;
        } else if (memberType.equals("<class>")) {
            // A nested class is built with this Module as its parent scope. The returned Module is
            // not added here, so any link to the parent comes only from the Module constructor.
            makeModule(toAddTo, tree);
        } else {
            throw new IllegalArgumentException(memberType + " unrecognized");
        }
    }

    /**
     * Build a TypeName from the parse tree
     * @param toAddTo The Scope that encloses the TypeName
     * @param tree The parse tree to use
     * @return The built TypeName
     */
    private TypeName makeTypeName(Scope toAddTo, Squirrel.ParseTree tree) {
        TypeName result = new TypeName(toAddTo, defaultValues.keySet(), tree.reconstructInput().trim());
        if (tree.getName().equals("<type>")) {
            // A lone child is rebuilt from that child. This replaces the TypeName made above from
            // the full text.
            if (tree.numChildren() == 1) { // class name without a package
                result = makeTypeName(toAddTo, tree.getChild(0));
            } else if (tree.numChildren() == 2) { // class name with an attached package
                result.setName(childStr(tree, 0));
            } else if (tree.numChildren() == 3) { // qualified type name, packages collected first
                ArrayList<String> packages = new ArrayList<>();
                // A qualified name such as "a.b.C" nests three-child nodes, so the loop gathers
                // "a" and then "b". The last node is built as the type, and the packages are then
                // added as modules in source order.
                while (tree.numChildren() == 3) {
                    packages.add(childStr(tree, 0));
                    tree = tree.getChild(2);
                }
                result = makeTypeName(toAddTo, tree);
                for (String p : packages) {
                    result.addModule(p);
                }
            } else {
                throw new IllegalArgumentException("This should never happen");
            }
        } else if (tree.getName().equals("<typeArray>")) {
            result.setName(childStr(tree, 0));
            result.setIsArray();
        } else if (tree.getName().equals("<genericType>")) {
            // Generic arguments are dropped. For example, "List<String>" becomes a TypeName for
            // "List" alone.
            return makeTypeName(toAddTo, tree.getChild(0));
        } else if (tree.getName().equals("<validVarName>")) {
            result.setName(tree.toString().trim());
        } else {
            throw new IllegalStateException("Unrecognized nameTree: " + tree.getName());
        }

        return result;
    }

    /**
     * Build a Method for a ClassMember and add it to toAddTo
     * This Method returns a specified Type
     * @param toAddTo The Module that contains the Method
     * @param headerTree The parse tree for the method header (modifiers, return type, name, params)
     * @param intendedFuncTree The parse tree for a (possible) user-intended function, or null
     * @param bodyTree The parse tree for the method body
     * @return The built Method
     */
    private Method makeTypedMethod(Module toAddTo, Squirrel.ParseTree headerTree, Squirrel.ParseTree intendedFuncTree, Squirrel.ParseTree bodyTree) {
        return makeMethod(toAddTo, headerTree.getChild(3), headerTree.getChild(2), headerTree.getChild(1), intendedFuncTree, headerTree.getChild(0), bodyTree);
    }

    /**
     * Build a Method for a ClassMember and add it to toAddTo
     * @param toAddTo The Module that contains the Method method
     * @param paramsTree The parse tree node for the parameter list
     * @param nameTree The parse tree node where this methods name is
     * @param returnTypeTree The parse tree node for the return type, or null if there is none
     * @param userIntendedFunction The parse tree node for a (possible) comment marking a user-intended function
     * @param modifiersTree The parse tree for any protection modifiers like public, private, protected, etc
     * @param bodyTree The parse tree node for the method body
     * @return The built Method
     */
    private Method makeMethod(Module toAddTo, Squirrel.ParseTree paramsTree, Squirrel.ParseTree nameTree, Squirrel.ParseTree returnTypeTree, Squirrel.ParseTree userIntendedFunction, Squirrel.ParseTree modifiersTree, Squirrel.ParseTree bodyTree) {
        String methodName = nameTree.toString().trim();
        TypeName returnType = returnTypeTree == null ? null : makeTypeName(toAddTo, returnTypeTree);
        Method result = new Method(toAddTo, nameTree.line(), methodName, returnType, findParams(toAddTo, paramsTree));
        // A missing tree and an empty tree both mean there is no intended-function comment.
        if (userIntendedFunction != null && !userIntendedFunction.isEmpty()) {
            result.setUserIntendedFunction(niftyParser.parse(userIntendedFunction.reconstructInput().trim()));
        }
        setProtection(modifiersTree, result);
        // The body is scoped under the Method itself, so parameters are in scope while the body is
        // built.
        result.setBody(buildScopedBlock(result, bodyTree));
        return result;
    }

    /**
     * Build a ScopedBlock that will be contained in a Method or something similar
     * @param container The Scope that contains the returned ScopedBlock; ideally a ScopedBlock or Method
     * @param bodyTree The parse tree node where this block of code starts
     * @return The built ScopeBlock
     */
    private ScopedBlock buildScopedBlock(Scope container, Squirrel.ParseTree bodyTree) {
        ScopedBlock result = new ScopedBlock(container, bodyTree.line());
        result.setContents(buildBlock(result, bodyTree));
        return result;
    }

    /**
     * Build a Block and all of its contents from the parse tree, adding it to toAddTo
     * @param container The Scope that encloses this code
     * @param block The parse tree node that should be built into Block
     * @return The beginning of a chain of Code blocks
     */
    private Block buildBlock(Scope container, Squirrel.ParseTree block) {
        if (block.isEmpty()) {
            return null;
        }
        // A braced block node has the statement at child 0 and the rest of the list at its last
        // child. A node without braces is itself a single statement with nothing after it.
        boolean hasBraces = block.getName().equals("<block>");
        Squirrel.ParseTree code = hasBraces ? block.getChild(0) : block;
        Code contents = null;
        Intended intendedFunc = null;
        String codeType = code.getName();
        if (codeType.equals("<intendedExpr>")) {
            // An intended-function comment only annotates the statement that follows it. It is
            // therefore an error when nothing can follow, either because there are no braces or
            // because there is only one child.
            if (!hasBraces || block.numChildren() == 1) {
                throw new IllegalArgumentException("An intended function must be followed by some code");
            } else {
                intendedFunc = niftyParser.parse(code.reconstructInput().trim());
            }
        } else if (!codeType.equals("<commentedLine>")) {
            contents = buildCode(container, code);
        }
        Block result = null;
        if (contents == null) {
            if (hasBraces) {
                // When the current statement produces no Code (a comment or an intended-function
                // line), the chain carries on from the next statement. That statement's first
                // block receives the intended function. If the comment is the final statement,
                // result is null here, and the call on it fails.
                result = getNextBlock(container, block);
                if (intendedFunc != null) {
                    result.first().setUserIntendedFunction(intendedFunc);
                }
            }
        } else {
            result = new Block(container, contents);
            addNextBlock(result, block);
        }
        return result;
    }

    /**
     * Build the next block after 'from' and return it
     * @param container The Scope this code is contained in
     * @param from Parse tree node to build the next block from
     * @return The next block, or null if there isn't one
     */
    private Block getNextBlock(Scope container, Squirrel.ParseTree from) {
        Squirrel.ParseTree lastChild = from.getChild(from.numChildren() - 1);
        // The chain ends when the node has only one child or when its last child is a semicolon.
        // Otherwise the last child is the next statement list.
        return (from.numChildren() == 1 || lastChild.getName().equals("<semi>")) ? null : buildBlock(container, lastChild);
    }

    /**
     * Build the next block after toAddTo and add it
     * @param toAddTo The block to add the next block after
     * @param from The parse tree node to build the next block from
     */
    private void addNextBlock(Block toAddTo, Squirrel.ParseTree from) {
        // The rest of the chain is scoped under this Block, so each statement's scope is nested in
        // the one before it.
        toAddTo.setRest(getNextBlock(toAddTo, from));
    }

    /**
     * Build a set of states from a declareVar tree
     * @param toAddTo The Scope that contains these states
     * @param stateTree The parse tree node to build from
     * @return A list of States built
     */
    private ArrayList<State> buildStates(Scope toAddTo, Squirrel.ParseTree stateTree) {
        ArrayList<State> result = new ArrayList<>();
        TypeName t = makeTypeName(toAddTo, stateTree.getChild(1));
        if (stateTree.getName().equals("<declareVar>")) {
            String stateName = childStr(stateTree, 2);
            // A declaration without an initializer uses the primitive's zero value. Any other type
            // gets the symbol null. For example, "int a, b;" gives two States, each with default
            // 0.
            Symbol defaultValue = getDefault(t.getName());
            result.add(new State(stateName, t, defaultValue));
            stateTree = stateTree.getChild(3);
            // Further names follow as a right-nested list: the comma at child 0, the name at child
            // 1, and the rest at child 2.
            while (!stateTree.isEmpty()) {
                String varName = childStr(stateTree, 1);
                result.add(new State(varName, t, defaultValue));
                stateTree = stateTree.getChild(2);
            }
        } else if (stateTree.getName().equals("<declareInitVar>")) {
            Squirrel.ParseTree toExecute = stateTree.getChild(2); // State to construct
            String varName = childStr(toExecute, 0);
            // An initialized declaration holds only one variable. Child 2 of the assignment node
            // is the initializer expression.
            CodeValue value = makeValue(toAddTo, toExecute.getChild(2));
            result.add(new SideEffectState(varName, t, value));
        } else {
            throw new IllegalArgumentException();
        }

        return result;
    }

    /**
     * Build the Code for an arbitrary code tree node
     * @param container the Scope that contains this code
     * @param code The parse tree to build from
     * @return The built code
     */
    private Code buildCode(Scope container, Squirrel.ParseTree code) {
        String codeType = code.getName();
        String codeString = code.reconstructInput().trim();
        if (codeType.equals("<ifStatement>")) {
            return buildIf(container, code);
        } else if (codeType.equals("<tryCatch>")) {
            // For try/catch, only the try body at child 2 is built. The catch parts produce no
            // Code.
            return buildBlock(container, code.getChild(2));
        } else if (codeType.equals("<whileLoop>")) {
            return buildWhile(container, code);
        } else if (codeType.equals("<forLoop>")) {
            return buildFor(container, code);
        } else if (codeType.equals("<forEachLoop>")) {
            return buildForEach(container, code);
        } else if (codeType.equals("<introduceVar>")) {
            return buildCode(container, code.getChild(0));
        } else if (codeType.equals("<declareInitVar>") || codeType.equals("<declareVar>")) {
            return new Vars(container, codeString, code.line(), buildStates(container, code));
        } else if (codeType.equals("<opAssignment>")) {
            CodeValue assignTo = makeValue(container, code.getChild(0));
            String update = childStr(code, 1);
            CodeValue value = makeValue(container, code.getChild(3));
            return new Updater(container, codeString, code.line(), assignTo, update, value);
        } else if (codeType.equals("<updateAssignment>")) {
            CodeValue toUpdate = null;
            String update = null;
            // When the variable is at child 1, the operator is a prefix, as in "++x". Otherwise it
            // is a postfix, as in "x++". Both forms become the same update by 1: "++" maps to "+"
            // and every other operator maps to "-".
            if (code.getChild(1).getName().equals("<validVar>") || code.getChild(1).getName().equals("<validVarName>")) {
                update = childStr(code, 0);
                toUpdate = makeValue(container, code.getChild(1));
            } else {
                toUpdate = makeValue(container, code.getChild(0));
                update = childStr(code, 1);
            }
            String plusMinus = update.equals("++") ? "+" : "-";
            CodeValue plusMinusExpr = new Symbol("1");
            return new Updater(container, codeString, code.line(), toUpdate, plusMinus, plusMinusExpr);
        } else if (codeType.equals("<assignment>")) {
            if (code.numChildren() == 1) {
                return buildCode(container, code.getChild(0));
            }
            CodeValue replace = makeValue(container, code.getChild(0));
            CodeValue replaceWith = makeValue(container, code.getChild(2));
            return new Replacer(container, codeString, code.line(), replace, replaceWith);
        } else if (codeType.equals("<loneFunction>") || codeType.equals("<basicFuncCall>")) {
            if (container == null) {
                throw new IllegalStateException("parent is null");
            }
            return buildCall(container, code);
        } else if (codeType.equals("<returnStatement>")) {
            CodeValue replaceWith = makeValue(container, code.getChild(1));
            // A return with a value is modelled as assigning that value to a variable named
            // "return".
            return new Replacer(container, codeString, code.line(), new Variable("return"), replaceWith);
        } else if (codeType.equals("<return>")) {
            return new ReturnNoArg(container, codeString, code.line());
        }

        throw new IllegalArgumentException("Type " + codeType + " is not supported");
    }

    /**
     * Return the String for the child node at index 'index'
     * @param parent The parent of the child
     * @param index The index of the child
     * @return The String for the parse tree node being referenced
     */
    private String childStr(Squirrel.ParseTree parent, int index) {
        return parent.getChild(index).reconstructInput().trim();
    }

    /**
     * Function to find the non-leaf child node of a create expression
     * Builds parts of a mathematical expression, I.E. (x + y)
     * @param container The Scope that contains the returned CodeValue
     * @param expr The parse tree to build off of
     * @return The built CodeValue for part of a mathematical expression
     */
    private CodeValue makeValue(Scope container, Squirrel.ParseTree expr) {
        if (debug) {
            System.out.println("makeValue: " + expr.getName());
        }
        String valueType = expr.getName();
        String actualContents = expr.reconstructInput().trim();
        if (valueType.equals("<constructorCall>")) {
            return makeConstructorCall(container, actualContents, expr);
        } else if (valueType.equals("<arrayValue>")) {
            CodeValue toIndex = makeValue(container, expr.getChild(0));
            ArrayList<CodeValue> indices = findIndices(container, expr.getChild(1));
            return new WrappedArrayElement(toIndex, indices, actualContents);
        } else if (valueType.equals("<funcCall>") || valueType.equals("<basicFuncCall>")) {
            return makeChainValue(container, expr);
        } else if (valueType.equals("<initList>")) {
            return new Symbol(actualContents);
        } else if (valueType.equals("<int>") || valueType.equals("<number>")) {
            return new Symbol(actualContents);
        } else if (valueType.equals("<float>")) {
            return new Symbol(actualContents);
        } else if (valueType.equals("<long>")) {
            return new Symbol(actualContents);
        } else if (valueType.equals("<string>")) {
            return new Symbol(actualContents);
        } else if (valueType.equals("<char>")) {
            return new Symbol(actualContents);
        } else if (valueType.equals("<validVarName>")) {
            // The words true and false parse as variable names, so they are turned back into
            // literal symbols here.
            if (actualContents.equals("true") || actualContents.equals("false")) {
                return new Symbol(actualContents);
            }
            return new Variable(actualContents);
        } else if (expr.numChildren() == 1) {
            return makeValue(container, expr.getChild(0));
        } else if (valueType.equals("<newObject>")) {
            return new Symbol(actualContents);
        } else if (valueType.equals("<add_value>") || valueType.equals("<mult_value>") || valueType.equals("<comparison>")) {
            return new WrappedInfixExpr(makeValue(container, expr.getChild(0)), childStr(expr, 1), makeValue(container, expr.getChild(2)), actualContents);
        } else if (valueType.equals("<boolExpr>") || valueType.equals("<andExpr>")) {
            // Boolean and/or nodes have the operator at child 2 and the operands at children 0 and
            // 4, which leaves room for padding nodes between them.
            return new WrappedInfixExpr(makeValue(container, expr.getChild(0)), childStr(expr, 2), makeValue(container, expr.getChild(4)), actualContents);
        } else if (valueType.equals("<unary_minus_value>")) {
            return new WrappedPrefixExpr(childStr(expr, 0), makeValue(container, expr.getChild(1)), actualContents);
        } else if (valueType.equals("<notExpr>")) {
            return new WrappedPrefixExpr(childStr(expr, 0), makeValue(container, expr.getChild(2)), actualContents);
        } else if (valueType.equals("<paren_value>")) {
            CodeValue insideValue = makeValue(container, expr.getChild(1));
            return new WrappedParenValue(insideValue, actualContents);
        } else if (valueType.equals("<boolValue>")) {
            CodeValue insideValue = makeValue(container, expr.getChild(2));
            return new WrappedParenValue(insideValue, actualContents);
        } else if (valueType.equals("<castValue>")) {
            // A cast keeps only the casted value. The target type is ignored here but used by
            // findType.
            return makeValue(container, expr.getChild(3));
        }

        throw new IllegalArgumentException(valueType + " not recognized");
    }

    /**
     * Build the indices for an array value, appending them to indices
     * @param container The Scope that contains these indices
     * @param indices The parse tree node to build off of
     * @return The array values for the indices
     */
    private ArrayList<CodeValue> findIndices(Scope container, Squirrel.ParseTree indices) {
        ArrayList<CodeValue> result = new ArrayList<>();
        // Each index is a right-nested node: the bracket at child 0, the index at child 1, and the
        // next index at child 3. For example, "a[i][j]" gives [i, j] in that order.
        while (!indices.isEmpty()) {
            result.add(makeValue(container, indices.getChild(1)));
            indices = indices.getChild(3);
        }
        return result;
    }

    /**
     * Find param list and return it
     * @param container The scope that contains the param list
     * @param paramsTree The paramsList parse tree node of this method
     * @return The list of parameters that this Method has
     */
    private LinkedList<Pair<String, TypeName>> findParams(Scope container, Squirrel.ParseTree paramsTree) {
        LinkedList<Pair<String, TypeName>> result = new LinkedList<>();
        if (!paramsTree.getName().equals("<paramsList>")) {
            throw new IllegalArgumentException("Wrong tree node");
        }
        paramsTree = paramsTree.getChild(1);
        // Each parameter node holds a type at child 0 and a name at child 1. Only a four-child
        // node has more parameters at child 3, so a three-child node ends the list.
        while (paramsTree != null && !paramsTree.isEmpty()) {
            result.add(new Pair<>(childStr(paramsTree, 1), makeTypeName(container, paramsTree.getChild(0))));
            paramsTree = paramsTree.numChildren() == 4 ? paramsTree.getChild(3) : null;
        }
        return result;
    }

    /**
     * Set the protection qualities of toSet
     * @param protectionTree The parse tree for the modifiers
     * @param toSet The object to set protections on
     */
    private void setProtection(Squirrel.ParseTree protectionTree, ClassMember toSet) {
        if (protectionTree.isLeaf()) {
            String protectionType = protectionTree.toString().trim();
            if (protectionType.equals("public")) {
                toSet.setPublic();
            } else if (protectionType.equals("protected")) {
                toSet.setProtected();
            } else if (protectionType.equals("private")) {
                toSet.setPrivate();
            } else if (protectionType.equals("static")) {
                toSet.setStatic();
            } else if (protectionType.equals("final")) {
                // TODO: Final is ignored, this is a problem
            } else {
                throw new IllegalArgumentException(protectionType + " is not supported yet");
            }
        } else if (protectionTree.getName().equals("<memberHeaders>")) {
            setProtection(protectionTree.getChild(0), toSet);
            // Modifiers nest to the right, with one modifier at child 0 and the rest at child 2.
            // Every modifier is applied to the same member, and an empty rest ends the recursion.
            if (!protectionTree.getChild(2).isEmpty()) {
                setProtection(protectionTree.getChild(2), toSet);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Build an if statement
     * @param container The Scope that contains this if statement
     * @param mainIf The parse tree node for the if statement
     * @return The built IfElse object
     */
    private Code buildIf(Scope container, Squirrel.ParseTree mainIf) {
        CodeValue ifCondition = makeValue(container, mainIf.getChild(2));
        ScopedBlock onTrue = buildScopedBlock(container, mainIf.getChild(5));
        Code onFalse = buildElse(container, mainIf.getChild(7));
        return new IfElse(container, mainIf.line(), ifCondition, onTrue, onFalse);
    }

    /**
     * Build an else statement
     * @param container The Scope that contains this else statement
     * @param elseBody The parse tree node for the else statement
     * @return The built Code for the else expression
     */
    private Code buildElse(Scope container, Squirrel.ParseTree elseBody) {
        if (elseBody.isEmpty()) {
            return null;
        } else if (elseBody.numChildren() == 2) {
            return buildIf(container, elseBody.getChild(1));
        } else {
            return buildScopedBlock(container, elseBody.getChild(2));
        }
    }

    /**
     * Build a while statement
     * @param container The Scope that contains the while loop
     * @param toBuild The parse tree to build from
     * @return The built WhileLoop object
     */
    private Code buildWhile(Scope container, Squirrel.ParseTree toBuild) {
        CodeValue condition = makeValue(container, toBuild.getChild(2));
        ScopedBlock body = buildScopedBlock(container, toBuild.getChild(5));
        return new WhileLoop(container, toBuild.line(), condition, body);
    }

    /**
     * Build a for loop from a parse tree
     * @param container The Scope that contains the for loop
     * @param forLoop The parse tree to build from
     * @return The built ForLoop object
     */
    private Code buildFor(Scope container, Squirrel.ParseTree forLoop) {
        Code initialize = buildCode(container, forLoop.getChild(2));
        // The loop is created first so that the condition, the update and the body are scoped
        // inside the loop's contents scope. That scope is where the initializer's variable is
        // visible.
        ForLoop loop = new ForLoop(container, forLoop.line(), initialize);
        loop.setContents(makeValue(loop.getContents(), forLoop.getChild(4)), buildCode(loop.getContents(), forLoop.getChild(6)), buildScopedBlock(loop.getContents(), forLoop.getChild(9)));
        return loop;
    }

    /**
     * Build a for each loop from a parse tree
     * @param container The Scope this loop is a part of
     * @param forLoop The parse tree to build from
     * @return The built ForEachLoop object
     */
    private Code buildForEach(Scope container, Squirrel.ParseTree forLoop) {
        Variable loopVar = new Variable(childStr(forLoop,5));
        ArrayList<Value> params = new ArrayList<>(1);
        params.add(loopVar);
        // The loop variable is declared with the symbolic value elementOf(collection). Child 5 is
        // the collection and child 3 is the element name.
        State loopState = new State(childStr(forLoop,3), makeTypeName(container, forLoop.getChild(2)), new SpecFunc("elementOf", params));
        ForEachLoop result = new ForEachLoop(container, forLoop.line(), loopState, loopVar);
        result.attachBody(buildScopedBlock(result, forLoop.getChild(8)));
        return result;
    }

    /**
     * Build the constructor for a class making a new Object as a CodeValue
     * @param container The Scope that contains this constructor call
     * @param actualContents The code for this constructor
     * @param expression The parse tree for this constructor
     * @return The constructor as a CodeValue
     */
    private CodeValue makeConstructorCall(Scope container, String actualContents, Squirrel.ParseTree expression) {
        ConstructorCall constructor = new ConstructorCall(container, actualContents, expression.line(), childStr(expression,2));
        addActualParams(constructor, expression.getChild(4));
        return constructor;
    }

    /**
     * Return true if constructing the chain for this expression is done
     * @param expression The parse tree node to check
     * @return Whether the chain is done being built
     */
    private boolean atChainEnd(Squirrel.ParseTree expression) {
        return !expression.getName().equals("<funcCall>") && !expression.getName().equals("<loneFunction>");
    }

    /**
     * Return the parse tree for the end of the chain
     * @param start The start of the parse tree
     * @return The parse tree of the chain's end
     */
    private Squirrel.ParseTree getChainEnd(Squirrel.ParseTree start) {
        while (!atChainEnd(start)) {
            if (debugChain) {
                System.out.printf("getChainEnd: %s[%d]\n", start.getName(), start.numChildren());
            }
            // A chain nests to the right, so its final link is reached by always following the
            // last child.
            start = start.getChild(start.numChildren() - 1);
        }
        if (debugChain) {
            System.out.println("getChainEnd: " + start.getName());
        }
        return start;
    }

    /**
     * Build a link in a chain that points to an array value and return it
     * @param container The Scope that contains this chain
     * @param chain The parse tree for this chain
     * @param prev The previous link in the chain
     * @return The built WrappedArrayEltChainable link
     */
    private WrappedArrayEltChainable buildArrayLink(Scope container, Squirrel.ParseTree chain, ScopeChainable prev) {
        CodeValue toIndex = makeValue(container, chain.getChild(0));
        ArrayList<CodeValue> indices = findIndices(container, chain.getChild(1));
        String actualContents = chain.reconstructInput().trim();
        return new WrappedArrayEltChainable(toIndex, indices, actualContents, prev);
    }

    /**
     * Build the scope chain, adding it to scope
     * @param scope The original scope that contains this chain
     * @param scopeChain The parse tree for the scope Chain
     * @return The ScopeChain object built, or ScopeChainStart if there isn't one at this location
     */
    private ScopeChainable buildScopeChain(Scope scope, Squirrel.ParseTree scopeChain) {
        if (scope == null) {
            throw new IllegalStateException("parent is null");
        }
        ScopeChainable result = new ScopeChainStart(scope);
        while (!atChainEnd(scopeChain)) {
            if (debugChain) {
                System.out.println("buildScopeChain: " + scopeChain.getName());
            }
            // Links are built from left to right, and each new link refers back to the one before
            // it. The returned value is the last link before the end, or ScopeChainStart when
            // there is no prefix.
            result = buildLink(scope, scopeChain.getChild(0), result);
            scopeChain = scopeChain.getChild(scopeChain.numChildren() - 1);
        }

        return result;
    }

    /**
     * Build each link in the CodeValue chain
     * @param container The Scope that contains this chain and CodeValue
     * @param callChain The parse tree node building from
     * @param prev The previous link in the chain
     * @return The built CodeValue for this call in the chain
     */
    private ScopeChainable buildLink(Scope container, Squirrel.ParseTree callChain, ScopeChainable prev) {
        if (callChain.getName().equals("<funcCallLink>")) {
            callChain = callChain.getChild(0);
        }
        if (callChain.getName().equals("<validVar>")) {
            callChain = callChain.getChild(0);
        }

        if (callChain.getName().equals("<basicFuncCall>")) {
            String toCall = childStr(callChain, 0);
            String actualContents = callChain.reconstructInput().trim();
            Call c = new Call(container, actualContents, callChain.line(), toCall, prev);
            addActualParams(c, callChain.getChild(1));
            // A call followed by brackets, as in "f()[0]", wraps the call as an array element that
            // shares the same previous link.
            if (!callChain.getChild(2).isEmpty()) { // Array after function call
                ArrayList<CodeValue> indices = findIndices(container, callChain.getChild(2));
                return new WrappedArrayEltChainable(c, indices, actualContents, prev);
            }
            return c;
        } else if (callChain.getName().equals("<arrayValue>")) {
            return buildArrayLink(container, callChain, prev);
        } else if (callChain.getName().equals("<validVarName>")) {
            String valueName = callChain.reconstructInput().trim();
            return new WrappedChainValue(new Variable(valueName), valueName, prev);
        }

        throw new IllegalArgumentException(callChain.getName() + " is wrong");
    }

    /**
     * Build a CodeValue that uses a ScopeChain
     * @param container The Scope that contains the CodeValue
     * @param parseTree The parse tree to build from
     * @return The built CodeValue
     */
    private CodeValue makeChainValue(Scope container, Squirrel.ParseTree parseTree) {
        if (debugChain) {
            System.out.println("makeChainValue: " + parseTree.getName());
        }
        Squirrel.ParseTree end = getChainEnd(parseTree);
        String endName = end.getName();
        if (debugChain) {
            System.out.println("endName: " + endName);
        }
        // When the chain ends in a call, the whole tree is built again by buildCallLink, which
        // builds the prefix, the call and any array index after it.
        if (end.getName().equals("<basicFuncCall>")) {
            return buildCallLink(container, parseTree);
        }
        if (end.getName().equals("<validVar>")) {
            end = end.getChild(0);
        }
        ScopeChainable prev = buildScopeChain(container, parseTree);
        if (end.getName().equals("<arrayValue>")) {
            return buildArrayLink(container, end, prev);
        } else if (end.getName().equals("<validVarName>")) {
            String valueName = end.reconstructInput().trim();
            return new WrappedChainValue(new Variable(valueName), valueName, prev);
        }

        throw new IllegalArgumentException(end.getName() + " is not legit!");
    }

    /**
     * Build a CodeValue from a call
     * @param container The Scope that contains the Code
     * @param parseTree The parse tree to build from
     * @return The built CodeValue
     */
    private Call buildCall(Scope container, Squirrel.ParseTree parseTree) {
        if (debugCall) {
            System.out.println("buildCall: " + parseTree.getName());
        }
        if (!parseTree.getName().equals("<loneFunction>") && !parseTree.getName().equals("<funcCall>") && !parseTree.getName().equals("<basicFuncCall>")) {
            throw new IllegalArgumentException("Mismatched node type: " + parseTree.getName());
        }
        Squirrel.ParseTree end = getChainEnd(parseTree);
        String actualContents = end.reconstructInput().trim();
        Call c = new Call(container, actualContents, end.line(), childStr(end,0), buildScopeChain(container, parseTree));
        addActualParams(c, end.getChild(1));
        return c;
    }

    private CodeValue buildCallLink(Scope container, Squirrel.ParseTree parseTree) {
        if (debugInitCall) {
            System.out.println("buildCall: " + parseTree.getName());
        }
        Call c = buildCall(container, parseTree);

        Squirrel.ParseTree end = getChainEnd(parseTree);
        if (!end.getChild(2).isEmpty()) { // array value after call
            ArrayList<CodeValue> indices = findIndices(container, end.getChild(2));
            String actualContents = end.reconstructInput().trim();
            return new WrappedArrayEltChainable(c, indices, actualContents, new ScopeChainStart(container));
        }

        return c;
    }

    /**
     * Add parameters to a Call
     * @param toAddTo The Call to add parameters to
     * @param actualParams The parse tree for the parameters
     */
    private void addActualParams(Call toAddTo, Squirrel.ParseTree actualParams) {
        if (actualParams.numChildren() == 3) {
            actualParams = actualParams.getChild(1);
            // Arguments nest as one argument at child 0, a comma at child 1 and the rest at child
            // 2. The last argument is added after the loop, so a call with n arguments makes n
            // addParam calls in order.
            while (actualParams.numChildren() == 3 && childStr(actualParams,1).equals(",")) {
                addParam(toAddTo, findArg(actualParams));
                actualParams = actualParams.getChild(2);
            }
            addParam(toAddTo, findArg(actualParams));
        }
    }

    /**
     * Move through extra levels until an argsList node is reached
     * @param argsList The start of the parse tree to search for the argsList
     * @return The child node of an argsList node
     */
    private Squirrel.ParseTree findArg(Squirrel.ParseTree argsList) {
        if (debug) {
            System.out.println("findArg: " + argsList.getName());
        }
        if (argsList.getName().equals("<argsList>")) {
            return argsList.getChild(0);
        }

        return argsList;
    }

    /**
     * Helper function, adds a parameter to Call
     * @param toAddTo The Call to add the parameter to
     * @param parseTree The parse tree for the parameter
     */
    private void addParam(Call toAddTo, Squirrel.ParseTree parseTree) {
        // Both the value and its type are resolved in the Call's parent scope rather than in the
        // Call itself.
        toAddTo.addParam(makeValue(toAddTo.getParent(), parseTree), findType(toAddTo.getParent(), parseTree));
    }

    /**
     * Return the Type of the arg expression pointed by 'args'
     * @param container The Scope that contains the type
     * @param args The parse tree to get the type from
     * @return The TypeName of this expression
     */
    private TypeName findType(Scope container, Squirrel.ParseTree args) {
        String nodeName = args.getName();
        Set<String> typeNames = defaultValues.keySet();
        String actualContents = args.reconstructInput().trim();
        if (nodeName.equals("<constructorCall>")) {
            return new TypeName(container, typeNames, childStr(args,2));
        } else if (nodeName.equals("<arrayValue>")) {
            // The type of an array element comes from the declared State of the array variable.
            // That variable must therefore be in scope.
            return container.getStateFor(args.getChild(0).reconstructInput().trim()).type().elementType();
        } else if (nodeName.equals("<funcCall>") || nodeName.equals("<basicFuncCall>")) { // TODO: Change this to work properly!
            return new TypeName(container, typeNames, "Object");
        } else if (nodeName.equals("<int>")) {
            return new TypeName(container, typeNames, "int");
        } else if (nodeName.equals("<long>")) {
            return new TypeName(container, typeNames, "long");
        }else if (nodeName.equals("<float>")) {
            // Every float literal is typed as double.
            return new TypeName(container, typeNames, "double"); // TODO: account for other float sizes
        } else if (nodeName.equals("<string>")) {
            return new TypeName(container, typeNames, "String");
        } else if (nodeName.equals("<char>")) {
            return new TypeName(container, typeNames, "char");
        } else if (nodeName.equals("<validVarName>")) {
            if (actualContents.equals("true") || actualContents.equals("false")) {
                return new TypeName(container, typeNames, "boolean");
            } else if (actualContents.equals("this")) {
                return new KnownClass(container.getClosestModule());
            } else {
                if (container.stateInScope(actualContents)) {
                    return container.getStateFor(actualContents).type();
                } else {
                    // TODO: Take the generics of the containing class if nothing is found
                    return new TypeName(container, typeNames, "Object");
                }
            }
        } else if (args.numChildren() == 1) {
            return findType(container, args.getChild(0));
        } else if (nodeName.equals("<newObject>")) {
            // Child 2 of a new-object node is the class name, and that name becomes the type.
            return new TypeName(container, typeNames, childStr(args,2));
        } else if (nodeName.equals("<add_value>") || nodeName.equals("<mult_value>")) {
            return findType(container, args.getChild(0)); // TODO: Make sure types match
        } else if (nodeName.equals("<unary_minus_value>")) {
            return findType(container, args.getChild(1));
        } else if (nodeName.equals("<paren_value>")) {
            return findType(container, args.getChild(1));
        } else if (nodeName.equals("<castValue>")) {
            // Only a cast whose type node has two children is handled, and the cast type is read
            // from that node's child 0.
            if (args.getChild(1).numChildren() == 2) {
                String castTarget = args.getChild(1).getChild(0).reconstructInput();
                return new TypeName(container, typeNames, castTarget);
            }
            throw new UnsupportedOperationException("Can't handle complex cast types");
        }

        throw new IllegalArgumentException(nodeName + " not recognized");
    }

    /**
     * Build a Module from a JavaParser parse tree
     * Prints the contents of the module to stdout
     * @param args args[0] is the file name to be processed
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Include the filename to be processed on the command line");
            System.exit(1);
        }

        // The first argument is the only one that is read. Any further arguments are ignored.
        File infile = new File (args[0]);

        JavaParser myParser = new JavaParser();
        Squirrel.ParseTree parseTree = myParser.parse(infile);
        // The class is built into a fresh global Module, so the java.lang default import and the
        // class members are attached to a Module under it.
        Module globals = GlobalScopeBuilder.buildTopLevel();
        Module top = new AnnotatedCodeBuilder().makeModule(globals, parseTree);
        System.out.println("Module:");
        System.out.println(new ToJavaString(top));
    }
}
