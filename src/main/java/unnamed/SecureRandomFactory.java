package unnamed;

import java.security.SecureRandom;

/**
 * The one SecureRandom of the program, made when first asked for (seeding is slow).
 */
public class SecureRandomFactory {
    private static SecureRandom random = null;

    public static synchronized SecureRandom getSecureRandom() {
        if (random == null)
            random = new SecureRandom();
        return random;
    }
}
