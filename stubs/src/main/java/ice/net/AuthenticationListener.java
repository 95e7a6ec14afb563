package ice.net;

import java.util.EventListener;

/**
 * Stand-in for the browser engine's authentication listener (the engine itself is not in this
 * tree): asked for a user name and password when a site answers 401.
 */
public interface AuthenticationListener extends EventListener {

    void onAuthenticationEvent(AuthenticationEvent ae);
}
