package unnamed;

import java.util.EventObject;

/**
 * A SIP MESSAGE arrived: the sender's name and address and the text.
 */
public class MessageEvent extends EventObject {

	private String from;
	private String address;
	private String body;

	public MessageEvent(Object source, String from, String address, String body) {
		super(source);
		this.from = from;
		this.address = address;
		this.body = body;
	}

	public String getFrom() {
		return from;
	}

	public String getAddress() {
		return address;
	}

	public String getBody() {
		return body;
	}
}
