package unnamed;

/**
 * One entry of an EventRegistry: a control bus message with this command (and, when one is given,
 * this first argument), addressed to the bus at least at this match level (ControlBus.matchLevel:
 * 1 anyone, 2 the bus's group, 3 the bus itself), is handed to the listener with the tag.
 */
public class EventSubscription {
    public int level;
    public Object tag;
    public String command;
    public String argument;

    public EventSubscription(int level, Object tag, String command) {
        this(level, tag, command, null);
    }

    public EventSubscription(int level, Object tag, String command, String argument) {
        this.level = level;
        this.tag = tag;
        this.command = command;
        this.argument = argument;
    }

    public boolean matches(Message2 message, int matchLevel) {
        return matchLevel >= level
            && command.equalsIgnoreCase(message.command)
            && (argument == null || argument.equalsIgnoreCase(message.argument1));
    }
}
