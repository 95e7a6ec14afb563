package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The local host's IPv4 addresses, and conversions between an address
 * held in an int (network byte order) and an InetAddress.
 */
public class HostInfo {

    // The host's own address, found on first use.
    private static InetAddress localAddress = null;

    private HostInfo() {
    }

    /**
     * Returns the address of this host: the one its name resolves to, or else
     * the first IPv4 address of a network interface that is not loopback, or
     * else the loopback address.
     */
    public static synchronized InetAddress getLocalAddress() {
        if (localAddress == null) {
            try {
                InetAddress address = InetAddress.getLocalHost();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    localAddress = address;
                }
            } catch (Exception e) {
            }
            if (localAddress == null) {
                InetAddress[] addresses = getInterfaceAddresses();
                for (int i = 0; addresses != null && i < addresses.length; i++) {
                    if (!addresses[i].isLoopbackAddress()) {
                        localAddress = addresses[i];
                        break;
                    }
                }
            }
            if (localAddress == null) {
                localAddress = InetAddress.getLoopbackAddress();
            }
        }
        return localAddress;
    }

    /**
     * Returns the address of this host in dotted form, e.g. "192.0.2.7".
     */
    public static String getLocalHostAddress() {
        return getLocalAddress().getHostAddress();
    }

    /**
     * Returns the IPv4 addresses of the network interfaces that are up,
     * loopback included, or null if the interfaces cannot be listed.
     */
    public static InetAddress[] getInterfaceAddresses() {
        Vector found = new Vector();
        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
                if (!ni.isUp()) {
                    continue;
                }
                Enumeration addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = (InetAddress) addresses.nextElement();
                    if (address instanceof Inet4Address) {
                        found.addElement(address);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        InetAddress[] result = new InetAddress[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Returns every IPv4 address of this host as an int, the value that
     * InetAddress.hashCode gives for it.
     */
    public static int[] getLocalAddresses() {
        InetAddress[] addresses = getInterfaceAddresses();
        if (addresses == null) {
            addresses = new InetAddress[0];
        }
        int[] result = new int[addresses.length + 1];
        for (int i = 0; i < addresses.length; i++) {
            result[i] = DataUtil.readInt(addresses[i].getAddress(), 0);
        }
        result[addresses.length] = DataUtil.readInt(getLocalAddress().getAddress(), 0);
        return result;
    }

    /**
     * Parses a dotted IPv4 address such as "239.1.2.3" into an int.
     *
     * @throws NumberFormatException if the text is not four numbers.
     */
    public static int parseAddress(String dotted) {
        long value = DataUtil.ipAddressToLong(dotted);
        if (value == -1) {
            throw new NumberFormatException("Not an IPv4 address: " + dotted);
        }
        return (int) value;
    }

    /**
     * Returns the InetAddress for an address held in an int.
     */
    public static InetAddress toInetAddress(int address) {
        byte[] bytes = new byte[4];
        DataUtil.writeInt(address, bytes, 0);
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // Only thrown for an address of illegal length.
            return null;
        }
    }
}
