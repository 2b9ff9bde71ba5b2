/*
 * Runs a single background worker that sends queued commands to an internal, an external and an
 * upload server, and turns their JSON replies into client state and handler messages. Callers
 * build Command objects through public methods such as login, sendCoordinates, uploadBatch and
 * deviceInformation, and addCommand enqueues them only while connected. The worker thread loops
 * over processCommands, which picks the oldest eligible command, sends it through sendCommand,
 * openUrl and a parser, and sends "?cmd=none" keep-alives when an endpoint has been idle too long.
 * A successful login reply sets mLogged and the external and upload URLs. Only once mLogged is set
 * can external and upload commands leave the queue.
 */
package com.teldetor.mobile;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebClient {

	/**
	 * Chunk size in bytes for each upload request, and the size of the read buffer in openUrl.
	 */
	private static final int BUFFER_SIZE = 10000;

	/**
	 * 120000 ms. isBetterLocation uses it as the window for treating a fix as significantly newer
	 * or older.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Connect and read timeout in milliseconds, applied to every HTTP request.
	 */
	private static final int TIME_OUT = 5000;
	/**
	 * Default keep-alive periods in milliseconds for the external and internal endpoints. A
	 * successful login reply can override them.
	 */
	private static final int DEFAULT_INTERVAL_EXTERNAL = 5000;
	private static final int DEFAULT_INTERVAL_INTERNAL = 60000;

	/**
	 * One queued request. It holds the query string, the target site and, for uploads, the file,
	 * the resume position and the last response body, which the send and parse methods update in
	 * place.
	 */
	private class Command {
		String query;
		String filename;
		String mime;
		File file;
		String url;
		String method;
		/**
		 * Byte counts for uploads. offset is the next byte to send, size is how many bytes the
		 * current request may still send, and total is the file length.
		 */
		long offset = 0;
		long size = 0;
		long total = 0;
		/**
		 * Failure count that processError uses to decide whether to retry and whether to report
		 * the error.
		 */
		int errors = 0;
		/**
		 * Bit flag from the SITE_ constants, matched against a mask in getNextCommand.
		 */
		int site = 0;
		String md5;
		InputStream in;
		OutputStream out;
		/**
		 * Body of the last response as a string, read by the parse methods.
		 */
		String json;
		String batch;
		/**
		 * Position and overall size of this file within its batch, set by updateBatchCommands so
		 * that progress covers the whole batch rather than one file.
		 */
		long batchOffset = 0;
		long batchTotal = 0;
		/**
		 * Content-MD5 header from the last HEAD request, compared with md5 to detect a file the
		 * server already holds completely.
		 */
		String headMd5;

		/**
		 * Distinct bits, so a mask such as SITE_ANY (1|2|4 = 7) matches every site.
		 */
		static final int SITE_NONE = 0;
		static final int SITE_INTERNAL = 1;
		static final int SITE_EXTERNAL = 2;
		static final int SITE_UPLOAD = 4;
		static final int SITE_ANY = SITE_INTERNAL | SITE_EXTERNAL
				| SITE_UPLOAD;

		/**
		 * A null query leaves the command empty, with no method or site. Every other command
		 * starts as a GET and gets the user parameter appended last.
		 */
		public Command(String query, String filename, int site, String batch) {
			if (query != null) {
				this.query = query;
				method = "GET";
				this.site = site;
				this.batch = batch;
				// Only an upload command with a filename becomes a PUT. It reads the file length
				// now and sends at most BUFFER_SIZE bytes per request.
				if (site == SITE_UPLOAD) {
					if (filename != null) {
						method = "PUT";
						this.file = new File(filename);
						total = this.file.length();
						size = BUFFER_SIZE;
						this.filename = this.file.getName();

						// Names containing ".log" are sent as text. For any other file, decoding
						// only the bitmap bounds gives the image MIME type without loading the
						// pixels, and outMimeType may be null if the file is not an image.
						if (this.filename.contains(".log")) {
							mime = "text/plain";
						} else {
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(filename, opt);
							mime = opt.outMimeType;
						}

						// The bare file name is appended as given, unencoded, followed by the
						// batch id when there is one.
						this.query += "&filename=" + this.filename;
					}
					if (this.batch != null)
						this.query += "&batch=" + this.batch;
				}
				// Appended at construction, so a later change between login and phone number does
				// not affect commands already built.
				this.query += getUserParameter();
			}
		}

		/**
		 * Resolves the target URL and finishes the query just before sending. A false result makes
		 * sendCommand skip the command without removing it from the queue.
		 */
		public boolean process() {
			if (site == SITE_UPLOAD) {
				if (mUploadUrl != null && this.url == null)
					this.url = mUploadUrl;

				if (this.url == null)
					return false;
				
				// md5 is null only on the first attempt, so the checksum and the sidecar location
				// data are appended once even if the upload is retried.
				if (this.md5 == null && this.file != null && this.filename != null) {
					String filepath = this.file.getAbsolutePath();
					this.md5 = Utils.md5(filepath);
					if (this.md5 != null)
						this.query += "&md5=" + this.md5;

					this.query += readOfflineInformation(filepath);
				} else if (this.batch != null) {
					if (this.filename == null) {
						String batchDir = Log.getBatchDirectory(this.batch);
						this.query += readOfflineInformation(batchDir
								+ "/emails");
					}
					return true;
				}
			} else {
				// Non-upload commands take whichever endpoint matches their site when they are
				// sent, so endpoints learned at login apply to commands queued before it.
				this.url = site == SITE_INTERNAL ? mInternalEndpoint
						: mExternalEndpoint;
				if (this.url == null)
					return false;
			}
			return true;
		}

		/**
		 * Deletes the sidecar ".txt" file and then the file itself. Returns true when the file is
		 * gone or was already missing. It clears file after a successful delete, so a second call
		 * returns false.
		 */
		public boolean deleteFile() {
			boolean res = false;
			if (file != null) {
				File txtFile = new File(file.getAbsolutePath() + ".txt");
				if (txtFile.exists() && !txtFile.delete())
					Log.e("Couldn't delete " + txtFile.getAbsolutePath());
				if (file.exists()) {
					if (!file.delete()) {
						Log.e("Couldn't delete " + file.getAbsolutePath());
						return false;
					} else
						file = null;
				}
				res = true;
			}

			return res;
		}

		public boolean processFile() {
			return deleteFile();
		}

		/**
		 * Returns true when the command should be retried. Keep-alive commands are never retried,
		 * and any command fails silently while disconnected or during a connection check.
		 */
		public boolean processError(String error) {
			boolean skip = false;
			// Queries start with "?cmd=", so a keep-alive is found at index 1, which passes the ">
			// 0" test.
			if (query.indexOf("cmd=none") > 0)
				skip = false;
			else if (!mConnected || mCheckConnection)
				skip = true;
			else {
				// With errors at 0 through 4 the failure is only logged and retried. At 5 it is
				// reported, retried and errors becomes 6. From 6 on it is reported and not
				// retried.
				if (errors >= 5)
					sendError(error);
				if (errors <= 5) {
					skip = true;
					Log.e("WebClient silent error: " + error);
					errors++;
				}
			}
			return skip;
		}
	}

	// Application related
	private WeakReference<Handler> mMainActivityHandler;
	/**
	 * Weak references let activities be collected while still registered. Each send path checks
	 * get() for null before posting.
	 */
	private WeakReference<Handler> mCurrentActivityHandler;
	/**
	 * The single worker thread. It is non-null only between startThread and stopThread.
	 */
	private Thread mThread;

	// Server related
	private String mInternalEndpoint;
	/**
	 * Set from the login reply. The external endpoint falls back to the internal one when the
	 * reply has none.
	 */
	private String mExternalEndpoint;
	private String mUploadUrl;
	private String mLogin;
	private String mPhoneNumber;
	private String mEncodedPhoneNumber;
	private Location mLastLocation;
	private Location mPreviousLocation;
	/**
	 * Recipient addresses, used by getEmailParameter for batch and RTMP link emails.
	 */
	private ArrayList<String> mEmails;
	/**
	 * Id of the batch that photos and comments are currently written to. createBatch creates it
	 * lazily, and resetCurrentBatch clears it.
	 */
	private String mCurrentBatch;
	private ArrayList<String> mMultipointContacts;

	/**
	 * Pause between worker loop iterations, in milliseconds. startThread sets it to 1000 before
	 * the thread starts.
	 */
	private int mSleep = 10;
	/**
	 * Time of the last completed request to each endpoint. Zero makes the next loop send a
	 * keep-alive at once.
	 */
	private long mLastCommandTimeExternal = 0;
	private long mLastCommandTimeInternal = 0;
	/**
	 * While false, addCommand drops commands and getNextCommand returns nothing.
	 */
	private boolean mConnected = false;
	/**
	 * True until the first setConnected call.
	 */
	private boolean mConnecting = true;
	/**
	 * Set by a successful login reply and cleared on disconnect or a failed login. Until it is
	 * set, only internal-site commands are picked from the queue.
	 */
	private boolean mLogged = false;
	private int mIntervalExternal = DEFAULT_INTERVAL_EXTERNAL;
	private int mIntervalInternal = DEFAULT_INTERVAL_INTERNAL;
	/**
	 * While set and disconnected, the worker probes the internal endpoint.
	 */
	private boolean mCheckConnection = false;
	/**
	 * Decides whether the user parameter carries the encoded phone number or the login, depending
	 * on which setter ran last.
	 */
	private boolean mUsePhoneNumber = false;
	private boolean mOfflineUseWhiteboard = false;

	/**
	 * FIFO queue shared between callers and the worker thread. Callers add under its monitor, and
	 * getNextCommand iterates under the same monitor.
	 */
	private final ConcurrentLinkedQueue<Command> mCommands = new ConcurrentLinkedQueue<Command>();
	
	/**
	 * Shared instance created when the class loads. releaseInstance stops its thread but keeps the
	 * object.
	 */
	public static WebClient sInstance = new WebClient();

	
	/**
	 * Starts with both handlers cleared, so the weak references are never null themselves.
	 */
	public WebClient() {
		mMultipointContacts = new ArrayList<String>();
		init();
	}

	/**
	 * Writes the location, and optionally the email parameters, as one query-string fragment into
	 * filename + ".txt", which readOfflineInformation later appends to the upload query. Returns
	 * false only when writing throws.
	 */
	public boolean writeOfflineInformation(String filename, boolean sendEmails) {
		boolean ok = true;
		try (FileWriter fw = new FileWriter(new File(filename + ".txt"))) 
		{
			
			Location loc = getLastLocation();
			if (loc != null) 
			{
				// Same fields as a coordinates command, so the server reads both the same way.
				String command = "&lat=" + String.valueOf(loc.getLatitude())
						+ "&long=" + String.valueOf(loc.getLongitude()) + "&time="
						+ String.valueOf(loc.getTime()) + "&provider="
						+ loc.getProvider();
				if (loc.hasAltitude())
					command += "&alt=" + String.valueOf(loc.getAltitude());
				if (loc.hasAccuracy())
					command += "&a=" + String.valueOf(loc.getAccuracy());
				fw.append(command);
			}
			// Only the batch-level sidecar carries emails. Photo sidecars pass false.
			if (sendEmails)
				fw.append(getEmailParameter());
			
			fw.flush();
			fw.close();
		}
		catch (IOException err) 
		{
			Log.e(err);
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Returns the first line of filepath + ".txt" when it starts with "&". If no sidecar exists,
	 * it returns the current email parameters instead. On a read error it returns whatever was
	 * collected, possibly "".
	 */
	public String readOfflineInformation(String filepath) {
		String command = "";
		
		try 
		{
			File txtFile = new File(filepath + ".txt");
			if (txtFile.exists()) 
			{
				try (FileReader fr = new FileReader(txtFile)) {
					BufferedReader reader = new BufferedReader(fr);
					String line = reader.readLine();
					// Anything that is not a query fragment is ignored, so it cannot corrupt the
					// URL.
					if (line != null && line.startsWith("&"))
						command += line;
				}
			} 
			else 
				command += getEmailParameter();
		}
		catch (IOException err) 
		{
			Log.e(err);
		}
		
		return command;
	}

	/**
	 * Clears the handlers and stops the worker. A later command restarts the thread through
	 * startThread.
	 */
	public static void releaseInstance() {
		WebClient.sInstance.destroy();
	}
	
	/**
	 * Resets both handler references to empty weak references rather than null.
	 */
	public void init() {
		setMainActivityHandler(null);
		setCurrentActivityHandler(null);
	}

	/**
	 * Also run when the server answers a logout command.
	 */
	private void destroy() {
		init();
		stopThread();
	}

	public void setMainActivityHandler(Handler handler) {
		mMainActivityHandler = new WeakReference<Handler>(handler);
	}

	public void setCurrentActivityHandler(Handler handler) {
		mCurrentActivityHandler = new WeakReference<Handler>(handler);
	}

	public void setInternalEndpoint(String url) {
		mInternalEndpoint = url;
	}

	/**
	 * Zeroing both timers makes the worker send keep-alives on its next pass after reconnecting.
	 */
	public void setConnected(boolean connected) {
		mLastCommandTimeInternal = mLastCommandTimeExternal = 0;
		mConnected = connected;
		mConnecting = false;
		// A disconnect forces a new login before external and upload commands are sent again.
		if (mLogged && !connected)
			mLogged = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void setConnecting(boolean connecting) {
		mConnecting = connecting;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	/**
	 * Starting the thread matters here, because the connection probe in processCommands runs only
	 * inside the worker loop.
	 */
	public void checkConnection(boolean force) {
		mCheckConnection = force;
		startThread();
	}
	
	public boolean hasUploadUrl() {
		return mUploadUrl != null && mUploadUrl.length() > 5;
	}
	
	public boolean isOfflineUseWhiteboard() {
		return mOfflineUseWhiteboard;
	}

	/**
	 * Example: after setPhoneNumber("+1 555") the parameter carries Uri.encode of that number. A
	 * later setLogin("bob") switches it to "&user=bob".
	 */
	private String getUserParameter() {
		return "&user=" + ( mUsePhoneNumber ? mEncodedPhoneNumber : mLogin );
	}

	/**
	 * Builds the recipient query fragment, URI-encoding each address that passes validation and
	 * skipping the rest.
	 */
	private String getEmailParameter() {
		String request = "";
		if (mEmails != null && mEmails.size() >= 1) 
		{
			int size = mEmails.size();
			// The choice counts all entries, valid or not. Two stored addresses give
			// "&emails[]=a&emails[]=b", and a single one gives "&email=a".
			String varstring = size > 1 ? "emails[]" : "email";
			
			for (int i=0; i<size; i++)
				if (Utils.isEmailValid(mEmails.get(i)))
					request += "&" + varstring + "=" + Uri.encode(mEmails.get(i));
		}
		return request;
	}

	public String getLogin() {
		return mLogin;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public Location getLastLocation() {
		return mLastLocation;
	}

	public ArrayList<String> getMultipointContacts() {
		return mMultipointContacts;
	}

	/**
	 * Switches the user parameter to the login for commands built from now on.
	 */
	public void setLogin(String login) {
		mLogin = login;
		mUsePhoneNumber = false;
	}

	/**
	 * Stores the encoded form once, so each command reuses it.
	 */
	public void setPhoneNumber(String number) {
		mPhoneNumber = number;
		mEncodedPhoneNumber = Uri.encode(mPhoneNumber);
		mUsePhoneNumber = true;
	}

	public void setEmails(ArrayList<String> emails) {
		mEmails = emails;
	}

	/**
	 * Internal-site command, so it can be sent before mLogged is set. Like every command, it is
	 * dropped if not connected.
	 */
	public void login() {
		Command command = new Command("?cmd=login", null, Command.SITE_INTERNAL, null);
		addCommand(command);
	}

	/**
	 * Always records the fix for offline sidecars, but sends it only when it improves on the last
	 * sent fix and a login is known.
	 */
	public void sendCoordinates(Location coords) {
		mLastLocation = coords;
		if (coords != null && isBetterLocation(coords, mPreviousLocation)) {
			mPreviousLocation = coords;
			if (mLogin != null) {
				String command = "?cmd=coords&lat="
						+ String.valueOf(coords.getLatitude()) + "&long="
						+ String.valueOf(coords.getLongitude()) + "&time="
						+ String.valueOf(coords.getTime()) + "&provider="
						+ coords.getProvider();
				if (coords.hasAltitude())
					command += "&alt=" + String.valueOf(coords.getAltitude());
				if (coords.hasAccuracy())
					command += "&a=" + String.valueOf(coords.getAccuracy());
				Command com = new Command(command, null, Command.SITE_EXTERNAL, null);
				addCommand(com);
			}
		}
	}

	/**
	 * Queues every stored batch and stops at the first that uploadBatch rejects. Returns false
	 * when disconnected or when no upload URL is set.
	 */
	public boolean uploadOfflineFiles() {
		boolean ok = false;
		if (isConnected()) {
			if (hasUploadUrl()) {
				ok = true;
				ArrayList<String> batches = Log.listBatches();
				if (batches != null) {
					for (String batch : batches) {
						if (!uploadBatch(batch)) {
							ok = false;
							Log.e("Unable to send batch " + batch);
							break;
						}
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Assigns running byte offsets to the queued file uploads of one batch, then gives them all
	 * the sum. Example: files of 3000 and 5000 bytes get batchOffset 0 and 3000, and both get
	 * batchTotal 8000.
	 */
	private void updateBatchCommands(String batch) {
		if (isConnected()) {
			long total = 0;
			synchronized(mCommands) {
				if (!mCommands.isEmpty()) {
					for (Command command : mCommands) {
						if (command == null)
							continue;
						// The batch email command has no filename, so it is left out of the byte
						// totals.
						if (command.batch == null || command.filename == null)
							continue;
						if (command.batch.equals(batch)) {
							command.batchOffset = total;
							total += command.total;
						}
					}
					// A second pass is needed because the total is known only after the first loop
					// ends.
					for (Command command : mCommands) {
						if (command == null)
							continue;
						if (command.batch == null || command.filename == null)
							continue;
						if (command.batch.equals(batch)) {
							command.batchTotal = total;
						}
					}
				}
			}
		}
	}

	public boolean uploadCurrentBatch() {
		return uploadBatch(mCurrentBatch);
	}

	public void resetCurrentBatch() {
		mCurrentBatch = null;
	}

	/**
	 * Creates the batch id and its directory entry only when none is current, writing the emails
	 * sidecar with location and recipients. Later calls reuse the same batch.
	 */
	public boolean createBatch() {
		boolean ok = true;
		if (mCurrentBatch == null) {
			mCurrentBatch = Utils.getNewBatchId();
			String batchDir = Log.getBatchDirectory(mCurrentBatch);
			if (batchDir == null)
				ok = false;
			else
				writeOfflineInformation(batchDir + "/emails", true);
		}
		return ok;
	}

	/**
	 * Deletes each file and then the directory. Failures on single files are logged only, and the
	 * result reports whether the directory itself was removed.
	 */
	public boolean deleteBatch(String batch) {
		boolean ok = false;
		if (batch != null && !batch.isEmpty()) {
			String batchDir = Log.getBatchDirectory(batch);
			if (batchDir != null) {
				File directory = new File(batchDir);
				String[] files = directory.list(null);
				if (files != null && files.length > 0) {
					for (String fileName : files) {
						String currentFile = batchDir + "/" + fileName;
						File toDelete = new File(currentFile);
						if (!toDelete.delete())
							Log.e("Unable to delete file " + currentFile);
					}
				}
				if (directory.delete())
					ok = true;
				else
					Log.e("Unable to delete directory " + batchDir);
			}
		}
		return ok;
	}

	/**
	 * Queues one PUT per image or log file in the batch, then a final email_batch command. Because
	 * the queue is FIFO, the email request is sent after the uploads before it. A batch with no
	 * matching files is deleted instead. Requires a login, a successful login reply and an upload
	 * URL.
	 */
	public boolean uploadBatch(String batch) {
		boolean ok = false;
		if (mLogin != null && batch != null && !batch.isEmpty() && mLogged) {
			if (hasUploadUrl()) {
				String batchDir = Log.getBatchDirectory(batch);
				if (batchDir == null)
					ok = false;
				else {
					ok = true;
					File directory = new File(batchDir);
					String[] files = directory.list(new Utils.ImageAndLogsFilter());
					if (files != null && files.length > 0) {
						for (String fileName : files) {
							String currentFile = batchDir + "/" + fileName;
							Command command = new Command("?cmd=upload",
									currentFile, Command.SITE_UPLOAD, batch);
							addCommand(command);
						}
						// Must run after the file commands are queued, since it only updates
						// commands already in the queue.
						updateBatchCommands(batch);
						// The server's email_batch reply makes parseJson delete the batch
						// directory and reset progress.
						String commandName = "?cmd=email_batch"
								+ getEmailParameter();
						Command emailCommand = new Command(commandName, null,
								Command.SITE_UPLOAD, batch);
						addCommand(emailCommand);
					} else
						ok = deleteBatch(batch);
				}
			}
		}

		return ok;
	}

	/**
	 * Saves the photo under a millisecond timestamp, using an extension detected from its bytes.
	 * If the write succeeds, it adds a location-only sidecar. Returns false when there is no data,
	 * no batch directory or no recognised extension.
	 */
	public boolean addPhotoToCurrentBatch(byte[] data) {
		boolean ok = false;
		if (data != null && createBatch()) {
			String batchDir = Log.getBatchDirectory(mCurrentBatch);
			String ext = Utils.getExtensionFromContent(data);
			if (batchDir != null && ext != null) {
				String filepath = batchDir + "/"
						+ String.valueOf(System.currentTimeMillis()) + "." + ext;

				try (FileOutputStream out = new FileOutputStream(filepath)) {
					out.write(data, 0, data.length);
					out.flush();
					out.close();
					ok = true;
				} catch (IOException err) {
					Log.c(err);
				}

				if (ok)
					writeOfflineInformation(filepath, false);
			} else
				Log.w("Unable to save photo to current batch because batchDirectory is null or file is empty");
		}

		return ok;
	}
	
	/**
	 * Overwrites comments.txt in the current batch, so only the latest comments are kept.
	 */
	public boolean addCommentsToCurrentBatch(String comments) {
		boolean ok = false;
		if (comments != null && !comments.isEmpty() && createBatch()) {
			String batchDir = Log.getBatchDirectory(mCurrentBatch);
			if (batchDir != null) {
				String filepath = batchDir + "/"
						+ "comments.txt";

				try (FileOutputStream out = new FileOutputStream(filepath)) {
					out.write(comments.getBytes());
					out.flush();
					out.close();
					ok = true;
				} catch (IOException err) {
					Log.c(err);
				}
			}
		}

		return ok;
	}

	/**
	 * Sends one key/value pair to the external site. Both are inserted into the query as given,
	 * without URI encoding.
	 */
	public void deviceInformation(String key, String value) {
		if (mLogin != null && mExternalEndpoint != null) {
			String command = "?cmd=device";
			if (key != null && value != null) {
				command += "&" + key + "=" + value;

				Command cmd = new Command(command, null, Command.SITE_EXTERNAL, null);
				addCommand(cmd);
			}
		}
	}
	
	/**
	 * Combines every non-null pair into one device command. Its order follows the map's key
	 * iteration.
	 */
	public void deviceInformation(Map<String, String> info) {
		if (mLogin != null && info != null && !info.isEmpty()) {
			String command = "?cmd=device";
			Set<String> keys = info.keySet();
			for (String key : keys) {
				String value = info.get(key);
				if (key != null && value != null)
					command += "&" + key + "=" + value;
			}

			Command cmd = new Command(command, null, Command.SITE_EXTERNAL, null);
			addCommand(cmd);
		}
	}

	/**
	 * Returns true once the command is queued. It is not queued when disconnected or when no valid
	 * email parameter exists.
	 */
	public boolean sendRtmpLinkByEmail() {
		boolean sent = false;
		if (mConnected) {
			String emails = getEmailParameter();
			if (!"".equalsIgnoreCase(emails)) {	
				String command = "?cmd=email_rtmp_link"+emails;				
				Command cmd = new Command(command, null, Command.SITE_EXTERNAL, null);
				addCommand(cmd);
				sent = true;
			}
		}
		return sent;
	}

	/**
	 * Decides whether a new fix should replace the last sent one, first by age and then by
	 * accuracy and provider.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean better = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			better = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				better = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				better = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				// accuracyDelta is truncated to int. Example: with both fixes 30 s apart, new
				// accuracy 50 m against 20 m gives 30, so the new fix is less accurate but not
				// significantly. It counts as better only if it comes from the same provider.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					better = true;
				} else if (isNewer && !isLessAccurate) {
					better = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					better = true;
				}
			}
		}
		return better;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Creates the worker at most once. Later calls do nothing while a thread exists.
	 */
	private void startThread() {
		if (mThread == null) {
			// Setting the pause before the thread exists means the first sleep is already one
			// second.
			setHighPriority(true);
			mThread = new Thread("WebClient thread") {
				@Override
				public void run() {
					// Each pass processes at most one queued command plus keep-alives. An
					// interrupt during sleep ends the loop through the catch.
					while (!isInterrupted()) {
						processCommands();
						try {
							sleep(mSleep);
						} catch (InterruptedException err) {
							break;
						}
					}
				}
			};
			mThread.start();
			// Priority is lowered after start, so the first moments run at the creating thread's
			// priority.
			mThread.setPriority(Thread.MIN_PRIORITY);
		}
	}

	/**
	 * Dropping the reference lets a later startThread create a fresh worker.
	 */
	private void stopThread() {
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}

	/**
	 * Returns false and discards the command when disconnected. Otherwise it enqueues the command
	 * and makes sure the worker is running.
	 */
	private boolean addCommand(Command command) {
		boolean ok = false;
		if (!mConnected)
			ok = false;
		else {
			synchronized (mCommands) {
				mCommands.add(command);
				mCommands.notifyAll();
			}
			startThread();
			ok = true;
		}
		return ok;
	}

	/**
	 * Pause between worker passes: 1000 ms when high, 10000 ms otherwise.
	 */
	public void setHighPriority(boolean high) {
		mSleep = high ? 1000 : 10000;
	}

	/**
	 * Posts WEB_ERROR to the current activity if it is still alive. The error is logged either
	 * way.
	 */
	private void sendError(String error) {
		Handler handler = mCurrentActivityHandler.get();
		if (handler != null) {
			Message msg = handler
					.obtainMessage(Messages.WEB_ERROR);
			Bundle b = new Bundle();
			b.putString("error", error);
			msg.setData(b);
			handler.sendMessage(msg);
		}
		Log.e("WebClient error: " + error);
	}

	/**
	 * Posts byte progress to the current activity. Values are cast to int from the command's long
	 * counters.
	 */
	private void sendProgress(int count, int total) {
		Handler handler = mCurrentActivityHandler.get();
		if (handler != null) {
			Message msg = handler
					.obtainMessage(Messages.VISIO_PROGRESS);
			Bundle b = new Bundle();
			b.putInt("progress", count);
			b.putInt("total", total);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Performs one HTTP exchange and returns 0 on success or a negative code: -1 for a bad URL, -2
	 * when no connection object is returned, -3 for no network, a network failure or an unreadable
	 * body, and minus the HTTP status for any code other than 200 or 206. The method is chosen
	 * from the streams: with in set it is a PUT chunk, with only out set a GET, and with neither a
	 * HEAD.
	 */
	private int openUrl(Command command) {

		HttpURLConnection urlConnection;
		InputStream inputStream;
		OutputStream outputStream;
		int res = 0;
		URL url;

		try {
			// The query already starts with "?", so it is appended directly to the base URL.
			url = new URL(command.url + command.query);
		} catch (MalformedURLException err) {
			Log.e(err);
			return -1;
		}

		ConnectivityManager connectivityManager = WelcomeActivity
				.getConnectivityManager();

		// Checked before any request so that offline failures return quickly with -3.
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni == null) {
			Log.e("Network not connected");
			return -3;
		}

		urlConnection = Utils.getUrlConnection(url);
		if (urlConnection == null) {
			res = -2;
		} else 
		{
			urlConnection.setConnectTimeout(TIME_OUT /* milliseconds */);
			urlConnection.setReadTimeout(TIME_OUT /* milliseconds */);
			urlConnection.setUseCaches(false);
			// Input is requested only when a response body is wanted.
			urlConnection.setDoInput(command.out != null);
			urlConnection.setDoOutput(command.in != null);
			
			byte[] buffer = new byte[BUFFER_SIZE];
			
			// Uploads one chunk of at most command.size bytes starting at command.offset,
			// advancing offset by each byte written.
			if (command.in != null) 
			{
				urlConnection.setDoOutput(true);
				try 
				{
					urlConnection.setRequestMethod("PUT");
				} 
				catch (ProtocolException err) 
				{
					Log.e(err);
				}
				if (command.mime != null)
					urlConnection.setRequestProperty("Content-Type",
							command.mime);
				
				// Example: offset 20000, size 10000 and total 25000 give "bytes
				// 20000-24999/25000". The end is capped at the last byte of the file.
				urlConnection.setRequestProperty("Content-Range", "bytes "
						+ String.valueOf(command.offset)
						+ "-"
						+ String.valueOf(Math.min(command.offset + command.size,
								command.total) - 1) + "/"
						+ String.valueOf(command.total));

				try 
				{
					outputStream = urlConnection.getOutputStream();
					OutputStream stream = new BufferedOutputStream(outputStream);
					
					// End of file ends the chunk early. Write errors are only logged, so the
					// response code below still decides the result.
					while (command.size > 0) 
					{
						int br = command.in.read(buffer, 0,
										Math.min((int) command.size, BUFFER_SIZE));
						if (br == -1)
							break;
						
						stream.write(buffer, 0, br);
						command.size -= br;
						command.offset += br;
						// Progress covers the whole batch: the file's position within the batch
						// plus the bytes sent so far.
						sendProgress(
								(int) (command.batchOffset + command.offset),
								(int) (command.batchTotal));
					}
					stream.flush();
					outputStream.close();
				} 
				catch (IOException err) 
				{
					Log.e(err);
				}
			} 
			else if (command.out == null) 
			{
				try 
				{
					// With no streams, the request asks only for headers: the server's stored
					// length and MD5 for the file.
					urlConnection.setRequestMethod("HEAD");
				} 
				catch (ProtocolException err) 
				{
					Log.e(err);
				}
				// Identity encoding keeps Content-Length equal to the stored byte count that
				// sendHead compares with the file size.
				urlConnection.setRequestProperty("Accept-Encoding", "identity");
			}
			
			int code;
			try 
			{
				// Reading the status code is what actually sends the request, so network failures
				// surface here as -3.
				code = urlConnection.getResponseCode();
			} 
			catch (UnknownHostException err) 
			{
				Log.e("UnknownHostException in ResponseCode: "+err.getLocalizedMessage());
				urlConnection.disconnect();
				return -3;
			} 
			catch (SocketTimeoutException err) 
			{
				Log.e("SocketTimeoutException in ResponseCode: "+err.getLocalizedMessage());
				urlConnection.disconnect();
				return -3;
			} 
			catch (IOException err) 
			{
				Log.e("IOException in ResponseCode: "+err.getLocalizedMessage());
				urlConnection.disconnect();
				return -3;
			}
			// 206 is accepted with 200 because chunked PUTs may be answered as partial content.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				res = -code;
			else if (command.out != null) 
			{
				try 
				{
					inputStream = urlConnection.getInputStream();
					byte[] data = Utils.bytesFromInputStream(inputStream);
					if (data != null)
						command.out.write(data);
					else {
						// The body could not be read
						Log.e("Returned input data is null from URL " + url);
						res = -3;
					}
				} 
				catch (IOException err) 
				{
					Log.e(err);
					res = -3;
				}
			} 
			else 
			{
				// For a HEAD, the returned length becomes the resume offset, and a missing length
				// (-1) restarts at 0.
				command.offset = urlConnection.getContentLength();
				if (command.offset < 0)
					command.offset = 0;
				
				command.headMd5 = urlConnection.getHeaderField("Content-MD5");
			}
			
			urlConnection.disconnect();
			// Only successful exchanges refresh the keep-alive timers, matched by URL prefix.
			if (command.url.startsWith(mInternalEndpoint))
				mLastCommandTimeInternal = System.currentTimeMillis();
			else if (command.url.startsWith(mExternalEndpoint))
				mLastCommandTimeExternal = System.currentTimeMillis();
		}

		return res;
	}

	/**
	 * Asks the upload server how much of the file it has, and sets command.offset to resume from
	 * there. It returns false only when no upload URL is known.
	 */
	private boolean sendHead(Command command) {
		boolean ok = false;
		if (mUploadUrl != null) {
			command.url = mUploadUrl;
			// A PUT that failed before leaves its body sink, which would turn this HEAD into a GET.
			command.out = null;
			int res = openUrl(command);
			if (res < 0) {
				command.offset = 0;
				command.headMd5 = null;
			}
			// Case-insensitive, since the local and header checksums may differ in hex case.
			boolean md5 = command.md5 != null
					&& command.md5.equalsIgnoreCase(command.headMd5);
			// Example: total 25000 and a HEAD length of 10000 leave offset at 10000, so the PUT
			// resumes there. A length of 25000 with a matching MD5 means the file is already
			// uploaded and is deleted. A length of 25000 with a different MD5 restarts at 0.
			boolean offset = command.offset == command.total;
			if (offset && !md5) {
				command.offset = 0;
			} else if (offset) {
				Log.d("Same MD5 for " + command.filename);
				command.processFile();
			}
			Log.d("HEAD returned size " + command.offset + " md5 "
					+ command.headMd5);
			ok = true;
		}
		return ok;
	}

	private void closeStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException err) {
				Log.e(err);
			}
		}

	}

	/**
	 * Streams the file from command.offset in BUFFER_SIZE chunks, one request each, until the end
	 * or the first failure. The upload succeeds only if the last reply parses as JSON.
	 */
	private boolean sendPut(Command command) {
		int res = 1;
		boolean ok = true;
		// Reached when sendHead found the file complete. It counts as success without another
		// request.
		if (command.offset == command.total) {
			Log.w("File " + command.filename + " already completed");
		} else {
			FileInputStream fileStream = null;
			try {
				fileStream = new FileInputStream(command.file);
				// Positions the stream at the resume offset. A short skip is only logged.
				long skippedBytes = fileStream.skip(command.offset);
				if (skippedBytes != command.offset)
					Log.w("Skipped bytes are different " + skippedBytes
							+ " while " + command.offset + " expected");
			} catch (FileNotFoundException err) {
				Log.e(err);
				closeStream(fileStream);
				return false;
			} catch (IOException err) {
				Log.e(err);
				closeStream(fileStream);
				return false;
			}
			command.in = fileStream;

			// openUrl advances offset, so the loop ends when all bytes are sent or a request
			// returns a negative code.
			while (command.offset < command.total && res >= 0) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				command.out = stream;
				command.size = BUFFER_SIZE;
				res = openUrl(command);
				// Each chunk's reply overwrites the previous one, so only the final reply is
				// parsed.
				command.json = new String(stream.toByteArray());
			}

			command.in = null;
			closeStream(fileStream);

			// A chunk failure leaves offset where it stopped, and the next attempt starts with
			// another HEAD.
			if (res < 0 || !parseJson(command))
				ok = false;
		}
		return ok;
	}

	/**
	 * Sends a GET and feeds the body to the JSON, XML or text parser.
	 */
	private boolean sendGet(Command command) {
		boolean ok = false;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		command.out = stream;
		int res = openUrl(command);
		if (res < 0) {
			// Failing internal requests mark the client disconnected and start connection probing.
			// The command is requeued at the back only if processError allows a retry.
			if (command.site == Command.SITE_INTERNAL) {
				// Leaves the queue, and is queued again at its end if it is to be retried.
				mCommands.remove(command);
				if (command.processError(String.format(Locale.US,
						"HTTP error %d, retrying", -res)))
					addCommand(command);
				// Order matters: addCommand above still sees the client as connected, so the retry
				// is queued before the flag drops.
				setConnected(false);
				checkConnection(true);
				return ok;
			} else
				Log.e(String.format(Locale.US, "HTTP error %d on %s ignored",
						-res, command.url + command.query));
		}
		// Failures on other sites fall through with an empty body. parseText accepts that non-null
		// string, so the command counts as handled and is removed. errors is reset on every pass
		// that reaches here.
		command.json = new String(stream.toByteArray());
		command.errors = 0;
		// Tried in order. Each parser accepts only bodies of its own shape, and the text parser
		// accepts any remaining non-null body.
		if (parseJson(command) || parseXml(command) || parseText(command))
			ok = true;
		return ok;
	}

	/**
	 * Dispatches by method: PUT goes through HEAD and then chunked PUT, and everything else
	 * through GET. Successful commands are removed from the queue. Commands built on the fly, such
	 * as keep-alives, are not queued, so removing them does nothing.
	 */
	private boolean sendCommand(Command command) {
		boolean ok = false;
		if (command.process()) {
			if ("PUT".equals(command.method)) {
				// The HEAD result is not checked. If it fails, offset returns to 0 and the whole
				// file is sent.
				sendHead(command);
				if (sendPut(command))
					ok = true;
				else if (!command.processError("Upload of " + command.filename + " failed"))
					mCommands.remove(command);
			} else {
				if (sendGet(command))
					ok = true;
			}

			// A failed upload stays in the queue until processError gives up on it. Because
			// getNextCommand takes the oldest match, it is retried before later commands.
			if (ok)
				mCommands.remove(command);
		}
		return ok;
	}

	/**
	 * Handles a server reply: queued server messages first, then the outcome for the named
	 * command. Returns true only for a result other than 0 that is handled without a
	 * JSONException.
	 */
	private boolean parseJson(Command command) {
		boolean ok = false;

		// Bodies that do not start with "{" are left for the XML and text parsers.
		if (command.json != null && command.json.startsWith("{")) {
			try {
				JSONObject json = new JSONObject(command.json);
				// "command" and "result" are required. If either is missing, the catch below
				// reports the whole body as an error.
				String name = json.getString("command");
				int result = json.getInt("result");
				if (json.has("messages")) {
					JSONArray messages = json.getJSONArray("messages");
					for (int i = 0; i < messages.length(); i++) {
						JSONObject object = messages.getJSONObject(i);
						int id = object.getInt("id");
						String type = object.getString("type");
						// "display" posts the message URL to the current activity, and "coords"
						// asks the main activity for a fresh location. Other types are only
						// acknowledged.
						if ("display".equals(type)) {
							Bundle b = new Bundle();
							b.putString("url", object.optString("url", null));
							Handler handler = mCurrentActivityHandler.get();
							if (handler != null) {
								Message msg = handler
										.obtainMessage(Messages.WEB_DISPLAY);
								msg.setData(b);
								handler.sendMessage(msg);
							}
						} else if ("coords".equals(type)) {
							Handler handler = mMainActivityHandler.get();
							if (handler != null)
								handler.sendEmptyMessage(Messages.WEB_SEND_COORDINATES);
						}
						// Each server message is acknowledged right away with a synchronous clear
						// on the external site.
						sendCommand(new Command("?cmd=clear&message="
								+ String.valueOf(id), null, Command.SITE_EXTERNAL, null));
					}
				}
				// A result of 0 means failure. A failed login resets mLogged and reports to the
				// main activity, and any other failure goes to the current activity. Both return
				// false.
				if (result == 0) {
					String errorMessage = json.getString("error");
					Handler handler = mMainActivityHandler.get();
					if ("login".equals(name) && handler != null) {
						Message msg = handler
								.obtainMessage(Messages.WEB_LOGIN);
						Bundle b = new Bundle();
						b.putBoolean("result", false);
						b.putString("error", errorMessage);
						msg.setData(b);
						handler.sendMessage(msg);						
						mLogged = false;
					} else {
						sendError(errorMessage);
					}
				} else {
					if (json.has("error"))
						Log.e("WebClient warning: " + json.getString("error"));
					// A successful login sets the endpoints, upload URL, keep-alive intervals and
					// contacts from the reply. Only login, password, server_host and server_port
					// are required.
					if ("login".equals(name)) {
						Log.d("Received login from server");
						mLogin = json.getString("login");
						String password = json.getString("password");
						String host = json.getString("server_host");
						int port = json.getInt("server_port");
						// Without an "endpoint", external traffic goes to the internal server, and
						// processCommands then skips the separate internal keep-alive.
						mExternalEndpoint = json.optString("endpoint", mInternalEndpoint); 
						mUploadUrl = json.optString("upload_url", null);						
						String twilioTokenUrl = json.optString("twilio_url", null);						
						String twilioConferenceUrl = json.optString("twilio_conference_url", null);						
						// Values from the reply replace the defaults until the next login.
						mIntervalExternal = json.optInt("interval_endpoint", DEFAULT_INTERVAL_EXTERNAL);
						mIntervalInternal = json.optInt("interval_teldetor", DEFAULT_INTERVAL_INTERNAL);
						mOfflineUseWhiteboard = json.optBoolean("offline_use_whiteboard", false);
						String twilioPhoneNumber = json.optString("twilio_phone_number", null);
						String expertPhoneNumber = json.optString("expert_phone_number", null);
						JSONArray multipointContacts = json.optJSONArray("multipoint_contacts");
						// Cleared even when the reply has no contacts, so contacts from an earlier
						// login do not linger.
						mMultipointContacts.clear();						
						if (multipointContacts != null) {
							int nbContacts = multipointContacts.length();
							for (int j = 0; j < nbContacts; j++) {
								String phoneNumber = multipointContacts.getString(j);
								mMultipointContacts.add(phoneNumber);
							}	
						}
						
					
						Handler handler = mMainActivityHandler.get();
						if (handler != null) {
							// Set first: the welcome screen queues the offline batches as soon as it
							// handles the message.
							mLogged = true;
							Message msg = handler
									.obtainMessage(Messages.WEB_LOGIN);
							Bundle b = new Bundle();
							b.putBoolean("result", true);
							b.putString("login", mLogin);
							// An empty password is left out of the bundle rather than sent as "".
							if (!password.equals(""))
							{
								b.putString("password", password);
							}
							b.putString("server_host", host);
							b.putInt("server_port", port);
							b.putString("endpoint",	mExternalEndpoint );
							// Optional call settings are passed on only when longer than three
							// characters.
							if (twilioTokenUrl != null && twilioTokenUrl.length() > 3)
							{
								b.putString("twilio_auth_url", twilioTokenUrl);
							}
							if (twilioConferenceUrl != null && twilioConferenceUrl.length() > 3)
							{
								b.putString("twilio_conference_url", twilioConferenceUrl);
							}
							if (twilioPhoneNumber != null && twilioPhoneNumber.length() > 3)
							{
								b.putString("twilio_phone_number", twilioPhoneNumber);
							}
							if (expertPhoneNumber != null && expertPhoneNumber.length() > 3)
							{
								b.putString("expert_phone_number", expertPhoneNumber);
							}
							msg.setData(b);
							handler.sendMessage(msg);
							// Asks the main activity to send device details, which arrive back
							// through deviceInformation.
							handler.sendEmptyMessage(Messages.WEB_DEVICE_INFORMATION);
						} else
							Log.e("Handler is null");
					} else if ("logout".equals(name)) {
						// Clears the handlers and stops the worker thread.
						destroy();
					} else if ("upload".equals(name)) {
						// When the server's checksum matches the local one, the local file and its
						// sidecar are deleted. If they differ, nothing is deleted, although the
						// reply still counts as handled.
						if (command.md5 != null) {
							boolean md5 = command.md5
									.equalsIgnoreCase(json.getString("md5"));
							Log.d("MD5 ? " + (md5 ? "yes" : "no"));
							if (md5) 
							{
								command.processFile();
								
								// A pending critical error ends the application once a file is
								// confirmed as uploaded.
								if (Log.criticalErrorReceived)
									Log.application.terminateApplication();
							}
						}
					} else if ("email_batch".equals(name)) {
						// The server has received the whole batch, so the local copy is removed
						// and the progress display is reset.
						deleteBatch(command.batch);
						sendProgress(0, 0);
					} else if ("url".equals(name)) {
						// Replaces the upload URL for later upload commands.
						mUploadUrl = json.getString("upload");
					} else {
						// Any other command name, including keep-alives, counts as handled with no
						// further action.
						return true;
					}
					ok = true;
				}
			} catch (JSONException err) {
				// The raw body is included in the reported error.
				sendError("Error JSON " + err.getMessage() + ": "
						+ command.json);
				Log.c(err);
			}
		}
		return ok;
	}

	/**
	 * XML bodies are logged and treated as handled, so the command is not retried.
	 */
	private boolean parseXml(Command command) {
		boolean ok = false;
		if (command.json != null && command.json.startsWith("<")) {
			Log.e("Received XML: " + command.json);
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Last fallback: any non-null body is logged and accepted.
	 */
	private boolean parseText(Command command) {
		boolean ok = false;
		if (command.json == null) {
			// nop
		} else {
			Log.e("Received text: " + command.json);
			ok = true;
		}
		return ok;
	}

	/**
	 * Returns the oldest queued command whose site bits overlap the mask, or null when
	 * disconnected or when nothing matches.
	 */
	private Command getNextCommand(int site) {
		Command command = null;
		if (mConnected)
			synchronized (mCommands) {
				if (!mCommands.isEmpty()) {
					Iterator<Command> iterator = mCommands.iterator();
					while (iterator.hasNext()) {
						command = iterator.next();
						// Example: before login the mask is SITE_INTERNAL (1), and an upload
						// command has site 4, so 4 & 1 = 0 and it waits in the queue.
						if (command != null && (command.site & site) != 0)
							return command;
					}
				}
			}
		return null;
	}

	/**
	 * One worker pass. When connected, it sends one queued command and then any keep-alives that
	 * are due. When disconnected with checking enabled, it probes the internal endpoint and
	 * reports the result.
	 */
	private void processCommands() {
		long now = 0;

		if (mConnected) {
			Command command;
			// Until login succeeds, only internal commands are eligible, so uploads and external
			// requests wait in the queue.
			if (mLogged)
				command = getNextCommand(Command.SITE_ANY);
			else
				command = getNextCommand(Command.SITE_INTERNAL);
			if (command != null)
				sendCommand(command);

			// External keep-alive, due once mIntervalExternal ms have passed since the last
			// successful external request. The endpoint is null until a login reply sets it.
			if (mExternalEndpoint != null) {
				now = System.currentTimeMillis();
				if (now > mLastCommandTimeExternal + mIntervalExternal) {
					command = new Command("?cmd=none", null, Command.SITE_EXTERNAL, null);
					sendCommand(command);
				}
			}
			
			// Skipped when both endpoints are the same server, so it is not pinged twice.
			if (mInternalEndpoint != null && !mInternalEndpoint.equalsIgnoreCase(mExternalEndpoint)) {
				now = System.currentTimeMillis();
				if (now > mLastCommandTimeInternal + mIntervalInternal) {
					command = new Command("?cmd=none", null, Command.SITE_INTERNAL, null);
					sendCommand(command);
				}
			}
		} else if (mCheckConnection && mInternalEndpoint != null) {
			// Measured against the internal timer but paced with the external interval, 5000 ms by
			// default.
			long interval = System.currentTimeMillis() - mLastCommandTimeInternal; 
			if (interval > mIntervalExternal) {
				Handler handler = mMainActivityHandler.get();
				if (handler != null) {
					Command command = new Command("?cmd=none", null, Command.SITE_INTERNAL, null);
					boolean res = sendCommand(command);
					// A successful probe clears the check flag. The main activity is told the
					// outcome either way, and presumably calls setConnected.
					if (res)
						checkConnection(false);
					Message msg = handler
							.obtainMessage(Messages.WEB_CHECK_CONNECTION);
					Bundle b = new Bundle();
					b.putBoolean("connection", res);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				// Reset even when no handler is available, so probes keep to the interval.
				mLastCommandTimeInternal = System.currentTimeMillis();
			}
		}
	}
	
}
