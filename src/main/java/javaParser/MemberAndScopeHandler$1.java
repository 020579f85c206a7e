/*
 * Declares an empty package-private class with no members.
 */
package javaParser;

class MemberAndScopeHandler$1 {

}
