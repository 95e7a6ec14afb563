/*
 * Event whose source is a SIP message; it provides the full message text or a one-line summary,
 * and an empty string when there is no source.
 */
package unnamed;

import java.util.EventObject;

import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class UnknownMessageEvent extends EventObject {

   public UnknownMessageEvent(Message message) {
      super(message);
   }

   public String getSourceText() {
      return source == null ? "" : source.toString();
   }

   /**
    * A request is summarised by its method, such as "INVITE"; anything else is treated as a
    * response and gives status code and reason, such as "404 Not Found".
    */
   public String getSummary() {
      if (source instanceof Request)

	 return source == null ? "" : ((Request) source).getMethod();
      else
         return source == null ? "" : ((Response) source).getStatusCode() + " "
	    + ((Response) source).getReasonPhrase();
   }

}
