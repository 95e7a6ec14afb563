package ice.util;

import java.lang.reflect.Method;

/**
 * A basic set of values and functions shared by the framework.
 */

public class Defs {


/// Sentinel constant objects for various use.
/////////////////////////////////////////////////////////////////////////////

   /**
    * Unique sentinel object for cases when there is no other way
    * to unambiguously specify lack of regular return value.
    */

   public static final Object NOT_FOUND = new Object();

   /**
    * Sentinel object to be used when synchronization instruction
    * is not needed.
    */

   public static final Object NO_SYNCHRONIZATION = null;

   /**
    * The constant zero-length empty string.
    */

   public static final String EMPTY_STRING = "";


/// Frequently used zero-length arrays.
/////////////////////////////////////////////////////////////////////////////

   public static final byte[]      EMPTY_BYTE_ARRAY     = new byte[0];
   /**
    * These zero-length arrays are shared; having no elements, they cannot be altered through their
    * contents.
    */
   public static final char[]      EMPTY_CHAR_ARRAY     = new char[0];
   public static final int[]       EMPTY_INT_ARRAY      = new int[0];
   public static final long[]      EMPTY_LONG_ARRAY     = new long[0];
   public static final Object[]    EMPTY_OBJECT_ARRAY   = new Object[0];
   public static final String[]    EMPTY_STRING_ARRAY   = new String[0];


/// Arrays, classes, and objects.
/////////////////////////////////////////////////////////////////////////////

   /**
    * Allocate an array of Object. For zero length the shared
    * {@link #EMPTY_OBJECT_ARRAY} is returned instead of a new array.
    */

   public static Object[] newObjectArray(int len) {
      // Zero length always returns the same shared array, so identity cannot tell results apart. A
      // negative length throws NegativeArraySizeException.
      return (len != 0) ? new Object[len] : EMPTY_OBJECT_ARRAY;
   }

   /**
    * Retrieves the value of the system property string identified by the
    * given key, returned null when no system property is found.
    */

   public static String sysProperty (String key) {
      return sysProperty (key, null);
   }

   /**
    * Retrieves the value of the system property string identified by the
    * given key, returned def when no system property is found.
    */

   public static String sysProperty (String key, String def) {
      // A SecurityException, for example under a restrictive security manager, is reported as a
      // missing property and yields def.
      try {return System.getProperty (key, def);}
      catch (SecurityException ex) {return def;}
   }

   /**
    * Retrieves the value of the system property int
    * identified by the given key.
    */

   public static int sysPropertyInt (String key, int def) {
      String value = sysProperty (key);
      if (value != null) {
         // Values Integer.parseInt rejects, such as " 12" or "12px", fall back to def.
         try {return Integer.parseInt (value);}
         catch (NumberFormatException ex) {}
      }
      return def;
   }

   /**
    * Retrieves the value of the system property boolean
    * identified by the given key. Only 'yes', 'false',
    * 'true' and 'no' values are detected. By default
    * false is returned unless 'yes' or 'true' are found.
    */

   public static boolean sysPropertyBoolean (String key) {
      return sysPropertyBoolean (key, false);
   }

   /**
    * Retrieves the value of the system property boolean
    * identified by the given key. 'yes' and 'true' give true,
    * 'no' and 'false' give false; any other value gives def.
    */

   public static boolean sysPropertyBoolean (String key, boolean def) {
      String value = sysProperty (key);
      if (value != null) {
         // Switching on length first means at most one comparison per value. Matching is
         // case-sensitive, so "Yes" or "TRUE" give def.
         switch (value.length()) {
         case 2:
            if ("no" .equals (value)) return false;
            break;
         case 3:
            if ("yes" .equals (value)) return true;
            break;
         case 4:
            if ("true" .equals (value)) return true;
            break;
         case 5:
            if ("false" .equals (value)) return false;
            break;
         }
      }
      return def;
   }

   /**
    * Retrieve a class by a known to exist name or null if not found.
    * This is a safe method with respect to SecurityException.
    */

   public static Class getClass (String name) {
      // Errors raised while Class.forName initializes the class are not caught and propagate to
      // the caller.
      try {return Class.forName (name);}
      catch (ClassNotFoundException ex) {}
      catch (SecurityException ex) {}
      return null;
   }

   /**
    * Instantiate a class which is expected to have zero-arg constructor
    * or return null if instantiation fails.
    * This is a safe method with respect to SecurityException.
    */

   public static Object newClassInstance (Class cl) {
      // Exceptions thrown by the constructor itself are not caught here.
      try {return cl .newInstance();}
      catch (IllegalAccessException ex) {}
      catch (InstantiationException ex) {}
      catch (LinkageError ex) {}
      catch (SecurityException ex) {}
      return null;
   }

   /**
    * Instantiate a class by a known to exist name and having zero-arg
    * constructor or return null if instantiation fails.
    */

   public static Object newClassInstance (String name) {
      Class cl = getClass (name);
      return cl == null ? null : newClassInstance (cl);
   }

   /**
    * Retrieve a public method or null if not found.
    * This is a safe method with respect to SecurityException.
    */

   public static Method
   getMethod (Class cl, String name, Class[] types) {
      try {return cl .getMethod (name, types);}
      catch (NoSuchMethodException ex) {}
      catch (SecurityException ex) {}
      return null;
   }

   /**
    * Retrieve a public method by a known to exist name
    * or null if not found.
    */

   public static Method
   getMethod (String name, String mtdName, Class[] types) {
      Class cl = getClass (name);
      return cl != null ? getMethod (cl, mtdName, types) : null;
   }


/// End of Defs.
/////////////////////////////////////////////////////////////////////////////

} // class Defs
