/*
 * Routes a delta directly to the peer registered for its receiver ID. update stores host and port
 * pairs, and route connects, runs the JamDelta handshake in sendData and waits for the outcome.
 * route lets one call through at a time via the busy flag, and it bounds the connect and
 * first-reply waits with helper threads and busy-wait timers. The threads share a log list:
 * sendData adds a 1 once the handshake succeeds, and the sending thread then adds 1 or 0 for the
 * delivery result.
 */
package com.zenletia.jam;

import com.zenletia.helper.Encoder;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.Transceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class Router {
    protected Transceiver transceiver;
    protected RecordSetEngine connEngine;
    /**
     * Peer addresses keyed by user ID; every read and write synchronizes on this map.
     */
    protected HashMap users;
    /**
     * Set while a route call is in progress; any call made during that time returns false at once.
     */
    protected boolean busy = false;

    public Router() {
        users = new HashMap();
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Looks up the component named ConnEngine in the start telespace's jpeer.StartTool. Without a
     * UI transceiver, connEngine keeps its previous value.
     */
    public void setTransceiver(Transceiver transceiver) {
        this.transceiver = transceiver;
        if (transceiver.getUITransceiver() != null) {
            connEngine =
                    (RecordSetEngine)transceiver.getUITransceiver().
                            getStartTelespace().
                            getToolContainer().
                            openTool("jpeer.StartTool").
                            getComponentContainer().
                            openComponentByName( "ConnEngine");
        }
        if (connEngine != null) {
            Misc.trace("Conn. engine: " + connEngine.getNumRecords());
        }
    }

    /**
     * An empty address or port 0 is ignored, and a later update for the same user replaces the
     * stored address.
     */
    public void update(Double userID, String address, int port) {
        if (address.equals("") || port == 0) {
            return;
        }
        PeerAddress pa = new PeerAddress(address, port);
        synchronized (users) {
            users.put(userID, pa);
        }
    }

    public boolean route(
        final Delta delta, final TelespaceMember member)
    {
        if (busy) {
            Misc.trace("Router is busy");
            return false;
        }
        busy = true;
        PeerAddress address;
        synchronized (users) {
            address = (PeerAddress) users.get(delta.getReceiverID());
        }
        // An unknown receiver skips straight to the final false return.
        if (address != null) {
            try {
                // trying to quickly establish a connection
                final Set socketSet = new HashSet();
                final ArrayList log = new ArrayList();
                // Connects on a separate thread so that a slow or unreachable peer delays this
                // call by only the 100 ms wait below. A socket is recorded only if the connection
                // succeeds.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Socket socket = new Socket(
                                address.getHost(), address.getPort());
                            synchronized (socketSet) {
                                socketSet.add(socket);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                t.start();
                long currentTime = 0;
                long timeStart = 0;
                timeStart = System.currentTimeMillis();
                while (
                    (currentTime = System.currentTimeMillis()) - timeStart <
                            100)
                {}
                Socket connected = null;
                synchronized (socketSet) {
                    // No socket after 100 ms counts as unreachable: the connect thread is stopped
                    // and false is returned.
                    if (socketSet.size() == 0) {
                        t.stop();
                        busy = false;
                        return false;
                    }
                    connected = (Socket) socketSet.iterator().next();
                }
                final Socket socket = connected;
                // now we have a socket
                String myIP = socket.getInetAddress().getHostAddress();
                String localIP = socket.getLocalAddress().getHostAddress();
                // If the remote address (myIP) equals the local address and the remote port is
                // this instance's delta server port, the peer is this process's own server. The
                // socket is closed and true is returned without sending.
                if (myIP.equals(localIP) && socket.getPort() == this.transceiver.getDeltaServer().getPort()) {
                    socket.close();
                    busy = false;
                    return true;
                }
                // Stamps the delta with the sender's member ID and delta server port before
                // sendData serializes it.
                delta.setMemberID(member.getID());
                delta.setPort(this.transceiver.getDeltaServer().getPort());

                int timeout = 1000; // ms
                // Sends on its own thread. Once sendData returns or throws IOException, it appends
                // the result, 1 for delivered and 0 otherwise, after any handshake marker.
                new Thread(new Runnable() {
                    public void run() {
                        boolean gotIt = false;
                        try {
                            gotIt = sendData(delta, socket, log);
                        } catch (IOException e) {
                        }
synchronized (log) {
    log.add(new Integer(gotIt ? 1 : 0));
}
                    }
                }).start();
                timeStart = System.currentTimeMillis();
                while (
                    (currentTime = System.currentTimeMillis()) - timeStart <
                            timeout)
                {}
                int len = 0;
synchronized (log) {
                len = log.size();
}
                // An empty log after the one-second wait means the handshake has not finished, so
                // the socket is closed and false is returned.
                if (len == 0) {
                    socket.close();
                    busy = false;
                    return false;
                }
                timeStart = System.currentTimeMillis();
                // wait for the handshake marker and the send result
                while (true) {
                    synchronized (log) {
                        if (log.size() == 2) {
                            boolean delivered =
                                    ((Integer) log.get(1)).intValue() == 1;
                            if (delivered) {
                                busy = false;
                                return true;
                            } else {
                                break;
                            }
                        }
                        // a send that ends before the handshake marker (denied, answer from
                        // itself, I/O error) logs its result alone
                        if (log.size() == 1 && ((Integer) log.get(0)).intValue() == 0) {
                            socket.close();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        busy = false;
        return false;
    }

    /**
     * Runs the client side of the DeltaServer exchange and returns true only if the answer line is
     * <Got/>. Once the peer accepts, log receives the handshake marker 1.
     */
    protected boolean sendData(Delta delta, Socket socket, ArrayList log)
            throws IOException
    {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(socket.getInputStream(), "UTF8")
        );
        PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(socket.getOutputStream(), "UTF8"));

        // JamDelta
        writer.println("JamDelta " + delta.getReceiverID());
        writer.flush();

        // JamOk or JamDenied
        String response = reader.readLine();
        // Anything but a JamOk reply, including a closed connection, counts as a refusal.
        if (response == null || !response.startsWith("JamOk ")) {
            return false;
        }
        // A JamOk carrying this member's own ID means the connection reached this instance, so the
        // delta is not sent.
        if (response.substring(response.indexOf(' ') + 1).equals(
                transceiver.getTelespaceMember().getID().toString()))
        {
            Misc.trace("Answer from myself - returning false");
            return false;
        }

synchronized (log) {
        log.add(new Integer(1));
}

        // actually sending data (the delta)
        Element deltaRoot = delta.getXMLElement(null);
        StringWriter swt = new StringWriter();
        Misc.transform2(deltaRoot, swt);
        swt.close();
        String deltaXML = swt.toString();
        deltaXML = Encoder.encode(deltaXML);
        // The extra newline makes println write the length line followed by an empty line, which
        // DeltaServer reads past before the payload.
        writer.println(deltaXML.length() + "\n");
        writer.println(deltaXML);
        writer.flush();
        String ans = reader.readLine();
        socket.close();
        return "<Got/>".equals(ans);
    }

    /**
     * Host and port pair whose equality and hash come from its host:port string. For example,
     * PeerAddress("peer", 8001) equals any object whose toString is "peer:8001".
     */
    static class PeerAddress {
        protected String host;
        protected int port;

        public PeerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String toString() {
            return host + ":" + port;
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public boolean equals(Object obj) {
            return toString().equals(obj.toString());
        }
    }
}
