package unnamed;

/**
 * Thrown by Message2 when a message text does not have the expected
 * "source target sequence command" form.
 */
public class ParseException2 extends Exception {

    public ParseException2(String message) {
        super(message);
    }
}
