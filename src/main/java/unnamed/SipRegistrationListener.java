package unnamed;

/**
 * Receives the progress of the registration with the SIP server.
 */
public interface SipRegistrationListener {

	void onRegistering(RegistrationEvent event);

	void onRegistered(RegistrationEvent event);

	void onUnregistered(RegistrationEvent event);
}
