package unnamed;

import java.util.EventObject;

public class UrlEvent extends EventObject {
   public String url = null;

   public UrlEvent(Object o, String s) {
      super(o);
      url = s;
      if (!url.startsWith("http://") && !url.startsWith("https://") &&
          !url.startsWith("ftp://") && !url.startsWith("gopher://") &&
          !url.startsWith("file:") && !url.startsWith("mailto:"))
         url = new String("http://" + url);
   }

}
