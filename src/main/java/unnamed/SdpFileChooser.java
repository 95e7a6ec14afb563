/*
 * Wraps a Swing file chooser in a panel that picks SDP session files, either to open from disk or
 * from a virtual server tree, or as a target to save to. Each selection change clears a cached
 * check, and resolveSelection then redoes the check on demand. In open mode that check reads and
 * parses the file and pulls out its cipher attributes; in save mode it only tests that the target
 * can be written. The resulting validity goes to registered edit listeners. The last committed
 * directory is kept statically, so a later chooser starts there through a background thread that
 * hands the change to the event thread.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import prineto.util.OS;

/**
 * Convenience class for opening SDP file chooser dialog.
 */
@SuppressWarnings("serial")
public class SdpFileChooser
    extends JPanel
    implements ComponentSource, PropertyChangeListener, Runnable
{
    private static final boolean DEBUG = false;
	
    /**
     * Shared by every instance; written only by commitSelection and read when a new chooser is
     * built.
     */
    private static File lastDirectory;
	
    private static final String invalidSdpFileHeader;
    private static final String invalidSdpFileMessage;
    private static final String errorReadingFileHeader;
    private static final String errorReadingFileMessage;
    private static final String fileNotFoundHeader;
    private static final String fileNotFoundMessage;
	
    static {
		ResourceBundle rb = Messages.getBundle();
		invalidSdpFileHeader = rb.getString("invalidSdpFileHeader");
		invalidSdpFileMessage = rb.getString("invalidSdpFileMessage");
		errorReadingFileHeader = rb.getString("errorReadingFileHeader");
		errorReadingFileMessage = rb.getString("errorReadingFileMessage");
		fileNotFoundHeader = rb.getString("fileNotFoundHeader");
		fileNotFoundMessage = rb.getString("fileNotFoundMessage");
    }
	
    /**
     * Lazily created by addListener; null means nobody has registered yet.
     */
    public Vector listeners;
    public TitledBorder titledBorder;
    public JFileChooser fileChooser;
    public FilePropertiesPanel accessory;
    public Frame parentFrame;
    /**
     * Last file that passed resolveSelection; it keeps its value after a later failed check, so
     * callers use commitSelection rather than read it directly.
     */
    public File pendingFile;
    public SessionDescription sdp;
    public boolean saveMode;
	
    private String cipherParams;
    private String cipherKey;
	
    /**
     * Cache flags: selectionValid is meaningful only while selectionChecked is true, and
     * propertyChange clears selectionChecked on every new selection.
     */
    private boolean selectionChecked;
    private boolean selectionValid;
	
	/**
	 * Constructor.
	 *
	 * @param parentFrame Parent frame.
	 * @param saveMode True if a Save dialog is wanted, false otherwise.
	 */
	public SdpFileChooser(Frame parentFrame, boolean saveMode) {
		this.parentFrame = parentFrame;
		this.saveMode = saveMode;
		buildUi();
		// Restoring the directory runs off the constructing thread, and run() then posts the
		// actual change back to the event thread.
		if (lastDirectory != null) {
			Thread t = ThreadUtil.createThread(this, "mStar - VCR DirChooser");
			t.start();
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(pce.getPropertyName())) {
			// Clears the cache first so the resolveSelection call in the event below checks the
			// new file, not the previous one.
			selectionChecked = false;
			fireSelectionChanged(new EditEvent(this, 
				0, fileChooser.getSelectedFile(), resolveSelection()));
			// The properties accessory is shown only while browsing the virtual tree; that choice
			// also drives isPreviewEnabled.
			if (fileChooser.getCurrentDirectory() instanceof VirtualFile) {
				accessory.setVisible(true);
				accessory.setEditIndexSelected(false);
			} else {
				accessory.setVisible(false);
				accessory.setEditIndexSelected(true);
			}
		}
	}
	
	@Override
	public void run() {
		// Checked again here because the directory may have disappeared since it was stored; a
		// missing directory leaves the chooser at its default.
		if (lastDirectory != null && lastDirectory.exists()) {
			final File dir = lastDirectory;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fileChooser.setCurrentDirectory(dir);
				}
			});
		}
	}
	
	/**
	 * Returns the session description of a valid selection, <code>null</code> otherwise.
	 */
	public SessionDescription getSdp() {
		if (resolveSelection()) {
			return sdp;
		}
		return null;
	}

	public void setSdp(SessionDescription s) {
		sdp = s;
	}
	
	/**
	 * Returns the selected File depending on whether the {@link SdpFileChooser}
	 * was constructed with saveMode <code>true</code> or <code>false</code> or returns
	 * <code>null</code> if no selection or contents of selection is not valid.
	 *
	 * @return The selected File or <code>null</code> if selection is not valid.
	 */
	public File commitSelection() {
	// The stored directory depends on the case: an existing or virtual file stores its parent. A
	// new local file stores a sibling path named after the file without its extension. For
	// example, a new /rec/show.sdp stores /rec/show, which run() later uses only if it exists by
	// then.
	if (resolveSelection()) {
        if (pendingFile instanceof VirtualFile) {
            lastDirectory = pendingFile.getParentFile();
        } else if (pendingFile.exists()) {
            lastDirectory = pendingFile.getParentFile();
        } else {
            String fname = pendingFile.getName();
            if (fname.endsWith(".sdp")) {
                fname = fname.substring(0, fname.indexOf(".sdp"));
            }
            lastDirectory = new File(pendingFile.getParentFile(), fname);
        }
        return pendingFile;
    }
    return null;
}

	
	/**
	 * Returns <code>true</code> if preview should be enabled,
	 * <code>false</code> otherwise.
	 *
	 * @see {@link FilePropertiesPanel}
	 *
	 * @return <code>true</code> if preview should be enabled,
	 * <code>false</code> otherwise. 
	 */
	public boolean isPreviewEnabled() {
		return accessory.isEditIndexSelected();
	}
	
	public String getCipherParams() {
		return cipherParams;
	}
	
	public String getCipherKey() {
		return cipherKey;
	}
	
	public Dimension getMinimumSize() {
		return this.getPreferredSize();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		fileChooser.setEnabled(enabled);
	}
	
	public void setBorderTitle(String title) {
		titledBorder.setTitle(title);
	}

	/**
	 * No-op.
	 *
	 * @param preview No effect
	 */
	public void setPreview(boolean preview) {
		return;
	}

	public Component asComponent() {
		return this;
	}

	public boolean resolveSelection() {
	// The work below runs once per selection; later calls return the cached answer until
	// propertyChange resets it.
	if (!selectionChecked) {
        File file = fileChooser.getSelectedFile();
        if (file == null) {
            return false;
        }
        // file must either be a directory or end with .sdp extension
        if (file != null && !file.isDirectory() && !file.getName().endsWith(".sdp")) {
            // A plain file name gets ".sdp" appended, so "clip" becomes "clip.sdp"; a virtual file
            // keeps its attributes so it stays a file rather than a directory.
            if (file instanceof VirtualFile) {
                file = new VirtualFile(file.getPath() + ".sdp",
                    ((VirtualFile)file).getAttributes());
            } else {
                file = new File(file.getPath() + ".sdp");
            }
        }
        if (saveMode) {
            // Save mode accepts anything that is not an existing directory and passes
            // canWriteFile; the file is not read, so sdp and the cipher fields keep earlier
            // values.
            if (file != null && (!file.isDirectory() || !file.exists())
                && canWriteFile(file))
            {
                pendingFile = file;
                selectionValid = true;
            } else {
                selectionValid = false;
            }
        } else {
            if (file != null && file.isFile() && file.exists()
                && canReadFile(file))
            {
                try {
                    sdp = new SessionDescription(readSdpText(file));
                    String[] cipherParamsHeader = SessionDescription.getAttributeValues(sdp.attributes, "mvcr_cipherparams:");
                    // Both cipher fields are reset before parsing, so a file without these
                    // attributes never reports values left from an earlier file.
                    cipherParams = null;
                    cipherKey = null;
                    if (cipherParamsHeader != null) {
                        // 18 and 15 are the lengths of the two attribute prefixes, so only the
                        // value after the colon is kept. Only the first matching attribute is
                        // used. When an attribute is absent, its value is null.
                        cipherParams = cipherParamsHeader[0].substring(18);
                    }

                    String[] cipherKeyHeader = SessionDescription.getAttributeValues(sdp.attributes, "mvcr_cipherkey:");
                    if (cipherKeyHeader != null) {
                        cipherKey = cipherKeyHeader[0].substring(15);
                    }
                    pendingFile = file;
                    selectionValid = true;
                }
                catch (ProtocolException pe) {
                    String msg = Messages.format(invalidSdpFileMessage, pe.toString());
                    showError(msg, invalidSdpFileHeader);
                    selectionValid = false;
                }
            } else {
                selectionValid = false;
            }
        }
        selectionChecked = true;
    }
    return selectionValid;
}
	
	/**
	 * Virtual files are readable only when the cached server client for them exists and accepts a
	 * playback test on the relative path; local files use File.canRead.
	 */
	private boolean canReadFile(File file) {
		boolean success;
		if (file instanceof VirtualFile) {
			VirtualFile vfile = (VirtualFile)file;
			MmsFileSystemView fsview =
				(MmsFileSystemView)MmsFileSystemView.getFileSystemView();
			MtpClient client = fsview.getCacheEntry(vfile);
			success = client != null && client.testPlayback(fsview.getRelativePath(vfile));
		} else {
			success = file.canRead();
		}
		return success;
	}
	
	private boolean canWriteFile(File file) {
		boolean success;
		if (file instanceof VirtualFile) {
			VirtualFile vfile = (VirtualFile)file;
			MmsFileSystemView fsview =
				(MmsFileSystemView)MmsFileSystemView.getFileSystemView();
			MtpClient client = fsview.getCacheEntry(vfile);
			// The server test receives whatever sdp currently holds, whether set through setSdp or
			// left by an earlier open.
			success = client != null && client.testRecording(fsview.getRelativePath(vfile), sdp);
		} else {
			// Walks up to the nearest existing ancestor, so for /a/b/new.sdp where only /a exists,
			// writability of /a decides.
			File nearest = file;
			while (!nearest.exists() && nearest.getParentFile() != null) {
				nearest = nearest.getParentFile();
			}
			success = nearest.canWrite();
		}
		return success;
	}
	
    /**
     * Returns the file contents as a string decoded with the platform default charset, or null
     * after showing an error dialog when the read fails.
     */
    private String readSdpText(File fileToRead) {
        String text;

        if (fileToRead instanceof VirtualFile) {
            VirtualFile virtualFile = (VirtualFile) fileToRead;
            MmsFileSystemView fileSystemView =
                (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
            MtpClient client = fileSystemView.getCacheEntry(virtualFile);
            byte[] response = null;
            if (client != null) {
                try {
                    response = client.sendRequest(fileSystemView.getRelativePath(virtualFile));
                } catch (IllegalArgumentException e) {
                    // A refused or failed request leaves no response, as an empty one does.
                }
            }

            // A missing client, a failed request or an empty response shows an error and returns
            // null.
            if (response == null) {
                JOptionPane.showOptionDialog(SdpFileChooser.this,
                    Messages.format(errorReadingFileMessage, fileToRead.getName()),
                    SdpFileChooser.errorReadingFileHeader,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    DialogOptions.OPTIONS,
                    DialogOptions.OPTIONS[0]);
                return null;
            }
            text = new String(response);
        } else {
            try {
                FileInputStream inputStream = new FileInputStream(fileToRead);
                try {
                    DataInputStream dataInputStream = new DataInputStream(inputStream);
                    // The buffer is sized from available() on the freshly opened stream and
                    // readFully then fills it.
                    byte[] textBytes = new byte[inputStream.available()];
                    dataInputStream.readFully(textBytes);
                    text = new String(textBytes);
                } finally {
                    inputStream.close();
                }
            } catch (FileNotFoundException fnfe) {
                JOptionPane.showOptionDialog(SdpFileChooser.this,
                    Messages.format(fileNotFoundMessage, fileToRead.getName()),
                    SdpFileChooser.fileNotFoundHeader,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    DialogOptions.OPTIONS,
                    DialogOptions.OPTIONS[0]);
                return null;
            } catch (IOException ioe) {
                JOptionPane.showOptionDialog(SdpFileChooser.this,
                    Messages.format(errorReadingFileMessage, fileToRead.getName()),
                    errorReadingFileHeader,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    DialogOptions.OPTIONS,
                    DialogOptions.OPTIONS[0]);
                return null;
            }
        }
        return text;
    }
	
	/**
	 * Unlike the dialogs in readSdpText, which are parented to this panel, these errors are
	 * parented to the owning frame.
	 */
	private void showError(String message, String header) {
		JOptionPane.showOptionDialog(parentFrame,
						message,
						header,
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.ERROR_MESSAGE,
						null,
						DialogOptions.OPTIONS,
						DialogOptions.OPTIONS[0]);
	}

	/**
	 * Duplicate registrations are ignored, so each listener is notified at most once per event.
	 */
	public void addListener(EditListener el) {
		if (listeners == null) {
			listeners = new Vector();
		}
		if (!listeners.contains(el)) {
			listeners.addElement(el);
		}
	}

	public void removeListener(EditListener el) {
		if (listeners != null) {
			listeners.removeElement(el);
		}
	}

	/**
	 * Listeners are called synchronously in registration order on the caller's thread.
	 */
	public void fireSelectionChanged(EditEvent ee) {
		if (listeners != null) {
			for (int i=0; i<listeners.size(); i++) {
				((EditListener)listeners.elementAt(i)).onEdit(ee);
			}
		}
	}
	
	/**
	 * Depth-first search that removes the first button whose trimmed label matches ignoring case,
	 * then stops; each call removes at most one button.
	 */
	private boolean removeButton(Component comp, String removeLabel) {
		if (comp instanceof JButton) {
			if (((JButton)comp).getText().trim().equalsIgnoreCase(removeLabel)) {
				comp.getParent().remove(comp);
				return true;
			}
		} else if (comp instanceof Container) {
			Component[] children = ((Container)comp).getComponents();
			for (int i=0; i<children.length; i++) {
				if (removeButton(children[i], removeLabel)) {
					return true;
				}
			}
		}
		return false;	
	}
	
	private void buildUi() {
		titledBorder = BorderFactory.createTitledBorder("");
		setBorder(titledBorder);
		MmsFileSystemView fsv = (MmsFileSystemView) MmsFileSystemView.getFileSystemView();
		fileChooser = new JFileChooser(fsv);
		fileChooser.setDialogType(saveMode ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
		fileChooser.setMultiSelectionEnabled(false);
		// Hiding the control buttons is not enough under the macOS look and feel, so the matching
		// buttons are also searched for and removed below.
		fileChooser.setControlButtonsAreShown(false);
		if (OS.isMacintosh()) {
			// remove the approve/cancel buttons
			String approve = fileChooser.getUI().getApproveButtonText(fileChooser);
			String cancel = UIManager.getString("FileChooser.cancelButtonText");
			removeButton(fileChooser, approve);
			// Called a second time so that a second button with the approve label is also removed.
			removeButton(fileChooser, approve);
			removeButton(fileChooser, cancel);
		}
		MmsFileFilter sdpFilter = new MmsFileFilter();
		fileChooser.setFileFilter(sdpFilter);
		fileChooser.setFileView(MmsFileView.getInstance());
		// The accessory starts hidden and appears only when propertyChange finds a virtual current
		// directory.
		accessory = new FilePropertiesPanel(fsv, this, !saveMode);
		accessory.setVisible(false);
		fileChooser.setAccessory(accessory);
		// Both the accessory and this panel react to each selection change.
		fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, accessory);
		fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
		setLayout(new BorderLayout());
		add(fileChooser, BorderLayout.CENTER);
	}

	public void rescan() {
		File current = fileChooser.getCurrentDirectory();
		// Rescanning is skipped when the current directory is null or no longer exists.
		if (current != null && current.exists()) {
			fileChooser.rescanCurrentDirectory();
		}
	}
	
	/**
	 * Driver.
	 */
	public static final void main(String[] args) {
		// A failed look-and-feel change is ignored and the default one is kept.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
		}
		BaseFrame f = new BaseFrame("TEST, beware");
		SdpFileChooser fa = new SdpFileChooser(f, false);
		f.getContentPane().add(fa);
		f.pack();
		f.show();
	}

}
