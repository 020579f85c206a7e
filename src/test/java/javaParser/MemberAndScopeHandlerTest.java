/*
 * Checks how MemberAndScopeHandler resolves names across nested scopes and records method return
 * types. Globals are registered with an accessor method, and locals are added to whichever scope
 * is innermost. The tests then confirm that an inner local shadows a global or an outer local
 * until scopeOut removes it.
 */
package javaParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class MemberAndScopeHandlerTest {

    @Test
    void innerScopesHideOuterNamesUntilTheyEnd() {
        MemberAndScopeHandler handler = new MemberAndScopeHandler();
        handler.addGlobalAccessorFor("int", "count", "getCount");
        handler.scopeIn();
        handler.addToCurrentScope("int", "x");
        assertEquals("getCount()", handler.getGlobalAccessor("count"));
        handler.scopeIn();
        handler.addToCurrentScope("String", "count");
        assertEquals("String", handler.getType("count"));
        assertEquals("int", handler.getType("x"));
        // While a local named count is in scope, the global lookup gives back the bare name rather
        // than the accessor call.
        assertEquals("count", handler.getGlobalAccessor("count"));
        // forceGlobalAccessor ignores the shadowing local and still yields the accessor call.
        assertEquals("getCount()", handler.forceGlobalAccessor("count"));
        // the check leaves the scope as it was
        assertEquals("String", handler.getType("count"));
        handler.scopeOut();
        assertNull(handler.getType("count"));
        assertEquals("getCount()", handler.getGlobalAccessor("count"));
        // A name never registered as a global comes back unchanged.
        assertEquals("y", handler.getGlobalAccessor("y"));
    }

    @Test
    void returnTypesAreRecordedPerMethod() {
        MemberAndScopeHandler handler = new MemberAndScopeHandler();
        handler.addReturnTypeFor("size", "int");
        assertEquals("int", handler.getReturnTypeFor("size"));
        // A method with no recorded return type gives null rather than a default.
        assertNull(handler.getReturnTypeFor("length"));
    }
}
