/*
 * Builds a grammar for intended functions, specification functions and value expressions on one
 * Squirrel engine, parses text against it and turns the parse tree into Intended, Value or
 * SpecFunc objects. The constructor registers every rule and token. Each public parse method then
 * sets the start symbol it needs before parsing, so the methods can be called in any order on the
 * same Parser. The private build methods walk the tree by recursive descent on node names and
 * child positions, so any change to a grammar rule's layout must be matched in the method that
 * reads that node. main parses whole files and prints each result.
 */
package nifty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;

import squirrel.Squirrel;

public class Parser {

    /**
     * Holds the whole grammar and is shared by every public method; its start symbol persists
     * between calls, which is why each method sets it first.
     */
    private Squirrel parser = new Squirrel();

    /**
     * Set only through debug() and never cleared; parse() alone reads it.
     */
    private boolean debug;

    public void debug() {
        debug = true;
    }

    /**
     * parse() wraps any input that does not already begin with START_IF in these delimiters.
     */
    public static final String START_IF = "/*[";
    public static final String END_IF = "]*/";

    public static final String START_SF = "/*";
    public static final String END_SF = "*/";

    public static final String START_SF_DEF = "`";
    public static final String END_SF_DEF = "`";

    public Intended parse(String toParse) {
        if (!toParse.startsWith(START_IF)) {
            toParse = START_IF + toParse + END_IF;
        }
        // Reset on every call because parseValue and parseSpecFunc switch the engine to other
        // start symbols.
        parser.setStartSymbol("<start>");

        if (debug) {
            // Turned on before parsing so the trace covers this parse.
            parser.showParsing();
        }
        Squirrel.ParseTree parseTree = parser.parse(toParse);
        if (debug) {
            System.out.println(parseTree);
            System.out.println("Input: '" + toParse + "'");
        }

        return buildIntended(parseTree);
    }

    /**
     * Input is parsed as is, with no delimiters added; "a b" gives a PhraseValue of two terms,
     * while a single term comes back unwrapped.
     */
    public Value parseValue(String phrase) {
        parser.setStartSymbol("<phraseValue>");
        Squirrel.ParseTree parseTree = parser.parse(phrase);
        return buildValue(parseTree);
    }

    public SpecFunc parseSpecFunc(String sf) {
        if (!sf.startsWith(START_SF)) {
            sf = START_SF + sf + END_SF;
        }

        // values can also be spec funcs, so fall back to parsing a plain value
        parser.setStartSymbol("<specification_function>");
        Squirrel.ParseTree parseTree = parser.parse(sf);
        if (parseTree.isError()) {
            parser.setStartSymbol("<value>");
            parseTree = parser.parse(sf);
        }
        return buildDefinedSpecFunc(parseTree);
    }

    /**
     * Returns the same fixed text whatever happened, since no parse state is consulted.
     */
    public String getErrorMsg() {
        return "DUNNO BUT IT MESSED UP";
    }


    /**
     * Rules may name symbols that are registered further down, for example <sp>; nearly every
     * token ends in an optional <sp>, so whitespace is absorbed after a token rather than before
     * it.
     */
    public Parser() {

        // A specification function is accepted here, but buildIntended rejects it and points the
        // caller to parseSpecFunc.
        parser.addRule("<start>", new String[]{"<specification_function>"}, new String[]{"<intended_function>"});

        // The definition form has 6 children and the bare declaration has 4; buildDefinedSpecFunc
        // tells them apart by that count.
        parser.addRule("<specification_function>",
                new String[]{"start_sf", "<word>", "<parameters>", "<equal>", "<sf_def>", "end_sf"},
                new String[]{"start_sf", "<word>", "<parameters>", "end_sf"});

        parser.addRule("<sf_def>", new String[][]{{"`", "[<sf_def_str>]", "`"}});
        // The body is optional, so "``" gives an empty definition. A backquote cannot occur inside
        // it, because <sf_def_char> excludes that character.
        parser.addToken("<sf_def_str>", new String[][]{{"<sf_def_char>", "[<sf_def_str>]"}});
        parser.addCharClass("<not_def_char>", '`');
        parser.addTokenStr("<sf_def_char>", "!<not_def_char> <any>");

        // The list is optional, so "f()" gives an empty parameter list in buildParams.
        parser.addRuleStr("<parameters>", "<lpar> [<params>] <rpar>");

        parser.addRuleStr("<params>", "<param> <comma> <params>", "<param>");
        // A parameter is either a range such as "1...n" or an ordinary value; buildIndex handles
        // both.
        parser.addRuleStr("<param>", "<indexRange>", "<generalValue>");

        // Values written side by side form one phrase; buildValue flattens this right-recursive
        // chain into a PhraseValue.
        parser.addRuleStr("<phraseValue>", "<generalValue> [<phraseValue>]");
        // Precedence rises level by level from || through &&, !, comparison, + and - up to * and
        // /. Each level is right-recursive, so "a - b - c" builds InfixExpr(a, -, b - c).
        parser.addRuleStr("<generalValue>", "<orCond>");
        parser.addRuleStr("<orCond>", "<andCond> <oror> <orCond>", "<andCond>");
        parser.addRuleStr("<andCond>", "<notCond> <andand> <andCond>", "<notCond>");
        // The leading !<neq> keeps "!=" from being read as a not operator followed by "=".
        parser.addRuleStr("<notCond>", "!<neq> <not> <comparison>", "<comparison>");
        // A comparison takes exactly two operands and does not chain.
        parser.addRuleStr("<comparison>", "<innerValue> <compare> <innerValue>", "<innerValue>");
        parser.addRuleStr("<innerValue>", "<addValue>");
        parser.addRuleStr("<addValue>", "<multValue> <addOp> <addValue>", "<multValue>");
        parser.addRuleStr("<multValue>", "<unaryValue> <multOp> <multValue>", "<unaryValue>");
        // The sign or concat operator is optional; buildPrefixValue checks whether child 0 is
        // empty.
        parser.addRuleStr("<unaryValue>", "[<addOp>] <functionValue>");

        // function calling chains
        parser.addRuleStr("<functionValue>", "<parenValue> <period> <functionValue>",
                "<parenValue>");

        // A parenthesised phrase becomes a ParenExpr, so the parentheses are kept in the built
        // value.
        parser.addRuleStr("<parenValue>", "<lpar> <phraseValue> <rpar>", "<value>");

        // The call form and the array form are listed before the bare name; buildValue tells them
        // apart by the name of child 1.
        parser.addRuleStr("<value>", "<number>", "<newObject>",
                "<varName> <parameters>",
                "<varName> <arrayDimensions>",
                "<varName>",
                "<string>", "<stringAlt>");

        // A run of alphanumeric characters, with optional trailing whitespace that buildValue
        // trims off.
        parser.addToken("<varName>",
                new String[]{"<alphanumeric>", "<varName>"},
                new String[]{"<alphanumeric>", "[<sp>]"});

        // The first form creates an array with dimensions; the second calls a constructor with
        // optional generic arguments. buildNewObjectValue keeps either form as plain text.
        parser.addRule("<newObject>",
                new String[]{"new", "<sp>", "<varName>", "<arrayDimensions>"},
                new String[]{"new", "<sp>", "<varName>", "[<generic>]", "<parameters>"});

        // Reuses the less and more tokens that comparisons also use.
        parser.addRule("<generic>",
                new String[][]{{"less", "<genericList>", "more"}});

        parser.addRuleStr("<genericList>",
                "<typeVar> <comma> <genericList>", "<typeVar>");

        parser.addRuleStr("<typeVar>",
                "<varName> <extends> <varName>", "<varName>");

        // Each bracket holds a range or a value, followed by optional further brackets;
        // buildIndices walks the 4-child nodes.
        parser.addRule("<arrayDimensions>",
                new String[]{"lbrac", "<indexRange>", "rbrac", "[<arrayDimensions>]"},
                new String[]{"lbrac", "<generalValue>", "rbrac", "[<arrayDimensions>]"});

        parser.addRule("<indexRange>", new String[][]{{"<generalValue>", "<rangeOp>", "<generalValue>"}});

        parser.addRule("<intended_function>", new String[][]{{"start_if", "<intended>", "end_if", "[<sp>]"}});

        parser.addRule("<intended>", new String[]{"<branch>"}, new String[]{"<simple_intended>"});


        // Implications separated by "|" form an else-chain; buildBranch nests each remaining part
        // as the else of the one before it.
        parser.addRule("<branch>",
                new String[]{"<implication>", "<alt>", "<branch>"},
                new String[]{"<implication>"});
        parser.addRule("<simple_intended>", new String[]{"<assignment>"}, new String[]{"<identity>"});

        parser.addRuleStr("<implication>",
                "<phraseValue> <implies> <simple_intended>");

        // <equal> accepts both "=" and "==", so "a = b" is a comparison.
        parser.addRule("<compare>",
                new String[]{"leq"}, new String[]{"geq"},
                new String[]{"less"}, new String[]{"more"},
                new String[]{"<equal>"}, new String[]{"<neq>"});

        // The nested <assigned> form pairs targets and values around ":=", for example "a, b := 1,
        // 2"; findValuePairs reads it.
        parser.addRuleStr("<assignment>", "<functionValue> <assigned> <phraseValue>");

        parser.addRuleStr("<assigned>",
                "<comma> <functionValue> <assigned> <phraseValue> <comma>",
                "<assign>");

        // Any run of newlines, tabs and spaces.
        parser.addRule("<sp>",
                new String[]{"\n", "[<sp>]"},
                new String[]{"\t", "[<sp>]"},
                new String[]{" ", "[<sp>]"});

        parser.addTokenStr("<extends>", "extends [<sp>]");

        parser.addToken("start_if",
                new String[][]{{START_IF, "[<sp>]"}});

        parser.addToken("end_if",
                new String[][]{{END_IF}});

        parser.addToken("start_sf",
                new String[][]{{START_SF, "[<sp>]"}});

        parser.addToken("end_sf",
                new String[][]{{END_SF}});

        parser.addToken("<qmark>",
                new String[][]{{"?", "[<sp>]"}});

        parser.addToken("<colon>",
                new String[][]{{":", "[<sp>]"}});

        parser.addToken("<concat>",
                new String[][]{{"++", "[<sp>]"}});

        parser.addToken("<uncat>",
                new String[][]{{"--", "[<sp>]"}});

        parser.addToken("divide",
                new String[][]{{"/", "[<sp>]"}});

        parser.addToken("minus",
                new String[][]{{"-", "[<sp>]"}});

        parser.addToken("plus",
                new String[][]{{"+", "[<sp>]"}});

        parser.addToken("times",
                new String[][]{{"*", "[<sp>]"}});

        parser.addToken("lbrac",
                new String[][]{{"[", "[<sp>]"}});

        parser.addToken("rbrac",
                new String[][]{{"]", "[<sp>]"}});

        parser.addToken("<comma>",
                new String[][]{{",", "[<sp>]"}});

        parser.addToken("true",
                new String[][]{{"TRUE", "[<sp>]"}});

        // Both "=>" and "->" mean implication.
        parser.addToken("<implies>",
                new String[]{"=>", "[<sp>]"}, new String[]{"->", "[<sp>]"});

        parser.addToken("less",
                new String[][]{{"<", "[<sp>]"}});

        parser.addToken("more",
                new String[][]{{">", "[<sp>]"}});

        parser.addToken("<equal>",
                new String[]{"==", "[<sp>]"}, new String[]{"=", "[<sp>]"});

        // "!=" is built from the "!" character class followed by "=".
        parser.addTokenStr("<neq>", "<notChar> = [<sp>]");

        parser.addToken("leq",
                new String[][]{{"<=", "[<sp>]"}});

        parser.addToken("geq",
                new String[][]{{">=", "[<sp>]"}});

        // The word forms "or", "and" and "not" need at least one whitespace character after them,
        // unlike their symbol forms.
        parser.addToken("<oror>",
                new String[]{"||", "[<sp>]"}, new String[]{"or", "<sp>"});

        // A single "|" separates branches, while "||" is the or operator.
        parser.addToken("<alt>",
                new String[][]{{"|", "[<sp>]"}});


        parser.addCharClass("<ampersand>", '&');

        parser.addToken("<andand>",
                new String[]{"<ampersand>", "<ampersand>", "[<sp>]"}, new String[]{"and", "<sp>"});

        parser.addCharClass("<notChar>", '!');

        parser.addToken("<not>",
                new String[]{"<notChar>", "[<sp>]"}, new String[]{"not", "<sp>"});

        parser.addToken("<assign>",
                new String[][]{{":=", "[<sp>]"}});

        parser.addToken("<lpar>",
                new String[][]{{"(", "[<sp>]"}});

        parser.addToken("<rpar>",
                new String[][]{{")", "[<sp>]"}});

        // Unlike most tokens it takes no trailing whitespace, because it joins digits in numbers
        // and links in call chains.
        parser.addToken("<period>",
                new String[][]{{"."}});

        parser.addToken("<identity>",
                new String[][]{{"I", "[<sp>]"}});

        parser.addToken("<rangeOp>",
                new String[][]{{"...", "[<sp>]"}});

        // "++" and "--" are listed before "+" and "-".
        parser.addToken("<multOp>", new String[]{"times"}, new String[]{"divide"});
        parser.addToken("<addOp>",
                new String[]{"<concat>"}, new String[]{"<uncat>"},
                new String[]{"plus"}, new String[]{"minus"});

        // Only alphabetic characters, so specification function names cannot contain digits.
        parser.addToken("<word>",
                new String[]{"<alpha>", "<word>"}, new String[]{"<alpha>", "[<sp>]"});

        // The integer part is optional, so ".5" is accepted as a number.
        parser.addToken("<number>",
                new String[]{"[<digits>]", "<period>", "<digits>"}, new String[]{"<digits>"});

        parser.addToken("<digits>",
                new String[]{"<digit>", "<digits>"}, new String[]{"<digit>", "[<sp>]"});

        // Double-quoted text with no escapes; the characters between the quotes are optional, so
        // "" is allowed.
        parser.addToken("<string>",
                new String[][]{{"<quote>", "[<stringChars>]", "<quote>", "[<sp>]"}});
        parser.addToken("<stringChars>",
                new String[][]{{"<notQuote>", "[<stringChars>]"}});
        parser.addCharClass("<quote>", '"');
        parser.addTokenStr("<notQuote>", "!<quote> <any>");

        // Single-quoted strings; unlike <string>, this form takes no trailing whitespace.
        parser.addToken("<stringAlt>",
                new String[][]{{"<quoteAlt>", "[<stringAltChars>]", "<quoteAlt>"}});
        parser.addToken("<stringAltChars>",
                new String[][]{{"<notQuoteAlt>", "[<stringAltChars>]"}});
        parser.addCharClass("<quoteAlt>", '\'');
        parser.addTokenStr("<notQuoteAlt>", "!<quoteAlt> <any>");


        // Runs only after every symbol is registered, because rules refer to symbols that are
        // defined later.
        parser.checkGrammar();
    }


    /**
     * Unwraps single-child wrapper nodes until it reaches an assignment, identity or branch node.
     */
    private Intended buildIntended(Squirrel.ParseTree parseTree) {
        String name = parseTree.getName();
        if (name.equals("<start>")) {
            return buildIntended(parseTree.getChild(0));
        } else if (name.equals("<specification_function>")) {
            throw new IllegalArgumentException("Try parseSpecFunc() instead");
        } else if (name.equals("<intended_function>")) {
            // Child 0 is start_if and child 2 is end_if, so child 1 holds the body.
            return buildIntended(parseTree.getChild(1));
        } else if (name.equals("<simple_intended>")) {
            return buildAssign(parseTree.getChild(0));
        } else if (name.equals("<intended>")) {
            return buildIntended(parseTree.getChild(0));
        } else if (name.equals("<assignment>") || name.equals("<identity>")) {
            return buildAssign(parseTree);
        } else if (name.equals("<branch>") || name.equals("<implication>")) {
            return buildBranch(parseTree);
        } else {
            throw new IllegalArgumentException(parseTree + "");
        }
    }

    // assigned		::=		<comma> <functionValue> <assigned> <phraseValue> <comma>

    private void findValuePairs(LinkedList<Value> vars, LinkedList<Value> values,
                                Squirrel.ParseTree var, Squirrel.ParseTree assigned,
                                Squirrel.ParseTree phrase) {
        vars.addLast(buildValue(var));
        // nested assignments list their values in reverse order
        values.addFirst(buildValue(phrase));

        // Only the nested comma form has 5 children; a plain <assign> ends the recursion.
        if (assigned.numChildren() == 5) {
            findValuePairs(vars, values, assigned.getChild(1),
                    assigned.getChild(2), assigned.getChild(3));
        }
    }

    /**
     * Dispatches on the node name; any name not matched, such as a number or a string, becomes a
     * Symbol of its trimmed text.
     */
    private Value buildValue(Squirrel.ParseTree parseTree) {
        String name = parseTree.getName();
        if (name.equals("<innerValue>") || name.equals("<generalValue>")) {
            return buildValue(parseTree.getChild(0));
        } else if (name.equals("<ternary_value>")) {
            return new TernaryValue(buildValue(parseTree.getChild(0)),
                    buildValue(parseTree.getChild(2)), buildValue(parseTree.getChild(4)));
        } else if (name.equals("<value>")) {
            // A single child is a number, new-object, plain name or string; two children mean a
            // call or an array access.
            if (parseTree.numChildren() == 1) {
                return buildValue(parseTree.getChild(0));
            } else {
                if (parseTree.getChild(1).getName().equals("<parameters>")) {
                    return buildSpecFunc(parseTree);
                } else if (parseTree.getChild(1).getName().equals("<arrayDimensions>")) {
                    return buildArrayValue(parseTree);
                }
                throw new IllegalArgumentException("Where am I?");
            }
        } else if (name.equals("<parenValue>")) {
            if (parseTree.numChildren() == 1) {
                return buildValue(parseTree.getChild(0));
            } else {
                return new ParenExpr(buildValue(parseTree.getChild(1)));
            }
        } else if (name.equals("<functionValue>")) {
            // For example "a.b(1).c" yields [a, b(1), c], which is handed to ChainValue.make.
            ArrayList<Value> chain = new ArrayList<>();

            while (parseTree.numChildren() == 3) {
                chain.add(buildValue(parseTree.getChild(0)));
                parseTree = parseTree.getChild(2);
            }
            chain.add(buildValue(parseTree));

            return ChainValue.make(chain);
        } else if (name.equals("<notCond>") && parseTree.numChildren() == 1) {
            return buildValue(parseTree.getChild(0));
        } else if (name.equals("<unaryValue>") || name.equals("<notCond>")) { // prefix op
            return buildPrefixValue(parseTree);
        } else if (name.equals("<addValue>") ||
                name.equals("<multValue>") ||
                name.equals("<orCond>") ||
                name.equals("<andCond>") ||
                name.equals("<comparison>")
        ) {
            return buildInfixValue(parseTree);
        } else if (name.equals("<newObject>")) {
            return buildNewObjectValue(parseTree);
        } else if (name.equals("<varName>")) {
            // The trim removes the whitespace that <varName> absorbed.
            return new Variable(parseTree.reconstructInput().trim());
        } else if (name.equals("<phraseValue>")) {
            // Child 1 is the optional tail; when it is empty, the single term is returned without
            // a PhraseValue around it.
            if (parseTree.getChild(1).isEmpty()) {
                return buildValue(parseTree.getChild(0));
            } else {
                PhraseValue pv = new PhraseValue();
                while (!parseTree.isEmpty()) {
                    pv.addTerm(buildValue(parseTree.getChild(0)));
                    parseTree = parseTree.getChild(1);
                }
                return pv;
            }
        } else {
            return new Symbol(parseTree.reconstructInput().trim());
        }
    }

    private Value buildPrefixValue(Squirrel.ParseTree parseTree) {
        Value v = buildValue(parseTree.getChild(1));
        // With no operator, the operand is returned unchanged; "-x" becomes PrefixExpr("-", x).
        if (!parseTree.getChild(0).isEmpty()) {
            String op = parseTree.getChild(0).reconstructInput().trim();
            v = new PrefixExpr(op, v);
        }
        return v;
    }


    private Value buildInfixValue(Squirrel.ParseTree parseTree) {
        if (parseTree.numChildren() == 1) {
            return buildValue(parseTree.getChild(0));
        } else if (parseTree.numChildren() == 3) {
            // The operator text is trimmed of the whitespace its token absorbed.
            String op = parseTree.getChild(1).reconstructInput().trim();

            return new InfixExpr(buildValue(parseTree.getChild(0)),
                    op, buildValue(parseTree.getChild(2)));
        } else {
            throw new IllegalArgumentException("I'm confused");
        }
    }

    /**
     * Used for calls inside values: child 0 is the name and child 1 is the <parameters> node.
     */
    private SpecFunc buildSpecFunc(Squirrel.ParseTree parseTree) {
        String funcName = parseTree.getChild(0).toString().trim();
        ArrayList<Value> params = buildParams(parseTree.getChild(1));
        return new SpecFunc(funcName, params);
    }

    private SpecFunc buildDefinedSpecFunc(Squirrel.ParseTree parseTree) {
        // This is reached only when both the spec-function parse and the value fallback in
        // parseSpecFunc failed.
        if (parseTree.isError()) {
            throw new IllegalArgumentException(parseTree + "");
        }

        SpecFunc specFunc;
        // Only the definition form has more than 4 children; child 1 is the <word> name, child 2
        // the parameters and child 4 the <sf_def>.
        if (parseTree.numChildren() > 4) {
            String funcName = parseTree.getChild(1).toString().trim();
            ArrayList<Value> params = buildParams(parseTree.getChild(2));

            // text between the backquotes of <sf_def>
            String def = parseTree
                    .getChild(4)
                    .getChild(1)
                    .reconstructInput();
            specFunc = new DefinedSpecFunc(funcName, params, def);

        } else {
            String funcName = parseTree.getChild(1).toString().trim();
            ArrayList<Value> params = buildParams(parseTree.getChild(2));
            specFunc = new SpecFunc(funcName, params);

        }
        return specFunc;
    }

    /**
     * Child 1 of <parameters> is the optional list. Each 3-child <params> node contributes its
     * first param, and the last node holds only one. For example "(a, b...c)" gives [a, Range(b,
     * c)].
     */
    private ArrayList<Value> buildParams(Squirrel.ParseTree parseTree) {
        ArrayList<Value> params = new ArrayList<>();
        // Something like: lpar params rpar / lpar rpar

        if (!parseTree.getChild(1).isEmpty()) { // Have parameters!
            Squirrel.ParseTree paramsBuilding = parseTree.getChild(1);

            while (paramsBuilding.getName().equals("<params>")
                    && paramsBuilding.numChildren() == 3) {
                params.add(buildIndex(paramsBuilding.getChild(0)));
                paramsBuilding = paramsBuilding.getChild(2);
            }
            // Handle final param
            if (paramsBuilding.getName().equals("<params>")) {
                paramsBuilding = paramsBuilding.getChild(0);
            }
            params.add(buildIndex(paramsBuilding));
        }
        return params;
    }

    /**
     * Targets and values are paired in order. If two targets are equal Values, the later value
     * replaces the earlier one in the map, which keeps the first one's position.
     */
    private Assignment buildAssign(Squirrel.ParseTree parseTree) {
        if (parseTree.getName().equals("<identity>")) {
            return new Identity();
        }
        LinkedList<Value> vars = new LinkedList<>(),
                values = new LinkedList<>();
        findValuePairs(vars, values, parseTree.getChild(0), parseTree.getChild(1), parseTree.getChild(2));
        Map<Value, Value> assign = new LinkedHashMap<>();
        Iterator<Value> varIterator = vars.iterator(), valueIterator = values.iterator();
        while (varIterator.hasNext()) {
            assign.put(varIterator.next(), valueIterator.next());
        }
        return new Assignment(assign);
    }

    /**
     * "p => x := 1 | q => I" becomes Branch(p, x := 1, Branch(q, I, null)); a final implication
     * has a null else.
     */
    private Branch buildBranch(Squirrel.ParseTree parseTree) {
        if (parseTree.getName().equals("<branch>")) {
            if (parseTree.numChildren() == 3) {
                return buildImply(parseTree.getChild(0),
                        buildBranch(parseTree.getChild(2)));
            } else if (parseTree.numChildren() == 1) {
                return buildBranch(parseTree.getChild(0));
            } else throw new IllegalArgumentException("This should never happen!");
        } else if (parseTree.getName().equals("<implication>")) {
            return buildImply(parseTree, null);
        } else {
            throw new IllegalArgumentException(parseTree.getName() + " unrecognized");
        }
    }

    /**
     * Child 0 is the condition, child 1 the implies token and child 2 the simple intended
     * function.
     */
    private Branch buildImply(Squirrel.ParseTree parseTree, Branch elseBranch) {
        Assignment simpleIntended = buildAssign(parseTree.getChild(2));
        Value ifTest = buildValue(parseTree.getChild(0));
        return new Branch(ifTest, simpleIntended, elseBranch);
    }

    /**
     * For example "a[i][j...k]" gives ArrayElement(a, [i, Range(j, k)]).
     */
    private Value buildArrayValue(Squirrel.ParseTree parseTree) {
        Value arrayValueName = buildValue(parseTree.getChild(0));
        ArrayList<Value> indices = buildIndices(parseTree.getChild(1));
        return new ArrayElement(arrayValueName, indices);
    }

    private ArrayList<Value> buildIndices(Squirrel.ParseTree parseTree) {
        ArrayList<Value> indexValues = new ArrayList<>();
        // A dimension node with 4 children is bracket, index, bracket, tail; once the tail has no
        // further dimension, the loop stops.
        while (parseTree.numChildren() == 4) {
            indexValues.add(buildIndex(parseTree.getChild(1)));
            parseTree = parseTree.getChild(3);
        }
        return indexValues;
    }

    /**
     * Unwraps <param>; an <indexRange> becomes a Range from child 0 to child 2, and anything else
     * is an ordinary value.
     */
    private Value buildIndex(Squirrel.ParseTree child) {
        if (child.getName().equals("<param>")) {
            return buildIndex(child.getChild(0));
        } else if (child.getName().equals("<indexRange>")) {
            Value start = buildValue(child.getChild(0));
            Value end = buildValue(child.getChild(2));
            return new Range(start, end);
        } else {
            return buildValue(child);
        }
    }

    /**
     * The whole expression, such as "new Foo<T>(x)", is kept as one Symbol and not split into
     * parts.
     */
    private Value buildNewObjectValue(Squirrel.ParseTree parseTree) {
        return new Symbol(parseTree.reconstructInput().trim());
    }

    /**
     * Arguments are handled in order, so "-showall" enables debug output only for files listed
     * after it. A missing file throws from the Scanner and stops the run.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Usage: java Parser [-showall] file1...");
            System.exit(1);
        }

        Parser parser = new Parser();
        for (String fname : args) {
            if (fname.equals("-showall")) {
                parser.debug();
            } else {
                File file = new File(fname);
                Scanner sc = new Scanner(file);
                StringBuilder sb = new StringBuilder();
                // Lines are joined with their line breaks, so tokens on separate lines stay apart.
                while (sc.hasNextLine()) {
                    sb.append(sc.nextLine()).append('\n');
                }
                sc.close();

                Intended intended = parser.parse(sb.toString());
                System.out.println("Parse tree:");
                System.out.println(intended.toParseTree());
                System.out.println("Intended function:");
                System.out.println(intended);
            }
        }

    }

}
