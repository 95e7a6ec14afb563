/*
 * Launches the client: prefers IPv4, sets the look and feel, shows 5% startup progress, then
 * builds ProClient.
 */
package prineto.client;

public class Pro {

    public static void main(String[] args) {
        // Set before any network classes load, since the platform reads this property only then.
        System.setProperty("java.net.preferIPv4Stack", "true");
        ClientUtils.setupLookAndFeel();
        ClientUtils.reportStartupProgress(5);
        new ProClient(args);
    } // main

}
