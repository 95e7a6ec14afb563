package unnamed;

/**
 * Reads command line options in the manner of getopt. The specification
 * lists the option letters; a letter followed by ':' takes a value, given
 * either joined ("-hhost") or as the next argument ("-h host"). Flags may
 * be grouped ("-AV"). Options end at the first argument that is not an
 * option, or after "--".
 */
public class OptionParser {

    private String[] args;
    private String spec;

    // Index of the argument being read, and position within it (0 = not started).
    private int index = 0;
    private int position = 0;

    // Value of the last option read that takes one.
    private String optionValue = null;

    public OptionParser(String[] args, String spec) {
        this.args = args;
        this.spec = spec;
    }

    /**
     * Returns the next option letter, or '\0' when there are no more options.
     * A bad option, or a missing value, throws OptionException; the parser has
     * then moved past it, so the next call goes on with the following option.
     */
    public char nextOption() throws OptionException {
        if (position == 0) {
            if (index >= args.length) {
                return '\0';
            }
            String arg = args[index];
            if (arg.equals("--")) {
                index++;
                return '\0';
            }
            if (!arg.startsWith("-") || arg.length() < 2) {
                return '\0';
            }
            position = 1;
        }

        String arg = args[index];
        char c = arg.charAt(position++);
        boolean atEnd = position >= arg.length();
        int at = (c == ':') ? -1 : spec.indexOf(c);

        if (at == -1) {
            if (atEnd) {
                nextArgument();
            }
            throw new OptionException("Unknown option: -" + c);
        }

        if (at + 1 < spec.length() && spec.charAt(at + 1) == ':') {
            if (!atEnd) {
                // The rest of this argument is the value.
                String value = arg.substring(position);
                nextArgument();
                optionValue = value;
            } else {
                nextArgument();
                if (index >= args.length) {
                    throw new OptionException("Option -" + c + " requires a value");
                }
                optionValue = args[index];
                index++;
            }
        } else if (atEnd) {
            nextArgument();
        }
        return c;
    }

    /**
     * Returns the value of the last option read that takes one.
     */
    public String getOptionValue() {
        return optionValue;
    }

    /**
     * Returns the index in the argument array of the first argument that is
     * not an option.
     */
    public int getRemainingIndex() {
        return (position == 0) ? index : index + 1;
    }

    private void nextArgument() {
        index++;
        position = 0;
    }
}
