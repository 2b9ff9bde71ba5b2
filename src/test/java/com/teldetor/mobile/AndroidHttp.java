/*
 * Routes every http URL the process opens through a wrapper around the JVM's own connection.
 * install sets a stream handler factory once. Each connection that factory opens is the JVM's,
 * built from a URL tied to the JVM's handler, and the wrapper forwards the calls it overrides to
 * it. Only setDoInput differs: it keeps input on, so a HEAD request still reads its status line
 * and headers.
 */
package com.teldetor.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The host's HTTP stack: the JVM's, except that a request that reads no body (HEAD) still gives
 * its response code and headers, as Android's does.
 */
final class AndroidHttp extends HttpURLConnection {
    /**
     * The JVM accepts a stream handler factory only once and throws an Error on a second call.
     * This flag, read under the class lock, lets every test call install safely.
     */
    private static boolean sInstalled = false;
    private final HttpURLConnection mDelegate;

    static synchronized void install() throws IOException {
        if (sInstalled)
            return;
        // Built before the factory is set, so it keeps the JVM's default http handler.
        final URL jvmHttp = new URL("http://localhost/");
        // Returning null for any protocol other than http leaves the default handlers in place for
        // those protocols.
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Resolving against jvmHttp, whose protocol matches, reuses its handler. Opening
                // the URL therefore goes to the JVM's stack instead of back into this factory.
                return new AndroidHttp((HttpURLConnection) new URL(jvmHttp, url.toString()).openConnection());
            }
        });
        sInstalled = true;
    }

    private AndroidHttp(HttpURLConnection delegate) {
        super(delegate.getURL());
        mDelegate = delegate;
    }

    /**
     * The argument is ignored and input stays on, so getResponseCode and getHeaderField still work
     * after a HEAD request.
     */
    @Override public void setDoInput(boolean doInput) { mDelegate.setDoInput(true); }
    @Override public void setDoOutput(boolean doOutput) { mDelegate.setDoOutput(doOutput); }
    @Override public void setConnectTimeout(int timeout) { mDelegate.setConnectTimeout(timeout); }
    @Override public void setReadTimeout(int timeout) { mDelegate.setReadTimeout(timeout); }
    @Override public void setUseCaches(boolean useCaches) { mDelegate.setUseCaches(useCaches); }
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { mDelegate.setRequestMethod(method); }
    @Override public void setRequestProperty(String key, String value) { mDelegate.setRequestProperty(key, value); }
    @Override public OutputStream getOutputStream() throws IOException { return mDelegate.getOutputStream(); }
    @Override public InputStream getInputStream() throws IOException { return mDelegate.getInputStream(); }
    @Override public InputStream getErrorStream() { return mDelegate.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return mDelegate.getResponseCode(); }
    @Override public int getContentLength() { return mDelegate.getContentLength(); }
    @Override public String getHeaderField(String name) { return mDelegate.getHeaderField(name); }
    @Override public void connect() throws IOException { mDelegate.connect(); }
    @Override public void disconnect() { mDelegate.disconnect(); }
    @Override public boolean usingProxy() { return mDelegate.usingProxy(); }
}
