/*
 * Wraps an int key so it can be used as a map key; its hash code, equality and string form all
 * come from that int, so two CallKeys are equal exactly when their ints match.
 */
package unnamed;

import java.io.Serializable;

public class CallKey implements Serializable {

   private int callKey;

   public CallKey(int key) {
      callKey = key;
   }

   public int getValue() {
      return callKey;
   }

   public int hashCode() {
      return getValue();
   }

   public boolean equals(Object o) {
      if (o instanceof CallKey)
	 return hashCode() == ((CallKey)o).hashCode();
      else
         return false;
   }

   public String toString() {
      return String.valueOf(getValue());
   }
}
