/*
 * Reports a browser failure as an IOException that carries three integer codes: the module, the
 * phase and the problem. Callers set the codes through the public constructor or the public
 * fields. The static name methods turn each code into readable text, and toString joins the three
 * names into one message.
 */
package ice.util;

import ice.debug.Debug;

import java.io.IOException;

/**
 *
 * Exceptions that occur during operations of ICE Browser.
 *
 */
public class ICEException extends IOException {

   /**
    * Module codes run from 0 to 5, and moduleName recognises exactly these values.
    */
   public static final int MOD_UNKNOWN        = 0;
   public static final int MOD_BROWSER        = 1;
   public static final int MOD_HTTP           = 2;
   public static final int MOD_ICESECURE      = 3;
   public static final int MOD_EMAIL          = 4;
   public static final int MOD_PIM            = 5;

   /**
    * Phase codes run from 0 to 6 and are looked up by phaseName.
    */
   public static final int PHASE_UNKNOWN            = 0;
   public static final int PHASE_INIT               = 1;
   public static final int PHASE_CONNECT            = 2;
   public static final int PHASE_LOAD               = 3;
   public static final int PHASE_RENDER             = 4;
   public static final int PHASE_AUTENTICATION      = 5;
   public static final int PHASE_COMPLETED          = 6;

   /**
    * Problem codes run from 0 to 18 and are looked up by problemName.
    */
   public static final int PROBLEM_UNKNOWN                          = 0;
   public static final int PROBLEM_UNHANDLED_EXCEPTION              = 1;
   public static final int PROBLEM_MEMORY                           = 2;
   public static final int PROBLEM_UNKNOWNPROTOCOL                  = 3;
   public static final int PROBLEM_UNKNOWN_HOST                     = 4;
   public static final int PROBLEM_TIMEOUT                          = 5;
   public static final int PROBLEM_CONNECTION_CLOSED                = 6;
   public static final int PROBLEM_NO_ROUTE                         = 7;
   public static final int PROBLEM_CLASSLOAD_FAILED                 = 8;
   public static final int PROBLEM_AUTH_FAILED                      = 9;
   public static final int PROBLEM_CERT_INVALID                     = 10;
   public static final int PROBLEM_CERT_WRONG_HOST                  = 11;
   public static final int PROBLEM_CERT_NOT_YET_VALID               = 12;
   public static final int PROBLEM_CERT_EXIPRED                     = 13;
   public static final int PROBLEM_HTTP_DOCUMENT_NOT_FOUND          = 14;
   public static final int PROBLEM_HTTP_FORBIDDEN                   = 15;
   public static final int PROBLEM_COULD_NOT_CONNECT                = 16;
   public static final int PROBLEM_XSLT_TRANSFORM_FAILED            = 17;
   public static final int PROBLEM_FILE_CACHE_PATH_INVALID          = 18;

   /**
    * The fields are public and mutable, and each starts at its UNKNOWN value of 0.
    */
   public int module = MOD_UNKNOWN;
   public int phase   = PHASE_UNKNOWN;
   public int problem = PROBLEM_UNKNOWN;

   /**
    * A code outside the table reaches the default branch, which returns null.
    */
   public static String moduleName (int mod) {
      switch (mod) {
         case MOD_UNKNOWN:       return "unknown";
         case MOD_BROWSER:       return "browser";
         case MOD_HTTP:          return "http";
         case MOD_ICESECURE:     return "ICESecure";
         case MOD_EMAIL:         return "email";
         case MOD_PIM:           return "PIM";
         default:
            // The unreachable check runs only when Debug.chk is on.
            if (Debug.chk)
               Debug.unreachable ();
            return null;
      }
   }

   /**
    * This works like moduleName but over the phase codes; an unknown code returns null.
    */
   public static String phaseName (int phase) {
      switch (phase) {
         case PHASE_UNKNOWN:              return "Unknown";
         case PHASE_INIT:                 return "Initialization";
         case PHASE_CONNECT:              return "Connection";
         case PHASE_LOAD:                 return "Loading";
         case PHASE_RENDER:               return "Rendering";
         case PHASE_AUTENTICATION:        return "Autentification";
         case PHASE_COMPLETED:            return "Completed";
         default:
            if (Debug.chk)
               Debug.unreachable ();
            return null;
      }
   }

   /**
    * This works like moduleName but over the problem codes; an unknown code returns null.
    */
   public static String problemName (int problem) {
      switch (problem) {
         case PROBLEM_UNKNOWN:                          return "Unknown";
         case PROBLEM_UNHANDLED_EXCEPTION:              return "Unhandled exception";
         case PROBLEM_MEMORY:                           return "Insufficient memory";
         case PROBLEM_UNKNOWNPROTOCOL:                  return "Unknown protocol";
         case PROBLEM_UNKNOWN_HOST:                     return "Unknown host";
         case PROBLEM_TIMEOUT:                          return "Timeout";
         case PROBLEM_CONNECTION_CLOSED:                return "Connection cloased";
         case PROBLEM_NO_ROUTE:                         return "No route to host";
         case PROBLEM_CLASSLOAD_FAILED:                 return "Classloading failed";
         case PROBLEM_AUTH_FAILED:                      return "Authentication failed";
         case PROBLEM_CERT_INVALID:                     return "Certificate is invalid";
         case PROBLEM_CERT_WRONG_HOST:                  return "Certificate is not issued for this host";
         case PROBLEM_CERT_NOT_YET_VALID:               return "Certificate is not yet valid";
         case PROBLEM_CERT_EXIPRED:                     return "Certificate is expired";
         case PROBLEM_HTTP_DOCUMENT_NOT_FOUND:          return "Document was not found on the server";
         case PROBLEM_HTTP_FORBIDDEN:                   return "Forbidden: Server refused to serve the document";
         case PROBLEM_COULD_NOT_CONNECT:                return "Could not connect to server";
         case PROBLEM_XSLT_TRANSFORM_FAILED:            return "XSLT transformation failed";
         case PROBLEM_FILE_CACHE_PATH_INVALID:          return "Path given to File Cache was invalid";
         default: 
            if (Debug.chk)
               Debug.unreachable ();
            return null;
      }
   }

   /**
    * Example: codes MOD_HTTP, PHASE_CONNECT and PROBLEM_TIMEOUT give "Failure in http during
    * Connection phase : Timeout". When a lookup returns null, string concatenation writes "null"
    * in its place.
    */
   public String toString () {
      return "Failure in "+moduleName (module)+" during "+phaseName (phase)+
             " phase : "+problemName (problem);
   }

   /**
    * This constructor is package-private and leaves all three codes at 0. The implicit
    * IOException() call sets no detail message, so getMessage returns null.
    */
   ICEException () {}

   /**
    * The codes are stored without a range check, so an invalid value shows up only later, when the
    * name methods look it up.
    */
   public ICEException (int module, int phase, int problem) {
      this.module  = module;
      this.phase   = phase;
      this.problem = problem;
   }
}
