package unnamed;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

/**
 * This class is used to provide the functionality to load a file from disk
 * etc at the sender via the http://mweb URL-scheme. It provides the possibility
 * to set a listener which handles the file events (file loaded).
 */
public class FileDistributor2 implements Runnable {

	/**
	 * The debug flag is false and no code in this class reads it.
	 */
	private static final boolean debug = false;

	/**
	 * Only one worker is started per instance until releaseThread clears this field. While it is
	 * set, distribute only replaces filePath.
	 */
	private Thread thread = null;
	private EventHandler listener;
	private Object context;

	private byte[] content;
	/**
	 * Stays -2 until loadLocalFile reads the file length. It is set before the bytes are read, so
	 * a failed read can leave a length with null content.
	 */
	private int contentLength = -2;
	private String url = "";
	private String filePath = "";
	private boolean fromLocalFile = true;
	private boolean cancelled;
	private CacheEntry2 currentResource;

	/**
	 * Both are format patterns that receive the cname taken from the received URL.
	 */
	private static final String receivedHeader;
	private static final String saveHeader;

	static {
		ResourceBundle messages = Messages.getDistributorBundle();
		receivedHeader = messages.getString("receivedFileHeader");
		saveHeader = messages.getString("saveFileHeader");
    }


	/**
	 * Constructs a file distributor class and sets the listener.
	 */
	public FileDistributor2(EventHandler listener, Object context) {
		this.listener = listener;
		this.context = context;
		// This constructor makes run load a local file and pass it to the listener.
		this.fromLocalFile = true;
	}


	public FileDistributor2() {
		// Without a listener, run opens a received file from the cache instead.
		fromLocalFile = false;
	}

	/**
	 * Sets the path of the local file or the URL of the received file to
	 * process, and starts the worker thread if it is not already started.
	 */
	public void distribute(String path) {
		// The path is stored before the thread starts, so run reads the value set here. A null
		// path stores null but starts nothing.
		this.filePath = path;
		if (thread == null && path != null) {
			thread = ThreadUtil.createThread(this, "FileDistributor");
			thread.start();
		}
	}

	public void releaseThread() {
		// This does not stop a running worker. It only allows the next distribute call to start a
		// new one.
		thread = null;
	}

	/**
	 * The main execution. Either loads a local file and hands it to the
	 * listener, or opens a received file.
	 */
	public void run() {
		// The branch is fixed by the constructor used, not by the path.
		if (fromLocalFile)
			loadLocalFile(filePath);
		else
			openReceivedFile(filePath);
	}

	/**
	 * Returns the URL under which this resource can be accessed from the remote
	 * site.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the content of the file. If the file has not been loaded, null is
	 * returned.
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * Returns the length of the loaded file. The value -2 indicates that no
	 * file has been loaded.
	 */
	public int getContentLength() {
		return contentLength;
	}

	/**
	 * Returns the content type Only application/octet-stream.
	 */
	public String getContentType() {
		return "application/octet-stream";
	}

	/**
	 * Saves the given file to the given path.
	 *
	 * @param	content	The content that should be saved to disk.
	 * @param	path	Path where the file should be saved.
	 */
	private void saveFile(byte content[], String path) {
		FileOutputStream fos = null;
		try {
			// Save the file.
			fos = new FileOutputStream(path);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// Errors are logged and passed on to the caller as an unchecked exception.
			bos.write(content, 0, content.length);
			bos.flush();
			bos.close();
		}
		catch (Exception e) {
			System.err.println("Error saving file " + e);
			throw new RuntimeException(e);
		}
		finally {
			if (fos != null) {
				try { fos.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Opens the received file.
	 *
	 * @param url the url of the cached resource of the received file.
	 */
	// Processing a received file is done as follows:
	//
	// 1. Ask if we should set a viewer as viewer for this file type.
	// 2. Ask for the file name and location.
	// 3. Save the file.
	// 4. Launch the viewer application.
	private void openReceivedFile(String url) {
		// We wait for the resource, and remove it from the cache
		// (CacheManager2.remove) when we are finished with it.
		if (url == null) {
			// There was a request, but the URL was unknown.
			return;
		}
		CacheManager2.requestResource(url, 300000L, this);
		CacheEntry2 resource = CacheManager2.get(url);
		// cancel may set this from another thread while the request is pending. It is checked
		// again after each blocking step.
		if (cancelled) {
			CacheManager2.remove(url);
			return;
		}
		if (resource == null)
			// File could not be accessed.
			return;

		// Published so that cancel can end the wait through cancelWait. It is cleared afterwards
		// so a later cancel leaves the resource alone.
		currentResource = resource;
		resource.waitForData(0L, this);
		currentResource = null;
		if (cancelled) {
			CacheManager2.remove(url);
			return;
		}

		if (resource.hasFailed()) {
			// The file could not be accessed.
			CacheManager2.remove(url);
			return;
		}

		String decodedUrl = NetUtil3.decodeUrlSpaces(url);
		// Holds the decoded URL until a target path has been chosen.
		String saveFile = decodedUrl;

		// This assumes that we have got a correct http://mweb URL, i.e.
		// it is on this form: http://mweb/<cname>/<path>.
		// Extract path and host name from URL.
		String path = new File(decodedUrl).getName();
		String tmp = decodedUrl.substring("http://mweb/".length());
		String cname = tmp.substring(0, tmp.indexOf('/'));

		// Get the mime type of this file
		String mimeType = MimeTypes.fileMimeType(new File(decodedUrl), null);
		// Check if we know it
		if (mimeType == null) {
			// Fall back to a generic binary type.
			mimeType = "application/octet-stream";
		}

		// Starts as null, so the viewer dialog below is always shown.
		String viewerCommand = null;
		if (viewerCommand == null) {
			// Step 1: Ask if we should set a viewer as viewer for this
			//         file type.
			Frame topFrame = WebSessionManager.getParentFrame();
			ViewerDialog viewerDialog = new ViewerDialog(topFrame, mimeType, path);
			viewerDialog.setTitle(Messages.format(receivedHeader, cname));
			viewerDialog.setVisible(true);
			// Choice 1 means an external viewer and choice 2 means save to disk. Any other choice
			// returns the resource and stops.
			if (viewerDialog.getChoice() == 1) {
				// The user has chosen an external program.
				viewerCommand = viewerDialog.getCommand();
				if (viewerDialog.isRemembered()) {
					// The user has told us to register this as default
					// viewer.
					try {
						// A storage failure is only logged. The chosen viewer is still used for
						// this file.
						ViewerTable.setViewer(mimeType, viewerCommand);
					}
					catch (IOException e) {
						System.err.println("Error when storing external viewer info. <"+
						                    e + ">");
					}
				}
			}
			else if (viewerDialog.getChoice() != 2) {
				// Neither viewing nor saving was chosen.
				CacheManager2.remove(url);
				return;
			}
		}

		if (viewerCommand == null) {
			// No viewer to use. Must be possible to save the file.

			// Step 2: Ask for the file name and location.
			String dialogHeader = Messages.format(saveHeader, cname);
			FileDialog dialog = new FileDialog(WebSessionManager.getParentFrame(), dialogHeader, FileDialog.SAVE);
			if (WebSessionManager.homeDirectory != null)
				dialog.setDirectory(WebSessionManager.homeDirectory);
			dialog.setFile(path);
			dialog.show();
			// getFile is null when the user cancels. In that case nothing is saved, but the
			// resource is still returned below.
			saveFile = dialog.getFile();
			if (saveFile != null) {
				// The chosen directory is remembered so the next save dialog opens there.
				WebSessionManager.homeDirectory = dialog.getDirectory();
				saveFile = new File(WebSessionManager.homeDirectory, saveFile).getPath();
			}
		}
		else {
			try {
				String tmpdirname = System.getProperty("java.io.tmpdir");
				if (tmpdirname == null)
					tmpdirname =  NetUtil3.getUserDirectory();
				// The viewer reads from a temporary file that is deleted when the JVM exits.
				File f = File.createTempFile("mweb_", ".tmp", new File(tmpdirname));
				f.deleteOnExit();
				saveFile = f.getPath();
			}
			catch (Exception e) {
				System.err.println("Error creating temp file for external viewer.");
				e.printStackTrace();
				saveFile = null;
			}
		}

		// Step 3: Save the file.
		if (saveFile != null) {
			File file = new File(saveFile);
			try {
				// Evaluated as (exists && canWrite) || createNewFile. For an existing file that
				// cannot be written, createNewFile returns false and nothing is written.
				if (file.exists() && file.canWrite() || file.createNewFile())
					saveFile(resource.data, saveFile);
			} catch (Exception e) {
				System.err.println("FileDistributor: " +
				    "Error when saving distributed file. <" + e + ">");
				saveFile = null;
			}
		}

		// Step 4: Launch the viewer application.
		CacheManager2.remove(url);

		// The cache entry was already removed above, so the viewer works from the saved copy on
		// disk.
		if (viewerCommand != null && saveFile != null) {
			// Run the new external viewer.
			WebSessionManager.openExternalViewer(viewerCommand, saveFile, mimeType, false);
		}
	}

	/**
	 * Loads the file.
	 */
	private void loadLocalFile(String path) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		File file;

		try {
			file = new File(path);
			// A missing or unreadable file goes to the catch below. That catch logs the error,
			// leaves content null and never calls the listener.
			if (!file.exists() || !file.canRead())
					throw new FileNotFoundException("File '"+path+
								"' not found.");
			if (file.isDirectory()) {
					System.err.println("Can't distribute directories.");
					return;
			}
			contentLength = (int)file.length();

			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);

			content = new byte[contentLength];
			bis.read(content, 0, content.length);
			bis.close();
		}
		catch (Exception e) {
			System.err.println("Error handling file " + e);
			return;
		}
		finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) {}
			}
		}

		String fileName = NetUtil3.encodeUrlSpaces(path);
		url = "http://mweb/" + NetUtil3.getCname() + "/" + fileName;

		// Wrap the file in a cache entry and hand it to the listener.
		CacheEntry2 entry = new CacheEntry2(content, url, "application/octet-stream");
		// Without a listener, the bytes remain available only through getContent and getUrl.
		if (listener != null)
			listener.handleEvent(entry, context);
	}

	/**
	 * Cancels the processing of a received file.
	 */
	public void cancel() {
		// Set first, so the worker sees the flag as soon as its pending request or wait returns.
		cancelled = true;
		CacheManager2.cancelRequests(this);
		// A local copy is used because the worker may clear currentResource between the null check
		// and the call.
		CacheEntry2 resource = currentResource;
		if (resource != null)
			resource.cancelWait(this);
	}

}
