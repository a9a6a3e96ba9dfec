/*
 * Accepts TCP connections one at a time on a port and reads a single header line from each. The
 * line is resolved through the transceiver into a telespace, a tool and a component, and the reply
 * goes back on the same socket. Record set engines and layouts go to their own server classes, and
 * each failed lookup step sends an Error XML document. stop sets a flag that the accept loop
 * checks between connections, then waits while a request is being handled. When the loop ends, or
 * the server socket fails, run exits the JVM.
 */
package com.zenletia.jpeerx;

import com.zenletia.jpeer.CommunicationsServices;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.ScriptHost;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transceiver;
import com.zenletia.jpeerx.webserver.Header;
import com.zenletia.jpeerx.webserver.LayoutServer;
import com.zenletia.jpeerx.webserver.Parameters;
import com.zenletia.jpeerx.webserver.RecordSetEngineServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The web server is a simple communicator between the outside world and the
 * peer-x engine. Each request is a single header line naming a telespace, a
 * tool, a component and parameters; the result of the computation is sent
 * back as an XML document.
 * <P>
 * Record set engines and layouts are handled by their own server classes.
 * 
 */
public class WebServer implements Runnable
{
	int port;
	/**
	 * Read only at the top of each loop pass, so after stop the loop ends once the pending accept
	 * has returned and that connection has been handled.
	 */
	boolean stopRequested = false;
	Transceiver transceiver;
	/**
	 * True from accept until the connection has been handled; stop waits on it.
	 */
	boolean processing = false;

	/**
	 * Unlike the other constructor, this one sets the global storage data path and builds its own
	 * transceiver.
	 */
	public WebServer(String userName, String passPhrase, int port, String dataPath)
	{
		this.port = port;
		StorageManager.setDataPath(dataPath);
		
		transceiver = new Transceiver(userName, passPhrase, "localhost", 0); 
	}

	public WebServer(int port, Transceiver transceiver)
	{
		this.port = port;
		this.transceiver = transceiver;
	}

	public static void main(String[] args) throws IOException
	{
		// arg 0: Port
		// arg 1: Data path
		// arg 2: user name
		// arg 3: pass phrase

		WebServer server = new WebServer(args[2], args[3], Integer.parseInt(args[0]), args[1]);
		// The server runs on a daemon thread while the main thread echoes standard input until
		// "exit" or end of input, then calls stop.
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = br.readLine()) != null && !line.equals("exit"))
		{
			System.err.println("[" + line + "]");
		}
		server.stop();
	}

	public void stop()
	{
		// Communications are terminated before the flag is set, and then stop waits for the
		// current request to finish.
		CommunicationsServices.terminate();
		stopRequested = true;

		while (processing)
		{
		}
	}

	public void run()
	{
		try
		{
			ServerSocket serverSocket = new ServerSocket(port);
			System.err.println("Listening on port " + port);

			Socket socket;
			BufferedReader br;
			PrintWriter pw;
			String s;
			Header h;
			Tool tool;
			Component c;
			Parameters parameters;
			Set initializedTools = new HashSet();

			while (!stopRequested)
			{
				// Blocks until a client connects, so only one connection is ever served at a time.
				socket = serverSocket.accept();
				processing = true;

				try
				{
				br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));

				s = br.readLine();
				h = new Header(s, transceiver);

				if (h.getTelespace() == null)
				{
					sendError("Telespace does not exist", pw);
				}
				else if ((tool = h.getTool()) == null)
				{
					sendError("Tool does not exist", pw);
				}
				else
				{
	
					// Tools are remembered in this per-run set, so a tool's delegate component
					// receives onSetUIProperties only on the first request that reaches that tool.
					if (!initializedTools.contains(tool) && tool.doesDelegateComponentExist())
					{
						ScriptHost dc = tool.openDelegateComponent();
						Dispatch dp = dc.getScriptDispatch();
						dp.onSetUIProperties();
						
						initializedTools.add(tool);
					}
				
					c = h.getComponent();
					if (c == null)
					{
						sendError("Component does not exist", pw);
					}
					else
					{
						parameters = h.getParameters();
						// The check follows runtime type, and RecordSetEngine is tested first, so
						// a component that is also a Layout goes to the record set server.
						if (c instanceof RecordSetEngine)
						{
							new RecordSetEngineServer(c).process(pw, parameters);
						}
						else if (c instanceof Layout)
						{
							new LayoutServer(c).process(pw, parameters);
						}
						else
						{
							sendError("Unknown component", pw);
						}
					}
				}
				
				// The reply is flushed explicitly, because sendError and the component servers
				// only write into the buffered PrintWriter.
				pw.flush();
				br.close();
				pw.close();
				socket.close();
				}
				catch (IOException exc)
				{
					// one connection's error ends that connection, not the server
					System.err.println("IO error: " + exc.toString());
					// Only the failing connection's socket is closed, and the loop goes on to the
					// next client.
					socket.close();
				}
				processing = false;
			}
			System.err.println("Server stopped");
		}
		catch (IOException exc)
		{
			System.err.println("IO error: " + exc.toString());
		}
		// Reached after the loop ends or after the server socket fails, and ends the whole
		// process.
		System.exit(0);
	}

	/**
	 * Builds a DOM document whose only element, Error, holds the message text, and serializes it
	 * to w without flushing.
	 */
	void sendError(String message, Writer w)
	{
		org.w3c.dom.Document doc = Misc.newDocument();
		Element element = doc.createElement("Error");
		doc.appendChild(element);
		element.appendChild(doc.createTextNode(message));
		Misc.transform(doc, w);
	}
}
