package prineto.agent.audio;

import java.util.HashMap;
import java.util.StringTokenizer;

import prineto.agent.audio.device.AudioControl;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.VolumeSource;
import prineto.agent.audio.net.AudioConnection;
import prineto.agent.audio.plugin.AudioPlugIn;

/**
 * The audio agent object that encapsulates all audio specific object,
 * eg. Connection, Control, Mixer, Device and plug-ins etc. Agent is the 
 * container for those component objects.
 *
 * @see AudioComponent
 */
public abstract class AudioAgent implements AudioComponent {

  //
  // AudioComponent instances
  //

  private AudioConnection connection = null;
  /**
   * Each component below is created lazily by its getter and reset to null by close(), so a later
   * get creates a fresh one.
   */
  private AudioControl    control    = null;
  private MixerControl    mixer      = null;          
  private AudioDevice     device     = null;
  private VolumeSource    volumeSource = null;

  /** The hash map of AudioPlugIn objects. */
  private HashMap         plugIns    = null;

  /**
   * Creates an AudioAgent.
   */
  public AudioAgent() {
    //
    // Instantiate listed plugins if any
    //
    try {
      // Plug-ins listed in the system property are loaded and started here; any failure is printed
      // rather than stopping construction.
      initPlugIns();
    }
    catch(Throwable t) {
      t.printStackTrace();
    }
  }

  //
  // Implementation of AudioComponent
  //

  /**
   * Closes the audio component.
   */
  @Override
  public void close() {
    // The device is closed first here, while open() opens it after the connection, control and
    // mixer.
    if(device != null) {
      device.close();
      device = null;
    }
    if(connection != null) {
      connection.close();
      connection = null;
    }
    if(control != null) {
      control.close();
      control = null;
    }
    if(mixer != null) {
      mixer.close();
      mixer = null;
    }
    if(volumeSource != null) {
        volumeSource.close();
        volumeSource = null;
      }
    
    if(plugIns != null) {
      // The ids are copied to an array so entries can be removed from the map while looping.
      String[] ids = (String[]) plugIns.keySet().toArray(
        new String[plugIns.size()]
      );
      for(int i = 0; i < ids.length; i++) {
        // Removing every plug-in leaves an empty, non-null map, so initPlugIns does not run again
        // and getPlugIn loads plug-ins on demand.
        AudioComponent component = (AudioPlugIn) plugIns.remove(ids[i]);
        if(component != null) {
          // A plug-in that fails to close is ignored so the remaining ones still close.
          try {
            component.close();
          }
          catch(Throwable t) {
            // ignore
          }
        }
      }
    }
  }

  /**
   * Opens the audio component.
   */        
  @Override
  public void open() {
    // Only components already created through their getters are opened; open() never creates them.
    if(connection != null) connection.open();
    if(control    != null) control.open();
    if(mixer      != null) mixer.open();
    if(device     != null) device.open();
    if(volumeSource != null) volumeSource.open();

    if(plugIns != null) {
      String[] ids = (String[]) plugIns.keySet().toArray(
        new String[plugIns.size()]
      );
      for(int i = 0; i < ids.length; i++) {
        AudioComponent component = (AudioPlugIn) plugIns.get(ids[i]);
        if(component != null) {
          // A plug-in that fails to open is ignored so the remaining ones still open.
          try {
            component.open();
          }
          catch(Throwable t) {
            // ignore
          }
        }
      }
    }
  }

  /**
   * Gets a printable text representation of the audio component.
   * @param buffer the string buffer to append information to.
   * @param delim the delimiter or prefix to print before each item.
   */
  @Override
  public abstract void appendInfo(StringBuffer buffer, String delim);

  //
  // AudioAgent protocol methods
  //

  /**
   * Gets the audio connection.
   * @return the connection.
   * @see AudioConnection
   * @see #createConnection
   */
  public final synchronized AudioConnection getConnection() {
    // Created on first call under the agent lock; a null result is not kept, so the next call
    // tries again.
    if(connection == null) connection = createConnection();
    return connection;
  }

  /**
   * Gets the audio control.
   * @return the control.
   * @see AudioControl
   * @see #createControl
   */
  public final synchronized AudioControl getControl() {
    if(control == null) control = createControl();
    return control;
  }

  /**
   * Gets the mixer control.
   * @return the mixer control.
   * @see MixerControl
   * @see #createMixer
   */
  public final synchronized MixerControl getMixer() {
    if(mixer == null) mixer = createMixer();
    return mixer;
  }

  /**
   * Gets the AudioDevice.
   * @return the device.
   * @see AudioDevice
   * @see #createDevice
   */
  public final synchronized AudioDevice getDevice() {
    if(device == null) device = createDevice();
    return device;
  }
  
  
  /**
   * Gets the volumeSource.
   * @return the volume source.
   * @see VolumeSource
   * @see #createVolumeSource
   */
  public final synchronized VolumeSource getVolumeSource() {
    if(volumeSource == null) volumeSource = createVolumeSource();
    return volumeSource;
  }

  /**
   * Gets a named plug-in.
   * @param name the name of the plug-in to get.
   * @return the plug-in.
   * @see AudioComponent
   * @see #loadPlugIn
   */
  public final synchronized AudioPlugIn getPlugIn(String name) {
    // Reads the system property only while no plug-in map exists yet.
    if(plugIns == null) initPlugIns();
    // no plug-ins were configured, keep the loaded ones here
    if(plugIns == null) plugIns = new HashMap();
    AudioPlugIn component = (AudioPlugIn) plugIns.get(name);
    if(component == null) {
      try {
        // The plug-in is stored under getPlugInName(), not under the requested name. If the two
        // differ, a later lookup by that name loads it again.
        component = loadPlugIn(name);
        // Unlike initPlugIns, no thread is started for a plug-in loaded here.
        plugIns.put(component.getPlugInName(), component);
      }
      catch(Throwable t) {
        // On failure the error is printed and null is returned.
        t.printStackTrace();
      }
    }
    return component;
  }

  //
  // AudioAgent protected methods
  //
  /**
   * Creates the audio connection through the installed provider.
   * @return the newly created audio connection.
   * @see #getConnection
   * @see AudioConnection
   */
  public AudioConnection createConnection() {
  
    AudioConnection cn = null;
   
    // Throws RuntimeException if the class cannot be resolved or created, or is not assignable to
    // the requested name.
    cn = (AudioConnection)Provider.get().createComponent( 
            "prineto.agent.audio.net.AudioConnection" );

    return cn;
  }

  /**
   * Creates the audio control through the installed provider.
   * @return the newly created audio control.
   * @see #getControl
   * @see AudioControl
   */
  public AudioControl createControl() {
    AudioControl cc = null;
    
    cc = (AudioControl)Provider.get().createComponent( "prineto.agent.audio.device.AudioControl" );
    
    return cc;
  }

  /**
   * Creates the mixer control. 
   * @return the newly created mixer control
   * @see #getMixer
   * @see MixerControl   
   */
  public MixerControl createMixer() {
	
	  MixerControl mc = null;
	  
	  mc = (MixerControl)Provider.get().createComponent( "prineto.agent.audio.device.MixerControl" );

      return mc;
  }
  
  /**
   * Creates the AudioDevice.
   * @return the newly created audio device.
   * @see #getDevice
   * @see AudioDevice
   */
  public AudioDevice createDevice() {
    
	AudioDevice cd = null;
	
	cd = (AudioDevice)Provider.get().createComponent( 
                "prineto.agent.audio.device.AudioDevice" );

    return cd;
  }  
  
  /**
   * Creates the audio volume source. 
   * @return the newly created volume source
   * @see #getVolumeSource
   * @see VolumeSource   
   */
  public VolumeSource createVolumeSource() {
    VolumeSource volumeSource = null;
	  
	  
    volumeSource = (VolumeSource)Provider.get().createComponent( 
     "prineto.agent.audio.event.VolumeSource" );

     return volumeSource;
  }


  //
  // AudioAgent private methods
  //
  /**
   * Initializes the plug-ins. Reads a system property to load the
   * plugins specified.
   * The system property is named "mstar.audio.plugin".
   */
  private final void initPlugIns() {
    // Runs at most once: after the map exists, later calls return at once.
    if(plugIns != null) return;

    // get property
    String value = System.getProperty("mstar.audio.plugin");
    // Without the property no map is created, and getPlugIn later makes an empty one.
    if(value == null) return;
    value = value.trim();
    if(!value.startsWith("[") || !value.endsWith("]")) return;

    // strip brackets
    value = value.substring(1, value.length() - 1);

    // create plug-in container
    plugIns = new HashMap();

    // parse out plug-in id
    StringTokenizer st = new StringTokenizer(value, ",", false);
    // For a value such as "[a,b]" the ids are "a" and "b". Tokens are not trimmed, so spaces stay
    // part of the id. "[]" gives no ids and an empty map.
    while(st.hasMoreTokens()) {
      String id = st.nextToken();
      try {
        // load it
        AudioPlugIn component = loadPlugIn(id);
        plugIns.put(component.getPlugInName(), component);
        // Each configured plug-in runs on its own thread, started only after it is stored in the
        // map.
        new Thread(component).start();
      }
      catch(Throwable t) {
        // show error but continue trying to load
        t.printStackTrace();
      }
    }
  }

  /**
   * Loads the named plug-in through the installed provider.
   * @param name the name of the plug-in.
   * @return the plug-in.
   * @see AudioComponent
   * @see #initPlugIns
   */
  private final AudioPlugIn loadPlugIn(String name) {
	
	AudioPlugIn cPlugIn = null;
	
	// The name is used as a class name and resolved by the provider.
	cPlugIn = (AudioPlugIn)Provider.get().createComponent( name );

    return cPlugIn;
  }
}
