/*
 * A manual client that connects to a WebServer on localhost port 8005, sends the single header
 * line "Ahoj", prints the first line of the reply and closes the connection.
 */
package com.zenletia.jpeerx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class WebServerTest
{
	public static void main(String[] args) throws IOException
	{
		Socket socket;
		BufferedReader br;
		PrintWriter pw;
		String s;
		socket = new Socket("localhost", 8005);
		br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
		pw.println("Ahoj");
		pw.flush();
		s = br.readLine();
		System.out.println("Client got: " + s);
		pw.close();
		br.close();
		socket.close();
	}
}
