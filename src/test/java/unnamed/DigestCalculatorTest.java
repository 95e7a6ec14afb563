package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The digest answer for RFC 2617's own example (section 3.5: Mufasa, "Circle Of Life",
 * qop=auth, nc=00000001, cnonce 0a4f113b).
 */
public class DigestCalculatorTest {

    @Test
    public void answersTheChallengeOfRfc2617() throws Exception {
        DigestCalculator calculator = new DigestCalculator();
        calculator.compute("testrealm@host.com", "Mufasa", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093",
                "Circle Of Life", "GET", "0a4f113b", "MD5");
        assertEquals("6629fae49393a05397450978507c4ef1", calculator.getDigest());
    }
}
