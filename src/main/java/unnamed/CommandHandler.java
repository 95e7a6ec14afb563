package unnamed;

/**
 * Reads and writes one control-bus variable (see CommandBuilder): getValue answers a get-request
 * (null sends no reply), setValue takes the arguments of a set-request.
 */
public interface CommandHandler {

    String getValue(Message2 msg);

    void setValue(Message2 msg, String[] value);
}
