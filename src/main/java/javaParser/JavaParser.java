/*
 * Turns Java source into a Squirrel parse tree by building a Java grammar into one shared Squirrel
 * instance. The constructor adds the start rule, then the groups of rules and tokens through the
 * private helpers, then the assignment rules. Only after all of that does it check the grammar, so
 * a name may be used before the helper that defines it runs. Each rule lists its alternatives as
 * arrays of element names, and a name in square brackets is optional. Both parse overloads hand
 * their input to the shared instance and end the process on an IOException.
 */
package javaParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import squirrel.Squirrel;

/**
 * The class used to parse Java files into Java syntax parse trees.  </p>
 * A given JavaParser is used to call <code>javaParser.parse(filename)</code> or 
 * <code>javaParser.parse(inputStream)</code>.  
 */
public class JavaParser {
	
	/**
	 * Creates a new JavaParser object.  This constructs a 
	 * <code>Squirrel</code> object, and then uses it 
	 * to generate a parser for Java code internally.    
	 */
	public JavaParser(){
		// parser is the only instance state, and every helper below adds to it, so it must exist
		// before any of them run.
		parser = new Squirrel();
		// The input is exactly one class, which a package line and imports may precede, e.g.
		// `package a; import b.C; public class D {}`.
		parser.addRule("<start>", new String[][] {
				{"[<package>]", "[<import>]", "<class>"}
		});
		
		addTopLevelConstructs();
		addValueConstructs();
		
		// <declareInitVar>, added here, already names <assignment>, which is added only further
		// down in this constructor.
		addVarDeclarations();
		addCommentRules();
		addMethodConstructs();
		
		addConditionalConstructs();	
		addSyntaxTokens();
		
		// The target is a <thisValue>, so `a[i] = 0` fits as well as `x = y + 1`, where x is the
		// target and y + 1 the <add_value>.
		parser.addRule("<assignment>", 
				new String[] {"<thisValue>", "<equals>", "<add_value>"},
				new String[] {"<opAssignment>"}, 
				new String[] {"<updateAssignment>"}
		);
		
		// `count += 2` is <validVar> count, <op> +, <equals> =, then <add_value> 2; <op> holds
		// only + - * and /.
		parser.addRule("<opAssignment>", new String[][] {
				{"<validVar>", "<op>", "<equals>", "<add_value>"}
		});
		
		// Covers i++, i--, ++i and --i, both as statements and as the update part of <forLoop>.
		parser.addRule("<updateAssignment>", 
				new String[] {"<validVar>", "++"},
				new String[] {"<validVar>", "--"},
				new String[] {"++", "<validVar>"},
				new String[] {"--", "<validVar>"}
		);
		
		
		// debug is static and is read only here, so it must be set before construction to affect
		// this instance.
		if(debug){
			parser.showParsing();
		}
		
		// This runs once every rule and token is registered, since rules refer to each other
		// across the helper methods.
		parser.checkGrammar();
	}
		
	private void addValueConstructs(){
		addValueRules();
		addValueTokens();
	}

	private void addValueRules(){
		parser.addRule("<var>", 
				new String[]{"<alphanumeric>", "<var>"}, 
				new String[]{"<alphanumeric>", "[<wsp>]"}
		);
		
		parser.addRule("<thisValue>", new String[][] {
				{"<castValue>"}
		});		
		
		// `(int) x * 2` takes the cast branch: <lpar>, <type> int, <rpar>, then all of x * 2 as
		// one <add_value>.
		parser.addRule("<castValue>", 
				new String[] {"<lpar>", "<type>", "<rpar>", "<add_value>"}, 
				new String[] {"<value>"}		
		);
		
		// <funcCall> and <arrayValue> both start with a <validVarName>, and both are listed before
		// the bare name.
		parser.addRule("<value>", 
				new String[] {"<initList>"},
				new String[] {"<newObject>"},
				new String[] {"<funcCall>"}, 
				new String[] {"<arrayValue>"}, 
				new String[] {"<number>"}, 
				new String[] {"<validVarName>"}, 
				new String[] {"<string>"}, 
				new String[] {"<char>"}
		);
		
		parser.addRule("<genericType>", new String[][] {
				{"<validVarName>", "<generic>"}
		});
		
		parser.addRule("<generic>", new String[][] {
				{"<lessThan>", "<genericList>", "<greaterThan>"}
		});
		
		// `Map<K, List<V>>` yields <typeVar> K, a comma, then a nested <genericType> List<V>.
		parser.addRule("<genericList>", 
				new String[] {"<genericType>", "<comma>", "<genericList>"},
				new String[] {"<genericType>"},
				new String[] {"<typeVar>", "<comma>", "<genericList>"},
				new String[] {"<typeVar>"}
		);
		
		parser.addRule("<typeVar>", 
				new String[] {"<validVarName>", "<extends>", "<type>"},
				new String[] {"<validVarName>"}	
		);
		
		parser.addRule("<constructorCall>", new String[][] {
				{	"new", "[<wsp>]",
					"<validVarName>", //the type being constructed
					"[<generic>]", //may or may not include generic
					"<args>" //passing parameters in, if applicable
				}
		});
		
		// `new int[]{1, 2}` matches the second alternative and `new int[3]` the third, because
		// <arrayDimensions> leaves the size optional.
		parser.addRule("<newObject>", 
			new String[] {	//normal constructor, may include generic
				"<constructorCall>"},
			new String[] {	//new array with an initializer list
				"new", "[<wsp>]", 
				"<arrayDeclaration>", 
				"<initList>"},
			new String[] {	//new array without an initializer list
				"new", "[<wsp>]", 
				"<arrayDeclaration>"}
		);
		
		parser.addRuleStr("<initList>", 
				"<lbrace> [<initItems>] <rbrace>");
		
		parser.addRuleStr("<initItems>", 
				"<boolExpr> <comma> <initItems>",
				"<boolExpr>");
		
		parser.addRule("<arrayValue>", new String[][] {
				{"<validVarName>", "<arrayDimensions>"}
		});
		
		parser.addRule("<arrayDeclaration>", new String[][] {
				{"<validVarName>", "<arrayDimensions>"}
		});
		
		// An argument list may be indexed directly, as in `get(i)[0]`.
		parser.addRuleStr("<basicFuncCall>", 
			"<validVarName> <args> [<arrayDimensions>]");
		
		parser.addRuleStr("<funcCallLink>", 
			"<basicFuncCall>", 
			"<validVar>");
		
		// Chains recurse to the right: `a.b().c` is link a, period, then link b(), period, and the
		// final <validVar> c.
		parser.addRuleStr("<funcCall>", 
			"<funcCallLink> <period> <funcCall>",
			"<funcCallLink> <period> <validVar>",
			"<basicFuncCall>");
		
		// As a statement a chain must end in a call: `obj.run();` matches but `obj.field;` does
		// not.
		parser.addRuleStr("<loneFunction>", 
			"<funcCallLink> <period> <loneFunction>",
			"<basicFuncCall>");
		
		parser.addRule("<validVar>", 
			new String[]{"<arrayValue>"}, 
			new String[]{"<validVarName>"}
		);
		
		// `()` matches only the second alternative, because <argsList> needs at least one value.
		parser.addRule("<args>", 
				new String[] {"<lpar>", "<argsList>", "<rpar>"},
				new String[] {"<lpar>", "<rpar>"}
		);
		
		parser.addRule("<argsList>", 
				new String[] {"<add_value>", "<comma>", "<argsList>"}, 
				new String[] {"<add_value>"}		
		);
		
		// Parentheses enclose a whole <boolExpr>, so `(a && b)` can serve as an operand inside
		// arithmetic.
		parser.addRule("<paren_value>", 
				new String[] {"<thisValue>"}, 
				new String[] {"<lpar>", "<boolExpr>", "<rpar>"}
		);
		
		parser.addRule("<unary_minus_value>", 
				new String[] {"<neg>", "<paren_value>"}, 
				new String[] {"<paren_value>"}
		);
		
		// Unary minus binds tightest, then * and /, then + and - in <add_value>. Both binary rules
		// recurse on the right, so `a - b - c` nests `b - c` under the first minus.
		parser.addRule("<mult_value>", 
				new String[] {"<unary_minus_value>", "<mult_op>", "<mult_value>"},
				new String[] {"<unary_minus_value>"}
		);
		
		parser.addRule("<add_value>", 
				new String[] {"<mult_value>", "<combine_op>", "<add_value>"},
				new String[] {"<mult_value>"}
		);
				
		// `java.util.List` is read as names joined by literal dots, ending with the last name and
		// optional whitespace.
		parser.addRule("<type>", 
				new String[] {"<typeArray>"}, 
				new String[] {"<genericType>"}, 
				new String[] {"<validVarName>", ".", "<type>"},
				new String[] {"<validVarName>", "[<wsp>]"}
		);
		
		parser.addRule("<typeArray>", new String[][] {
				{"<validVarName>", "<arrayDimensions>"}
		});
		
		// Each bracket pair recurses, so `[i][j]` gives two levels and `[]` leaves the size out.
		parser.addRule("<arrayDimensions>", new String[][] {
				{"<lbrack>", "[<add_value>]", "<rbrack>", "[<arrayDimensions>]"}
		});
	}
	
	private void addValueTokens(){
		
		parser.addToken("<lessThan>", new String[][] {
				{"<", "[<wsp>]"}
		});
		parser.addToken("<greaterThan>", new String[][] {
				{">", "[<wsp>]"}
		});
		
		parser.addToken("<op>", 
				new String[]{"<combine_op>"}, 
				new String[]{"<mult_op>"}
		);
		
		parser.addToken("<combine_op>", 
				new String[]{"+", "[<wsp>]"},
				new String[]{"-", "[<wsp>]"}
		);
		
		parser.addToken("<mult_op>",
				new String[]{"*", "[<wsp>]"},
				new String[]{"/", "[<wsp>]"}
		);
		
		// The name grows one <alphaUnder> character at a time, and whitespace after the last
		// character ends it.
		parser.addToken("<validVarName>", 
				new String[]{"<alphaUnder>", "<validVarName>"},
				new String[]{"<alphaUnder>", "[<wsp>]"}
		);
		parser.addToken("<neg>", new String[][] {
				{"-", "[<wsp>]"}
		});
		// <float> and <long> come before <int>, whose digits are a prefix of both.
		parser.addRule("<number>", 
				new String[]{"<float>"},
				new String[]{"<long>"},
				new String[]{"<int>"}
		);
		
		// The two forms allow a missing fraction or a missing integer part: `3.` and `.5` both
		// match, and `3.14` fits the first.
		parser.addToken("<float>", 
				new String[]{"[<neg>]", "<digits>", "<period>", "[<digits>]"},
				new String[]{"[<neg>]", "[<digits>]", "<period>", "<digits>"}
		);
		
		parser.addTokenStr("<long>", 
				"[<neg>] <digits> L"
		);
		
		parser.addToken("<int>", new String[][] {
				{"[<neg>]", "<digits>"}
		});
		
		parser.addToken("<digits>", 
				new String[]{"<digit>","<digits>"},
				new String[]{"<digit>", "[<wsp>]"}
		);
		
		// The optional backslash admits escapes: `'\n'` is quote, backslash, n, quote, with
		// exactly one character before the closing quote.
		parser.addToken("<char>", new String[][] {
				{"<sQuote>","[\\]", "<notSQuote>", "<sQuote>"}
		});
		
		parser.addCharClass("<sQuote>", '\'');
		
		parser.addTokenStr("<notSQuote>", 
			"!<sQuote> <any>");
		
		parser.addToken("<string>", new String[][] {
				{"<quote>","[<stringChars>]", "<quote>", "[<wsp>]"}
		});
		
		parser.addToken("<stringChars>", new String[][] {
				{"<notQuote>","[<stringChars>]"}	
		});	
		
		parser.addCharClass("<quote>", '"');
		
		parser.addTokenStr("<notQuote>", 
			"!<quote> <any>");
		
		parser.addCharClass("<underscore>", '_');
		
		// Name characters are the alphanumerics together with the underscore.
		parser.addCharUnion("<alphaUnder>", "<alphanumeric>", "<underscore>");
	}
	
	/**
	 * Adds the parsing for top level items supported at the 
	 * start of the code.  This includes imports, package declaration,
	 * and the class body itself (recursively) 
	 */
	private void addTopLevelConstructs(){		
		// The second alternative lets `//` lines appear before or between imports.
		parser.addRule("<import>", 
				new String[] {"import", "<wsp>", "<importText>", "<semi>", "[<wsp>]", "[<import>]"},
				new String[] {"<commentedLine>", "[<import>]"}
		);
		
		// `java.util.*` is element java, dot, element util, dot, then the star.
		parser.addRule("<importText>", 
				new String[] {"<importElement>", ".", "<importText>"}, 
				new String[] {"*"},
				new String[] {"<importElement>"}
		);
		
		parser.addToken("<importElement>", new String[][] {
				{"<alphanumeric>", "[<importElement>]"}
		});
		
		parser.addRule("<package>", new String[][] {
				{"package", "<wsp>", "<type>", "<semi>"}
		});
		
		// <protection> is required here, so a class with no access modifier does not match, nested
		// or top level.
		parser.addRule("<class>", new String[][] {
				{	"<protection>", 
					"class", "<wsp>",
					"<validVarName>",
					"[<generic>]",
					"[<inheritance>]",
					"<lbrace>",
					"[<classContents>]",
					"<rbrace>"
					
					}
		});
		
		// `extends A implements B, C` takes the first alternative, and `implements B` on its own
		// takes the second.
		parser.addRule("<inheritance>", 
				new String[] {"<extends>", "<type>", "[<implementList>]"},
				new String[] {"<implementList>"}
		);
		
		parser.addRule("<implementList>", new String[][] {
				{"<implements>", "<type>", "[<impTypeList>]"}
		});
		
		parser.addRule("<impTypeList>", new String[][] {
				{"<comma>", "<type>", "[<impTypeList>]"}
		});
		
		parser.addRule("<classContents>", new String[][] {
				{"<classElement>", "[<classContents>]"}
		});
		
		parser.addRule("<classElement>", 
				new String[] {"<memberVar>"},	//member variable
				new String[] {"<constructor>"},
				new String[] {"<method>"},
				new String[] {"<accessorMethod>"},	//accessor method
				new String[] {"<class>"},			//nested class				
				new String[] {"<commentedLine>"}
		);
		

		// Protection is optional and there is no return type, so a name followed directly by
		// parameters marks a constructor.
		parser.addRule("<constructor>", new String[][] {
				{	"[<intendedExpr>]", //optional intended comment before the constructor
					"[<protection>]", 
					"<validVarName>",
					"<paramsList>", 
					"<lbrace>", 
					"[<block>]", 
					"<rbrace>"}
		});
	}
	
	private void addVarDeclarations(){
		
		parser.addRule("<memberVar>", new String[][] {
				{"<introduceVar>", "<semi>"}
		});
				
		// `int x = 1, y = 2` continues through <stringAssign>, while `int a, b` continues through
		// <stringDeclare>.
		parser.addRule("<introduceVar>", 
				new String[] {"<declareInitVar>"},
				new String[] {"<declareVar>"}
		);
		
		parser.addRule("<declareVar>", new String[][] {
				{	"[<memberHeaders>]", //a list of protection and static headers
					"<type>", "<validVarName>", "[<stringDeclare>]"}
		});
		
		parser.addRule("<stringDeclare>", new String[][] {
				{"<comma>", "<validVarName>", "[<stringDeclare>]"}
		});
		
		parser.addRule("<declareInitVar>", new String[][] {
				{	"[<memberHeaders>]",
					"<type>", "<assignment>", "[<stringAssign>]"
				}
		});
		
		parser.addRuleStr("<stringAssign>", 
			"<comma> <assignment> [<stringAssign>]");
	}
	
	private void addCommentRules(){

		parser.addToken("<openIntended>", new String[][] {
				{"<slash>", "<star>", "<lbrack>"}
		});
		parser.addToken("<closeIntended>", new String[][] {
				{"<rbrack>", "<star>", "<slash>"}
		});
		
		parser.addTokenStr("<anythingButCloseIntended>", 
			"!<closeIntended> <any>");
		
		parser.addRule("<intendedExpr>", new String[][] {
				{"<openIntended>", "<intendedText>", "<closeIntended>"}
		});
		
		// The text runs up to the first closing marker, so intended comments cannot nest.
		parser.addToken("<intendedText>", new String[][] {
				{"<anythingButCloseIntended>", "[<intendedText>]"}
		});
		
		// A line feed must end the line, so a `//` line at the very end of the input without one
		// does not match.
		parser.addRuleStr("<commentedLine>", 
				"// [<commentedText>] <newline> [<wsp>]");
		
		parser.addTokenStr("<commentedText>", 
				"!<newline> <any> [<commentedText>]");
		
		parser.addCharClass("<newline>", (char)10);
	}
	
	private void addMethodConstructs(){
		// The body is a single return of a <thisValue>, such as `public int getX(){ return x; }`.
		parser.addRule("<accessorMethod>", new String[][] {
				{"<methodInit>", "<lbrace>", "<accessReturn>", "<rbrace>"}
		});
		
		parser.addRule("<accessReturn>", new String[][] {
				{"<return>", "<thisValue>","<semi>"}
		});
		
		parser.addRule("<accessedVariable>", new String[][] {
				{"<validVar>"}
		});
		
		parser.addRule("<method>", new String[][] {
				{	"[<intendedExpr>]", //optional intended comment before the method
					"<methodInit>", 
					"<lbrace>", 
					"[<block>]", 
					"<rbrace>"}
		});
		
		// At least one header (protection, abstract, static or final) must come before the return
		// type.
		parser.addRule("<methodInit>", new String[][] {
				{	"<memberHeaders>", 
					"<type>", 
					"<validVarName>",
					"<paramsList>"}
		});
		
		// A throws clause may follow the closing parenthesis, e.g. `() throws IOException, X`.
		parser.addRule("<paramsList>", new String[][] {
				{	"<lpar>", 
					"[<params>]",
					"<rpar>",
					"[<throwList>]"}
		});
		
		parser.addRule("<params>", 
				new String[] {"<type>", "<validVarName>", "<comma>", "<params>"}, 
				new String[] {"<type>", "<validVarName>"}		
		);
		
		parser.addRuleStr("<throwList>", 
			"throws [<wsp>] <exceptionList>");

		parser.addRuleStr("<exceptionList>", 
			"<validVarName> <comma> <exceptionList>",
			"<validVarName>"
		);
		
		parser.addRule("<returnStatement>", 
			new String[] {"<return>", "<boolExpr>"},
			new String[] {"<return>"}
		);
		
		
		// Statements chain through optional right recursion, one statement per level, so the block
		// forms a right-nested list.
		parser.addRule("<block>", 
				new String[] {"<commentedLine>", "[<block>]"}, 
				new String[] {"<tryCatch>", "[<block>]"},
				new String[] {"<whileLoop>", "[<block>]"},
				new String[] {"<forEachLoop>", "[<block>]"},
				new String[] {"<forLoop>", "[<block>]"},
				new String[] {"<intendedExpr>", "[<block>]"},
				
				//a return statement ends the block
				new String[] {"<returnStatement>", "<semi>"},
				
				new String[] {"<ifStatement>", "[<block>]"},
				new String[] {"<introduceVar>", "<semi>", "[<block>]"},
				new String[] {"<assignment>", "<semi>", "[<block>]"},
				new String[] {"<loneFunction>", "<semi>", "[<block>]"}
		);
	}
	
	
	private void addConditionalConstructs(){
		addConditionalRules();
		addConditionalTokens();
	}

	private void addConditionalRules(){
		parser.addRule("<whileLoop>", new String[][] {
				{"<while>", "<lpar>", "<boolExpr>", "<rpar>", "<lbrace>", "[<block>]", "<rbrace>"}
		});
		
		// Only one declaration and one assignment fit, so `for(int i = 0; i < n; i++)` matches and
		// `for(;;)` does not.
		parser.addRule("<forLoop>", new String[][] {
				{"<for>", "<lpar>", "<declareInitVar>", "<semi>", 
							"<boolExpr>", "<semi>", "<assignment>",
						"<rpar>",
					"<lbrace>", "[<block>]", "<rbrace>"}
		});
		
		// `for(String s : names)` reads type String, name s, then a single <value> after the
		// colon.
		parser.addRule("<forEachLoop>", new String[][] {
				{"<for>", "<lpar>", "<type>", "<validVarName>", "<colon>", "<value>",
						"<rpar>",
					"<lbrace>", "[<block>]", "<rbrace>"}
		});
		
		parser.addRule("<ifStatement>", new String[][] {
				{"<if>", "<lpar>", "<boolExpr>", "<rpar>", "<lbrace>", "[<block>]", "<rbrace>",
					"[<elseClause>]"
				}
		});
		
		// `else if` recurses into <ifStatement>, so chains of any length fit, and every branch
		// requires braces.
		parser.addRule("<elseClause>", 
				new String[] {"<else>", "<ifStatement>"}, 
				new String[] {"<else>", "<lbrace>", "[<block>]", "<rbrace>"}
		);
		
		// Both bodies need a non-empty <block>, and at least one catch must follow the try.
		parser.addRule("<tryCatch>", new String[][] {
				{"<try>", "<lbrace>", "<block>", "<rbrace>", "<catchList>"}
		});
		
		parser.addRule("<catchList>", new String[][] {
				{"<catch>", "<lpar>", "<declareVar>", "<rpar>", "<lbrace>", "<block>", "<rbrace>", "[<catchList>]"}
		});
		
		// From loosest to tightest: || here, && in <andExpr>, ! in <notExpr>, then one comparison
		// of two arithmetic values.
		parser.addRule("<boolExpr>", 
			new String[] {"<andExpr>", "[<wsp>]", "<or>", "[<wsp>]", "<boolExpr>"}, //could be an "or" or a single next term
			new String[] {"<andExpr>"}
		);
		
		parser.addRule("<andExpr>",
			new String[] {"<notExpr>", "[<wsp>]", "<and>", "[<wsp>]", "<andExpr>"}, 
			new String[] {"<notExpr>"}
		);
		
		// `!done` is <not> followed by the comparison done, so ! covers a single comparison only.
		parser.addRuleStr("<notExpr>", 
			"<not> [<wsp>] <comparison>", //this may be a "not" statement
			"<comparison>" //this could be a single term, not connected by an "and" or "or"
		);
		
		// `i < n` is <add_value> i, <compare> <, <add_value> n; with no operator the value stands
		// alone.
		parser.addRule("<comparison>", 
			new String[] {"<add_value>", "<compare>", "<add_value>"},
			new String[] {"<add_value>"}
		);	
	}

	private void addConditionalTokens(){
		parser.addCharClass("<andChar>", '&');
		
		parser.addTokenStr("<and>",
			"<andChar> <andChar> [<wsp>]"
		);
		
		parser.addToken("<or>", new String[][] {
				{"||", "[<wsp>]"}
		});

		parser.addCharClass("<notChar>", '!');
		
		parser.addToken("<not>", new String[][] {
				{"<notChar>", "[<wsp>]"}
		});
		
		parser.addToken("<try>", new String[][] {
				{"try", "[<wsp>]"}
		});
		parser.addToken("<catch>", new String[][] {
				{"catch", "[<wsp>]"}
		});
		
		parser.addToken("<if>", new String[][] {
				{"if", "[<wsp>]"}
		});
		
		parser.addToken("<else>", new String[][] {
				{"else", "[<wsp>]"}
		});
		parser.addToken("<while>", new String[][] {
				{"while", "[<wsp>]"}
		});
		
		parser.addToken("<for>", new String[][] {
				{"for", "[<wsp>]"}
		});
		
		// <= and >= are listed ahead of < and >, which are their first characters.
		parser.addToken("<compare>", 
				new String[]{"<=", "[<wsp>]"},
				new String[]{"<", "[<wsp>]"},
				new String[]{">=", "[<wsp>]"},
				new String[]{">", "[<wsp>]"},
				new String[]{"==", "[<wsp>]"},
				new String[]{"<instanceof>"},
				new String[]{"<notEq>", "[<wsp>]"}
		);
	}

	private void addSyntaxTokens(){
		parser.addCharClass("<exclam>", '!');
		
		// No space may come between ! and =.
		parser.addTokenStr("<notEq>", 
			"<exclam> =");
		
		parser.addTokenStr("<instanceof>",
			"instanceof [<wsp>]");
		
		parser.addToken("<slash>", new String[][] {
				{"/", "[<wsp>]"}
		});
		
		parser.addToken("<star>", new String[][] {
				{"*", "[<wsp>]"}
		});
		
		parser.addToken("<lbrack>", new String[][] {
				{"[", "[<wsp>]"}
		});
		
		parser.addToken("<rbrack>", new String[][] {
				{"]", "[<wsp>]"}
		});

		parser.addToken("<semi>", new String[][] {
				{";", "[<wsp>]"}
		});
		
		parser.addToken("<colon>", new String[][] {
				{":", "[<wsp>]"}
		});
		
		parser.addToken("<return>", new String[][] {
				{"return", "[<wsp>]"}
		});

		parser.addToken("<lbrace>", new String[][] {
				{"{", "[<wsp>]"}
		});
		
		parser.addToken("<rbrace>", new String[][] {
				{"}", "[<wsp>]"}
		});

		parser.addToken("<equals>", new String[][] {
				{"=", "[<wsp>]"}
		});
		
		parser.addToken("<comma>", new String[][] {
				{",", "[<wsp>]"}
		});
		
		// <period> takes no trailing whitespace, unlike the other punctuation tokens.
		parser.addToken("<period>", new String[][] {
				{"."}
		});
		
		parser.addToken("<lpar>", new String[][] {
				{"(", "[<wsp>]"}
		});
		
		parser.addToken("<rpar>", new String[][] {
				{")", "[<wsp>]"}
		});
		
		parser.addToken("<protection>", 
				new String[] {"public", "[<wsp>]"},
				new String[] {"protected", "[<wsp>]"},
				new String[] {"private", "[<wsp>]"}
		);
		
		parser.addToken("<extends>", new String[][] {
				{"extends", "[<wsp>]"}
		});
		
		parser.addToken("<implements>", new String[][] {
				{"implements", "[<wsp>]"}
		});
		
		// Headers repeat in any order, e.g. `public static final`.
		parser.addRule("<memberHeaders>", new String[][] {
				{"<memberHeader>", "[<wsp>]", "[<memberHeaders>]"}
		});
		
		parser.addToken("<memberHeader>", 
				new String[] {"<protection>"},
				new String[] {"abstract", "[<wsp>]"},
				new String[] {"static", "[<wsp>]"},
				new String[] {"final", "[<wsp>]"}
		);
		
		// One or more spaces, line feeds or tabs. Every element that ends in [<wsp>] relies on
		// this token.
		parser.addToken("<wsp>", 
				new String[]{" ", "[<wsp>]"},
				new String[]{"\n", "[<wsp>]"},
				new String[]{"\t", "[<wsp>]"}
		);
	}
	
	/**
	 * On an IOException this prints the error and ends the process with status 1 rather than
	 * returning or throwing.
	 */
	public Squirrel.ParseTree parse(File sourceFile){
		Squirrel.ParseTree tree = null;
		try {
			tree = parser.parse(sourceFile);
		} catch (IOException e) {
			System.out.println("IOException!  Exiting...");
			System.out.println(e.toString());
			// The process ends with status 1 instead of returning, so a caller never receives a
			// tree from a failed read.
			System.exit(1);
		}
		return tree;
	}
	
	/**
	 * Same handling as the File overload: an IOException ends the process with status 1.
	 */
	public Squirrel.ParseTree parse(InputStream inputStream){

		Squirrel.ParseTree tree = null;
		try {
			tree = parser.parse(inputStream);
		} catch (IOException e) {
			System.out.println("IOException!  Exiting...");
			System.out.println(e.toString());
			System.exit(1);
		}
		return tree;
	}
	
	private static boolean debug = false;
	/**
	 * This single grammar instance is shared by both parse overloads.
	 */
	private Squirrel parser;
	
	//------------------------------------------------------------------------
	public static void main(String[] args){
		String srcFileName = null;
		if(args.length == 0){
			System.out.println("Usage: java javaParser.JavaParser [-debug] file.java");
			System.exit(1);
		}
		
		//with a single argument it is the file; otherwise the second argument is the file and debug output is enabled
		if(args.length == 1){
			srcFileName = args[0];
		}
		else{
			// args[0] is never read, so any first argument turns debug on, and arguments after the
			// second are ignored.
			srcFileName = args[1];
			debug = true;
		}
		
		File srcFile = new File(srcFileName);
		
		// The parser is built only after debug is set, because the constructor reads the flag.
		JavaParser javaP = new JavaParser();
		Squirrel.ParseTree tree = javaP.parse(srcFile);
		
		System.out.println(tree);
	}
}
