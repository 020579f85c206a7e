/*
 * Builds a small grammar through Squirrel's rule, token and character-class calls, then checks
 * parsing and random generation against it. Parsing is tried on strings, files and streams. The
 * tests cover the furthest-reaching error on failure, left-recursive rules grouping to the left,
 * and how literals, classes and the "!<any>" lookahead behave at the edges. Generation is steered
 * by per-row weights, and each generated string is fed back to the parser.
 */
package squirrel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A small grammar built through the public calls, parsed and generated.
 */
public class SquirrelTest {

    /** comma-separated numbers and words, each line ended by a newline */
    static Squirrel grammar() {
        Squirrel s = new Squirrel();
        // Square brackets make the recursive <lines> optional, so the input is one or more lines.
        s.addRule("<lines>", new String[] {"<list>", "<newline>", "[<lines>]"});
        // Each String array is one alternative row, tried for the same rule name.
        s.addRule("<list>", new String[] {"<item>", "<comma>", "<list>"}, new String[] {"<item>"});
        // The Str variants take each alternative or sequence as one space-separated string instead
        // of an array.
        s.addRuleStr("<item>", "<digits>", "<word>");
        s.addTokenStr("<digits>", "<digit> [<digits>]");
        s.addToken("<word>", new String[] {"<lower>", "[<word>]"});
        s.addCharClass("<comma>", ',');
        s.addCharClass("<newline>", '\n');
        return s;
    }

    @TempDir
    Path dir;

    @Test
    void parsesStringsFilesAndStreams() throws IOException {
        Squirrel s = grammar();
        Squirrel.ParseTree tree = s.parse("12,ab\n3\n");
        assertFalse(tree.isError());
        assertEquals("<lines>", tree.getName());
        // Child 0 of <lines> is the first <list>, which covers "12,ab" without the newline that
        // ends it.
        assertEquals("12,ab", tree.getChild(0).reconstructInput());

        File file = Files.writeString(dir.resolve("in.txt"), "1,b\r\nc").toFile();
        // The file's "\r\n" is read as "\n" and a final newline is added after "c", so the same
        // input parses from a file and from a stream.
        assertEquals("1,b\nc\n", s.parse(file).reconstructInput());
        assertEquals("1,b\nc\n", s.parse(new ByteArrayInputStream("1,b\r\nc".getBytes())).reconstructInput());
    }

    @Test
    void failedParseReturnsTheErrorReachingFurthest() {
        Squirrel.ParseTree error = grammar().parse("12,ab,,3\n");
        assertTrue(error.isError());
        // The message is checked with startsWith, and the full text is passed as the failure
        // message for diagnosis.
        assertTrue(error.toString().startsWith("Parse error in line 1: Character ','"), error.toString());
        // "12,ab,,3": offsets 0–5 hold "12,ab,", and the second comma at offset 6 is where <item>
        // cannot start.
        assertEquals(6, error.start());
        // Empty input fails because <lines> needs at least one <list> and a newline.
        assertTrue(grammar().parse("").isError());

        // a prefix matched without any failure is still an error, at the first unmatched character
        Squirrel prefix = new Squirrel();
        // The rule matches only "a", so in "ab" the "b" at offset 1 is left over.
        prefix.addRule("<s>", new String[] {"a"});
        Squirrel.ParseTree rest = prefix.parse("ab");
        assertTrue(rest.isError());
        assertEquals(1, rest.start());
    }

    @Test
    void leftRecursiveRulesGroupToTheLeftInEitherRowOrder() {
        // The same left-recursive rule is built twice, once with the recursive row first and once
        // second.
        for (boolean singleFirst : new boolean[] {false, true}) {
            Squirrel s = new Squirrel();
            String[] sum = {"<e>", "+", "<digit>"}, single = {"<digit>"};
            s.addRule("<e>", singleFirst ? single : sum, singleFirst ? sum : single);
            Squirrel.ParseTree tree = s.parse("1+2+3");
            assertFalse(tree.isError(), tree.toString());
            // Left grouping makes the last term, child 2, the final "3".
            assertEquals("3", tree.getChild(2).reconstructInput());
            // the inner node spans its own terms only
            assertEquals("1+2", tree.getChild(0).reconstructInput());
        }
    }

    @Test
    void characterClassesAndAnyCharacterMatchAtTheEdges() {
        // a literal that fails where a class later matches does not make the class fail
        Squirrel s = new Squirrel();
        // On "5y" the first row fails at its literal "0", and the second row's <digit> must still
        // be tried and succeed.
        s.addRule("<s>", new String[] {"0", "x"}, new String[] {"<digit>", "y"});
        assertFalse(s.parse("5y").isError());

        // no character is left for "!<any>" at the end of the input
        Squirrel end = new Squirrel();
        end.addRuleStr("<s>", "a !<any>");
        assertFalse(end.parse("a").isError());
        assertTrue(end.parse("ab").isError());
    }

    @Test
    void generatedStringsParseAndFollowTheDistribution() {
        Squirrel s = grammar();
        // With one weight, <lines> always takes its only row. <list> gets weight 0.0 for the comma
        // row and 1.0 for the single item.
        s.setDistributionFor("<lines>", 1.0);
        s.setDistributionFor("<list>", 0.0, 1.0);
        s.setDistributionFor("<item>", 1.0);
        for (int i = 0; i < 20; i++) {
            String generated = s.generateRandomString();
            // The regex expects digits then a newline first; (?s) lets .* span the further lines
            // that the optional <lines> may add.
            assertTrue(generated.matches("[0-9]+\n(?s).*") && !generated.contains(","), generated);
            assertFalse(s.parse(generated).isError(), generated);
        }
    }
}
