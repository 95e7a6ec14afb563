package prineto.agent.audio;

/**
 * A factory class for creating AudioComponent instances.
 */
public abstract class Provider {

  /**
   * Single process-wide provider; install() lets it be set only once.
   */
  private static Provider instance = null;
  private final String name;
  private final double priority;
  private final String className;

  /**
   * Creates the provider with the specified parameters.
   * @param name the name of the provider.
   * @param priority the priority of the provider.
   * @param className the class name of the provider.
   */
  public Provider(String name, double priority, String className) {
    this.name = name;
    this.priority = priority;
    this.className = className;
  }

  /**
   * Get the priority of the provider.
   * @return the priority of the provider.
   */
  public final double getPriority() {
    return priority;
  }

  /**
   * Get the name of the provider.
   * @return the name of the provider.
   */
  public final String getName() {
    return name;
  }

  /**
   * Gets the class name of the provider.
   * @return the class name of the provider.
   */
  public final String getClassName() {
    return className;
  }

  /**
   * Installs the specified provider.
   * @param provider the provider to install.
   */
  public static synchronized void install(Provider provider) {
    if(provider == null) throw new RuntimeException(
      "Invalid null provider."
    );
    // A second install fails even when the same provider is passed again.
    if(instance != null) throw new RuntimeException(
      "A provider is already installed."
    );
    instance = provider;
  }

  /**
   * Gets the installed provider. If none is installed, the class named by
   * the system property "mstar.audio.provider" is instantiated and installed.
   * @return the installed provider.
   */
  public static synchronized Provider get() {
    // If nothing was installed, the class named by "mstar.audio.provider" is created by reflection
    // and installed. On failure the error is printed and null is returned, so callers such as
    // AudioAgent fail on the null.
    if(instance == null) {
      try {
        install(
          (Provider) (Class.forName(
              System.getProperty(
                "mstar.audio.provider",
                "prineto.agent.audio.ve.ProviderVe"
              )
            )
          ).newInstance()
        );
      }
      catch(Throwable t) {
        t.printStackTrace();
      }
    }
    return instance;
  }

  /**
   * Resolves the specified class name.
   * @param className the class name to resolve.
   * @return the resolved name, or null to use the specified name.
   */
  public abstract String resolveClass(String className);

  /**
   * Creates an AudioComponent for the specified class. The resolved class must be assignable to the specified class.
   * @param className the class name of the component to create.
   * @return the AudioComponent created.
   */
  public AudioComponent createComponent(String className) {
    try {
      // resolveClass lets a provider map a requested name to its own class; null keeps the
      // requested name.
      String cn = resolveClass(className);
      if(cn == null) cn = className;
      Class c = Class.forName(cn);
      // The requested class must load too, and the resolved class must extend or implement it.
      if(!Class.forName(className).isAssignableFrom(c)) {
        throw new InstantiationException(
          "Not assignable from "+ className
        );
      }
      return (AudioComponent) c.newInstance();
    }
    catch(Exception ex) {
      // Every checked failure is rethrown unchecked, with the original kept as cause.
      RuntimeException t = new RuntimeException(ex.getMessage());
      t.initCause(ex);
      throw t;
    }
  }
}
