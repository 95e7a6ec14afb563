/*
 * Decides Java security permissions per code source. A table built at construction grants
 * AllPermission to this class's own code source and to several library code sources, a limited set
 * to the script engine's code source, and a small default set to everything else.
 * getPermissions(CodeSource) merges the delegate policy's grants with the table entry or the
 * defaults and caches the result. getPermissions(ProtectionDomain) also merges in the domain's own
 * permissions and records that merge in both maps. implies reports denial by throwing, and refresh
 * rebuilds the table and empties the cache.
 */
package unnamed;

import java.awt.AWTPermission;
import java.net.SocketPermission;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyPermission;

/**
* This class implements a security policy. Known code sources get fixed
* permission sets, all other code gets a small set of default permissions
* plus whatever the delegate policy grants.
*/
public class SandboxPolicy extends Policy {
    /**
     * Maps a code source to its base permissions. initPermissions() fills it, and
     * getPermissions(ProtectionDomain) adds each merged domain result, so a code source is merged
     * through a domain only once.
     */
    private final Hashtable initPermissions = new Hashtable();
    /**
     * Maps a code source to the read-only collection already handed out; it is cleared, together
     * with initPermissions, only in refresh().
     */
    private final Hashtable permissionCache = new Hashtable ();
    private Policy delegate;
    private PermissionCollection defaultPermissions;
    /**
     * Class references are loaded once and reused on every refresh(); because they are public and
     * static, they can be set beforehand, and then loading by name is skipped.
     */
    static public Class stormBaseClass;
    static public Class theScripterClass;
    static public Class bufferClass;

    /**
    * Constructor. Permissions not granted here are looked up in the
    * given delegate policy, which may be null.
    */
    public SandboxPolicy (Policy delegate) {
        this.delegate = delegate;
        // Construction fails with NoClassDefFoundError when the script, javax.media or javax.sip
        // classes cannot be loaded, since those lookups are not caught.
        initPermissions ();
    }

    public PermissionCollection getPermissions (ProtectionDomain domain) {
        CodeSource cs = domain.getCodeSource ();
        PermissionCollection upc = getPermissions (cs);
        // Only the first domain request for a code source builds the merged set; after that the
        // code source is a key in initPermissions, and the cached collection is returned
        // unchanged.
        if (! initPermissions.containsKey (cs)) {
            PermissionCollection epc = new Permissions ();
            for (Enumeration e = domain.getPermissions().elements (); e.hasMoreElements (); ) {
                Permission p = (Permission) e.nextElement ();
                // Permissions already implied are skipped, so a narrower permission is not added
                // once a broader one covering it is present; order matters, because a broader one
                // added later does not remove it.
                if (! epc.implies (p))
                    epc.add (p);
            }
            for (Enumeration e = upc.elements (); e.hasMoreElements (); ) {
                Permission p = (Permission) e.nextElement ();
                if (! epc.implies (p))
                    epc.add (p);
            }
            // Made read-only before being published, because the same object is returned to every
            // later caller.
            epc.setReadOnly ();
            permissionCache.put (cs, epc);
            initPermissions.put (cs, epc);
            upc = epc;
        }
        return upc;
    }

    public PermissionCollection getPermissions (CodeSource cs) {
        // if permission already computed
        PermissionCollection pc = (PermissionCollection) permissionCache.get (cs);
        if (pc != null)
            return pc;

        // Compute permissions
        PermissionCollection cpc = new Permissions ();
        // The empty collection is registered before it is filled, so a call for the same code
        // source made while the delegate is being queried gets this unfinished collection rather
        // than starting the computation again.
        permissionCache.put (cs, cpc);
        // Add delegate permissions
        if (delegate != null) {
            for (Enumeration e = delegate.getPermissions (cs).elements (); e.hasMoreElements (); )
                cpc.add ((Permission) e.nextElement ());
        }
        // Use the code source's own permissions if known, else the defaults
        Enumeration e;
        // A known code source uses its own table entry in place of the defaults; the script entry
        // already contains the defaults as well.
        if (initPermissions.containsKey (cs))
            e = ((PermissionCollection)initPermissions.get (cs)).elements ();
        else
            e = defaultPermissions.elements ();

        // Add initial permissions
        while (e.hasMoreElements ())
            cpc.add ((Permission) e.nextElement ());

        // the union of both collections
        cpc.setReadOnly ();
        return cpc;
    }

    /**
     * This also drops the merged domain entries, so domain permissions are merged again on the
     * next request; the delegate itself is not refreshed.
     */
    public void refresh() {
        initPermissions.clear ();
        permissionCache.clear ();
        initPermissions ();
    }

    public boolean implies (ProtectionDomain domain, Permission permission) {
        PermissionCollection  pc = getPermissions (domain);
        if (pc.implies (permission))
            return true;

        // Denial is signalled by throwing an exception that names the permission, so this method
        // never returns false.
        throw new AccessControlException ("access denied " + permission, permission);
    }

    /**
    * Initialize default permissions
    */
    private void initPermissions () {
        defaultPermissions = new Permissions ();
        defaultPermissions.add (new AWTPermission("accessEventQueue"));
        defaultPermissions.add (new PropertyPermission ("http.agent", "read"));
        defaultPermissions.add (new PropertyPermission ("http.proxyPort", "read"));

        // Define policy for the code source of this class
        CodeSource appCodeSource = getClass ().getProtectionDomain ().getCodeSource ();
        PermissionCollection appPC = new Permissions ();
        appPC.add (new AllPermission ());
        // Entries are keyed by CodeSource equality, so when two of the classes below share a code
        // source, the later put replaces the earlier entry; scripts packaged with this class would
        // then get only the script set.
        initPermissions.put (appCodeSource, appPC);

        // Define policy for the ICE browser classes
        try {
            // The ICE entry is optional: any Throwable, including the NoClassDefFoundError from
            // loadClass, is printed, and the remaining entries are still defined.
            Class stormBaseClass2 = (stormBaseClass != null)?
                                    stormBaseClass : (stormBaseClass = loadClass ("ice.storm.StormBase"));
            CodeSource appletCodeSource = stormBaseClass2.getProtectionDomain ().getCodeSource ();
            PermissionCollection appletPC = new Permissions ();
            appletPC.add (new AllPermission ());
            initPermissions.put (appletCodeSource, appletPC);
        }
        catch (Throwable e) {
            System.err.println ("ICE browser code not found. <"+e+">");
        }

        // Define policy for browser scripts
        Class theScripterClass2 = (theScripterClass != null)?
                                  theScripterClass : (theScripterClass = loadClass ("ice.scripters.js.TheScripter"));
        CodeSource scriptCodeSource = theScripterClass2.getProtectionDomain ().getCodeSource ();
        PermissionCollection scriptPermissions = new Permissions ();
        scriptPermissions.add (new java.util.PropertyPermission ("org.mozilla.javascript.JavaAdapter", "read"));
        scriptPermissions.add (new RuntimePermission ("accessDeclaredMembers"));
        // Scripts may connect only to ports 80 and 443, on any host.
        scriptPermissions.add (new SocketPermission("*:80", "connect"));
        scriptPermissions.add (new SocketPermission("*:443", "connect"));
        for (Enumeration e = defaultPermissions.elements(); e.hasMoreElements ();)
            scriptPermissions.add ((Permission) e.nextElement ());
        initPermissions.put (scriptCodeSource, scriptPermissions);

        // Define policy for the javax.media classes
        Class bufferClass2 = (bufferClass != null)?
                             bufferClass : (bufferClass = loadClass ("javax.media.Buffer"));
        CodeSource bufferCodeSource = bufferClass2.getProtectionDomain ().getCodeSource ();
        PermissionCollection bufferPermissions = new Permissions ();
        bufferPermissions.add (new AllPermission ());
        initPermissions.put (bufferCodeSource, bufferPermissions);

        // Define policy for the javax.sip classes, on a class path entry of their own like JMF
        PermissionCollection sipPermissions = new Permissions ();
        sipPermissions.add (new AllPermission ());
        initPermissions.put (loadClass ("javax.sip.SipFactory").getProtectionDomain ().getCodeSource (), sipPermissions);

        // Define policy for audit classes
        try {
            // The audit entry uses Class.forName directly, and any failure is ignored silently.
            CodeSource auditCodeSource = Class.forName ("intuitive.audit.Audit").getProtectionDomain ().getCodeSource ();
            PermissionCollection auditPermissions = new Permissions ();
            auditPermissions.add (new AllPermission ());
            initPermissions.put (auditCodeSource, auditPermissions);
        }
        catch (Throwable e) {
        }
    }

    /**
    * Loads a class by name, turning a missing class into a NoClassDefFoundError.
    */
    static public Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            // Wrapping the exception in an Error lets callers use this method without a throws
            // clause, while the ClassNotFoundException stays available as the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause (e);
        }
    }
}
