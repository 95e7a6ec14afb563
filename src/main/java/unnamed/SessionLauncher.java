package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import prineto.app.basic.BasicFrame;
import prineto.client.ClientUtils;
import prineto.gfx.PrinetoMainFrame;

/**
 * This class is responsible for launching new sessions and thereby starting
 * corresponding Media Agents.
 */
public class SessionLauncher implements Constants, NetworkEventListener {
   /** Singleton instance. */
   private static SessionLauncher instance = null;

   /** Hashtable of registered media agents. */
   private Hashtable mediaAgents;

   /** SessionMonitor that is told when the session is left. */
   private SessionMonitor sessionMonitor;

   /** SessionListener will be notified about session joins and rejoins. */
   private SessionListener sessionListener;

   /** The sdp of the current session (null when not in a session). */
   private SessionDescription currentSdp;

   /** Identifies if we are currently in a session. */
   private boolean inSession;

   /** Identifies if we are in a rejoinable session. */
   private boolean rejoinable;

   /** The probe that we used when joining a portal session. */
   private ProbeTask probe;

   /** Portal session.  Will be null if not joined a session that used a portal. */
   private PortalSession portalSession;

   /** Display a status window during session startup. */
   private StatusWindow statusWindow;
   
   private boolean reconnecting = false;
   private boolean reconnectAllowed = false;
   private long lastReconnectTime = 0;
   private Object reconnectLock = new Object();
   private static long lastNetworkEventTime = 0;

   
   /**
    * Private constructor. The one-and-only SessionLauncher instance is created
    * on the fly by the static <code>getInstance()</code> method.
    */
   private SessionLauncher() {
      // Initialize stuff
      mediaAgents = new Hashtable();
   }


   /**
    * Static factory method to retreive the one-and-only SessionLauncher instance.
    */
   static public SessionLauncher getInstance() {
      if (instance == null)
         instance = new SessionLauncher();
      return instance;
   }


   /**
    * Returns true if the client is joined to a session.
    */
   static public boolean isInSession() {
      return SessionLauncher.getInstance().inSession;
   }
   

   /**
    * Returns true if the client is joined to a rejoinable session.
    */
   static public boolean isPortalActive() {
      return SessionLauncher.getInstance().rejoinable;
   }

   
   /**
    * Sets the SessionMonitor that is told when the current session is left.
    */
   public void setSessionMonitor(SessionMonitor sessionMonitor) {
      this.sessionMonitor = sessionMonitor;
   }


   /**
    * Registers a new SessionListener to this session launcher. The
    * listener will be notified for events in the session (like joined,
    * rejoin, etc).
    */
   public void setSessionListener(SessionListener sessionListener) {
      this.sessionListener = sessionListener;
   }


   /**
    * Registers the given portal session in this SessionLauncher.
    */
   public void setPortalSession(PortalSession session) {
      this.portalSession = session;
   }


   /**
    * Returns the current portal session. The returned value could be null if
    * no portal session has been set.
    */
   public PortalSession getPortalSession() {
      return portalSession;
   }


   /**
    * Registers a media agent for use for sessions. The agent will be used
    * if there is a media stream in the session sdp with the given type.
    */
   public void registerMediaAgent(String streamType, MediaAgent agent) {
      mediaAgents.put(streamType, agent);
   }


   /**
    * Returns a reference to the current session sdp.
    *
    * @return SessionDescription parsed media specification of the current session
    */
   public SessionDescription getCurrentSdp() {
      return currentSdp;
   }


   /**
    * Returns an Enumeration of registered media agents.
    */
   public Enumeration getMediaAgents() {
      return mediaAgents.elements();
   }


   /**
    * Join a peer-to-peer session.
    *
    * @param password  Password for the session.
    * @throws SessionException If session could not be joined.
    * @throws UnknownHostException if remote server address can not be resolved.
    */
   public synchronized void joinSession(String password) throws SessionException, UnknownHostException {
      joinPeerSession(password, null, null);
   }


   /**
    * Join a peer-to-peer session.
    *
    * @param password  Password for the session.
    * @param host the address of the host running the peer-to-peer session, or null.
    * @param connectKey connect key for the session, or null.
    * @throws SessionException If session could not be joined.
    * @throws UnknownHostException if remote server address can not be resolved.
    */
   public synchronized void joinPeerSession(String password, String host, String connectKey)
     throws SessionException, UnknownHostException {

      // create a peer-to-peer SDP file and join the session
      SessionDescription p2pSdp = ClientUtils.getPeerToPeerSDP(host, null, password);
      try {
         startSession(p2pSdp, 0, false, true);
      } catch (InvalidKeyException ex) {
         System.err.println("Error joining peer-to-peer session. <"+ex+">");
         if(DebugFlags.verbose)
            ex.printStackTrace();
         throw new SessionException("Invalid encryption key.");
      } catch (MalformedURLException ex) {
         System.err.println("Error joining peer-to-peer session. <"+ex+">");
         if(DebugFlags.verbose)
            ex.printStackTrace();
         throw new SessionException("Invalid URL.");
      }
   }

   
   /**
    * Sets up and connects to a Portal and starts the selected session.
    * @param sdpfile
    * @throws SessionException
    * @throws InvalidKeyException
    * @throws MalformedURLException
    */
   public synchronized void joinPortalSession(SessionDescription sdpfile) throws SessionException, InvalidKeyException,
     MalformedURLException {
      
      PortalSession portalSession = new PortalSession();
      
      // Fill in the portal info
      try {
         portalSession.loadSdx(sdpfile);
      } catch (Exception ex2) {
         System.err.println("Launcher.joinPortalSession: Not a valid sdx file. <"+ex2+">");
         portalSession.close(false);
         throw new SessionException("Not a valid sdx file.");
      }
      String cmd = sdpfile.getAttribute("reconnect_sdx");
      boolean reconnectSDX = (cmd == null ? false : true );
   
      // Reconnect  cmd if we are allowed
      reconnectAllowed = false;
      cmd = sdpfile.getAttribute("reconnectcmd");
      if( cmd != null && System.getProperty("mstar.rejoin.enable") != null) reconnectAllowed = true;
      
      // Let the listener handle this as a rejoin after unexpected disconnect
      if(rejoinable && !reconnectSDX && sessionListener != null && sessionListener.handleRejoin(sdpfile) )
         return;
      
      // Lookup sd portal
      if(probe != null)
         probe.cancel();

      if((sdpfile.getAttribute("nodepreselected") == null) && 
         (sdpfile.getAttribute("probe") != null))
      {
         probe = new ProbeTask(2000, MSTAR_PROBEPORT_IPV4, MSTAR_PROBEPORT_IPV6);    
         ProbeTool probeTool = new ProbeTool(sdpfile, probe);
         probe.setProbeTool(probeTool);
         Vector vresponse = probeTool.runProbe();
         probeTool.close();

         if(vresponse == null || !(vresponse.size() > 0))
         {
            probe.abort(PROBE_FAILED);
            throw new SessionException("Probing portal failed.");
         }
               
         probe.cancel();

         ProbePacket p = new ProbePacket(vresponse.elementAt(0).toString(), 0);
         String cfgmode = p.isMulticast()?"multicast":"unicast";
         String cfgvalue = p.isMulticast()?null:p.getUnicastAddress();
         portalSession.setNode(p.getNodeAddress(), cfgmode, cfgvalue);
         System.out.println("*** Probed result "+p);
      }
      
      
      // Register the default portal so we can create efficient logins into webconnect
      String portal    = sdpfile.media[0].getAddress();
      String portalurl = sdpfile.media[0].getPortText();
      String cookie    = sdpfile.getAttribute("session_cookie");
      String cert      = sdpfile.getAttribute("server_certificate");
      WebSessionManager.getInstance().registerPortal(portal, portalurl, cookie, cert);
      
      
      String sdxlabel = portalSession.getLabel();
      System.out.println("*** Connecting via portal "+sdxlabel+" ***");

      // Connect to the portal and start the session.
      SessionDescription session = null;
      try {
         session = portalSession.connect();;
      } catch (PortalConnectException e) {
         session = null;
         portalSession.close(false);
         e.printStackTrace();
         throw new SessionException("Connection to portal failed.");
      } catch (Exception e) {
         portalSession.close(false);
         e.printStackTrace();
         throw new SessionException("Connection to portal failed <"+e+">");
      }
      if(session == null) {
            portalSession.close(false);
            return;
      }
      // Tag the session with the portal it was reached through.
      session.addAttribute("portalinfo:"+sdxlabel);
      
      // If rejoin, keep portal session alive.
      if( reconnectSDX )
      {
         if(this.portalSession != null)
            this.portalSession.disconnect();
      }
      else  
      // Leave the current session before switching portal.
      leaveCurrentSession(false);
      
      this.portalSession = portalSession;
      portalSession.activate();
      startSession(session, 0, reconnectSDX, false);
   }
   

   /**
    * Starts the session described by the given sdp.
    *
    * @param sdp the sdp that describes the session.
    * @throws InvalidKeyException when the encryption key of the session is invalid
    * @throws MalformedURLException when the key URL is not valid
    * @throws SessionException when the session could not be started
    */
   public synchronized void joinSdp(SessionDescription sdp) throws SessionException, InvalidKeyException, MalformedURLException {
      // start the selected session.
      int sessionType;
      if (sdp == ClientUtils.getNetlessSDP())
         sessionType = 2;  // net-less
      else
         sessionType = ClientUtils.isPeerToPeerSDP(sdp) ? 0 : 1;  // peer-to-peer : network
      
      startSession(sdp, sessionType, false, false);
   }


   /**
    * sets up and launches the media agents for the given session type.
    *
    * @param s the specification to start.
    * @param sessionType the type of session to start.
    * @param isRejoin if true, the session is rejoined and not started anew
    * @param key_is_base64 if true, keys are passed on base64 encoded
    * @throws InvalidKeyException if the sdf's encryption key is wrong
    * @throws MalformedURLException if the URL cannot be resolved to get the key
    * @throws SessionException if the session could not be started or the
    *                           user aborted the launch
    */
  public synchronized void startSession(SessionDescription s, int sessionType,boolean isRejoin,boolean key_is_base64) 
    throws SessionException, InvalidKeyException, MalformedURLException {
      CipherSpec sessionCipher = null;
      CipherParams sessionKey = null;
      boolean sessionSecure = false;

      if (s == null)
        throw new SessionException("sdp file is null");

      if(statusWindow != null)
         statusWindow.close();
      
      // Abort probing. We don't want to wait for probereply when joining.
      if(probe != null)
         probe.cancel();

      
      // Check for rejoin
      boolean isNetless =  (s == ClientUtils.getNetlessSDP());
      
      if(!isNetless && !isRejoin && rejoinable && sessionListener != null && sessionListener.handleRejoin(s) )
         return;
      
      // Leave old session if any
      if (inSession && !isRejoin)
         leaveCurrentSession(isNetless);
      else if (isNetless)
         sessionType = 3;   // Net-less without a prior session
      
      String transport = "multicast/unicast mixed";
      if (s.isMulticast()) transport = "multicast";
      else if (s.isUnicast()) transport = "unicast";
      
      System.out.println("*** Joining "+transport+" session: "+s.name+" ***");
      this.currentSdp = s;

      inSession = true;
      
      // Do not allow rejoinable net-less session
      rejoinable = !isNetless;
      
      BandwidthManager.getInstance().setSession(s);

      // Initialize session-id and session-title in launcher options
      PrinetoMainFrame.setSessionId(s.origin.sessionId);
      PrinetoMainFrame.setSessionTitle(s.name);
      if (portalSession != null) {
         // Update moderator menu options
         PrinetoMainFrame.setLockRoomMenuItemEnabled(portalSession.canLockRoom());
         PrinetoMainFrame.setKickUserMenuItemEnabled(portalSession.canKickUser());
      }
      
      // Try parsing the session cipher spec, if any
      String sessionCipherSpec = s.getCipher();
      if (sessionCipherSpec != null) sessionCipher = new CipherSpec(sessionCipherSpec);
      
      // Check if we have a session encryption key
      String sessionKeySpec = s.encryptionKey;
      if (sessionKeySpec != null) {
         if (sessionCipher == null)
            sessionCipher = new CipherSpec("alg=des,blm=cbc,pad=pkcs5padding");
         sessionKey = (key_is_base64 == true) ? buildKeySpec(sessionKeySpec, sessionCipher.getAlgorithm(), s.name) : buildKey(sessionKeySpec, sessionCipher.getAlgorithm(), s.name);      
         sessionCipher.setAuth(sessionKey);
      }
      
      // Check if session is secured
      sessionSecure = sessionKey != null;
      if (!sessionSecure) {
         for (int i=0; i<s.media.length; i++)
            sessionSecure |= s.media[i].encryptionKey != null;
      }

      // Prompt to launch non-encrypted sessions
      if (sessionKey == null && sessionCipher != null) {
         if (confirmLaunch() != 1)
            throw new SessionException("Session launch aborted by user!");
      }

      
      // Update secure session in the launcher options
      PrinetoMainFrame.setEnabledSecureSession(sessionSecure);
      
      // Hold media agents that started
      Vector startedAgents = new Vector();

      // Hold launcher threads
      Vector launcherThreads = new Vector();

      int moderatorlevel = -1;

      // Launch media agents
      if (s.media != null) {
         // Parse session restrictions
         Properties sessionRestrict = new Properties();
         String[] restrictList = SessionDescription.getAttributeValues(s.attributes, "restrict.");
         for (int i=0; restrictList != null && i<restrictList.length; i++) {
            int pos = restrictList[i] != null ? restrictList[i].indexOf(':'):-1;
            if (pos > 0)
               sessionRestrict.setProperty(restrictList[i].substring(0, pos),
                restrictList[i].substring(pos+1));
            else
               sessionRestrict.setProperty(restrictList[i].trim(), "");
         }

         // Check that the sdx has mstarcontrol and set moderatorlevel
         if (s.getAttribute("moderation") != null) {
            try {
               moderatorlevel = Integer.parseInt(s.getAttribute("moderation"));
            } catch (Exception e) {
               moderatorlevel = -1;
            }

            boolean foundControl = false;
            for (int i=0; i<s.media.length; i++) {
               if (IDStrings.CONTROL_MEDIA.equals(s.media[i].getMediaType())) {
                  foundControl = true;
                  break;
               }
            }

            if (!foundControl)
               moderatorlevel = 3;
         }

         // Apply restrictions and moderation role in launcher options
         PrinetoMainFrame.setRestrictions(sessionRestrict);
         PrinetoMainFrame.applyModerationRole(moderatorlevel);

         boolean localonly = "local".equals(s.getAttribute("mvcr_dist"));

         if (!isNetless && !localonly) {
            statusWindow = new StatusWindow(ConferenceController.getInstance(), STARTUP_TITLE, STARTUP_MESSAGE, 100, 7000);
            statusWindow.addMessage(STATUS_STARTING, false);
         }

         for (int i=0; i<s.media.length; i++) {
            // Clone the current stream
            MediaDescription2 media = null;
            try {
               media = (MediaDescription2)s.media[i].clone();
            } catch (Exception e) {
               System.out.println("Error cloning SDPMedia"+e);
               continue;
            }
            String streamType = media.getMediaType();
            CipherSpec cipherSpec = null;
            if (streamType != null) {
               // Copy session restrictions
               Properties mediaRestrict = new Properties();
               for (Enumeration keys=sessionRestrict.keys(); keys.hasMoreElements();) {
                  String key = new String((String)keys.nextElement());
                  mediaRestrict.setProperty(key, new String((String)sessionRestrict.get(key)));
               }

               // Parse media-specific restrictions
               String[] restriction = SessionDescription.getAttributeValues(media.attributes, "restrict.");
               for (int j=0; restriction != null && j<restriction.length; j++) {
                  int pos = restriction[j] != null ? restriction[j].indexOf(':'):-1;
                  if (pos > 0)
                     mediaRestrict.setProperty(restriction[j].substring(0, pos).trim(),
                      restriction[j].substring(pos+1).trim());
                  else
                     mediaRestrict.setProperty(restriction[j].trim(), "");
               }

               if (streamType.equals(IDStrings.CONTROLLED_MEDIA)) {
                  boolean foundControl = false;
                  for (int j=0; j<s.media.length; j++) {
                     if (IDStrings.CONTROL_MEDIA.equals(s.media[j].getMediaType()))
                        foundControl = true;
                  }

                  if (!foundControl) {
                     System.out.println("missing mstarcontrol media ...");
                     continue;
                  }
               }

               if (sessionSecure) {
                  try {
                     cipherSpec = createMediaCipher(s, i, sessionCipher, streamType, key_is_base64);
                  } catch (SessionException e) {
                     // The launch is aborted: the media already launched for it are stopped.
                     for (int j = 0; j < launcherThreads.size(); j++)
                        ((LauncherThread)launcherThreads.elementAt(j)).waitForResult();
                     if (statusWindow != null)
                        statusWindow.close();
                     leaveCurrentSession(false);
                     throw e;
                  } catch (Exception e) {
                     System.err.println("Launcher "+e);
                  }
               }

               MediaAgent agent = (MediaAgent)mediaAgents.get(streamType);
               if (agent != null) {
                  if (!IDStrings.UNRESTRICTED_MEDIA.equals(streamType)) {
                     agent.setRestrictions(mediaRestrict);
                     agent.setModeratorLevel(moderatorlevel);
                  }
                  
                  LauncherThread lt = new LauncherThread(agent, media, cipherSpec, sessionType, 
                                                         new String(s.name), statusWindow,isRejoin);
                  launcherThreads.addElement(lt);
               } else {
                  System.err.println("No media agent available for '"+streamType+"'");
               }
            }
         } // for
      } // if s.media null

      // Start launcher threads
      boolean statusFirst = true;
      int numThreads = launcherThreads.size();
      while(!launcherThreads.isEmpty()) {
         LauncherThread lt = (LauncherThread)launcherThreads.remove(0);
         if(lt.waitForResult()) {
            if(statusFirst && statusWindow != null) {
               statusWindow.addMessage(STATUS_STARTED+" ", false);
               statusFirst = false;
            }
            numThreads--;
            if(statusWindow != null)
               statusWindow.addMessage(lt.getMediaName()+", ", true);
            startedAgents.addElement(lt.getMediaName());
         }
      }

      // Check that all threads started
      if(numThreads > 0) {
         if(statusWindow != null)
            statusWindow.addMessage(STATUS_FAILED, false);

         // Stop the agents that started
         for (int i=0; i<startedAgents.size(); i++) {
            String streamType = (String)startedAgents.elementAt(i);
            try {
               MediaAgent agent = (MediaAgent)mediaAgents.get(streamType);
               agent.signalStop();
               agent.awaitStop();
               agent.setSessionType(2);
            } catch(Exception e) {
            }
         }

         // Clear the client
         ConferenceController.getInstance().clear();

         // Start the netless again
         joinSdp(ClientUtils.getNetlessSDP());

         return;
      }

      // Start monitor
      if (isRejoin) {
         if(numThreads == 0 && statusWindow != null) {
            statusWindow.close();
         }
         ConferenceController.getInstance().rejoinSession(s);
         System.out.println("*** Rejoined session: "+s.name+" ***");
         NetControl.getInstance().addListener(this);
         return;
      }

      // Apply the settings carried in the session cookies.
      if (s.cookies != null && s.cookies.length > 0) {
         Properties cookieSettings = new Properties();
         for (int i=0; i<s.cookies.length; i++) {
            String cookie = s.cookies[i];
            int pos = cookie.indexOf(":");
            if (pos > 0) {
               String tagName = cookie.substring(0, pos);
               if (!tagName.startsWith("default.hard.") && !tagName.startsWith("default.soft."))
                  tagName = "default.hard."+tagName;
               cookieSettings.setProperty(tagName, cookie.substring(pos+1, cookie.length()));
            }
         }
         PreferenceStore.getInstance().applySettings(cookieSettings);
      }
      
      // Tell every agent whether it takes part in the session
      for (Enumeration keys=mediaAgents.keys(); keys.hasMoreElements();) {
         String streamType = (String)keys.nextElement();
         MediaAgent agent = (MediaAgent)mediaAgents.get(streamType);
         if (!startedAgents.contains(streamType)) {
            agent.setSessionType(4);
         } else
            agent.setSessionType(sessionType);
      }

      // Finally start the agents that has a running thread
      for (int i=0; i<startedAgents.size(); i++) {
         MediaAgent agent=null;
         String streamType = (String)startedAgents.elementAt(i);

         try {
            agent = (MediaAgent)mediaAgents.get(streamType);
            agent.start();

         } catch (Exception e) {
            try {
               System.err.println("Error starting agent for " + streamType + " <" + e + ">");
               e.printStackTrace();;

               if (agent!=null){
                  agent.setSessionType(4);
                  agent.signalStop();
                  agent.awaitStop();
               }
            } catch (Exception ee) {
               ee.printStackTrace();
            }
         }
      }

      // Initialize the session monitor with the moderation level
      SessionMonitor.init(moderatorlevel == -1 ? 0 : moderatorlevel);

      if(numThreads == 0 && statusWindow != null)
         statusWindow.close();

      BandwidthManager.getInstance().refreshAll();
      
      // Pass to the listener
      sessionListener.joinedSession(sessionType);

      // Add launcher as listener to NetControl
      NetControl.getInstance().addListener(this);

      System.out.println("*** Joined session: "+s.name+" ***");
      
      // Show the information window if any
      String infoText = s.getAttribute("restrict.global.info.text");
      if (infoText != null && infoText.length() > 0) {
         String infoTitle = s.getAttribute("restrict.global.info.title");
         int infoTimeout = 0;
         try { infoTimeout = Integer.parseInt(s.getAttribute("restrict.global.info.timeout"));} catch (Exception e) {}
         MessageDialog.showMessage(DebugFlags.guiEnabled ? BasicFrame.getInstance():null, infoTitle, infoText, infoTimeout);
      }
   }
   
   
   /**
    * helper method for creating final mediastream cipherspecs.
    *
    *@param sdpmsg the sdpmsg to create the spec from.
    *@param index the index of the track in the sdp.
    *@param groupSpec the common cipherspecs generated to set a default key.
    *@param streamType the stream type, shown when prompting for a key.
    *@param key_is_base64 if true, the key is passed on base64 encoded
    *@throws SessionException if cancelled through a dialog by the user.
    *@throws InvalidKeyException if a key is set, but cannot be used, due to being corrupt.
    *@throws MalformedURLException if the given access URL is not acces-able.
    *@return the MediaTrack's build cipherspec.
    */
   private CipherSpec createMediaCipher(
    SessionDescription sdpmsg, int index, CipherSpec groupSpec, String streamType, boolean key_is_base64) throws Exception {
      // prepare for a local specification
      CipherSpec trackSpec = null;

      String value = sdpmsg.media[index].getCipher();
      if (value != null) {
        try {
           trackSpec = new CipherSpec(value);
        } catch (Exception e) {
          JOptionPane.showOptionDialog(new BaseFrame(), INVALID_CIPHER_MESSAGE,
                                       INVALID_CIPHER_TITLE, JOptionPane.DEFAULT_OPTION,
                                       JOptionPane.ERROR_MESSAGE, null, ERROR_DIALOG_OPTIONS, ERROR_DIALOG_OPTIONS[0]);
          throw new SessionException();
        }
      }

      CipherParams trackKey = null;
      
      // Try to get key from sdp first.
      value = sdpmsg.media[index].encryptionKey;
      if (value != null) {
         if (trackSpec == null)
            trackSpec = new CipherSpec("alg=des,blm=cbc,pad=pkcs5padding");
            trackKey = (key_is_base64 == true) ? buildKeySpec(value, trackSpec.getAlgorithm(), streamType) : 
                                                 buildKey(value, trackSpec.getAlgorithm(), streamType);
         
         // Apply the key to the stream spec
         trackSpec.setAuth(trackKey);
         return trackSpec;
      }

      // warn the user that he will be sending non-encrypted video
      if (trackSpec != null && trackKey == null) {
         if(confirmLaunch() != 1)
             throw new SessionException("Session launch aborted by user!");
      }

      // if no local spec has been set, use the global spec
      if (groupSpec != null)
         return groupSpec;

      // if neither are present, return just a null spec
      return null;
   }


   /**
    * Exits the currently running sessions, signaling exit to all media threads.
    */
   public void exitSession() {
      // Left session
      leaveCurrentSession(false);

      if (FeatureFlags.isSipEnabled())
         SipAgent.terminate();
   }


   /**
    * Rejoins the net-less mode, without user prompting.
    */
   public void joinNetlessSession() {
      SessionDescription netless = ClientUtils.getNetlessSDP();
      try {
         startSession(netless, 2, false, false);
      } catch (Exception e) {
         System.err.println("Error joining net-less session. <"+e+">");
         if (DebugFlags.verbose)
            e.printStackTrace();
      }
   }


   /**
    * Leave the current session, if any, and stop all media agents.
    *
    * @param rejoinnetless passed on to the media agents when they leave the session.
    */
   private void leaveCurrentSession(boolean rejoinnetless) {
     if(inSession == false)
       return;

      if (FeatureFlags.isSipEnabled())
         SipAgent.terminateAllCalls();
      
      // Remove this object as listener to NetControl
      NetControl.getInstance().removeListener(this);
      
      // Trash all pending calls from the tracker.
      CallTracker.getInstance().clear();
      
      // Generate array of media agents and NAMEs
      MediaAgent[] agents = new MediaAgent[mediaAgents.size()];
      Object[] keys = new Object[mediaAgents.size()];

      int i = 0;
      for (Enumeration e=mediaAgents.keys(); e.hasMoreElements();) {
         keys[i]= e.nextElement();
         agents[i] = (MediaAgent)mediaAgents.get(keys[i]);
         // Signal termination to receiver thread
         agents[i].signalStop();
         i++;
      }

      // update ssrc for next session
      NetControl.ssrc = NetControl.randomSsrc();

      for (i=0;i<agents.length;i++) {
         // Wait for all receiver threads to stop
         agents[i].awaitStop();

         // Tell the agent that the session has been left
         agents[i].leave(rejoinnetless);
      }

      // Update session monitor.
      if(sessionMonitor != null)
        sessionMonitor.sessionLeft();

      // Save to perstore and clean up local store.
      PreferenceStore.getInstance().save();
      PreferenceStore.getInstance().clearSettings();
      
      if(rejoinable) {
         // Clear rispaddress
         NetControl.setRispAddresses((String[])null);

         // Close portal connection
         if(portalSession != null)
           portalSession.close(true);
      }
      
      BandwidthManager.getInstance().reset();
      
      // reset network status flags...
      Formatter.resetNetworkStatus(!rejoinnetless);

      // Display message.
      String sname = (currentSdp != null ? currentSdp.name : SessionDefaults.NO_SESSION_NAME);
      
     
      inSession = false;
      rejoinable = false;
      currentSdp = null;
      System.out.println("*** Left session: "+sname+" ***");
   }


   /**
    * Builds a new session key by parsing the keySpec and retrieving the
    * content of the spec, based on the type in the parsed spec. The key is
    * incorporated along with the provided algorithm into the returned
    * CipherParams.
    *
    *@param keySpec the incoded keyspec from a mediaspecification.
    *@param algorithm the algorithm to initialize the key for.
    *@param streamType the type of stream to which the key applies, in order
    *                  to allow meaningful user-feedback.
    *@throws SessionException if the decoding process is cancelled by the user.
    *@throws InvalidKeyException if no or a corrupted key is retreived.
    *@throws MalformedURLException if the keySpec was set to be fetched from
    *                               and URL, but the URL is not valid
    *@return the newly build CipherParams relating to the experienced key
    */
   private CipherParams buildKey(String keySpec, int algorithm, String streamType) throws SessionException, InvalidKeyException, MalformedURLException {
      if (keySpec == null || streamType == null)
         return null;

      byte[] key = null;

      // Disposition for scrambled media
      if (keySpec.equalsIgnoreCase("prompt"))
         key = promptForKey(streamType, algorithm);

      // Fetch key from URI
      else if (keySpec.length() > 4 && keySpec.substring(0, 4).equalsIgnoreCase("uri:"))
         key = fetchKeyFromUrl(keySpec.substring(4));

      // Decode a clear text key
      else if (keySpec.length() > 6 && keySpec.substring(0, 6).equalsIgnoreCase("clear:"))
         key = keySpec.substring(6).getBytes();

      // Decode a base64 encoded key
      else if (keySpec.length() > 7 && keySpec.substring(0, 7).equalsIgnoreCase("base64:"))
         key = Base64Codec.decode(keySpec.substring(7).getBytes());

      return new CipherParams(algorithm, key);
   }
   
   /**
    * Builds a new CipherParams from a textual key specification by parsing
    * the keySpec and retrieving the content of the spec, based on the type
    * in the parsed spec. The key is passed on base64 encoded.
    *
    *@param keySpec the incoded keyspec from a mediaspecification.
    *@param algorithm the algorithm to initialize the key for.
    *@param streamType the type of stream to which the key applies, in order
    *                  to allow meaningful user-feedback.
    *@throws SessionException if the decoding process is cancelled by the user.
    *@throws InvalidKeyException if no or a corrupted key is retreived.
    *@throws MalformedURLException if the keySpec was set to be fetched from
    *                                and URL, but the URL is not valid
    *@return the newly build CipherParams relating to the experienced key
    */
   
   private CipherParams buildKeySpec(String keySpec, int algorithm, String streamType) throws SessionException, InvalidKeyException, MalformedURLException {
      if (keySpec == null || streamType == null)
         return null;

      byte[] key = null;
      
   // Disposition for scrambled media
      if (keySpec.equalsIgnoreCase("prompt"))
         key = Base64Codec.encode(promptForKey(streamType, algorithm),false);

      // Fetch key from URI
      else if (keySpec.length() > 4 && keySpec.substring(0, 4).equalsIgnoreCase("uri:"))
         key = Base64Codec.encode(fetchKeyFromUrl(keySpec.substring(4)),false);

      // Encode a clear text key
      else if (keySpec.length() > 6 && keySpec.substring(0, 6).equalsIgnoreCase("clear:"))
         key = Base64Codec.encode(keySpec.substring(6).getBytes(),false);

      // Use a base64 encoded key as is
      else if (keySpec.length() > 7 && keySpec.substring(0, 7).equalsIgnoreCase("base64:"))
         key = keySpec.substring(7).getBytes();
      
      keySpec = "ALG=" + CipherConstants.toName(algorithm) +",KEY=" + new String(key) + ",VRF=FALSE";
      return new CipherParams(keySpec);
   }

   /**
    * Prompt user for a decryption key with a master password.
    */
   private byte[] promptForKey(String streamType, int algorithm) throws SessionException, InvalidKeyException {
      // Prompt for master password
      String dialogText = Messages.format(KEY_REQUIRED_MESSAGE,streamType);
      int minLength = 6;
      if (algorithm == 306)
         minLength = 16;
      PasswordDialog pwdialog = new PasswordDialog(new BaseFrame(), ENCRYPTION_TITLE, dialogText, true, false, minLength);

      // Prompt dialog until canceled or ok is pressed
      boolean dialogValid = true;
      while (dialogValid) {
         pwdialog.setKeyDocument(new AsciiOnlyDocument());
         pwdialog.setConfirmDocument(new AsciiOnlyDocument());
         pwdialog.setVisible(true);

         dialogValid = pwdialog.isAccepted();
         if (!dialogValid)
            throw new SessionException("Authorization cancelled by user!");

         char[] masterKey = pwdialog.getKey();
         if (masterKey.length > 0) {
            byte[] keyBytes = new String(masterKey).getBytes();
            // Trim AES keys
            if(algorithm == 306 && keyBytes.length > 16) {
               int length = 0;
               if(keyBytes.length > 24) {
                  if(keyBytes.length > 32)
                     length = 32;
                  else
                     length = 24;
               } else {
                  length = 16;
               }
               if(length != 0) {
                  byte[] trimmed = new byte[length];
                  System.arraycopy(keyBytes, 0, trimmed, 0, length);
					   keyBytes = trimmed;
               }
            }
            return keyBytes;

         } else {
            // Ask once again
            dialogValid = true;
         }
      }

      // If we got here there is no valid key!!!
      throw new InvalidKeyException("Invalid null key provided by user!");
   }

   /**
    * Asks the user whether to launch a session that is not encrypted.
    *@return  the index of the option the user chose
    */
   private int confirmLaunch()
   {
       Object[] buttons = {ABORT_LABEL, CONTINUE_LABEL};
       return JOptionPane.showOptionDialog(new BaseFrame(), UNENCRYPTED_LAUNCH_MESSAGE,
                                           ENCRYPTION_TITLE, JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.WARNING_MESSAGE,
                                           null, buttons, buttons[0]);
   }
   /**
    * Asks the user whether to rejoin.
    * @return the index of the option the user chose
    */
   
   private int confirmRejoin()
   {
     Object[] buttons = {ABORT_LABEL, CONTINUE_LABEL};
     String message = Messages.format(REJOIN_MESSAGE,"Confero");
     return JOptionPane.showOptionDialog(new BaseFrame(), message,
                                         ENCRYPTION_TITLE, JOptionPane.DEFAULT_OPTION,
                                         JOptionPane.WARNING_MESSAGE,
                                         null, buttons, buttons[0]);
   }
   

   /**
    * Fetch session key from URL.
    */
   private byte[] fetchKeyFromUrl(String keyUrl) throws InvalidKeyException, MalformedURLException {
      byte[] keyBuf = null;
      int length = 0;

      // Read key from stream
      try {
         URLConnection conn = new URL(keyUrl).openConnection();
         if (!(conn instanceof HttpURLConnection))
            throw new MalformedURLException("The given url cannot to used to retreive the key!");

         int response = ((HttpURLConnection)conn).getResponseCode();
         if(response != HttpURLConnection.HTTP_OK)
           throw new InvalidKeyException("Key request failed, response code "+response);

         DataInputStream in = new DataInputStream(conn.getInputStream());
         try {
            length = conn.getContentLength();

            if (length <= 0)
               throw new InvalidKeyException("Invalid null key provided by server!");

            keyBuf = new byte[length];
            in.readFully(keyBuf);
         } finally {
            in.close();
            ((HttpURLConnection)conn).disconnect();
         }

      } catch (MalformedURLException e) {
         throw e;
      } catch (IOException e) {
         System.err.println("Error while fetching key: "+e.toString());
         e.printStackTrace();
         throw new InvalidKeyException("Error while fetching key: "+e.toString());
      }

      return keyBuf;
   }

   
   /**
    * Reconnect to a portal if we get a network restart.
    */
   public synchronized void reconnectPortalSession(String agent)
   {
      if(portalSession == null || !reconnectAllowed)
         return;
      
      synchronized(reconnectLock) {
         if (reconnecting)
            return;
         reconnecting = true;
      }
      
      // Remove this object as listener to NetControl, 
      // to make sure we arent disconnected for a new network change 
      // event during reconnect.
      NetControl.getInstance().removeListener(this);
      
      // Disconnect from portal
      portalSession.disconnect();
      
      // Relogin
      SessionDescription reconnectSdp = portalSession.relogin(agent);
      
      if (reconnectSdp != null) {
         try {
            joinPortalSession(reconnectSdp);
            System.out.println("reconnectPortalSession joinPortalSession OK");
         } catch (Exception e) {
            System.err.println("Launcher.reconnectPortalSession Failed <"+e+">");
            NetControl.getInstance().addListener(this);
         }
        
      } else {
         // We have no more portals to connect to
         portalSession.activate();
         if ( agent == null) {
            // Give up completely
            System.err.println("Launcher.reconnectPortalSession Giving UP!");
            NetControl.getInstance().removeListener(this);
         }
      }
      
      synchronized(reconnectLock) {
         lastReconnectTime = System.currentTimeMillis();
         reconnecting = false;
      }
   }
   

   /**
    * Catch networkevents to initiate portal reconnect.
    */
   public void onNetworkEvent(NetworkEvent e) {      
      System.out.println("--- Launcher NetworkEvent "+e.toString());
      synchronized(reconnectLock) {
         lastNetworkEventTime   = System.currentTimeMillis();
         if( reconnecting || ( System.currentTimeMillis() < lastReconnectTime + 20000) )
            return;
      }
      reconnectPortalSession(null);
   }
   

   /**
    * Has there been a network event during the last 10 seconds.
    */
   public static boolean isRecentNetworkEvent() {
      return System.currentTimeMillis() < lastNetworkEventTime + 10000;
   }
   
}
