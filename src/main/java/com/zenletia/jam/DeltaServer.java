/*
 * Listens on a TCP port and receives deltas from peers: an accept loop runs on its own thread and
 * hands each connection to a further thread. Each request is a line-based UTF-8 exchange: a
 * JamDelta header naming the recipient, a JamOk or JamDenied reply, a length line, an empty line,
 * the encoded payload, and a final <Got/> or <NotAccepted/> answer. setTransceiver must be called
 * before requests arrive, because the recipient check and delta processing both go through it.
 */
package com.zenletia.jam;

import com.zenletia.helper.Encoder;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Transceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class DeltaServer {
    /**
     * Starting port; the constructor moves upward from here until a bind succeeds.
     */
    protected int port = 8001;
    protected ServerSocket server;
    protected Transceiver transceiver;

    public DeltaServer() {
        // Retries with the next port after each bind failure, so the port actually used is known
        // only through getPort.
        while (server == null) {
            try {
                server = new ServerSocket(port);
                Thread t = new Thread(new ServerThread(server));
                t.start();
            } catch (IOException e) {
                port++;
            }
        }
        Misc.trace("Delta server listening on port " + getPort());
    }

    public int getPort() {
        return port;
    }

    public void setTransceiver(Transceiver transceiver) {
        this.transceiver = transceiver;
    }

    class ServerThread implements Runnable {
        protected ServerSocket server;
        public ServerThread(ServerSocket server) {
            this.server = server;
        }
        public void run() {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(new ProcessRequest(socket));
                    t.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        class ProcessRequest implements Runnable {
            protected Socket socket;

            public ProcessRequest(Socket socket) {
                this.socket = socket;
            }

            public void run() {
                processRequest(socket);
            }

            protected void processRequest(Socket socket) {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(),
                                    "UTF8"));
                    PrintWriter writer = new PrintWriter(
                            new OutputStreamWriter(socket.getOutputStream(),
                                    "UTF8"));
                    String header = reader.readLine();
                    if (header == null || !header.startsWith("JamDelta ")) {
                        socket.close();
                        return;
                    }

                    // JamDelta
                    String recipient = header.substring(header.indexOf(' ')+1);
                    // The recipient must match this member's ID string exactly. Otherwise
                    // JamDenied is sent and the finally block closes the socket.
                    if (!recipient.equals(transceiver.getTelespaceMember().
                            getID().toString()))
                    {
                        writer.println("JamDenied");
                        writer.flush();
                        return;
                    }

                    // JamOk
                    writer.println("JamOk " + transceiver.getTelespaceMember().
                            getID());
                    writer.flush();

                    // A length line that is not an integer ends the exchange with no reply.
                    String line = reader.readLine();
                    int num = -1;
                    try {
                        num = Integer.parseInt(line);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Skips the empty line that follows the length, since the sender prints the
                    // length with an extra newline.
                    line = reader.readLine();
                    StringBuffer buf = new StringBuffer();
                    int len = 0;
                    // Counts each line plus one for its newline until the declared length is
                    // reached. With 12 declared, lines of 3 and 7 characters give totals of 4 then
                    // 12, and reading stops.
                    while (len < num) {
                        line = reader.readLine();
                        buf.append(line).append('\n');
                        len += line.length() + 1;
                    }
                    String xml = buf.toString();
                    // A payload starting with "<?" is refused without being decoded. Any other
                    // payload is decoded and passed to processDelta along with the sender's IP
                    // address.
                    if (xml.startsWith("<?") ||
                            !transceiver.processDelta(Encoder.decode(xml),
                                socket.getInetAddress().getHostAddress(), true)
                    ) {
                        writer.println("<NotAccepted/>");
                    } else {
                        writer.println("<Got/>");
                    }
                    writer.flush();
                } catch (IOException e) {
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
