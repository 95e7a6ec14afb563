package unnamed;

import java.util.EventObject;

/**
 * The registration of an address with the SIP server changed.
 */
public class RegistrationEvent extends EventObject {

	public RegistrationEvent(String address) {
		super(address);
	}

	public String getRegistrationAddress() {
		return (String) source;
	}
}
