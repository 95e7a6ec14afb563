package ice.net;

import java.util.EventObject;

/**
 * Stand-in for the browser engine's authentication event (the engine itself is not in this tree).
 */
public class AuthenticationEvent extends EventObject {

    private Authentication authentication;

    AuthenticationEvent(Object source, Authentication authentication) {
        super(source);
        this.authentication = authentication;
    }

    public Authentication getAuthentication() {
        return authentication;
    }
}
