package squirrel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/** The grammar plus top-level parsing methods.
 *  Usable left recursion is rewritten as right recursion; parsing runs on
 *  an explicit stack of frames.
 */
public class Squirrel
{
	// IMPORTANT GLOBALS
	private String startSymbol;	   // Default start symbol
	private Map<String,Recognizer> grammar;   // nonterminal name -> recognizer

	// SUPPORT FOR GENERATION OF RANDOM STRINGS
	private Map<String,Distribution> distributions; // Maps nonterminals to their distributions

	// PARSING DEBUGGING INFO
	private boolean showParse;		// Show details of parsing process
	private boolean compactTree;	// Whether to compacify tree if possible
	private static final boolean debugParser = false;

	// Debugging switches
	private static final boolean showParsing = false;
	private static final boolean debugChar = false;
	private static final boolean debugStack = false;

	public Squirrel()
	{
		grammar = new LinkedHashMap<String,Recognizer>();
		distributions = new LinkedHashMap<String,Distribution>();

		// Common character classes
		addCharRange("<upper>", 'A', 'Z');
		addCharRange("<lower>", 'a', 'z');
		// addCharUnion() casts the looked-up parents to CharNonterminal, so "<upper>" and
		// "<lower>" must already be in the grammar before this line; the same holds for "<alpha>"
		// and "<digit>" below.
		addCharUnion("<alpha>", "<upper>", "<lower>");
		addCharRange("<digit>", '0', '9');
		addCharUnion("<alphanumeric>", "<alpha>", "<digit>");
		addCharClass("<space>", ' ', '\n', '\t');

		addCharClass("<symbol>",
				'`', '~', '!', '@', '#', '$', '%', '^', '&',
				'*', '(', ')', '_', '-', '+', '=', '[', ']',
				'{', '}', '|', '\\', ';', ':', '\'', '"', ',',
				'.', '?', '<', '>', '/');

		AnyChar anyChar = new AnyChar();
		this.addToGrammar(anyChar.getName(), anyChar);

		// Adding the built-in character classes above made "<upper>" the start symbol through
		// addToGrammar(); clearing it here lets the first rule added by the caller become the
		// default start symbol instead.
		startSymbol = null;
		showParse = false;
		compactTree = true;
	}

	/** Print details about the parsing process */
	public void showParsing()
	{
		showParse = true;
	}

	public void verboseTree()
	{
		compactTree = false;
	}

	// -------------------------------------------------------------------
	// Methods for determining and changing the global start symbol
	// -------------------------------------------------------------------

	public String getStartSymbol()
	{
		return startSymbol;
	}

	public void setStartSymbol(String startSymbol)
	{
		if (grammar.containsKey(startSymbol))
			this.startSymbol = startSymbol;
		else
			throw new IllegalArgumentException
				("Symbol " + startSymbol + " is not present");
	}

	// -------------------------------------------------------------------
	// Public methods for running the recursive descent parser
	// -------------------------------------------------------------------

	/**
	 * Run the parser on either a String or a File and return a ParseTree.
	 */
	public ParseTree parse(Object arg) throws IOException
	{
		if (arg instanceof String)
			return this.parse((String) arg);
		else if (arg instanceof File)
			return this.parse((File) arg);
		else
			throw new IllegalArgumentException
				(arg + " is neither a String nor a File");
	}

	/**
	 * Generate a random string matching the grammar.
	 */
	public String generateRandomString()
	{
		checkGrammar();
		return grammar.get(startSymbol).generateRandomString();
	}

	/**
	 * Run the parser on input text using the global start symbol and return
	 * a ParseTree, or the best error if the whole input doesn't parse.
	 */
	public ParseTree parse(String inputText)
	{
		// The start symbol is set either implicitly by the first rule added or by
		// setStartSymbol(), which accepts only names already present in the grammar.
		if (startSymbol == null || grammar.get(startSymbol) == null)
			throw new IllegalStateException("No start symbol defined");

		checkGrammar();
		Input input = new Input(inputText);
		// Empty input is rejected before any parsing, so the ResultTable and the stack frames
		// always see at least one character.
		if (inputText.length() < 1)
			return this.new ParseError(startSymbol, input, 0, 0, "Empty input");

		// The table memoizes one result, tree or error, per symbol and start index. This is what
		// lets the loop below return to a frame and find its child already resolved.
		ResultTable table = this.new ResultTable(input);

		// MAIN LOOP begins here
		StackFrame frame = this.new StackFrame(startSymbol, table, 0);
		while (frame != null)
		{
			if (showParse)
			{
				System.out.println("New iteration:");
				System.out.println("- symbol(): \"" + replaceSpecialChars(frame.symbol()) + "\"");
				System.out.println("- row: " + frame.row + " rowPosition: " + frame.rowPosition);
				System.out.println("- unmatchedStart(): " + frame.unmatchedStart());
				System.out.print("- symbolChain():");

				String lastSymbol = "", thisSymbol;
				int repetition=1;
				for (String symbol : frame.symbolChain())
				{
					thisSymbol = replaceSpecialChars(symbol);
					if (thisSymbol.equals(lastSymbol))
						repetition++;
					else
					{
						if (repetition > 1)
							System.out.print("(" + repetition + ")");
						System.out.print(" " + thisSymbol);
						repetition = 1;
					}
					lastSymbol = thisSymbol;
				}
				System.out.println();
			}

			if (showParse && input.legal(frame.unmatchedStart()))
			{
				System.out.println("- Line: " + input.lineNumberAt(frame.unmatchedStart()));
				System.out.println(input.stringAt(frame.unmatchedStart()));
			}

			if (frame.isFinished())
			{
				if (showParse)
				{
					ParseTree result = table.getTree(frame.symbol(),
							frame.inputStart());
					System.out.println(frame.symbol() + " finishing up; parse "
						+ (frame.hasError() ? "fails" : "succeeds "
							+ "[" + result.start() + ", " + result.end()
							+ "]"));
				}
				frame = frame.callingFrame();
			}
			else if (frame.matcher().isTerminal())
			{
				// A Recognizer that happens not to refer to other
				// Recognizers can be parsed with a single call.
				frame.resolveTerminal();
			}
			else if (frame.currentChild() == null)
				frame = frame.recurse();
			else
				frame.nextSymbol();
		}

		// The top-level frame always stores a result before the loop ends, so this tree is
		// present. It may be an error, or a success that covers only a prefix of the input.
		ParseTree result = table.getTree(startSymbol, 0);

		if (showParse)
		{
			System.out.println("result.length(): " + result.length());
			System.out.println("input.length(): " + inputText.length());
		}

		// A match that stops before the end of the input counts as a failure. The error reported
		// is the one the table recorded as reaching furthest, not the start symbol's own error;
		// with none recorded, the error points at the first character left unmatched.
		if (result instanceof ParseError
		|| result.length() < inputText.length())
		{
			if (table.getBestError() == null)
				return this.new ParseError(startSymbol, input, result.length(), 0, "Input left unmatched");
			return table.getBestError();
		}
		else
			return result;
	}
	// END OF MAIN LOOP FOR RECURSIVE DESCENT

	public void checkGrammar()
	{
		// Verification cascades from the start symbol through every rule it references. Rules that
		// cannot be reached from the start symbol are never checked.
		grammar.get(startSymbol).verify();
	}

	// -------------------------------------------------------------------
	// Helper classes with helper methods
	// -------------------------------------------------------------------

	/** Read a File into a String, one line at a time */
	public static String fileToString(File file) throws IOException
	{
		// read the file into a String
		try (Scanner scanner = new Scanner(file))
		{
			return linesToString(scanner);
		}
	}

	/** Read a Scanner's input into a String, one line at a time */
	private static String linesToString(Scanner scanner)
	{
		StringBuilder sb = new StringBuilder();

		while (scanner.hasNextLine())
		{
			// Scanner removes line terminators, so every line, including the last, gets exactly
			// one '\n' back, and "\r\n" input comes back as "\n". For example, a file holding
			// "a\r\nb" becomes "a\nb\n".
			sb.append(scanner.nextLine());
			sb.append('\n');
		}
		return sb.toString();
	}

	public ParseTree parse(File arg) throws IOException
	{
		return this.parse(fileToString(arg));
	}

	/** Run the parser on a stream, read as fileToString reads a file */
	public ParseTree parse(InputStream arg) throws IOException
	{
		return this.parse(linesToString(new Scanner(arg)));
	}
	// END OF MAIN ACTIVITY METHODS

	// -------------------------------------------------------------------
	// Methods for adding rules of the grammar
	// -------------------------------------------------------------------

	/**
	 * Add a rule whose alternative rows are given as arrays of symbols.
	 */
	public void addRule(String name, String[] ... rows)
	{
		// Both addRule() and addToken() go through addToGrammar(), so a name may be defined only
		// once, whether as a rule or as a token.
		addToGrammar(name, new TreeBuilder(name, rows));
	}

	/**
	 * Like addRule, but accept strings to be tokenized.
	 */
	public void addRuleStr(String name, String ... rowStrings)
	{
		addRule(name, strToArray(rowStrings));
	}

	public void addToken(String name, String[] ... rows)
	{
		addToGrammar(name, new TokenMatcher(name, rows));
	}

	public void addTokenStr(String name, String ... rowStrings)
	{
		addToken(name, strToArray(rowStrings));
	}

	private String[][] strToArray(String[] rowStrings)
	{
		// Each row string is split on whitespace into symbols. For example, "<expr> + <term>"
		// becomes the row {"<expr>", "+", "<term>"}, and an empty string becomes an empty row.
		String[][] result = new String[rowStrings.length][];
		Scanner in;
		ArrayList<String> row;

		for (int rowNum=0; rowNum<rowStrings.length; rowNum++)
		{
			in = new Scanner(rowStrings[rowNum]);
			row = new ArrayList<String>();

			while (in.hasNext())
				row.add(in.next());

			result[rowNum] = new String[row.size()];
			for (int i=0; i < result[rowNum].length; i++)
				result[rowNum][i] = row.get(i);
		}
		return result;
	}

	/**
	 * Determine how many alternative rows a particular nonterminal has.
	 */
	public int numRowsFor(String nonterminalName)
	{
		return grammar.get(nonterminalName).numRows();
	}

	/**
	 * Specify a distribution for a particular nonterminal. The first
	 * probabilities.length rules will be given the specified probabilities by
	 * setDistributionFor(). Any rows left over after assigning the specified
	 * probabilities will receive an equal share of the remaining
	 * probability. If the probabilities add up to 1, the remaining rows
	 * will have no chance of appearing.
	 */
	public void setDistributionFor(String nonterminalName, double ... probabilities)
	{
		// This replaces the even default distribution that addToGrammar() stored, so it must be
		// called after the rule is added. The row count comes from the rule itself, which may
		// already hold the rows rewritten for left recursion.
		distributions.put(nonterminalName,
				new Distribution(probabilities, grammar.get(nonterminalName).numRows()));
	}

	/**
	 * Add a new character class with a specified name, composed of a list of
	 * characters.
	 */
	public void addCharClass(String name, char ... chars)
	{
		addCharMatcher(new LiteralCharMatcher(name, chars));
	}

	/**
	 * Add a new character class to the grammar.
	 */
	private void addCharMatcher(Recognizer matcher)
	{
		addToGrammar(matcher.getName(), matcher);
	}

	/**
	 * Add a new character class with a specified name, composed of a range of
	 * characters.
	 */
	public void addCharRange(String name, char low, char high)
	{
		addCharMatcher(new RangeCharMatcher(name, low, high));
	}

	/**
	 * Use a collection of existing nonterminals to
	 * define a new nonterminal.
	 */
	public void addCharUnion(String name, String ... parentTypes)
	{
		CharNonterminal[] nonterms = new CharNonterminal[parentTypes.length];

		for (int i = 0; i < nonterms.length; i++)
			nonterms[i] = (CharNonterminal) grammar.get(parentTypes[i]);

		addCharMatcher(new MergedCharNonterminal(name, nonterms));
	}

	// Adds a new rule to the grammar; a name may be added only once
	private void addToGrammar(String name, Recognizer matcher)
	{
		// The first name ever added becomes the start symbol while none is set. The duplicate
		// check below runs only after this, so a rejected duplicate can still become the start
		// symbol when none was set.
		if (startSymbol == null)
			startSymbol = name;
		if (grammar.containsKey(name))
			throw new IllegalArgumentException(name +
					" has been added multiple times to the grammar");
		grammar.put(name, matcher);
		// Each rule starts with an even distribution over its rows, which setDistributionFor() can
		// replace later.
		distributions.put(name, new Distribution(matcher.numRows()));
	}
	// END OF BUILD-A-GRAMMAR METHODS

	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for (String name : grammar.keySet())
		{
			result.append(grammar.get(name));
			result.append('\n');
		}
		return result.toString();
	}

	// -------------------------------------------------------------------
	// One frame of the explicit parse stack
	// -------------------------------------------------------------------

	public class StackFrame
	{
		private StackFrame caller;	// parent symbol
		private int inputStart;		// Index into the input string
		private int row;			// The alternative number I'm on
		private int rowPosition;	// Which symbol in the rule
		private int charsMatched;	// Index for where to append chars to result
		private String symbol;		// pairs with tree in <results>; redundant
		private ArrayList<ParseTree> children;
		private ResultTable results;
		private boolean finished;
		private boolean hasError;

		// Constructor to begin calling symbol at top level
		public StackFrame(String firstSymbol, ResultTable table, int inputStart)
		{
			this(null, firstSymbol, table, inputStart);
		}

		// Constructor to call a child symbol from a frame
		private StackFrame(StackFrame caller, String firstSymbol)
		{
			// A child always starts where the parent's matched text ends, and it shares the
			// parent's result table.
			this(caller, firstSymbol, caller.results, caller.unmatchedStart());
		}

		// Common code for <StackFrame> constructors
		private StackFrame(StackFrame caller, String firstSymbol,
				ResultTable table, int inputStart)
		{
			this.caller = caller;

			symbol = firstSymbol;
			this.inputStart = inputStart;
			// nextRow() increments row first, so starting at -1 makes the first row 0. nextRow()
			// also resets rowPosition, charsMatched and children.
			row = -1;	// Start this counter before the first row
			nextRow();

			results = table;

			finished = false;
		}

		public boolean isFinished()
		{
			return finished;
		}

		public boolean hasError()
		{
			return hasError;
		}

		/** Descend into the rule referred to by currentChild(). */
		public StackFrame recurse()
		{
			return new StackFrame(this, currentChildSymbol());
		}

		public StackFrame callingFrame()
		{
			return caller;
		}

		/** Return the Recognizer for this frame's symbol. */
		public Recognizer matcher()
		{
			return grammar.get(symbol);
		}

		/** Return the Nonrecursive for this frame's symbol. Here for similarity to matcher(). */
		private Nonrecursive terminalMatcher()
		{
			return (Nonrecursive) matcher();
		}

		/** Return the RecursiveNonterminal for this frame's symbol. Here for similarity to matcher(). */
		private RecursiveNonterminal nontermMatcher()
		{
			return (RecursiveNonterminal) matcher();
		}

		/**
		 * The symbol of grammar being recognized in this stack frame, useful for debugging
		 */
		public String symbol()
		{
			return symbol;
		}

		/**
		 * The index in the parsed input at which symbol() was called.
		 */
		public int inputStart()
		{
			return inputStart;
		}

		/**
		 * Return an ArrayList of the symbols used to call the current stack
		 * frame. Useful for debugging and/or generating verbose proofs
		 */
		public ArrayList<String> symbolChain()
		{
			ArrayList<StackFrame> tempChain = new ArrayList<StackFrame>();
			for (StackFrame frame = this; frame != null; frame = frame.callingFrame())
				tempChain.add(frame);
			ArrayList<String> chain = new ArrayList<String>();
			for (int i=tempChain.size()-1; i>=0; i--)
				chain.add(tempChain.get(i).symbol());
			return chain;
		}

		public ParseTree currentChild()
		{
			// Get this right before acting upon it
			return results.getTree(currentChildSymbol(), unmatchedStart());
		}

		/** Return the symbol at the current row, rowPosition */
		public String currentChildSymbol()
		{
			return matcher().symbolAt(row, rowPosition).toString();
		}

		public boolean inputExhausted()
		{
			// True when no characters are left, including the case of being exactly at the end of
			// the input.
			return unmatchedStart() >= results.getInput().length();
		}

		/** Are there possible upcoming alternatives for this frame? */
		public boolean hasMoreRows()
		{
			return row + 1 < matcher().numRows();
		}

		/** Return the index for the start of matchable chars, given past matches */
		public int unmatchedStart()
		{
			return inputStart + charsMatched;
		}

		public void resolveTerminal()
		{
			if (!matcher().isTerminal())
				throw new IllegalStateException("can't call with a nonterminal");
			ParseTree result = null;
			// A terminal frame never advances, so inputStart equals unmatchedStart() here. A
			// result that is already stored for this frame's symbol at that position is reused
			// rather than recomputed.
			if (results.getTree(symbol(), inputStart) == null)
				result = terminalMatcher().makeTree(results, inputStart);
			else
				result = results.getTree(symbol(), inputStart);
			// The error is renamed after this frame's symbol before it is stored, so the error
			// names the rule that was called.
			if (result.isError())
				finishError(new ParseError(symbol(), (ParseError) result));
			else
				results.addTree(symbol(), inputStart, result);
			finished = true;
		}

		/**
		 * Act on the already parsed current child: advance to the next
		 * symbol, try the next row, or finish with a tree or an error.
		 */
		public void nextSymbol()
		{
			if (isFinished())
				throw new IllegalStateException("isFinished(): No more advancing possible");
			if (currentChild() == null)
				throw new IllegalStateException("No currentChild(): No more advancing possible");

			SymbolInfo symbolInfo = matcher().symbolAt(row, rowPosition);

			// For "!x", a failed match of x means success: the row goes on without using any
			// input. A successful match of x fails the row, or moves on to the next row if there
			// is one.
			if (symbolInfo.isExclusiveLookahead())

			{
				if (currentChild().isError())
				{
					// The failed lookahead match is still offered as a best-error candidate, even
					// though this row succeeds.
					results.recordError(currentChild());
					finishIfSuccessful();
				}
				else if (hasMoreRows())
					nextRow();
				else
					finishError(new ParseError(symbolInfo.getOriginal(),
						results.getInput(), unmatchedStart(), 0, "Unwelcome match to "
								+ symbolInfo.getOriginal()));
			}
			else
			{
				// At the end of input the child's stored result is not checked at all. An optional
				// symbol still matches empty, while any other symbol makes this frame try its next
				// row.
				if (inputExhausted() || currentChild().isError())
				{
					// An optional symbol that fails leaves an empty leaf at the current position,
					// so the children still line up one-to-one with the row's symbols.
					if (symbolInfo.isOptional())
						addChild(new LeafNode(symbol, results.getInput(),
								unmatchedStart(), 0));
					else if (hasMoreRows())
						nextRow();
					else if (inputExhausted())
						finishError(new ParseError(symbol, results.getInput(),
								inputStart, charsMatched, "Input stream exhausted"));
					else
						finishError(new ParseError(symbol, (ParseError) currentChild()));
				}
				else
				{
					// For "&x", a successful match moves past the symbol without adding a child or
					// using any input.
					if (symbolInfo.isInclusiveLookahead())
						finishIfSuccessful();
					else
						addChild(currentChild());
				}
			}
		}

		/** ************* INTERNAL HELPER METHODS ******/

		/** Link one more ParseTree as a child. */
		private void addChild(ParseTree result)
		{
			// Children must be added in input order. charsMatched is the sum of their lengths, and
			// unmatchedStart() is computed from it.
			charsMatched += result.length();
			children.add(result);
			finishIfSuccessful();
		}

		private void finishIfSuccessful()
		{
			rowPosition++;
			// The row is complete once every symbol is consumed. Only then is the tree built and
			// stored; a partial row never leaves anything in the table.
			if (rowPosition == matcher().numSymbols(row))
			{
				finished = true;
				// Assemble the completed ParseTree for the nonterminal
				ParseTree result =
					nontermMatcher().makeFinalTree(children, results, inputStart, charsMatched);
				results.addTree(symbol(), inputStart, result);
			}
		}

		/** Restart by trying the first symbol of the next row for the nonterminal */
		private void nextRow()
		{
			// Moving to a new row discards the children of the failed row and rewinds to
			// inputStart.
			row++;
			rowPosition = 0;
			charsMatched = 0;
			children = new ArrayList<ParseTree>();
		}

		/** Record a nonterminal's error and finish this frame */
		private void finishError(ParseError error)
		{
			// A frame can finish only once, because ResultTable.addTree() rejects a second result
			// for the same (symbol, start).
			finished = true;
			hasError = true;
			results.addTree(symbol(), inputStart, error);
		}
	}

	// -------------------------------------------------------------------
	public abstract class ParseTree
	{
		private String name;
		private Squirrel.Input input;
		private int start;
		private int length;

		public ParseTree(String name, Squirrel.Input input, int startIndex, int length)
		{
			this.name = name;
			this.input = input;
			this.start = startIndex;
			this.length = length;
		}

		public String getName()
		{
			return name;
		}

		public Squirrel.Input input()
		{
			return input;
		}

		public int line()
		{
			// A tree at the end of the input, for example an empty match there, has no character
			// to take a line number from, so it reports line 0.
			return start < input.length() ? input.lineNumberAt(start) : 0;
		}

		public int start()
		{
			return start;
		}

		/**
		 * This is the index of the last covered character. An empty tree therefore has end() ==
		 * start() - 1; for example, start 5 with length 0 gives 4.
		 */
		public int end()
		{
			return start + length - 1;
		}

		public int length()
		{
			return length;
		}

		public String reconstructInput()
		{
			return input().stringAt(start(), length());
		}

		public abstract boolean isLeaf();

		public abstract boolean isError();

		public boolean isEmpty()
		{
			return !isError() && length() == 0;
		}

		public abstract String toString();

		public int numChildren()
		{
			return 0;
		}

		public ParseTree getChild(int i)
		{
			throw new UnsupportedOperationException("ParseTree " + this + " has no children");
		}

		/** Append this node's own label, without its children */
		protected abstract void appendTreeNodeStr(StringBuilder tree);

		/**
		 * Each tree level is indented by one more tab than its parent. Each node's own label comes
		 * first, then its children in order.
		 */
		protected void appendPreorderString(StringBuilder tree, int depth)
		{
			appendTabStr(tree, depth);
			appendTreeNodeStr(tree);
			tree.append('\n');
			for (int i = 0; i < numChildren(); i++)
				getChild(i).appendPreorderString(tree, depth + 1);
		}

		private void appendTabStr(StringBuilder tree, int depth)
		{
			while (depth > 0)
			{
				tree.append('\t');
				depth--;
			}
		}
	}

	// -------------------------------------------------------------------

	private class ParseError extends ParseTree
	{
		private String msg;
		private int lineNumber;

		public ParseError(String name,
				Squirrel.Input input, int start, int length, String msg)
		{
			super(name, input, start, length);
			this.msg = msg;
			// The line number is fixed when the error is built, using the same end-of-input rule
			// as line().
			lineNumber = start < input.length() ? input.lineNumberAt(start) : 0;
		}

		/** A copy of <inner> with a new name */
		public ParseError(String name, ParseError inner)
		{
			this(name, inner.input(), inner.start(), inner.length(), inner.msg);
		}

		public boolean isLeaf()
		{
			return false;
		}

		public boolean isError()
		{
			return true;
		}

		public String toString()
		{
			if (input().length() == 0)
				return "Parse error: No input";

			// Otherwise it's a real error
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append("Parse error in line ");
			errorMsg.append(lineNumber);
			errorMsg.append(": ");
			errorMsg.append(msg);
			errorMsg.append('\n');

			// The caret line prints one space for each column from startOfLine through end(). For
			// example, an error starting at column 3 of its line with length 2 puts the caret
			// under column 5.
			if (input().legal(start()))
			{
				// Print chars from start of line to end of line
				int startOfLine = input().startOfLine(start());
				int endOfLine = input().endOfLine(start());

				for (int i = startOfLine; i <= endOfLine; i++)
					errorMsg.append(input().charAt(i));
				// The offending line is printed up to and including its newline. A newline is
				// added only when the line ends the input without one.
				if (!input().endsLine(endOfLine))
					errorMsg.append('\n');

				// Print spaces until just before error position
				for (int i = startOfLine; i <= end(); i++)
					errorMsg.append(' ');

				// Print caret '^' to indicate error position
				errorMsg.append("^\n");
			}
			else
				errorMsg.append("Input exhausted");

			return errorMsg.toString();
		}

		public String reconstructInput()
		{
			// Unlike other trees, this returns the input from position 0 up to, but not including,
			// end(), rather than only the text the error spans.
			return end() >= 0 ? input().stringAt(0, end()) : "";
		}

		protected void appendTreeNodeStr(StringBuilder result)
		{
			result.append(toString());
		}
	}

	// -------------------------------------------------------------------

	private class LeafNode extends ParseTree
	{
		public LeafNode(String name,
				Squirrel.Input input, int start, int length)
		{
			super(name, input, start, length);
		}

		public boolean isLeaf()
		{
			return true;
		}

		public boolean isError()
		{
			return false;
		}

		public String toString()
		{
			return reconstructInput();
		}

		protected void appendTreeNodeStr(StringBuilder sb)
		{
			sb.append(getName());
			sb.append(": \"");
			sb.append(this.toString());
			sb.append('"');
		}
	}

	// -------------------------------------------------------------------

	private class InteriorNode extends ParseTree
	{
		private ArrayList<ParseTree> children;

		public InteriorNode(String name, Squirrel.Input input,
				int start, int length, ArrayList<ParseTree> children)
		{
			super(name, input, start, length);
			this.children = children;
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			appendPreorderString(sb, 0);
			return sb.toString();
		}

		public boolean isLeaf()
		{
			return false;
		}

		public boolean isError()
		{
			return false;
		}

		/**
		 * Undoes the right-recursive rewrite of a left-recursive rule. For example, with A ::= B +
		 * A rebuilt from A ::= A + B, the tree A(b1 + A(b2 + b3)) becomes A(A(b1 + b2) + b3).
		 * Rotation stops when the last child is not an interior node of the same rule with at
		 * least two children.
		 */
		public ParseTree getLeftRotated()
		{
			// base case
			ParseTree subTree = children.get(children.size() - 1);
			if (!(subTree instanceof InteriorNode)
					|| subTree.numChildren() < 2		// prevents infinite recursion
					|| !subTree.getName().equals(getName()))
				return this;

			// recursive case
			ArrayList<ParseTree> newChildren = new ArrayList<ParseTree>();
			for (int i = 0; i < children.size() - 1; i++)
				newChildren.add(children.get(i));
			// The nested node's first child joins this node's other children. The result is
			// rotated again in case that child's own subtree keeps the chain going.
			newChildren.add(subTree.getChild(0));
			InteriorNode newThis = new InteriorNode(getName(), input(), start(),
					subTree.getChild(0).end() - start() + 1, newChildren);
			ParseTree leftRotatedNew = newThis.getLeftRotated();

			newChildren = new ArrayList<ParseTree>();
			newChildren.add(leftRotatedNew);
			for (int i = 1; i < subTree.numChildren(); i++)
				newChildren.add(subTree.getChild(i));
			// The inner node spans this node's children up to the nested node's first child; the
			// new top node keeps this node's start and length.
			return new InteriorNode(subTree.getName(),
					input(), start(), length(), newChildren);
		}

		public int numChildren()
		{
			return children.size();
		}

		public ParseTree getChild(int i)
		{
			return children.get(i);
		}

		protected void appendTreeNodeStr(StringBuilder sb)
		{
			sb.append(getName());
		}
	}

	// -------------------------------------------------------------------

	private class Input
	{
		// Internal structure for the input file
		private String input;
		private int[] lineNumbers;

		public Input(String inputString)
		{
			this.input = inputString;

			// Set the line number of every character
			lineNumbers = new int[this.length()];
			int lineNumber = 1;
			for (int i = 0; i < this.length(); i++)
			{
				lineNumbers[i] = lineNumber;
				if (endsLine(i))
					lineNumber++;
			}
		}

		public int length()
		{
			return input.length();
		}

		public boolean legal(int index)
		{
			return index >= 0 && index < length();
		}

		public char charAt(int index)
		{
			return input.charAt(index);
		}

		public int lineNumberAt(int index)
		{
			return lineNumbers[index];
		}

		public boolean endsLine(int index)
		{
			return charAt(index) == '\n';
		}

		public int startOfLine(int index)
		{
			// Walks back to the character just after the previous '\n', or to index 0.
			while (index > 0 && !endsLine(index - 1))
				index--;
			return index;
		}

		public int endOfLine(int index)
		{
			if (!legal(index))
				throw new IllegalArgumentException(index + " is out of bounds");
			// Stops at the '\n' that ends the line, or at the last character of the input.
			while (index + 1 < length() && !endsLine(index))
				index++;
			return index;
		}

		public String toString()
		{
			return input;
		}

		public String stringAt(int index, int len)
		{
			return input.substring(index, index + len);
		}

		public String stringAt(int index)
		{
			return input.substring(index);
		}
	}

	// -------------------------------------------------------------------

	private class ResultTable
	{
		private Map<String, ParseTree[]> table;
		private ParseTree bestError;
		private Input input;

		public ResultTable(Input input)
		{
			this.input = input;
			table = new HashMap<String, ParseTree[]>();
			bestError = null;
		}

		public ParseTree getTree(String name, int start)
		{
			ensureNonTermRow(name);
			// Start indexes run from 0 through the input length. Anything past that has no slot,
			// and this returns null instead of throwing.
			if (start > maxInputStart())
				return null;
			return table.get(name)[start];
		}

		public boolean treeStoredFor(String name, int start)
		{
			return table.get(name) != null
					&& table.get(name)[start] != null;
		}

		public int maxInputStart()
		{
			// One slot past the last character, for matches at the end of input
			return input.length();
		}

		private void ensureNonTermRow(String name)
		{
			if (table.get(name) == null)
				table.put(name, new ParseTree[maxInputStart() + 1]);
		}

		/**
		 * Store a tree for a symbol and start index; each slot may be
		 * filled only once. Errors are also considered for the best error.
		 */
		public void addTree(String name, int start, ParseTree result)
		{
			ensureNonTermRow(name);

			// Each (symbol, start) slot is written once. A second write means a frame or a tail
			// group produced a result that was already stored.
			if (treeStoredFor(name, start))
			{
				System.out.println("Failing to add \"" + result + "\"");

				throw new IllegalStateException("Precondition violated for "
						+ "ResultTable.addTree(): symbol is " + name
						+ "; tree.start() = " + result.start());
			}

			table.get(name)[start] = result;

			if (result.isError())
				recordError(result);
		}

		private boolean isBetter(ParseTree contender)
		{
			// The error reaching furthest into the input wins. On a tie the earlier error is kept,
			// because the comparison is strict.
			return bestError == null
					|| contender.end() > bestError.end();
		}

		public void recordError(ParseTree contender)
		{
			// Only real ParseErrors are candidates; any other tree passed in is ignored.
			if (contender instanceof ParseError)
				if (isBetter(contender))
					bestError = contender;
		}

		public ParseTree getBestError()
		{
			return bestError;
		}

		public Input getInput()
		{
			return input;
		}

		public String toString()
		{
			StringBuilder result = new StringBuilder();
			ParseTree[] trees;
			for (String name : table.keySet())
			{
				result.append("Nonterminal ");
				result.append(name);
				result.append(":");
				trees = table.get(name);
				for (int i = 0; i < trees.length; i++)
					if (trees[i] != null)
					{
						result.append(" ");
						result.append(trees[i].reconstructInput());
					}
				result.append('\n');
			}
			if (bestError != null)
				result.append("best error: " + bestError);
			return result.toString();
		}
	}

	// -------------------------------------------------------------------

	/**
	 * Matches a single character where the excluded rule fails to match.
	 */
	private abstract class Excluder extends Recognizer
	{
		// The name of the rule that must not match
		private String excluded;

		public Excluder(String name, String excludeFrom)
		{
			super(name);
			excluded = excludeFrom;
		}

		/**
		 * Build the tree from the stored result of the excluded rule.
		 */
		public ParseTree makeTree(ResultTable results, int start, int length)
		{
			// The excluded rule's result must already be stored at this position, because this
			// method does not parse it.
			ParseTree banned = results.getTree(excluded, start);

			// Success if the disallowed rule failed
			if (banned.isError())
				return new LeafNode(getName(), results.getInput(), start, 1);

			// Otherwise we're looking at a disallowed symbol and should fail
			return new ParseError(getName(), results.getInput(), start, 1,
					"Character " + results.getInput().charAt(start)
					+ " starts match to " + excluded);
		}

		public String generateRandomString()
		{
			throw new UnsupportedOperationException("Not yet implemented");
		}

		public void verify()
		{
			if (!grammar.containsKey(excluded))
				throw new IllegalStateException("Rule " + excluded + " is not present in the grammar");
		}

		/**
		 * Exclusion rules have a single row.
		 */
		public int numRows()
		{
			return 1;
		}

		/**
		 * Exclusion rules have a single symbol.
		 */
		public int numSymbols(int row)
		{
			return 1;
		}

		/**
		 * Return a terminal named after this rule.
		 */
		public SymbolInfo symbolAt(int row, int position)
		{
			return makeTerminal(getName());
		}

		public String toString()
		{
			return "excludes " + excluded;
		}

		protected void addLRLeftCornersTo(Set<Recognizer> foundSoFar)
		{
			return;
		}
	}

	// -------------------------------------------------------------------

	/**
	 * A named rule of the grammar.
	 */
	private abstract class Recognizer
	{
		private String name;

		public Recognizer(String name)
		{
			this.name = name;
		}

		/**
		 * This won't always be something the user can use as a symbol, like
		 * <lower> or <space>
		 */
		public String getName()
		{
			return name;
		}

		public abstract boolean isTerminal();

		public abstract String generateRandomString();

		public abstract int numRows();

		public abstract int numSymbols(int row);

		public abstract SymbolInfo symbolAt(int row, int position);

		/**
		 * Add this recognizer to the grammar if it isn't there yet.
		 */
		public void verify()
		{
			// The first reference to a recognizer registers it under its own name if it is
			// missing. Subclasses that hold references, such as RecursiveNonterminal, add checks
			// of their own.
			if (!grammar.containsKey(getName()))
				grammar.put(getName(), this);
		}

		/**
		 * Determine whether a Recognizer is left-recursive in this grammar.
		 */
		public boolean leftRecursive()
		{
			// Only recursive nonterminals can be left-recursive
			return false;
		}

		/**
		 * Return the Set of properly left-recursive Recognizers that define this
		 * Recognizer's left corners.
		 */
		public Set<Recognizer> properLRLeftCorners()
		{
			LinkedHashSet<Recognizer> foundSoFar = new LinkedHashSet<Recognizer>();
			this.addLRLeftCornersTo(foundSoFar);
			return foundSoFar;
		}

		/**
		 * Recursive helper service for properLRLeftCorners().
		 */
		protected abstract void addLRLeftCornersTo(Set<Recognizer> foundSoFar);
	}

	// -------------------------------------------------------------------

	/**
	 * Matches a single character that the excluded character class
	 * does not recognize.
	 */
	private abstract class CharExcluder extends Recognizer
	{
		private CharNonterminal excluded;

		public CharExcluder(String name, CharNonterminal toExclude)
		{
			super(name);
			excluded = toExclude;
		}

		/**
		 * Match the character at start unless the excluded class recognizes it.
		 */
		public ParseTree makeTree(ResultTable results, int start)
		{
			char disallow = results.getInput().charAt(start);
			// The error has length 0, so its end() falls just before the offending character.
			if (excluded.recognizesChar(disallow))
				return new ParseError(getName(), results.getInput(), start, 0,
					"Excluded character '" + disallow + "' matched");
			return new LeafNode(getName(), results.getInput(), start, 1);
		}

		public String generateRandomString()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Exclusion rules have a single row.
		 */
		public int numRows()
		{
			return 1;
		}

		protected void addLRLeftCornersTo(Set<Recognizer> foundSoFar)
		{
			return;
		}
	}

	// -------------------------------------------------------------------

	private abstract class Nonrecursive extends Recognizer
	{

		public Nonrecursive(String name)
		{
			super(name);
		}

		/**
		 * Match this recognizer directly at start and return the tree or error.
		 */
		public abstract ParseTree makeTree(ResultTable results, int start);

		public boolean isTerminal()
		{
			return true;
		}
	}

	// -------------------------------------------------------------------

	/**
	 * Convert a newline to \n, a tab to \t and a null character to \0.
	 */
	private static String replaceSpecialChars(String s)
	{
		StringBuilder result = new StringBuilder();
		for(int i=0; i<s.length(); i++)
			switch (s.charAt(i))
			{
			case '\n': result.append("\\n"); break;
			case '\t': result.append("\\t"); break;
			case 0: result.append("\\0"); break;
			default: result.append(s.charAt(i));
			}
		return result.toString();
	}

	// -------------------------------------------------------------------

	private class Terminal extends Nonrecursive
	{
		// Common error message that can be appended to
		private String errorMsg =
				"Token does not match \"" + replaceSpecialChars(getName()) + "\"";

		public Terminal(String name)
		{
			super(name);
		}

		/**
		 * Match the name of this terminal literally against the input.
		 */
		public ParseTree makeTree(ResultTable results, int start)
		{
			// Matches the name character by character. The error's length is the number of
			// characters that did match; for example, a name "while" against input "whale" fails
			// with length 2.
			for (int charIndex=0; charIndex < getName().length(); charIndex++)
			{
				int indexToCheck = charIndex + start;
				if (indexToCheck >= results.getInput().length()
					|| results.getInput().charAt(indexToCheck) != getName().charAt(charIndex))
					return new ParseError(getName(), results.getInput(),
						start, charIndex, errorMsg);
			}
			return new LeafNode(getName(), results.getInput(), start, getName().length());
		}

		public String generateRandomString()
		{
			return toString();
		}

		/**
		 * Terminals have a single row.
		 */
		public int numRows()
		{
			return 1;
		}

		/**
		 * All terminals have a single successor: themselves
		 */
		public int numSymbols(int row)
		{
			return 1;
		}

		/**
		 * Always a terminal
		 */
		public SymbolInfo symbolAt(int row, int position)
		{
			return makeTerminal(getName());
		}

		public String toString()
		{
			return getName();
		}

		protected void addLRLeftCornersTo(Set<Recognizer> foundSoFar)
		{
			return;
		}
	}

	// -------------------------------------------------------------------

	private class AnyChar extends Nonrecursive
	{
		public AnyChar()
		{
			super("<any>");
		}

		public ParseTree makeTree(ResultTable results, int start)
		{
			// At the end of input there is no character to take, so the match fails there, as it
			// does for a character class.
			if (!results.getInput().legal(start))
				return new ParseError(getName(), results.getInput(), start, 0,
										   "Input exhausted");
			return new LeafNode(getName(), results.getInput(), start, 1);
		}

		/**
		 * No random character is picked for <any>.
		 */
		public String generateRandomString()
		{
			throw new UnsupportedOperationException();
		}

		public int numRows()
		{
			return 1;
		}

		public int numSymbols(int row)
		{
			return 1;
		}

		public SymbolInfo symbolAt(int row, int position)
		{
			return makeTerminal(getName());
		}

		protected void addLRLeftCornersTo(Set<Recognizer> foundSoFar)
		{
			return;
		}
	}

	// -------------------------------------------------------------------

	/**
	 * A terminal that matches one character out of a set; each character
	 * is one row.
	 */
	private abstract class CharNonterminal extends Nonrecursive
	{
		public CharNonterminal(String name)
		{
			super(name);
		}

		public ParseTree makeTree(ResultTable results, int start)
		{
			// An index equal to the input length (the end-of-input slot) gives an error of length
			// 0 instead of an exception.
			if (!results.getInput().legal(start))
				return new ParseError(getName(), results.getInput(), start, 0,
										   "Input exhausted");

			char testChar = results.getInput().charAt(start);
			// I don't need to remember the row this is stored at now
			if (rowMatching(testChar) < 0)
				return new ParseError(getName(), results.getInput(), start, 0,
										   getErrorMsg(testChar));

			return new LeafNode(getName(), results.getInput(), start, 1);
		}

		public String getErrorMsg(char failChar)
		{
			return "Character '" + failChar + "' does not match " + this.mismatchCharList();
		}

		public String mismatchCharList()
		{
			// A single-character class shows that character without quotes; larger classes list
			// each character quoted and put "or" before the last.
			if (numDistinctChars() == 1)
				return Character.toString(getNthChar(0));

			// If there are many characters, list them all
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < numDistinctChars() - 1; i++)
				result.append("'" + getNthChar(i) + "', ");
			result.append("or '" + getNthChar(numDistinctChars() - 1) + "'");
			return result.toString();
		}

		public int numRows()
		{
			return numDistinctChars();
		}

		/**
		 * All terminal characters have one symbol as their successor: themselves.
		 */
		public int numSymbols(int row)
		{
			return 1;
		}

		/**
		 * Each row is the terminal for a single character.
		 */
		public SymbolInfo symbolAt(int row, int position)
		{
			return makeTerminal(Character.toString(getNthChar(row)));
		}

		public abstract int numDistinctChars();

		/**
		 * Return the character of the given row.
		 */
		public abstract char getNthChar(int row);

		/**
		 * Does one of the character rules match a char?
		 */
		public boolean recognizesChar(char testChar)
		{
			return rowMatching(testChar) >= 0;
		}

		/**
		 * Which character (rule alternative) can exhibit a test character?
		 * Return -1 if there is no such rule.
		 */
		public int rowMatching(char testChar)
		{
			for (int i=0; i < numDistinctChars(); i++)
				if (getNthChar(i) == testChar)
					return i;
			return -1;
		}

		/**
		 * Pick one of the characters at random.
		 */
		public String generateRandomString()
		{
			// Every character is equally likely; the row distribution is not consulted here.
			return Character.toString(getNthChar((int) (Math.random() * numDistinctChars())));
		}

		protected void addLRLeftCornersTo(Set<Recognizer> foundSoFar)
		{
			return;
		}
	}

	// -------------------------------------------------------------------

	private abstract class ListCharNonterminal extends CharNonterminal
	{
		public ListCharNonterminal(String name)
		{
			super(name);
		}

		public abstract int numListElements();

		public abstract String getElement(int elementIndex);

		public String toString()
		{
			StringBuilder result = new StringBuilder();
			result.append(getName());
			result.append(" ::= ");
			result.append(getElement(0));
			for (int i = 1; i < numListElements(); i++)
			{
				result.append(" | ");
				result.append(getElement(i));
			}
			return result.toString();
		}
	}

	// -------------------------------------------------------------------

	private class LiteralCharMatcher extends ListCharNonterminal
	{
		private char[] chars;

		public LiteralCharMatcher(String name, char[] chars)
		{
			super(name);
			this.chars = chars;
		}

		public char getNthChar(int index)
		{
			return chars[index];
		}

		/**
		 * Each element is a single character.
		 */
		public int numListElements()
		{
			return chars.length;
		}

		public int numDistinctChars()
		{
			return this.numListElements();
		}

		public String getElement(int index)
		{
			return Character.toString(chars[index]);
		}
	}

	// -------------------------------------------------------------------

	private class RangeCharMatcher extends CharNonterminal
	{
		private char low;	 // Lowest character in list
		private char high;	 // Highest character in list

		public RangeCharMatcher(String name, char low, char high)
		{
			super(name);
			if (low > high)
				throw new IllegalArgumentException
						(low + " is higher than " + high);
			this.low = low;
			this.high = high;
		}

		public int numDistinctChars()
		{
			// Both ends are inclusive; for example, 'A' to 'Z' gives 26 characters.
			return high - low + 1;
		}

		public int rowMatching(char testChar)
		{
			// Maps the character to its row. For example, in '0' to '9' the character '7' is row
			// 7, and anything outside the range gives -1.
			int result = testChar - low;
			if (result < numDistinctChars() && result >= 0)
				return result;

			return -1;
		}

		public char getNthChar(int charIndex)
		{
			return (char) (low + charIndex);
		}

		public String toString()
		{
			StringBuilder result = new StringBuilder();
			result.append(getName());
			result.append(" ::= {");
			result.append(low);
			result.append(" to ");
			result.append(high);
			result.append('}');
			return result.toString();
		}
	}

	// -------------------------------------------------------------------

	private class MergedCharNonterminal extends ListCharNonterminal
	{
		private CharNonterminal[] combo;

		public MergedCharNonterminal(String name, CharNonterminal[] combo)
		{
			super(name);
			this.combo = combo;
		}

		public int numListElements()
		{
			return combo.length;
		}

		public int numDistinctChars()
		{
			// The merged classes are concatenated without removing repeats, so a character present
			// in two parents is counted twice.
			int sum = 0;

			for (int i = 0; i < combo.length; i++)
				sum += combo[i].numDistinctChars();

			return sum;
		}

		public char getNthChar(int n)
		{
			// Find the component that holds the nth character
			int i = 0;
			// Skips whole parent classes until n falls inside one. For example, in "<alpha>" =
			// "<upper>" (26) then "<lower>" (26), n = 30 becomes index 4 of "<lower>", which is
			// 'e'.
			while (n >= combo[i].numDistinctChars())
			{
				n -= combo[i].numDistinctChars();
				i++;
			}
			return combo[i].getNthChar(n);
		}

		public String getElement(int index)
		{
			return combo[index].toString();
		}
	}

	/**
	 * Make the SymbolInfo for a literal terminal.
	 */
	private SymbolInfo makeTerminal(String text)
	{
		// A terminal keeps its text as both symbol and original, with no optional or lookahead
		// flags.
		SymbolInfo symbolInfo = this.new SymbolInfo();
		symbolInfo.symbol = symbolInfo.original = text;
		return symbolInfo;
	}

	// -------------------------------------------------------------------

	/**
	 * Used to construct RecursiveNonterminal grammar rules;
	 * unlike Recognizer and its subclasses, intentionally not fully
	 * encapsulated.
	 */
	private class SymbolInfo
	{
		private String original;
		private String symbol;
		private boolean inclLook;
		private boolean exclLook = false;	// Doesn't go forward in the input
		private boolean terminal;
		private boolean optional;

		private SymbolInfo()
		{
			inclLook = exclLook = terminal = optional = false;
		}

		// -------------------------------------------------------------------

		public SymbolInfo(String text)
		{
			this();
			original = text;
			symbol = original;

			// Brackets mark an optional symbol
			if (symbol.charAt(0) == '[' && symbol.charAt(symbol.length() - 1) == ']')
			{
				optional = true;
				symbol = symbol.substring(1, symbol.length() - 1);
			}

			if (symbol.charAt(0) == '&')
				inclLook = true;
			else if (symbol.charAt(0) == '!')
				exclLook = true;

			if (inclLook || exclLook)
				symbol = symbol.substring(1, symbol.length());

			// Symbols such as "[]" or "!" are left with nothing once the brackets or prefix are
			// stripped, and are rejected here. An empty text fails earlier, at charAt(0).
			if (symbol.length() == 0)
				throw new IllegalArgumentException("Zero-length symbol \"" + text + "\"");

			// Only text wrapped in '<' and '>' names a rule; anything else is matched literally as
			// a terminal.
			if (symbol.charAt(0) != '<'
					|| symbol.charAt(symbol.length() - 1) != '>')
				terminal = true;
		}

		// -------------------------------------------------------------------

		public String toString()
		{
			return symbol;
		}

		public String getOriginal()
		{
			return original;
		}

		public boolean isTerminal()
		{
			return terminal;
		}

		public boolean isOptional()
		{
			return optional;
		}

		public boolean isInclusiveLookahead()
		{
			return inclLook;
		}

		public boolean isExclusiveLookahead()
		{
			return exclLook;
		}

		public boolean isLookahead()
		{
			return inclLook || exclLook;
		}
	}

	// -------------------------------------------------------------------

	/**
	 * Parses one row of a nonterminal from stored results, handling
	 * tail recursion by grouping the tail into sub-trees.
	 */
	private class ParseState
	{
		private int row;
		private int i;
		private int inputStart;
		private int charsMatched;
		private ParseTree bestError;
		private ParseTree lastTree;
		private ResultTable results;
		private ArrayList<ParseTree> trees;
		private SymbolInfo[] symbols;
		private Recognizer[] matchers;
		private boolean bailOut;
		private RecursiveNonterminal nonterm;
		private LinkedList<Integer> tailStarts;

		public ParseState(ResultTable results, int inputStart,
						  RecursiveNonterminal outer)
		{
			this.inputStart = inputStart;
			this.results = results;
			nonterm = outer;
			bestError = null;
			lastTree = null;
		}

		public void parseRow(int row, SymbolInfo[] symbolInfos, Recognizer[] matchers)
		{
			this.row = row;
			this.symbols = symbolInfos;
			this.matchers = matchers;
			// Tracks the progress of one row against stored results. When the tail recursion check
			// succeeds and the last symbol has no stored result yet, the row is restarted from its
			// first symbol instead of recursing. tailStarts records where each repeated pass
			// begins in trees.
			trees = new ArrayList<ParseTree>(matchers.length);
			charsMatched = 0;
			i = 0;
			boolean tailRecursive = tailRecursive();
			bailOut = false;

			if (showParse && tailRecursive)
				System.out.println("Tail recursion identified for " + matchers[i].getName());

			tailStarts = new LinkedList<Integer>();
			while (!bailOut && i < matchers.length)
			{
				if (showParse)
				{
					System.out.println("current symbol: " + matchers[i].getName());
					System.out.println("trying to match: \"" + results.getInput().stringAt(inputStart + charsMatched) + "\"");
				}

				// At the end of input, an optional symbol is filled with an empty leaf at the end
				// position, and any other symbol fails the row.
				if (inputExhausted())
					handleExhaustedInput();
				else if (tailRecursive && i == matchers.length - 1
							&& !results.treeStoredFor(matchers[i].getName(),
										inputStart + charsMatched))
				{
					// Restart the row for the tail and remember where the tail's
					// trees begin.
					i = -1;	// i is incremented at the end of this loop
					tailStarts.add(trees.size());
				}
				else
				{
					// Pull up a previous match
					lastTree = results.getTree(matchers[i].getName(),
							inputStart + charsMatched);
					decodeTree();
				}
				i++;
			}

			// The repeated passes made for the tail are grouped into nested trees before the row's
			// final tree is built.
			if (tailStarts.size() > 0)
				resolveTailRecursion();

			// Report an error only if I can't fill in the entire symbol
			// WARNING: lastTree can belong to the ResultTable, so I'll consider it immutable
			if (!bailOut)
				lastTree = nonterm.makeFinalTree(trees, results, inputStart, charsMatched);
			else if (lastTree.isError()
			&& (bestError == null || lastTree.length() > bestError.length()))
				bestError = lastTree;
		}

		public ParseTree getLastTree()
		{
			return lastTree;
		}

		public ParseTree getBestError()
		{
			return bestError;
		}

		private boolean inputExhausted()
		{
			return inputStart + charsMatched >= results.getInput().length();
		}

		/** Is the last symbol an optional call to this same nonterminal? */
		private boolean tailRecursive()
		{
			// A row qualifies only if it has at least two symbols and its last symbol is an
			// optional call to this same rule, as in "A ::= x [A]".
			return matchers.length >= 2	&& matchers[matchers.length-1].getName().equals(nonterm.getName())
						&& symbols[matchers.length-1].isOptional();
		}

		/** Helper to parseRow() */
		private void handleExhaustedInput()
		{
			if (symbols[i].isOptional())
				addOptional(results.getInput().length());
			else
			{
				lastTree = new ParseError(nonterm.getName(), results.getInput(), inputStart, charsMatched,
											"Input stream exhausted");
				results.recordError(lastTree);

				if (showParse)
				{
					System.out.println("Match to \"" + matchers[i].getName() + "\" fails");
					System.out.println(lastTree);
				}

				bailOut = true;
			}
		}

		/** Helper to parseRow() */
		private void decodeTree()
		{
			// Exclusive lookahead succeeds only if the match fails
			if (symbols[i].isExclusiveLookahead())
			{
				if (!lastTree.isError())
				{
					lastTree = new ParseError(symbols[i].getOriginal(),
								results.getInput(), inputStart + charsMatched, 0,
								"Unwelcome match to " + symbols[i].getOriginal());
					results.recordError(lastTree);

					if (showParse)
					{
						System.out.println("Unwelcome match to \"" + matchers[i].getName());
						System.out.println(lastTree);
					}

					bailOut = true;
				}
				else
				{
					results.recordError(lastTree);
					if (showParse)
						System.out.println("Successful mismatch to \"" + matchers[i].getName());
				}
			}
			else if (lastTree.isError())
			{
				if (symbols[i].isOptional())
					addOptional(inputStart + charsMatched);
				else
				{
					results.recordError(lastTree);

					if (showParse)
					{
						System.out.println("Match to \"" + matchers[i].getName() + "\" fails");
						System.out.println(lastTree);
					}

					bailOut = true;
				}
			}
			else if (!symbols[i].isLookahead())
			{
				// A lookahead that succeeds adds no tree and uses no input; only ordinary symbols
				// advance charsMatched.
				charsMatched += lastTree.length();
				trees.add(lastTree);
			}
		}

		/** Add an empty leaf for an optional symbol that didn't match */
		private void addOptional(int fakeSuccessStart)
		{
			trees.add(new LeafNode(matchers[i].getName(), results.getInput(), fakeSuccessStart, 0));
		}

		/** Group the trees of each tail, from the last one back, into a sub-tree */
		private void resolveTailRecursion()
		{
			// A failure inside the last repeated pass is treated as the optional tail matching
			// empty, so the passes that completed still count.
			if (bailOut)
			{
				// Treat the failed tail as an empty optional match
				addOptional(inputStart + charsMatched);
				bailOut = false;
			}

			while (tailStarts.size() > 0)
			{
				int size = trees.size();
				// Groups are folded from the innermost (last) tail outwards, so each group ends
				// with the tree of the group nested inside it.
				int tail = tailStarts.removeLast();
				int tailLength = size - tail;
				if (tailLength == 0)
					throw new IllegalStateException("This should never happen; send bug report!");

				// Move the tail elements into a new list
				ArrayList<ParseTree> matchList;
				matchList = new ArrayList<ParseTree>(tailLength);
				for (int tailElement = 0; tailElement < tailLength; tailElement++)
					matchList.add(trees.remove(tail));	// no tail++: removal shifts the rest down

				int start = matchList.get(0).start();
				// The span runs from the first tree's start to the last tree's end. For example,
				// trees covering [4,6] and [7,9] give start 4 and length 6.
				int length = matchList.get(tailLength - 1).end() - start + 1;
				lastTree = nonterm.makeFinalTree(matchList, results, start, length);

				// If the table already has a tree for this rule at that start, that tree is
				// reused; this keeps the write-once rule of addTree().
				if (results.treeStoredFor(lastTree.getName(), lastTree.start()))
					lastTree = results.getTree(lastTree.getName(), start);
				else
					results.addTree(lastTree.getName(), lastTree.start(), lastTree);

				trees.add(lastTree);
			}
		}
	}

	// -------------------------------------------------------------------

	private SymbolInfo[][] convertMatrix(String[][] toConvert)
	{
		SymbolInfo[][] result = new SymbolInfo[toConvert.length][];
		for (int row = 0; row < toConvert.length; row++)
		{
			result[row] = new SymbolInfo[toConvert[row].length];
			for (int symbol = 0; symbol < toConvert[row].length; symbol++)
				result[row][symbol] = this.new SymbolInfo(toConvert[row][symbol]);
		}
		return result;
	}

	// -------------------------------------------------------------------

	/**
	 * A nonterminal defined by rows of alternative symbol sequences.
	 * Usable left recursion is rewritten into right recursion, and the
	 * resulting trees are rotated back to the left.
	 */
	private abstract class RecursiveNonterminal extends Recognizer
	{
		private SymbolInfo[][] symbols;	// Rows of alternative possible matches
		private Recognizer[][] matchers;// Verification tools for possible subrules
		private boolean verified;		// Are matchers filled?
		private boolean leftAssoc;		// Is this left-associative?

		public RecursiveNonterminal(String name, String[][] rows)
		{
			// Replace usable left recursion with right recursion
			super(name);
			// Only the two-row form "A ::= A ... B | B" (in either row order) is rewritten, into
			// "A ::= B ... A | B". The flag makes makeFinalTree() rotate the trees back to the
			// left.
			if (usableLeftRecursion(rows))
			{
				symbols = convertMatrix(makeRightRecursive(rows));
				leftAssoc = true;
			}
			else
			{
				symbols = convertMatrix(rows);
				leftAssoc = false;
			}

			// Create array structure for matchers, which verify() fills
			matchers = new Recognizer[rows.length][];
			// Matcher rows are sized from the rows as rewritten, which may put them in another
			// order.
			for (int row = 0; row < numRows(); row++)
				matchers[row] = new Recognizer[symbols[row].length];

			verified = false;
		}

		public boolean isTerminal()
		{
			return false;
		}

		/**
		 * Rule is "A ::= A ... B | B" or "A ::= B | A ... B"
		 */
		private boolean usableLeftRecursion(String[][] rows)
		{
			String[] recursiveRow;
			String leftCorner;
			// Any rule without exactly two rows, one of them a single symbol, is left as written.
			if (rows.length != 2)
				return false;
			if (rows[0].length == 1)
			{
				recursiveRow = rows[1];
				leftCorner = rows[0][0];
			}
			else if (rows[1].length == 1)
			{
				recursiveRow = rows[0];
				leftCorner = rows[1][0];
			}
			else
				return false;
			return leftRecursiveRow(recursiveRow, leftCorner);
		}

		/**
		 * Row is "A ... L" where A is this rule, the rest isn't A, and it ends with L.
		 */
		private boolean leftRecursiveRow(String[] recursiveRow, String leftCorner)
		{
			// Left recursion: first element is nonterminal we're building
			if (recursiveRow[0].equals(getName()))
			{
				// And there's no recursion later in the row
				for (int symbol = 1; symbol < recursiveRow.length; symbol++)
					if (recursiveRow[symbol].equals(getName()))
						return false;

				// The recursive row must end with the same symbol as the one-symbol row. For
				// example, "<e> + <t>" qualifies only together with the row "<t>".
				return recursiveRow[recursiveRow.length - 1].equals(leftCorner);
			}

			return false;
		}

		/**
		 * Swap the first and last symbols of the left-recursive row so the
		 * recursion moves to the end.
		 */
		private String[][] makeRightRecursive(String[][] rows)
		{
			String[][] result = new String[2][];

			// One row is just the left corner; the other gets switched and tried first, since the
			// left corner alone would always match before it
			if (rows[0].length == 1)
			{
				result[0] = makeRightRow(rows[1]);
				result[1] = rows[0];
			}
			else
			{
				result[0] = makeRightRow(rows[0]);
				result[1] = rows[1];
			}
			return result;
		}

		private String[] makeRightRow(String[] toSwitch)
		{
			String[] result = new String[toSwitch.length];
			// For example, {"<e>", "+", "<t>"} becomes {"<t>", "+", "<e>"}.
			result[0] = toSwitch[toSwitch.length - 1];	// Left corner becomes initial match
			result[result.length - 1] = toSwitch[0];	// Initial match becomes final match
			// Maintain all intermediate symbols
			for (int symbol = 1; symbol < toSwitch.length - 1; symbol++)
				result[symbol] = toSwitch[symbol];
			return result;
		}

		/**
		 * Fill in the matchers once, adding Terminals for literal symbols,
		 * and reject undefined symbols and left recursion.
		 */
		public void verify()
		{
			if (verified)
				return;

			// Set before descending, so a cycle of rules that reach each other does not verify the
			// same rule forever.
			verified = true;
			for (int row = 0; row < numRows(); row++)
				for (int symbol = 0; symbol < symbols[row].length; symbol++)
				{
					SymbolInfo recognizer = symbols[row][symbol];
					String recognizerName = recognizer.toString();

					// A literal symbol is registered once as a Terminal under its own text, and is
					// then shared by every rule that uses it.
					if (recognizer.isTerminal()
					&& !grammar.containsKey(recognizerName))
						grammar.put(recognizerName, new Terminal(recognizerName));

					if (grammar.containsKey(recognizerName))
					{
						matchers[row][symbol] = grammar.get(recognizerName);
						matchers[row][symbol].verify();
					}
					else
						throw new IllegalStateException("Symbol " + recognizer
								+ " is referenced but not defined");
				}
			// Any left recursion still present after the rewrite, direct or through other rules,
			// is rejected, because the parser would loop on it.
			if (leftRecursive())
				throw new IllegalStateException("Disallowed left recursion"
						+ " found in rule " + getName());
		}

		public boolean leftRecursive()
		{
			Set<RecursiveNonterminal> findings = new LinkedHashSet<RecursiveNonterminal>();
			addLeftCornersTo(findings);
			return findings.contains(this);
		}

		/**
		 * Is this rule the first symbol of one of its own rows?
		 */
		public boolean directLeftRecursive()
		{
			int row = 0;
			while (row < numRows()) {
				// Compares identity with this rule; matchers are filled only by verify(), so this
				// must not be called before verify().
				if (matchers[row][0] == this)
					return true;
				row++;
			}
			return false;
		}

		/**
		 * Can this rule be reached through the left corners of the other
		 * recursive nonterminals that start its rows?
		 */
		public boolean indirectLeftRecursive()
		{
			Set<RecursiveNonterminal> findings = new LinkedHashSet<RecursiveNonterminal>();
			int row = 0;
			while (row < numRows()) {
				if (matchers[row][0] instanceof RecursiveNonterminal
					&& matchers[row][0] != this)
				{
					((RecursiveNonterminal) matchers[row][0]).addLeftCornersTo(findings);
				}
				row++;
			}
			return findings.contains(this);
		}

		/**
		 * Recursively collect the recursive left corners; already found ones
		 * are skipped so that the search ends.
		 */
		private void addLeftCornersTo(Set<RecursiveNonterminal> findings)
		{
			for (int row = 0; row < numRows(); row++)
			{
				if (matchers[row][0] instanceof RecursiveNonterminal)
				{
					RecursiveNonterminal leftCorner = (RecursiveNonterminal) matchers[row][0];
					// The check stops the search at rules already found, so cycles end.
					if (!findings.contains(leftCorner))
					{
						findings.add(leftCorner);
						leftCorner.addLeftCornersTo(findings);
					}
				}
			}
		}

		/**
		 * Add the first symbol of every row, and descend into the
		 * left-recursive ones.
		 */
		protected void addLRLeftCornersTo(Set<Recognizer> foundSoFar)
		{
			for (int row = 0; row < numRows(); row++)
			{
				Recognizer nextSymbol = grammar.get(symbols[row][0].toString());
				if (!foundSoFar.contains(nextSymbol))
				{
					foundSoFar.add(nextSymbol);
					if (nextSymbol.leftRecursive())
						nextSymbol.addLRLeftCornersTo(foundSoFar);
				}
			}
		}

		public int numRows()
		{
			return symbols.length;
		}

		public int numSymbols(int row)
		{
			return symbols[row].length;
		}

		public SymbolInfo symbolAt(int row, int position)
		{
			return symbols[row][position];
		}

		/**
		 * Build the tree for a completely matched row.
		 */
		public abstract ParseTree makeFinalTree(ArrayList<ParseTree> treeList,
											ResultTable results, int start, int length);

		/**
		 * If it was left-recursive, then the code that called makeFinalTree()
		 * should remember how it was translated to right-recursion and tilt
		 * the result to the left.
		 */
		protected boolean isLeftAssociative()
		{
			return leftAssoc;
		}

		public String toString()
		{
			StringBuilder rule = new StringBuilder();
			rule.append(getName());
			rule.append(" ::= ");
			this.appendRow(rule, 0);
			for (int row = 1; row < numRows(); row++)
			{
				// Indent the following rows past the name
				for (int spaces = 0; spaces < getName().length()+5; spaces++)
					rule.append(' ');
				this.appendRow(rule, row);
			}
			return rule.toString();
		}

		/**
		 * Pick a row by the distribution and generate each of its symbols;
		 * optional symbols appear half the time.
		 */
		public String generateRandomString()
		{
			// A row is picked by the rule's distribution, and each optional symbol is included
			// with probability one half. Lookahead symbols cannot be generated.
			int rowIndex = distributions.get(getName()).pickRandom();
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < symbols[rowIndex].length; i++)
			{
				if (symbols[rowIndex][i].isLookahead())
					throw new UnsupportedOperationException();
				if (!symbols[rowIndex][i].isOptional() || Math.random() < .5)
					result.append(matchers[rowIndex][i].generateRandomString());
			}
			return result.toString();
		}

		/**
		 * Append the symbols of one row, separated by spaces, and a newline.
		 */
		private void appendRow(StringBuilder addTo, int row)
		{
			for (int symbol = 0; symbol < symbols[row].length; symbol++)
			{
				addTo.append(symbols[row][symbol]);
				addTo.append(' ');
			}

			addTo.append('\n');
		}
	}

	private class TreeBuilder extends RecursiveNonterminal
	{
		public TreeBuilder(String name, String[][] rows)
		{
			super(name, rows);
		}

		/**
		 * Build an interior node, or pass a single child through when the
		 * tree is compact; left-recursive rules get rotated back.
		 */
		public ParseTree makeFinalTree(
			ArrayList<ParseTree> treeList, ResultTable table,
			int start, int length)
		{
			// In compact mode, a row with one child returns that child, which keeps the child's
			// own name instead of this rule's.
			if (compactTree && treeList.size() == 1)
				return treeList.get(0);
			else
			{
				InteriorNode result =
					new InteriorNode(getName(), table.getInput(), start, length, treeList);
				if (isLeftAssociative())
					return result.getLeftRotated();
				else
					return result;
			}
		}
	}

	private class TokenMatcher extends RecursiveNonterminal
	{
		public TokenMatcher(String name, String[][] rows)
		{
			super(name, rows);
		}

		/**
		 * A token is a single leaf covering all of the matched text.
		 */
		public ParseTree makeFinalTree(
			ArrayList<ParseTree> treeList, ResultTable table,
			int start, int length)
		{
			// The sub-trees are dropped; only the span of matched text is kept.
			return new LeafNode(getName(), table.getInput(), start, length);
		}
	}

	// -------------------------------------------------------------------
	// Random string generation stuff
	// -------------------------------------------------------------------

	/**
	 * Represents a probability distribution on an array.
	 */
	private class Distribution
	{
		/**
		 * The probability of each row.
		 */
		private double [] probabilities;

		public Distribution(int numRows)
		{
			this(new double[0], numRows);
		}
		/**
		 * Given a set of preset probabilities and the number of rows in this
		 * distribution, spread the remaining probability evenly over the
		 * remaining rows.
		 */
		public Distribution(double [] presets, int rows)
		{
			if (presets.length > rows)
				throw new IllegalArgumentException("Too many probabilities");

			probabilities = new double [rows];

			int numSet = presets.length;
			double total = 0;

			// Set the preset probabilities
			for (int i=0; i<numSet; i++)
			{
				if (presets[i]<0)
					throw new IllegalArgumentException("No negative probabilities");
				total += presets[i];
				probabilities[i] = presets[i];
			}

			if (total > 1)
				throw new IllegalArgumentException("Probabilities sum to greater than 1");

			int numRemaining = probabilities.length - numSet;
			double remaining = 1 - total;

			for (int i=numSet; i<numRemaining+numSet; i++)
			{
				// Splits the leftover probability evenly over the rows left. For example, presets
				// {0.4} with 3 rows give 0.6 / 2 = 0.3, then 0.3 / 1 = 0.3.
				probabilities[i] = remaining / (rows - i);
				remaining -= probabilities[i];
			}
		}

		public int getMin()
		{
			return 0;
		}

		public int getMax()
		{
			return probabilities.length;
		}

		public int pickRandom()
		{
			double r = (Math.random());
			int choice = 0;
			// Walks the cumulative probabilities. The last row takes whatever is left, so rounding
			// can never push the choice past the end.
			while (choice < getMax() - 1 && r > probabilities[choice])
				r -= probabilities[choice++];
			return choice;
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			sb.append('[');
			sb.append(probabilities[0]);
			for (int i=1; i<probabilities.length; i++)
			{
				sb.append(',');
				sb.append(probabilities[i]);
			}
			sb.append(']');
			return sb.toString();
		}
	}
}
