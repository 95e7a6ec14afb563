package unnamed;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class SecureRandoms {

    /** Prim. Random generator used by the prim secure random. */
    private static SecureRandom random  = null;
    /**
    *   Buffer that accumulates the seeds used for the non-prim secure randoms.
    */
    private static byte[] seedBuffer   = new byte[8];

    /**
    * Used to initialize the prim. random.
    */
    private static synchronized void initRandom () {
        if (random == null) {
            int P = 8;
            byte[] seed = new byte[P];
            Random random_tmp = new SecureRandom();
            int count = 0;
            int r = (int)(Math.random()*7);
            for (int i=r; i>=0; i--) {
                random_tmp.nextBytes(seed);
                count++;
            }
            try {
                random = SecureRandom.getInstance ("SHA1PRNG");
                random.nextBytes (seedBuffer); // accumulate seeds
                random.setSeed (seed);
            }
            catch (NoSuchAlgorithmException e) {
                System.err.println("RandomUtil.initSecureRandom : "+e);
            }
        }
    }

    /**
    * Get (non-prim) secure random.
    */
    public static synchronized SecureRandom getSecureRandom () {
        initRandom ();
        SecureRandom secrand = null;
        try {
            random.nextBytes (seedBuffer); // accumulate seeds
            secrand = SecureRandom.getInstance ("SHA1PRNG");
            secrand.nextBytes (new byte[seedBuffer.length]);
            secrand.setSeed (seedBuffer);
        }
        catch (NoSuchAlgorithmException e) {
            System.err.println("RandomUtil.getSecureRandom : "+e);
        }
        return secrand;
    }

    /**
    * Fill byte array with random bytes.
    **/
    public static void nextBytes (byte[] b) {
        if (b == null)
            return;
        initRandom();
        random.nextBytes (b);
    }

    /**
    * Fill byte array with random bytes from start to finish.
    **/
    public static void nextBytesRange (byte[] b, int start, int finish) {
        if(b == null)
          return;
        initRandom();
        if(start<0)
          start = 0;
        else if(start >= b.length)
          start = Math.max(0, b.length-1);
        if(finish<0)
          finish = 0;
        if(finish > b.length)
          finish = b.length;
        if(0==start && finish == b.length)
          random.nextBytes(b);
        else {
          byte[] tmpb = new byte[b.length];
          random.nextBytes(tmpb);
          System.arraycopy(tmpb, 0, b, start, Math.max(0, finish - start));
        }
    }

}
