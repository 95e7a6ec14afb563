package unnamed;

/**
 * One variable that a ControlBus offers to get-, set- and info-requests: its name, description,
 * number of arguments, a text naming the allowed values, and the handler that reads and writes it.
 */
public class CommandBuilder {
    private String name;
    private String description;
    private CommandHandler handler;
    private int argumentCount;
    private String values;

    public void define(String name, String description, CommandHandler handler,
                       int argumentCount, String values) {
        this.name = name;
        this.description = description;
        this.handler = handler;
        this.argumentCount = argumentCount;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValues() {
        return values;
    }

    public int getArgumentCount() {
        return argumentCount;
    }

    public CommandHandler getReadHandler() {
        return handler;
    }

    public CommandHandler getWriteHandler() {
        return handler;
    }

    /**
     * Name, description, number of arguments and values, each length-prefixed.
     */
    public String getInfo() {
        return NetUtil3.encodeLengthPrefixed(name)
            + NetUtil3.encodeLengthPrefixed(description)
            + NetUtil3.encodeLengthPrefixed(String.valueOf(argumentCount))
            + NetUtil3.encodeLengthPrefixed(values);
    }

    public String get(Message2 msg) {
        return handler.getValue(msg);
    }

    public void set(Message2 msg, String[] value) {
        handler.setValue(msg, value);
    }
}
