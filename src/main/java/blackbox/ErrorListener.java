package blackbox;

/**
 * Told of every error a component meets, as a message for the user.
 */
public interface ErrorListener {
    /* called with the message of the error that occurred */
    public void errorMessage(String s);
}
