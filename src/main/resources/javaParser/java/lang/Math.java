/**
 * Library class with one static method, max, annotated by its intended function.
 */
public class Math {
    /*[ return := max(a, b) ]*/
    public static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }
}
