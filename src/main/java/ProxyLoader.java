/*
 * Sends queued payload requests over HTTP on one background thread at a time, either directly or
 * through a gateway named by the application's Gateway-URL property, and remembers in a record
 * store which of the two routes last worked. enqueue appends to a shared Vector and starts a
 * worker when none exists; run takes requests from the front and falls back once to the other
 * route when the remembered one fails. It saves the route only after the alternative succeeds.
 * getInstance creates the single instance lazily, and its constructor reads the saved flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class ProxyLoader implements Runnable {
    private boolean useProxy = false;
    private Vector queue = null;
    private Thread worker = null;
    /**
     * Name of the record store whose record 1 holds the route flag as one boolean written by
     * DataOutputStream.
     */
    private String storeName = "wistone_hpay_proxy";

    private static ProxyLoader instance = null;

    private ProxyLoader() {
        queue = new Vector();
        // useProxy already holds false from its initializer here, so loadProxyFlag returns false
        // when nothing was saved or reading fails.
        useProxy = loadProxyFlag();
    }

    public static ProxyLoader getInstance() {
        if (instance == null) instance = new ProxyLoader();
        return instance;
    }

    private void saveProxyFlag(boolean flag) {
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeBoolean(flag);
            byte[] data = baos.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            // The store only ever holds the flag, so an existing record 1 is overwritten and an
            // empty store gets its first record, which the store numbers 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) store.closeRecordStore();
                if (dos != null) dos.close();
                if (baos != null) baos.close();
            } catch (Exception e) {
            }
        }
    }

    private boolean loadProxyFlag() {
        boolean result = useProxy;
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // Opening with create set to false throws when the store was never saved; the catch
            // then leaves result at the current useProxy.
            store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            result = dis.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) store.closeRecordStore();
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Starts a worker only when none is running; the worker clears itself after draining the
     * queue, under the same lock, so a request queued meanwhile gets a new worker.
     */
    public final synchronized void enqueue(PayloadRequest request) {
        queue.addElement(request);
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    // direct connection (no proxy)
    private static HttpConnection openDirect(String url) throws Exception {
        return (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
    }

    // proxy connection (route through the gateway proxy)
    private static HttpConnection openProxied(String url) throws Exception {
        int hostEnd = url.indexOf("/", 7);
        String host;
        if (hostEnd == -1) {
            host = url.substring(7, url.length());
        } else {
            host = url.substring(7, hostEnd);
        }

        // path: skip "http://" and the host to get path part
        int pathIndex = url.lastIndexOf('/');
        String path;
        if (pathIndex == -1) {
            path = "/";
        } else {
            path = url.substring(7 + host.length(), url.length());
        }

        // proxy: connect to proxy machine, forward with X-Online-Host
        StringBuffer proxyUrl = new StringBuffer();
        // The request goes to the gateway URL with the original path appended, while the real host
        // travels in the X-Online-Host header.
        proxyUrl.append(GameMIDlet.instance.getAppProperty("Gateway-URL"));
        proxyUrl.append(path);

        HttpConnection conn = (HttpConnection) Connector.open(proxyUrl.toString(), Connector.READ_WRITE, true);
        conn.setRequestProperty("X-Online-Host", host);
        return conn;
    }

    public final void run() {
        // Route for the current attempt; it differs from useProxy only while a request is being
        // retried on the alternative route.
        boolean tryProxy = useProxy;
        while (!queue.isEmpty()) {
            // The request stays at the front of the queue until it succeeds or both routes fail,
            // so a failed first attempt is retried on the next pass of the loop.
            PayloadRequest req = (PayloadRequest) queue.firstElement();
            HttpConnection conn = null;
            DataInputStream dis = null;
            DataOutputStream dos = null;
            try {
                if (!tryProxy) {
                    conn = openDirect(req.serverUrl);
                } else {
                    conn = openProxied(req.serverUrl);
                }

                byte[] body = req.serialize();
                // A null body means a request with the connection's default method and no output
                // stream; otherwise the body is sent as POST.
                if (body != null) {
                    conn.setRequestMethod(HttpConnection.POST);
                    dos = conn.openDataOutputStream();
                    dos.write(body, 0, body.length);
                }

                dis = conn.openDataInputStream();
                int length = (int) conn.getLength();
                byte[] data;
                // getLength returns -1 when the response carries no content length, so the body is
                // read byte by byte until end of stream.
                if (length == -1) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = dis.read()) != -1) {
                        bos.write(ch);
                    }
                    bos.close();
                    data = bos.toByteArray();
                } else {
                    if (length < 0) throw new IOException("invalid content length: " + length);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int remaining = length;
                    // Each read asks for at most 1024 bytes; a length of 2500 takes reads of 1024,
                    // 1024 and 452 when the stream returns full chunks, and an early end of stream
                    // raises EOFException.
                    while (remaining > 0) {
                        int n = dis.read(buf, 0, Math.min(buf.length, remaining));
                        if (n == -1) throw new EOFException();
                        bos.write(buf, 0, n);
                        remaining -= n;
                    }
                    bos.close();
                    data = bos.toByteArray();
                }

                req.parseResponse(data);
                // Removed before notifying, so the listener runs with this request already out of
                // the queue.
                queue.removeElement(req);
                req.notifyListener();

                // The route changes only when the alternative route just succeeded, so the record
                // store is written only then.
                if (useProxy != tryProxy) {
                    useProxy = tryProxy;
                    saveProxyFlag(useProxy);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A first failure switches to the other route for the same request; a failure on
                // the alternative route returns tryProxy to the saved route, drops the request,
                // resets it and notifies its listener.
                if (tryProxy == useProxy) {
                    // saved mode failed, retry with the other one
                    tryProxy = !useProxy;
                } else {
                    // both failed, give up
                    tryProxy = useProxy;
                    queue.removeElement(req);
                    req.reset();
                    req.notifyListener();
                }
            } finally {
                try {
                    if (dis != null) dis.close();
                    if (dos != null) dos.close();
                    if (conn != null) conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // worker is cleared under the same lock enqueue takes, so a request added after the loop
        // ended either sees a null worker and starts one, or is found here and gets a new thread.
        synchronized (this) {
            worker = null;
            if (!queue.isEmpty()) {
                worker = new Thread(this);
                worker.start();
            }
        }
    }
}
