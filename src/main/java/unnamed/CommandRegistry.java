package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The variables (CommandBuilders) a ControlBus answers for, and the requests that reach the
 * variables of other buses: a get-request with one argument, a set-request with several.
 */
public class CommandRegistry {
    private Vector variables = new Vector();

    /** Adds a variable; one of the same name is replaced. */
    public synchronized void add(CommandBuilder variable) {
        CommandBuilder old = getVariable(variable.getName());
        if (old != null)
            variables.removeElement(old);
        variables.addElement(variable);
    }

    public synchronized CommandBuilder getVariable(String name) {
        for (int i = 0; i < variables.size(); i++) {
            CommandBuilder variable = (CommandBuilder)variables.elementAt(i);
            if (variable.getName() != null && variable.getName().equals(name))
                return variable;
        }
        return null;
    }

    public synchronized Enumeration variables() {
        return ((Vector)variables.clone()).elements();
    }

    /**
     * Sends "get-request name value" to the given bus address, each part length-prefixed.
     */
    public static String send(ControlBus bus, String toAddress, String toScope, String toGroup,
                              String toInstance, String name, String value) {
        return bus.sendMessage("get-request " + NetUtil3.encodeLengthPrefixed(name) + " "
                               + NetUtil3.encodeLengthPrefixed(value),
                               toAddress, toScope, toGroup, toInstance);
    }

    /**
     * Sends "set-request name values" to the given bus address; the values follow each other,
     * each length-prefixed, as ControlBus reads them.
     */
    public static String send(ControlBus bus, String toAddress, String toScope, String toGroup,
                              String toInstance, String name, String[] values) {
        StringBuffer body = new StringBuffer("set-request ");
        body.append(NetUtil3.encodeLengthPrefixed(name)).append(' ');
        for (int i = 0; i < values.length; i++)
            body.append(NetUtil3.encodeLengthPrefixed(values[i]));
        return bus.sendMessage(body.toString(), toAddress, toScope, toGroup, toInstance);
    }
}
