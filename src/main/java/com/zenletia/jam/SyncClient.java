/*
 * Client that exchanges deltas with a sync point over one socket, using a line-based UTF-8
 * protocol. The constructor starts a thread that calls receive, which polls with send(null) to
 * fetch deltas. Other callers post deltas with send(delta). Both go through the synchronized send,
 * so a poll and a post never interleave on the shared socket, reader and writer. The connection is
 * opened lazily and dropped on an IOException, then reopened on the next call.
 */
package com.zenletia.jam;

import com.zenletia.helper.Encoder;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

import org.w3c.dom.Element;

public class SyncClient
{
	protected String	host;
	protected int		port;
	protected Socket	socket;
	protected RecordSetEngine	engine;
	protected BufferedReader	reader;
	protected PrintWriter		writer;

	public SyncClient(String host, int port, RecordSetEngine engine)
	{
		this.host = host;
		this.port = port;
		this.engine = engine;

		// The polling thread never ends and is started as soon as the fields are set.
		new Thread(new Runnable() { public void run()
		{
			receive();
		}}).start();
	}

	public void send(Delta delta)
	{
		send(delta, true);
	}

	public synchronized void send(Delta delta, boolean retry)
	{
		// Handshake when connecting: send the member ID, then read one answer line, which is only
		// traced.
		if (socket == null)
		{
			try
			{
			socket = new Socket(host, port);
			reader = new BufferedReader(new InputStreamReader(
			socket.getInputStream(),
			"UTF8"));
			writer = new PrintWriter(new OutputStreamWriter(
			socket.getOutputStream(),
			"UTF8"));

			writer.println(engine.getTool().getTelespace().
			getTransceiver().getTelespaceMember().getID());
			writer.flush();
			Misc.trace("Waiting for answer");
			String s = reader.readLine();
			Misc.trace("Answer: " + s);
			}
			catch (IOException e)
			{
				Misc.error("Cannot connect to sync point");
				// A failed connect returns without retrying; the next poll tries again.
				return;
			}
		}

		try
		{
			// A null delta means fetch. Send "GettingDelta" and the member ID, skip the host line,
			// then read "NoDeltas", an error line starting with "#", or a character count.
			if (delta == null)
			{
				writer.println("GettingDelta");
				writer.flush();
				// Members ID
				writer.println(engine.getTool().getTelespace().
				getTransceiver().getTelespaceMember().getID());
				writer.flush();
				reader.readLine(); // Host address
				String line;
				line = reader.readLine();
				if (line == null)
					throw new IOException("Connection closed");
				if (line.equals("NoDeltas"))
				{
					Misc.trace("No deltas for member");
					return;
				}
				if (line.startsWith("#"))
				{
					Misc.trace("Transfer error: "+line);
					return;
				}
				int length;
				// A count that is not a number throws NumberFormatException, which this method
				// does not catch; the receive loop catches it and traces it.
				length = Integer.parseInt(line);
				Misc.trace("Going to get: "+length);
				StringBuffer b = new StringBuffer();
				// length counts characters including one newline per line. For example, lines "ab"
				// and "c" add up to 5.
				int i = 0;
				while (i<length)
				{
					line = reader.readLine();
					if (line == null)
						throw new IOException("Connection closed");
					i+=line.length()+1;
					b.append(line).append('\n');
				}
				// The file name line that follows the body is read and discarded.
				reader.readLine(); // Filename
				String deltaText = b.toString();
				try
				{
					// The decoded delta is processed together with the sync point's address. The
					// reply tells the server whether processing worked: "GotOK" or "NotProcessed".
					engine.getTool().getTelespace().getTransceiver().processDelta(
					Encoder.decode(deltaText),
					socket.getInetAddress().getHostAddress());
					writer.println("GotOK");
				}
				catch (Exception e)
				{
					writer.println("NotProcessed");
				}
				finally
				{
					writer.flush();
				}
				Misc.trace("Got: " + deltaText.length());
				return;
			}
			// Posting: announce, send the encoded length, and wait for "WillRead". Then send the
			// receiver ID and the encoded delta as one line, and wait for "Accepted".
			writer.println("PostingDelta");
			writer.flush();
			Element deltaRoot;
			deltaRoot = delta.getXMLElement(null);
			StringWriter sw;
			sw = new StringWriter();
			Misc.transform2(deltaRoot, sw);
			sw.close();
			String deltaText;
			deltaText = Encoder.encode(sw.toString());
			writer.println(deltaText.length());
			writer.flush();
			String s = reader.readLine();
			if (s == null)
				throw new IOException("Connection closed");
			if (s.equals("WillRead"))
			{
				writer.println(delta.getReceiverID()); // Direction
				writer.flush();
				writer.println(deltaText); // Send instead of file
				writer.flush();

				String answer = reader.readLine();
				if (answer == null)
					throw new IOException("Connection closed");
				if (answer.equals("Accepted"))
				{
					// Only once the server accepts it is the local delta record removed, inside a
					// transaction that is aborted if the removal fails.
					Transaction t = engine.openTransaction(false);
					try
					{
						Double id = delta.getDeltaRecordID();
						Misc.trace("Deltas: " + engine.getNumRecords());
						engine.removeRecord(id, false);
						t.commit();
						Misc.trace("Delta deleted");
					}
					catch (Exception e)
					{
						t.abort();
						e.printStackTrace();
					}
				}
			}
			else Misc.trace("Won't read");
		}
		catch (IOException e)
		{
			// Clearing the socket forces a reconnect. The single retry passes false, which stops
			// any further recursion.
			socket = null;
			if (retry)
			{
				send(delta, false);
			}
		}
	}

	public void receive()
	{
		// Polls about once a second. Any exception is traced and the loop goes on; a null reply line
		// is an IOException in send, which reconnects.
		while (true)
		{
			Misc.trace("Receiving...");
			try
			{
				send(null);
				Misc.trace("...received");
			}
			catch (Exception e)
			{
				Misc.trace("Cannot receive");
			}
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
				Misc.trace("Sleeping has been interrupted");
			}
		}
	}
}
