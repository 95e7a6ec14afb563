/*
 * Plays back a recorded session. For each media entry in the session description it checks that
 * entry's recorded .rtp data, opens an RTP session and adds a matching VcrPlayer, then starts them
 * all under one PlayControl. Pause, resume, seek and reset are sent to every player, while this
 * class keeps one shared clock (startTime, pauseTime, pausedDuration) from which getPosition is
 * derived. It also counts how many players have finished each seek. SharedTimer callbacks arrive
 * in handleEvent and reload the user index, refresh the SAP announcement or end the session; most
 * clock changes run under the instance lock and most walks of the player list under the list's own
 * lock.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PlaybackSession
    implements EventHandler, PlaybackControl
{

    /**
     * Sets up the clock and collections, starts one player per media entry, links the web and
     * RTP-file players, optionally announces the session, creates the controller, then computes
     * the duration and pauses (when not configured) before any player's start() is called. A
     * DecryptException from any media entry aborts construction; any other exception is only
     * logged and ends the media loop, so entries after the failing one get no player.
     */
    public PlaybackSession(SessionDescription spec, PlaybackSettings options)
        throws DecryptException
    {
        indexFile = null;
        indexModified = 0L;
        indexText = null;
        indexPath = null;
        ready = false;
        seekCount = 0;
        playing = true;
        pendingPause = true;
        duration = -1L;
        seekPosition = -1L;
        offset = 0L;
        startedAt = System.currentTimeMillis();
        this.options = options;
        String mediaType = null;
        String address = null;
        int leftPort = -1;
        int rightPort = -1;
        int port = options.port;
        timers = SharedTimer.getInstance();
        players = new Vector();
        streams = new Hashtable();
        BandwidthManager.getInstance().setSession(spec);
        // The same random id is used for every RTP session of this playback and, when the caller
        // gave none, as options.id (absolute value, e.g. -42 becomes "42").
        sessionId = NetControl.randomSsrc();
        if(options.id == null)
            options.id = String.valueOf(Math.abs(sessionId));
        try
        {
            for(int i = 0; i < spec.media.length; i++)
            {
                mediaType = spec.media[i].getMediaType().intern();
                address = spec.media[i].getAddress();
                leftPort = Integer.parseInt(spec.media[i].getPortText());
                rightPort = Integer.parseInt(spec.media[i].getSendPort());
                // 0x80000000 is Integer.MIN_VALUE and works as a marker: each media entry then
                // supplies its own local port from its address-count text instead of the shared
                // options.port.
                if(options.port == 0x80000000)
                    port = Integer.parseInt(spec.media[i].getAddressCountText());
                // A send port of -1 means the entry has only one port, so both directions use the
                // same one.
                if(rightPort == -1)
                    rightPort = leftPort;
                startPlayer(address, leftPort, rightPort, port, mediaType, options);
            }

        }
        catch(DecryptException e1)
        {
            throw e1;
        }
        catch(Exception e)
        {
            System.err.println("Error starting playback " + e);
            e.printStackTrace();
        }
        WebPlayer webPlayer = null;
        RtpFilePlayer rtpPlayer = null;
        // If several players of the same kind exist, the last one in the list is the one that gets
        // linked.
        for(int i = 0; i < players.size(); i++)
        {
            VcrPlayer pl = (VcrPlayer)players.elementAt(i);
            if(pl instanceof WebPlayer)
                webPlayer = (WebPlayer)pl;
            else
            if(pl instanceof RtpFilePlayer)
                rtpPlayer = (RtpFilePlayer)pl;
        }

        if(rtpPlayer != null && webPlayer != null)
            webPlayer.setListener(rtpPlayer);
        if(options.recording)
            announce(spec);
        // announce (above) already called getDuration, so when recording the duration is cached
        // before the controller exists.
        pool = new MessageQueue(10);
        controller = new PlayControl(this, options);
        options.vcrId.id = controller.sessionId;
        // Caches the duration as the longest getCurrentTime among the players, before any of them
        // is started; seekTo clamps against this value.
        getDuration();
        if(!options.configured)
            pause();
        for(int i = 0; i < players.size(); i++)
            ((VcrPlayer)players.elementAt(i)).start();

        // The user's index lies in the recording's folder as INDEX (where VcrPanel keeps it); the
        // index timer reads it again when it has changed.
        loadIndex(new File(options.fileName, "INDEX").getPath());
        startTimer("index");
        if(!options.live)
            startTimer("alone");
    }

    /**
     * Builds a "[R]" copy of the description by reparsing its text, so the caller's object stays
     * unchanged unless reparsing fails, in which case the original is edited in place. The origin
     * line gets a fresh random id and the local host name, and the single time entry runs from now
     * (NTP) to now plus duration/1000. The announcer is then started, and the "announce" timer is
     * armed even if announcing threw.
     */
    private void announce(SessionDescription spec)
    {
        try
        {
            sessionDescription = new SessionDescription(spec.toString());
        }
        catch(ProtocolException ex)
        {
            sessionDescription = spec;
        }
        // The prefix check keeps a description that already carries "[R]" from getting it twice.
        if(!sessionDescription.name.startsWith("[R]"))
            sessionDescription.name = "[R] " + sessionDescription.name;
        sessionDescription.information = "Recorded playback of : " + sessionDescription.information;
        sessionDescription.originLine = "mvcr " + NetUtil3.randomInt() + " 0 IN IP4 " + NetUtil3.getLocalHostName();
        sessionDescription.origin = new Origin(sessionDescription.originLine);
        long startTime = NetUtil3.getNtpTime();
        long stopTime = startTime + getDuration() / 1000L;
        String times[] = {
            startTime + " " + stopTime
        };
        sessionDescription.times = times;
        try
        {
            announcer = new SapAnnouncer();
            announcer.start();
            announcer.announce(sessionDescription);
        }
        catch(Exception e)
        {
            System.err.println("PlayerMgr: Error when announcing playback session. <" + e + ">");
        }
        startTimer("announce");
    }

    /**
     * Each refresh raises the origin's session version by one, e.g. "7" becomes "8", so that
     * listeners can tell the new announcement from the old one. The start time is moved back by
     * position/1000, so that start plus duration/1000 still marks where the recording will end.
     * Does nothing if announce never ran or failed to create the announcer.
     */
    private void reannounce()
    {
        if(sessionDescription == null || announcer == null)
            return;
        long version = Long.parseLong(sessionDescription.origin.sessionVersion) + 1L;
        sessionDescription.origin.sessionVersion = String.valueOf(version);
        sessionDescription.originLine = sessionDescription.origin.toString();
        long startTime = NetUtil3.getNtpTime() - getPosition() / 1000L;
        long stopTime = startTime + getDuration() / 1000L;
        String times[] = {
            startTime + " " + stopTime
        };
        sessionDescription.times = times;
        announcer.clearAnnouncements();
        announcer.announce(sessionDescription);
    }

    /**
     * A media type is played only if "<fileName>/<type>.rtp" exists; the player's own settings
     * then point at the path without the extension, because verifyFile and the players add ".rtp"
     * themselves. The settings are cloned so that each player's fileName and port stay separate
     * from the shared options. verifyFile runs before any network session is opened, so a wrong
     * key fails early.
     */
    private void startPlayer(String host, int leftPort, int rightPort, int localPort, String fileType, PlaybackSettings settings)
        throws DecryptException
    {
        if(settings.enabled)
            System.out.println("Starting player: " + fileType + ", " + host + "/" + leftPort + "/" + rightPort);
        File file = null;
        try
        {
            file = new File(settings.fileName, fileType + ".rtp");
            if(!file.exists())
            {
                if(settings.enabled)
                    System.out.println("Can't find data for media: " + fileType + " (Filename: " + file.getPath() + ")");
            } else
            {
                file = new File(settings.fileName, fileType);
                PlaybackSettings ps = (PlaybackSettings)settings.clone();
                ps.fileName = file.getPath();
                ps.port = localPort;
                verifyFile(ps);
                Log logger = VcrUtil.buildRequest(sessionId, ps);
                boolean reverse = false;
                RtpSession ch = null;
                // Live playback binds to the loopback address with both remote ports 0 and only
                // the local port in use; otherwise the media's host and ports are used.
                if(ps.live)
                    ch = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), "127.0.0.1", 0, 0, localPort, Constants2.getStreamType(fileType), 90, fileType, reverse, reverse, true, new Integer(sessionId), null, logger);
                else
                    ch = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), host, leftPort, rightPort, localPort, Constants2.getStreamType(fileType), 90, fileType, reverse, reverse, true, new Integer(sessionId), null, logger);
                // The player class is chosen by the media type; any type not listed gets a plain
                // VcrPlayer.
                if(Constants2.DISPLAY_TYPE.equals(fileType))
                    addPlayer(new WebPlayer(this, ch, ps, fileType));
                else
                if(Constants2.OUTGOING_TYPE.equals(fileType))
                {
                    logger.prefix = Constants2.OUTGOING_PREFIX + " ";
                    addPlayer(new RtpFilePlayer(this, ch, ps, fileType));
                } else
                if(Constants2.AUDIO_TYPE.equals(fileType))
                    addPlayer(new AuxiliaryPlayer(this, ch, ps, fileType));
                else
                    addPlayer(new VcrPlayer(this, ch, ps, fileType));
            }
        }
        catch(DecryptException e1)
        {
            throw e1;
        }
        catch(Exception e)
        {
            System.err.println("Error starting player, " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the per-channel stats object, creating it on first request. The unsynchronized first
     * lookup avoids the lock on the common path, and the second lookup inside the lock stops two
     * threads from both creating one. Hashtable.contains checks values, not keys, so new random
     * ids are drawn until no stored SourceStats equals the new one.
     */
    public SourceStats getStream(int cid)
    {
        Integer num = new Integer(cid);
        SourceStats s = (SourceStats)streams.get(num);
        if(s == null)
        {
            synchronized(streams)
            {
                s = (SourceStats)streams.get(num);
                if(s == null)
                {
                    do
                        s = new SourceStats(cid, NetControl.randomSsrc());
                    while(streams.contains(s));
                    streams.put(num, s);
                }
            }
        }
        return s;
    }

    /**
     * Builds the snapshot under the streams lock so that the size and the enumeration agree.
     */
    public SourceStats[] getStreams()
    {
        SourceStats s[];
        synchronized(streams)
        {
            s = new SourceStats[streams.size()];
            Enumeration e = streams.elements();
            for(int i = 0; e.hasMoreElements(); i++)
                s[i] = (SourceStats)e.nextElement();

        }
        return s;
    }

    /**
     * Reports the controller's local port, or -1 before the controller exists.
     */
    public int getStatus()
    {
        if(controller != null)
            return controller.getLocalPort();
        else
            return -1;
    }

    public InputStream getInputStream()
    {
        if(controller != null)
            return controller.getPipeInput();
        else
            return null;
    }

    public OutputStream getOutputStream()
    {
        if(controller != null)
            return controller.getPipeOutput();
        else
            return null;
    }

    public String getIndexText()
    {
        if(indexText == null)
            return "";
        else
            return indexText;
    }

    public long getSeekPosition()
    {
        return seekPosition;
    }

    public synchronized void setIndexText(String text)
    {
        indexText = text;
    }

    /**
     * Rereads the index when the file's timestamp differs from the one seen at the last load.
     * File.lastModified returns 0 for a missing file, so deleting the file also triggers a reload,
     * and that reload leaves the text empty.
     */
    public synchronized void reloadIfModified()
    {
        if(indexPath == null)
        {
            return;
        } else
        {
            File newfile = new File(indexPath);
            if(indexModified != newfile.lastModified())
                loadIndex(indexFile.getPath());
            return;
        }
    }

    public synchronized void reloadIndex()
    {
        if(indexPath == null)
        {
            return;
        } else
        {
            loadIndex(indexPath);
            return;
        }
    }

    /**
     * Records the path and clears the text before reading, so a missing or unreadable file leaves
     * an empty index. Lines are trimmed, blank ones are dropped, and each kept line ends in "\n":
     * "  a \n\n b" becomes "a\nb\n". indexModified is updated only when the file exists.
     * RandomAccessFile.readLine turns each byte into one char, so multi-byte text is not decoded.
     */
    public synchronized void loadIndex(String path)
    {
        indexPath = path;
        indexText = "";
        try
        {
            indexFile = new File(path);
            if(!indexFile.exists())
                return;
            RandomAccessFile raFile = new RandomAccessFile(indexFile, "r");
            indexModified = indexFile.lastModified();
            try
            {
                do
                {
                    String s = raFile.readLine();
                    if(s == null)
                        break;
                    s = s.trim();
                    if(s.length() != 0)
                        indexText = indexText + s + "\n";
                } while(true);
                raFile.close();
            }
            catch(IOException ex)
            {
                raFile.close();
            }
        }
        catch(Exception e)
        {
            System.err.println("Error reading user_index, " + e);
        }
        return;
    }

    public void addPlayer(VcrPlayer player)
    {
        players.addElement(player);
    }

    public void removePlayer(VcrPlayer player)
    {
        players.removeElement(player);
    }

    public int getPlayerCount()
    {
        return players.size();
    }

    /**
     * Calls pause() on every player and then sets the playing flag. If the flag was false, the
     * current time goes into pauseTime, which getPosition then returns as a frozen position. For
     * example, with startTime 1000, pausedDuration 0 and a call at 4000, the position stays at
     * 3000.
     */
    public void resume()
    {
        synchronized(players)
        {
            for(int i = 0; i < players.size(); i++)
                ((VcrPlayer)players.elementAt(i)).pause();

        }
        synchronized(this)
        {
            if(!playing)
                pauseTime = System.currentTimeMillis();
            playing = true;
            pendingPause = true;
        }
    }

    /**
     * Zeroing startTime makes getPosition return 0 until the next pause() starts the clock, and
     * each player is rewound.
     */
    public void reset()
    {
        synchronized(this)
        {
            playing = true;
            pendingPause = true;
            startTime = 0L;
            pauseTime = 0L;
            pausedDuration = 0L;
        }
        synchronized(players)
        {
            for(int i = 0; i < players.size(); i++)
                ((VcrPlayer)players.elementAt(i)).rewind();

        }
    }

    /**
     * Calls resume() on every player and clears the playing flag. If the flag was set, the first
     * call (startTime 0) starts the clock now. Later calls add the time since pauseTime to
     * pausedDuration: pauseTime 5000 and a call at 7000 add 2000, so the position carries on from
     * where it was frozen.
     */
    public void pause()
    {
        synchronized(this)
        {
            if(playing)
                if(startTime == 0L)
                    startTime = System.currentTimeMillis();
                else
                    pausedDuration += System.currentTimeMillis() - pauseTime;
            playing = false;
        }
        synchronized(players)
        {
            for(int i = 0; i < players.size(); i++)
                ((VcrPlayer)players.elementAt(i)).resume();

        }
    }

    /**
     * Moves relative to the current position, e.g. position 30000 with millis -5000 seeks to 25000
     * before clamping.
     */
    public void skip(long millis)
    {
        seekTo(getPosition() + millis, true);
    }

    public void seek(long nanos)
    {
        seekTo(nanos, true);
    }

    /**
     * The target is clamped to 0..duration and is used as a millisecond count, because it is
     * subtracted from System.currentTimeMillis. Setting startTime to now minus the target makes
     * getPosition return the target. For example, at now 100000 with target 20000, startTime
     * becomes 80000 and, when the flag is set, pauseTime becomes 100000. A repeat request for the
     * seek still pending returns early, and seekCount restarts so that onSeekDone counts only
     * replies for this target.
     */
    public void seekTo(long nanos, boolean pause)
    {
        if(nanos < 0L)
            nanos = 0L;
        else
        if(nanos > duration)
            nanos = duration;
        synchronized(this)
        {
            if(nanos == seekPosition)
                return;
            pausedDuration = 0L;
            startTime = System.currentTimeMillis() - nanos;
            if(playing)
                pauseTime = startTime + nanos;
            seekCount = 0;
            seekPosition = nanos;
        }
        synchronized(players)
        {
            for(int i = 0; i < players.size(); i++)
                ((VcrPlayer)players.elementAt(i)).requestSeek(nanos, pause);

        }
    }

    /**
     * Players report each finished seek here. Replies for an older target are ignored, and once as
     * many replies as there are players have arrived, the seek is treated as complete and
     * seekPosition goes back to -1. pause() is called only when pendingPause is false.
     */
    public void onSeekDone(long nanos)
    {
        synchronized(this)
        {
            if(nanos != seekPosition)
                return;
            seekCount++;
            if(seekCount >= players.size())
            {
                seekCount = 0;
                if(options.enabled)
                    System.out.println("SEEK DONE! @ " + System.currentTimeMillis());
                if(!pendingPause)
                    pause();
                seekPosition = -1L;
            }
        }
    }

    /**
     * Computed once and cached: -1 means not yet computed, and with no players the cached duration
     * is 0.
     */
    public long getDuration()
    {
        if(duration != -1L)
            return duration;
        long dura = 0L;
        synchronized(players)
        {
            for(int i = 0; i < players.size(); i++)
                dura = Math.max(dura, ((VcrPlayer)players.elementAt(i)).getCurrentTime());

        }
        duration = dura;
        return dura;
    }

    /**
     * A startTime of 0 means the clock was never started. While the playing flag is set the result
     * is frozen at pauseTime; otherwise it advances with the wall clock, minus the time spent
     * frozen.
     */
    public long getPosition()
    {
        if(startTime == 0L)
            return 0L;
        if(playing)
            return pauseTime - pausedDuration - startTime;
        else
            return System.currentTimeMillis() - pausedDuration - startTime;
    }

    public synchronized boolean isPlaying()
    {
        return playing;
    }

    /**
     * Matches a player by the media type name it was created with; returns null if none matches.
     */
    public VcrPlayer getPlayer(String fileType)
    {
        synchronized(players)
        {
            for(int i = 0; i < players.size(); i++)
            {
                VcrPlayer player = (VcrPlayer)players.elementAt(i);
                if(player.name != null && player.name.equals(fileType))
                    return player;
            }

        }
        return null;
    }

    /**
     * Fires when the advancing position is within 10 of the end. It freezes the clock, arms the
     * "eof" timer (which later calls shutdown) and sets pausedDuration so that the frozen position
     * reads duration + 1. For example, with startTime 1000, pauseTime 61500 and duration 60000,
     * pausedDuration becomes 499, and 61500 - 499 - 1000 = 60001.
     */
    public synchronized void checkEof()
    {
        if(!playing && getPosition() >= duration - 10L)
        {
            resume();
            startTimer("eof");
            pausedDuration = pauseTime - startTime - duration - 1L;
        }
    }

    /**
     * Each timer is scheduled under its exact name only if SharedTimer has none of that name yet;
     * the returned handle is kept so that cancelTimer can cancel it. Names are matched by prefix,
     * so "index2" still arms the "index" timer.
     */
    public synchronized void startTimer(String id)
    {
        if(id == null)
            return;
        if(id.startsWith("eof"))
        {
            if(!timers.isScheduled("eof"))
                eofTimer = timers.schedule(this, "eof", 3600000);
        } else
        if(id.startsWith("index"))
        {
            if(!timers.isScheduled("index"))
                indexTimer = timers.schedule(this, "index", 1800000);
        } else
        if(id.startsWith("alone"))
        {
            if(!timers.isScheduled("alone"))
                aloneTimer = timers.schedule(this, "alone", 1800000);
        } else
        if(id.startsWith("announce") && !timers.isScheduled("announce"))
            announceTimer = timers.schedule(this, "announce", 300000);
    }

    /**
     * Cancels only timers whose handle this session holds, and clears the handle so a later
     * startTimer can schedule again.
     */
    public synchronized void cancelTimer(String id)
    {
        if(id == null)
            return;
        if(id.startsWith("eof") && eofTimer != null)
        {
            timers.cancel(eofTimer);
            eofTimer = null;
        } else
        if(id.startsWith("index") && indexTimer != null)
        {
            timers.cancel(indexTimer);
            indexTimer = null;
        } else
        if(id.startsWith("alone") && aloneTimer != null)
        {
            timers.cancel(aloneTimer);
            aloneTimer = null;
        } else
        if(id.startsWith("announce") && announceTimer != null)
        {
            timers.cancel(announceTimer);
            announceTimer = null;
        }
    }

    public synchronized void cancelEofTimer()
    {
        cancelTimer("eof");
    }

    /**
     * Stops and removes all players, cancels all four timers, shuts the controller and withdraws
     * the SAP announcement before stopping the announcer. A secure session then ends the whole JVM
     * with System.exit(0). The controller is used without a null check, so this assumes
     * construction got that far.
     */
    public void shutdown()
    {
        synchronized(players)
        {
            for(int i = 0; i < players.size(); i++)
            {
                VcrPlayer player = (VcrPlayer)players.elementAt(i);
                if(player != null)
                    player.stop();
            }

            players.removeAllElements();
        }
        cancelTimer("eof");
        cancelTimer("index");
        cancelTimer("alone");
        cancelTimer("announce");
        controller.shutDown();
        streams.clear();
        if(announcer != null)
        {
            if(sessionDescription != null)
                announcer.withdraw(sessionDescription);
            announcer.stop();
        }
        if(options.secure)
            System.exit(0);
    }

    /**
     * SharedTimer calls back here with the timer name as id; each prefix is tested on its own, and
     * the id must be a String or the cast throws.
     */
    public Object handleEvent(Object thevcr, Object id)
    {
        if(id == null)
            return null;
        String strid = (String)id;
        if(strid.startsWith("eof"))
            shutdown();
        if(strid.startsWith("alone"));
        if(strid.startsWith("index"))
            reloadIfModified();
        if(strid.startsWith("announce"))
            reannounce();
        return null;
    }

    /**
     * Turns both directions of every player's RTP channel on or off together.
     */
    public void setEnabled(boolean enabled)
    {
        for(int i = 0; i < players.size(); i++)
        {
            VcrPlayer player = (VcrPlayer)players.elementAt(i);
            player.channel.setSending(enabled);
            player.channel.setReceiving(enabled);
        }

    }

    /**
     * Reads the file header and then checks up to the first five recorded packets. Each packet is
     * a fixed-size PacketHeader followed by head.length payload bytes. The payload is decrypted
     * when a transport key is set, otherwise copied, and then checked by PacketValidator as RTCP
     * (channel low 7 bits equal to 1) or as RTP. An unreadable file, a payload of 8192 bytes or
     * more, or a packet that fails validation ends in a DecryptException. A file with no packets
     * after its header passes.
     */
    public boolean verifyFile(PlaybackSettings ps)
        throws DecryptException
    {
        RandomAccessFile dataFile = null;
        Cipher2 decryptor = null;
        try
        {
            if(ps.transport != null)
                try
                {
                    decryptor = CipherFactory.create(ps.transport);
                    decryptor.init(202);
                }
                catch(Exception e)
                {
                    throw new PlaybackException("Error setting up decryption! <" + e + ">");
                }
            PacketValidator validator = new PacketValidator();
            PacketHeader head = new PacketHeader();
            int msize = PacketHeader.getSize();
            byte data[] = new byte[8192 + msize];
            try
            {
                dataFile = new RandomAccessFile(ps.fileName + ".rtp", "r");
                DataHeader fileHeader = new DataHeader();
                if(fileHeader.read(dataFile) == -1)
                    throw new Exception();
                int drift = 0;
                // Check the first few recorded packets
                for(long fileOffset = dataFile.getFilePointer(); drift < 5 && dataFile.length() > fileOffset; fileOffset += head.length)
                {
                    int count = dataFile.read(data, 0, msize);
                    if(count == -1)
                        throw new Exception();
                    fileOffset += msize;
                    head.readFrom(data, 0);
                    count = dataFile.read(data, msize, head.length);
                    if(count == -1 || count >= 8192)
                        throw new Exception();
                    byte plainData[] = new byte[head.length];
                    int index = 0;
                    count = head.length;
                    if(decryptor != null)
                    {
                        count = decryptor.process(data, msize, plainData, index, count);
                        // For decrypted RTCP packets the first 4 bytes of plaintext are skipped,
                        // and a result of 4 bytes or fewer counts as a wrong key.
                        if((head.channel & 0x7f) == 1)
                        {
                            index = 4;
                            count -= 4;
                            if(count <= 0)
                                throw new PlaybackException("Error decrypting VCR RTCP data in packet #" + drift + ".\nWrong key supplied ?");
                        } else
                        if(count <= 0)
                        {
                            throw new PlaybackException("Error decrypting VCR RTP data in packet #" + drift + ".\nWrong key supplied ?");
                        }
                    } else
                    {
                        System.arraycopy(data, msize, plainData, index, count);
                    }
                    DatagramPacket pkt = new DatagramPacket(plainData, index, count);
                    if((head.channel & 0x7f) == 1)
                    {
                        if(!validator.isValid(pkt, 2))
                            throw new DecryptException("Invalid VCR RTCP data in packet #" + drift + ".");
                    } else
                    if(!validator.isValid(pkt, 1))
                        throw new DecryptException("Invalid VCR RTP data in packet #" + drift + ".");
                    drift++;
                }

                dataFile.close();
            }
            catch(DecryptException ex)
            {
                System.err.println("Error for file: " + ps.fileName + ".rtp" + " <" + ex + ">");
                throw ex;
            }
            catch(Exception e)
            {
                throw new DecryptException("Error reading '" + ps.fileName + ".rtp" + "'");
            }
        }
        finally
        {
            if(dataFile != null)
                try
                {
                    dataFile.close();
                }
                catch(Exception ex) { }
            dataFile = null;
        }
        return true;
    }

    /**
     * Present only after announce succeeded; reannounce and shutdown both check it for null.
     */
    private SapAnnouncer announcer;
    private SessionDescription sessionDescription;
    private Vector players;
    private File indexFile;
    private long indexModified;
    private String indexText;
    private String indexPath;
    private boolean ready;
    /**
     * Number of seek-completion replies received for the current seekPosition.
     */
    private int seekCount;
    /**
     * While true, getPosition returns the frozen pauseTime-based value; while false, the position
     * advances with the wall clock.
     */
    private boolean playing;
    private boolean pendingPause;
    private PlayControl controller;
    private PlaybackSettings options;
    private int sessionId;
    private long startTime;
    private long pauseTime;
    /**
     * Total time the clock spent frozen, taken off the wall-clock position.
     */
    private long pausedDuration;
    private long duration;
    /**
     * Target of the seek in progress, or -1 when none is pending.
     */
    private long seekPosition;
    private SharedTimer timers;
    private Object eofTimer;
    private Object indexTimer;
    private Object aloneTimer;
    private Object announceTimer;
    private MessageQueue pool;
    private Hashtable streams;
    /**
     * Public fields; startedAt holds the wall-clock time at which this session was constructed.
     */
    public long offset;
    public long startedAt;

}
