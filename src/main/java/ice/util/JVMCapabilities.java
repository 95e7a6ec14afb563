package ice.util;

import ice.debug.Debug;
import ice.util.alg.CharKit;
import ice.util.security.SecurityKit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is an abstract class, which supports runtime discovery of different
 * JVM capabilities. It provides static methods, which abstract query and
 * loading of a particular implementation for the running Java environment.
 * <p>
 * The implementation is taken from the class named by the system property
 * <tt>ice.util.JVMCapabilities</tt>; otherwise the first loadable one of
 * the built-in JDK 1.3, 1.2 and 1.1 implementations is used.
 */

public abstract class JVMCapabilities {

	/**
	 * Guards the one-time creation of implementationInstance.
	 */
	private static final Object staticLock = new Object();
	
	// Constants for different capabilities, which can be in different
	// states: undetermined, present, absent, etc.

	private static final int CAPABILITY_UNKNOWN    = 0;
	private static final int CAPABILITY_PRESENT    = 1;
	private static final int CAPABILITY_ABSENT     = 2;

	// The following section caches values for various types of JVM queries

	private static int scrollbarsFlag     = CAPABILITY_UNKNOWN;
	private static int jmfFlag            = CAPABILITY_UNKNOWN;
	private static int swingFlag          = CAPABILITY_UNKNOWN;
	private static int jarFlag            = CAPABILITY_UNKNOWN;
	private static int md5Flag            = CAPABILITY_UNKNOWN;
	private static int java2securityFlag  = CAPABILITY_UNKNOWN;
	
	/** 
	 * String representation of JVM's version, as given by
	 * the <tt>java.version</tt> property.
	 */
	
	static String jvmVersion  = null;

	/**
	 * Version of JVM: major version
	 */

	static int majorVersion  = -1;

	/**
	 * Version of JVM: minor version
	 */

	static int minorVersion  = -1;

	/**
	 * Version of JVM: micro version
	 */

	static int microVersion  = -1;
	
	/**
	 * Sole instance of implementation 
	 */
	
	private static JVMCapabilities implementationInstance;

// Initialization and JVM Version Info
/////////////////////////////////////////////////////////////////////////////

	protected JVMCapabilities() {}
	
	/**
	 * Initializes this class by loading the appropriate 
	 * implementation and creating its singleton instance.
	 */

	private static JVMCapabilities getInstance() {
		// The field is read once into a local, then re-checked under staticLock, so only one
		// thread calls load.
		JVMCapabilities instance = implementationInstance;
		if (instance == null) {
			synchronized(staticLock) {
				instance = implementationInstance;
				if (instance == null) {
					instance = load();
					implementationInstance = instance;
				}
			}
		}
		return instance;
	}

	/**
	 * Candidates are tried in order: the class named by the system property, then jdk13, jdk12 and
	 * jdk11. The first that instantiates wins. A failing override silently falls back to the
	 * built-in list. If none loads, a RuntimeException with no message reaches every caller of
	 * getInstance.
	 */
	private static JVMCapabilities load() {
		JVMCapabilities result = null;
		String implementationOverride = 
			Defs.sysProperty("ice.util.JVMCapabilities");
		if (implementationOverride != null) {
			result = loadImplementation(implementationOverride);
		}
		if (result == null) {
			String[] implementations = new String[] {
				"ice.util.jdk13.JVMCapabilities_jdk13",
				"ice.util.jdk12.JVMCapabilities_jdk12",
				"ice.util.jdk11.JVMCapabilities_jdk11"
			};
			int implLength = implementations.length;
			loadLoop: for (int i=0; i!=implLength; ++i) {
				result = loadImplementation(implementations[i]);
				if (result != null) {
					break loadLoop;
				}
			}
		}
		if (result == null) {
			if (Debug.trace) {
				Debug.trace("ERROR: Can not find JVMCapabilities " +
					"implementation");
			}
			throw new RuntimeException();
		}
		if (Debug.trace) {
			Debug.trace(result.getClass().getName());
		}
		return result;
	}
	
	/**
	 * Any construction failure returns null so the next candidate is tried. Throwable also covers
	 * Errors from implementations that need classes this JVM lacks. The lookup through getClass
	 * catches only ClassNotFoundException and SecurityException.
	 */
	private static JVMCapabilities loadImplementation(String className) {
		JVMCapabilities result = null;
		Class impliClass = getClass(className);
		if (impliClass != null) {
			try {
				result = (JVMCapabilities) impliClass.newInstance();
			} catch (RuntimeException ex) {
				// do nothing
			} catch (IllegalAccessException ex) {
				// do nothing
			} catch (InstantiationException ex) {
				// do nothing
			} catch (Throwable ex) {
				if (Debug.ex) {
					Debug.ex(ex, 
						"Failed construction of " + className);
				}
			}
		}
		return result;
	}

	/**
	 * Gets JVM version as a string
	 */

	public static String getVersionString () {
		// The version fields are filled together by readVersionJVM, and -1 or null means not read
		// yet. Unsynchronized callers may parse twice; each run stores the same values.
		if (jvmVersion == null) {
			readVersionJVM();
		}
		return jvmVersion;
	}

	/**
	 * Gets the major version of this VM.
	 */

	public static int getMajorVersion () {
		if (majorVersion == -1) {
			readVersionJVM();
		}
		return majorVersion;
	}

	/**
	 * Gets the minor version of this VM.
	 */

	public static int getMinorVersion () {
		if (minorVersion == -1) {
			readVersionJVM();
		}
		return minorVersion;
	}

	/**
	 * Gets the micro version of this VM.
	 */

	public static int getMicroVersion () {
		if (microVersion == -1) {
			readVersionJVM();
		}
		return microVersion;
	}

// JVM Capability Queries
/////////////////////////////////////////////////////////////////////////////

	/**
	 * Return true if Scrollbar component is present.
	 */

	public static boolean isScrollbarsPresent () {
		// Capability flags are cached without locking. Concurrent callers may both probe, and each
		// stores the same outcome.
		int flag = scrollbarsFlag;
		if (flag == CAPABILITY_UNKNOWN) {
			flag = testClassPresence ("java.awt.Scrollbar");
			scrollbarsFlag = flag;
		}
		return (flag == CAPABILITY_PRESENT);
	}

	/**
	 * Return true if JMF plugins are present.
	 */

	public static boolean isJMFPresent () {
		int flag = jmfFlag;
		if (flag == CAPABILITY_UNKNOWN) {
			flag = testClassPresence ("javax.media.Player");
			jmfFlag = flag;
		}
		return (flag == CAPABILITY_PRESENT);
	}

	/**
	 * Return true if Java 2 security classes are present
	 */

	public static boolean isJava2SceurityPresent () {
		int flag = java2securityFlag;
		if (flag == CAPABILITY_UNKNOWN) {
			flag = testClassPresence ("java.security.Permission");
			java2securityFlag = flag;
		}
		return (flag == CAPABILITY_PRESENT);
	}

	/**
	 * Return true if Swing classes are present
	 */

	public static boolean isSwingPresent () {
		int flag = swingFlag;
		if (flag == CAPABILITY_UNKNOWN) {
			flag = testClassPresence ("javax.swing.JComponent");
			swingFlag = flag;
		}
		return (flag == CAPABILITY_PRESENT);
	}


	/**
	 * Return true if URL can be constructed for <tt>jar</tt> protocol.
	 */

	public static boolean isJarHandlerPresent () {
		int flag = jarFlag;
		if (flag == CAPABILITY_UNKNOWN) {
			flag = CAPABILITY_ABSENT;
			// Constructing the URL succeeds only if a handler for the jar protocol is registered.
			// MalformedURLException means none is.
			try { new URL ("jar:file:/test!/"); flag = CAPABILITY_PRESENT; }
			catch (MalformedURLException ex) { }
			catch (SecurityException ex) { };
			jarFlag = flag;
		}
		return (flag == CAPABILITY_PRESENT);
	}


	/**
	 * Return true if an MD5 message digest can be obtained.
	 */

	public static boolean isMD5Present () {
		int flag = md5Flag;
		if (flag == CAPABILITY_UNKNOWN) {
			flag = CAPABILITY_ABSENT;
			// Looked up by reflection so this runs even where MessageDigest does not exist.
			// "".getClass() is String.class.
			Class md5Class = getClass ("java.security.MessageDigest");
			if (md5Class != null) {
				try {
					Method mething = getMethod
							(md5Class, 
							"getInstance", 
							new Class[] { "" .getClass() });
					if (mething != null) {
						// If MD5 is unavailable, invoke throws InvocationTargetException and the
						// flag stays ABSENT.
						mething.invoke (null, new Object[] { "MD5" });
						flag = CAPABILITY_PRESENT;
					}
				} catch (IllegalAccessException ex) {
				} catch (InvocationTargetException ex) {
				} catch (SecurityException ex) {
				}
			}
			md5Flag = flag;
		}
		return (flag == CAPABILITY_PRESENT);
	}
	
	private static int testClassPresence (String className) {
		return (null != getClass (className)) ? 
			CAPABILITY_PRESENT : CAPABILITY_ABSENT;
	}
	
	public static Class getClass (String name) {
		try {return Class.forName (name);}
		catch (ClassNotFoundException ex) {}
		catch (SecurityException ex) {}
		return null;
	}
	public static Method getMethod
		(Class cl, String name, Class[] types) {
		try {return cl .getMethod (name, types);}
		catch (NoSuchMethodException ex) {}
		catch (SecurityException ex) {}
		return null;
	}
			
	
	public static Method getMethod
		(String name, String mtdName, Class[] types) {
		Class cl = getClass (name);
		return cl != null ? getMethod (cl, mtdName, types) : null;
	}

	
// Implementation part
/////////////////////////////////////////////////////////////////////////////

	/**
	 * Inspect version of this JVM's version
	 * If the major version number cannot be parsed, 1.1.0 is used.
	 * If the minor or micro version number cannot be parsed, that
	 * field and the ones after it keep their defaults of 1 and 0.
	 */

	private static void readVersionJVM() {
		// Splits on dots. Example: "1.4.2" gives 1, 4, 2, and "1.3" gives 1, 3, 0. A negative
		// result from CharKit.parseInt counts as unparsable and stops further parsing.
		String vers = Defs.sysProperty ("java.version");

		jvmVersion = vers;

		int major = 1;
		int minor = 1;
		int micro = 0;

		int verl = vers .length ();

		int i0 = vers .indexOf ('.');
		if (i0 < 0)
			i0 = verl;
		long vl = CharKit.parseInt (vers, 0, i0);
		if (vl >= 0) {
			major = (int) vl;
			if (i0 != verl) {
				int i2 = vers .indexOf ('.', i0 + 1);
				if (i2 < 0)
					i2 = verl;
				vl = CharKit.parseInt (vers, i0 + 1, i2);
				if (vl >= 0) {
					minor = (int) vl;
					if (i2 != verl) {
						vl = CharKit.parseInt (vers, i2 + 1, verl);
						if (vl >= 0) {
							micro = (int) vl;
						}
					}
				}
			}
		}

		majorVersion = major;
		minorVersion = minor;
		microVersion = micro;
	}	
	
	/**
	 * Thread-local operations delegate to the loaded implementation. The first call triggers
	 * loading.
	 */
	public static Object createThreadLocalKey() {
		return getInstance().createThreadLocalKeyImpl();
	}

	public static Object getThreadLocal(Object key) {
		return getInstance().getThreadLocalImpl(key); 	
	}

	public static void setThreadLocal(Object key, Object value) {
		getInstance().setThreadLocalImpl(key, value);
	}

	public static Object pushThreadLocal(Object key, Object value) {
		return getInstance().pushThreadLocalImpl(key, value); 	
	}
	
	/**
	 * Has the same effect as setThreadLocal(key, value).
	 */
	public static void restoreThreadLocal(Object key, Object value) {
		getInstance();
		
		JVMCapabilities.setThreadLocal(key, value);
	}
	
	protected abstract Object createThreadLocalKeyImpl();

	protected abstract Object getThreadLocalImpl(Object key);

	protected abstract void setThreadLocalImpl(Object key, Object value);
	
	protected abstract Object pushThreadLocalImpl(Object key, Object value);

// Security Managment
/////////////////////////////////////////////////////////////////////////////	

	/**
	 * Installs the default security manager into the runtime.
	 */

	public static void installDefaultSecurityManager() {
		// Security operations go to SecurityKit and do not load an implementation.
		SecurityKit.installDefaultSecurityManager();
	}

	/**
	 * Invokes a code, which is encapsulated in an object, and
	 * executes it in the privileged context.
	 */

	public static Object doPrivileged (BoxedCode doit) {
		return SecurityKit.doPrivileged (doit);
	}

	/**
	 * Invokes a code, which is encapsulated in an object,
	 * as untrusted code.
	 */

	public static Object doUntrusted (BoxedCode doit) {
		return SecurityKit.doUntrusted (doit);
	}
	
	/**
	 * Creates a url class loader
	 */
	
	public static ClassLoader newURLClassLoader (URL[] urls) {
		return getInstance().newURLClassLoaderImpl(urls);
	}

	protected abstract ClassLoader newURLClassLoaderImpl(URL[] urls);

} // Class JVMCapabilities
