package unnamed;

/**
 * What a video device handler tells the others on this host about one of its devices (the
 * GetDeviceInfo command): the device's name and the names of its input ports. As text each part
 * is length-prefixed (NetUtil3.encodeLengthPrefixed): the name, the port count, then each port.
 */
public class DeviceInfo {
    public String name;
    public int inputPortCount;
    public String[] inputPortNames;

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(NetUtil3.encodeLengthPrefixed(name == null ? "" : name));
        buf.append(NetUtil3.encodeLengthPrefixed(Integer.toString(inputPortCount)));
        for (int i = 0; i < inputPortCount; i++) {
            String port = (inputPortNames != null && i < inputPortNames.length) ? inputPortNames[i] : null;
            buf.append(NetUtil3.encodeLengthPrefixed(port == null ? "" : port));
        }
        return buf.toString();
    }

    /**
     * Reads the text toString writes; false (and the fields as far as they were read) when it is
     * cut short or garbled.
     */
    public boolean parse(String text) {
        try {
            name = NetUtil3.decodeLengthPrefixed(text);
            text = NetUtil3.decodeLengthPrefixedRest(text);
            String count = NetUtil3.decodeLengthPrefixed(text);
            if (name == null || count == null) {
                return false;
            }
            inputPortCount = Integer.parseInt(count);
            if (inputPortCount < 0) {
                return false;
            }
            inputPortNames = new String[inputPortCount];
            for (int i = 0; i < inputPortCount; i++) {
                text = NetUtil3.decodeLengthPrefixedRest(text);
                inputPortNames[i] = NetUtil3.decodeLengthPrefixed(text);
                if (inputPortNames[i] == null) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            // A count that is no number, or a part cut short.
            return false;
        }
    }
}
