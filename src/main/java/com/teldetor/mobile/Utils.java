/*
 * Static helpers for phone and email checks, HTTP GET with an optional relaxed-TLS mode, reading
 * streams and files, MD5 hex digests, image type detection, filename filters and Java
 * serialization to files. The TLS helpers share three static fields: trustAllHosts fills
 * sSSLSocketFactory and sTrustAllHosts and swaps the process-wide HttpsURLConnection default
 * factory, dontTrustAllHosts reverts all three, and getSocketFactory and getUrlConnection read
 * them. httpGet runs through getUrlConnection and stringFromInputStream, and md5(String) reads
 * through getFileContent before hashing.
 */
package com.teldetor.mobile;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class Utils {

	/**
	 * Turns a 10-digit national number starting with 0 into +33 form, e.g. "0612345678" becomes
	 * "+33612345678"; any other input is returned unchanged, and a null argument throws when
	 * startsWith is called.
	 */
	public static String fixPhoneNumber(String phoneNumber) {
		if (phoneNumber.startsWith("0") && phoneNumber.length() == 10) {
			return("+33" + phoneNumber.substring(1));
		}
		return phoneNumber;
	}
	
	public static boolean isPhoneNumberValid(String phoneNumber) {
        if (phoneNumber == null || "".equals(phoneNumber)) {
            return false;
        }
        else if (phoneNumber.matches("^((\\+|00)33|0)8([0-9]{8})$")) {
            return false; // 08 numbers are rejected
        }
        else if (phoneNumber.matches("^((\\+|00)33|0)([0-9]{9})$")) {
            return true;
        }
        else if (phoneNumber.matches("^(\\+|00)[0-9]{3,20}$")) {
            return true;
        }
        
        return false;
	}
	
	public static boolean isEmailValid(String email) {
		return ((email != null ) && (email.matches("^[a-z0-9_.-]+@[a-z0-9_.-]+\\.[a-z]+$")));
	}
	
    /**
     * Set only by trustAllHosts; while it is null, getSocketFactory falls back to the library's
     * default factory.
     */
    static SSLSocketFactory sSSLSocketFactory;
    /**
     * Read by getUrlConnection to decide whether HTTPS connections get the allow-all hostname
     * verifier.
     */
    static boolean sTrustAllHosts = false;
    // The default HTTPS socket factory from before trustAllHosts, put back by dontTrustAllHosts
    static javax.net.ssl.SSLSocketFactory sDefaultSSLSocketFactory;

    @SuppressLint("TrulyRandom")
	public static void trustAllHosts() {
    	sTrustAllHosts = true;

        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                }
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }
        } };

        // Install the all-trusting trust manager
        try {
        	SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, null);
            // The default is saved only on the first call, so calling trustAllHosts twice still
            // leaves the original factory for dontTrustAllHosts to restore.
            if (sDefaultSSLSocketFactory == null)
                sDefaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // An empty key store loaded from null is enough for the superclass constructor; the
            // overrides below build sockets from the given context instead.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            sSSLSocketFactory = new MySSLSocketFactory(sc, trustStore);
            sSSLSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Reverts the state set by trustAllHosts; the default factory is restored only if
     * trustAllHosts had saved one.
     */
    public static void dontTrustAllHosts() {
    	sTrustAllHosts = false;
    	sSSLSocketFactory = null;
    	if (sDefaultSSLSocketFactory != null)
    		HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultSSLSocketFactory);
    }
    
    /**
     * Both createSocket overrides take sockets from the supplied SSLContext, so connections follow
     * that context's trust managers rather than the key store passed to the constructor.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        private SSLContext mSslContext;

        public MySSLSocketFactory(SSLContext sslContext, KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            mSslContext = sslContext;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return mSslContext.getSocketFactory().createSocket();
        }
    }

    public static SSLSocketFactory getSocketFactory() {
    	if (sSSLSocketFactory != null) {
    		return sSSLSocketFactory;
    	}
    	else {
    		return SSLSocketFactory.getSocketFactory();
    	}
    }

    /**
     * Returns null when the connection cannot be opened, so callers must check the result, as
     * httpGet does.
     */
    public static HttpURLConnection getUrlConnection(URL url) {
    	HttpURLConnection urlConnection = null;

        try {
        	urlConnection = (HttpURLConnection) url.openConnection();

            // The protocol is lowercased with a fixed locale so the comparison does not depend on
            // the device's language settings.
            if (sTrustAllHosts && url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
            	 HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
            	 httpsUrlConnection.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            }
        } catch (IOException e) {
           Log.e("Unable to open connection");
           Log.e(e);
        }
        return urlConnection;
    }

    /**
     * The stream is decoded as UTF-8 text and then encoded again as UTF-8, so the result is the
     * re-encoded text rather than a raw copy of the stream.
     */
    public static byte[] bytesFromInputStream(InputStream is) {
    	String s = stringFromInputStream(is);
    	if (s==null) return null;
    	return s.getBytes(Charset.forName("UTF-8"));
    }

    public static String stringFromInputStream(InputStream is) {
		try {
			char[] buf = new char[1024];
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(is, "UTF-8");
			for (;;) {
				// Reads up to 1024 characters per pass and appends exactly rsz of them; the loop
				// ends when read returns -1 at end of stream.
				int rsz = in.read(buf, 0, buf.length);
				if (rsz < 0)
					break;
				out.append(buf, 0, rsz);
			}
			return out.toString();
		} catch (IOException e) {
			Log.e(e);
			return null;
		}
    }

    /**
     * Returns the response body only for status 200; other status codes, unknown hosts and I/O
     * errors are logged and give null.
     */
    public static String httpGet(String url) {
    	String res = null;
        try {
            URL u = new URL(url);
            HttpURLConnection urlConnection = Utils.getUrlConnection(u);
            if (urlConnection == null) {
            	res = null;
            }
            else {
	            // Waits up to 45 seconds to connect and 30 seconds between reads before an
	            // IOException ends the request.
	            urlConnection.setConnectTimeout(45000);
	            urlConnection.setReadTimeout(30000);
	            urlConnection.setDoInput(true);
	
	            int statusCode = urlConnection.getResponseCode();
	
	            /* 200 represents HTTP OK */
	            if (statusCode == HttpURLConnection.HTTP_OK) {
	                InputStream is = urlConnection.getInputStream();
	                res = Utils.stringFromInputStream(is);
	                is.close();
	            }
	            else{
	                Log.e("Got error code " + statusCode + " from server");
	            }
	            urlConnection.disconnect();
            }
        } catch(UnknownHostException e) {
        	Log.e("UnknownHostException in httpGet for " + url);
        } catch (IOException e) {
         Log.e(e);
        }

        return res;
    }

    /**
     * Returns null when the file does not exist or cannot be opened; the array is sized from
     * file.length() and filled by a single read call.
     */
    public static byte[] getFileContent(String filename) {
    	File file = new File(filename);
    	byte[] bytes;
    	if (!file.exists()) {
    		bytes = null;
    	} else {
			try {
				FileInputStream in = new FileInputStream(file);
				bytes = new byte[(int) file.length()];
				try {
					int byteCount = in.read(bytes);
					if (byteCount != bytes.length) {
						Log.e("Not enough data");
					}
				} catch (IOException e) {
					Log.e(e);
				}
				in.close();
			} catch (IOException e) {
				Log.e(e);
				bytes = null;
			}
		}
    	return bytes;
    }

    /**
     * Gives null when the file is missing or unreadable, otherwise the hex digest of its bytes.
     */
    public static String md5(String filename) {
    	byte[] bytes = getFileContent(filename);
    	return (bytes==null) ? null : md5(bytes);
    }

    /**
     * Produces a 32-character lowercase hex string from the 16-byte MD5 digest, or null for null
     * input.
     */
    public static String md5(byte[] bytes) {
    	String hashString = null;
		MessageDigest digester = null;
		if (bytes != null) {
			try {
				digester = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				Log.c(e);
				return null;
			}
			digester.update(bytes, 0, bytes.length);
			bytes = digester.digest();
			StringBuilder hashStringBuilder = new StringBuilder();
			for (byte hashByte : bytes) {
				// Masking with 0xff turns negative bytes into 0 to 255, e.g. byte -1 becomes 255,
				// which is written as "ff".
				int intVal = 0xff & hashByte;
				// Values below 0x10 give a single hex digit, so a leading zero keeps each byte at
				// two characters, e.g. 10 becomes "0a".
				if (intVal < 0x10) {
					hashStringBuilder.append('0');
					String hex = Integer.toHexString(intVal);
					hashStringBuilder.append(hex.charAt(hex.length() - 1));
				} else {
					hashStringBuilder.append(Integer.toHexString(intVal));
				}
			}
			hashString = hashStringBuilder.toString();
		}
		return hashString;
    }
	/**
	 * Uses the current time in milliseconds, so two calls within the same millisecond return the
	 * same id.
	 */
	public static String getNewBatchId() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static String getExtensionFromContent(byte[] photo) {
		if (photo==null || photo.length==0) {
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only the header is parsed, which fills outMimeType without allocating pixels, e.g.
		// "image/png" maps to the extension "png".
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(photo, 0, photo.length, opt);
		android.webkit.MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();
		return mime.getExtensionFromMimeType(opt.outMimeType);
	}

	/**
	 * Matching is by case-sensitive suffix, so "a.jpg" is accepted and "A.JPG" is not.
	 */
	static class PhotosFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".gif") || filename.endsWith(".webp") || filename.endsWith(".bmp");
		}
	}

	static class ImageAndLogsFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			// Accepts the same image suffixes as PhotosFilter, plus ".log" files and a file named
			// exactly "comments.txt".
			return filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".gif") || filename.endsWith(".webp") || filename.endsWith(".bmp") || filename.endsWith(".log") || filename.equals("comments.txt");
		}
	}

    public static Object deserializeObject(String fileName) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(fileName)) {
            BufferedInputStream bis = new BufferedInputStream(fis);
            ObjectInputStream ois = new ObjectInputStream(bis);
            Object obj = ois.readObject();
            // Closing the object stream also closes the buffered stream; the file stream is closed
            // again by try-with-resources.
            ois.close();
            return obj;
        }
    }

    public static void serializeObject(Object obj, String fileName) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // The object stream must be closed before the file stream so its buffered bytes are
            // flushed; otherwise the end of the data could be lost.
            oos.close();
        }
    }

}
