/*
 * Runs a small HTTP listener that captures the User-Agent header of incoming requests. The server
 * thread starts itself from the constructor and accepts connections in a loop, handing each socket
 * to a MiniUAWebConn thread that also starts itself. Each connection reads request lines until it
 * finds a User-Agent line, a blank line or the end of the stream. It stores the agent in
 * mUserAgent for getUserAgent, then replies with a fixed 404 and closes. stopServer closes the
 * listening socket, which ends the accept loop.
 */
package com.rensato.player.common;

import android.util.Log;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiniUAWebServer extends Thread
{
	// The ServerSocket we'll listen for connections on
    private ServerSocket listen_socket;
    /**
     * Set before the socket is closed so run can tell the resulting SocketException from a real
     * failure.
     */
    private boolean shuttingDown = false;
    /**
     * Holds the agent from the most recent connection that sent one and stays empty until then.
     */
    private String mUserAgent = "";
    
    public String getUserAgent() {
    	return mUserAgent;
    }
    
    private static final String TAG = "MiniUAWebConn";
    /**
     * The pattern is case-sensitive and anchored, so "User-Agent: Foo/1.0" yields Foo/1.0, while a
     * lower-case header name does not match.
     */
    private static Pattern USERAGENT_PATTERN = Pattern.compile("^User-Agent: (.*)");
    private class MiniUAWebConn extends Thread {
        protected Socket client;
        protected PrintStream out;
        
        
        /**
         * If the output stream cannot be opened, the socket is closed and the thread is never
         * started.
         */
        public MiniUAWebConn(Socket client_socket){
            client = client_socket;
            
            try {
				out = new PrintStream(client.getOutputStream(), true,"UTF-8");	
			} catch (IOException e) {
	            System.err.println(e);
	            try { client.close(); }
	            catch (IOException e2) { ; }
	            return;
			}
			
			this.start();
        }
        public void run(){
        	try{
        		HybridBufferedStreamReader in = new HybridBufferedStreamReader(client.getInputStream());
				while (true) {
					String line = in.readLine();
					if (line != null) {
						Log.d(TAG, line);
						Matcher m = USERAGENT_PATTERN.matcher(line);
						if (m.matches()) {
							mUserAgent = m.group(1);
						} else if (line.trim().length() != 0) {
							// Request lines that are neither the agent header nor blank are
							// skipped.
							continue;
						}
					}
					// Answer once the User-Agent line, an empty line or the end of the stream is reached
					break;
				}

            	// Every connection that gets this far receives the same 404 reply, whatever was
            	// requested.
            	sendResponseHeader(HttpURLConnection.HTTP_NOT_FOUND,"File not found", "text/plain");
	            sendString("404: not found.");
	            out.flush();

	            client.close();
            
        	} catch (IOException e1) { 
        		Log.d(TAG, e1.toString());
            } finally {
                try { client.close(); }
                catch (IOException e2) { ; }
            }
        	
        }
        void sendResponseHeader(int code, String msg,  String mimeType){
        	sendResponseHeader(code,msg, mimeType, null);
        }
        void sendResponseHeader(int code, String msg,  String mimeType, Map extraParamMap){
            // Send headers
            out.println("HTTP/1.0 "+ code + " " + msg);
            out.println("Content-type: " + mimeType);
            
            if (extraParamMap != null){
            	 Iterator paramIter = extraParamMap.entrySet().iterator();
           	     while(paramIter.hasNext()){
           	    	 Map.Entry entry = (Map.Entry)paramIter.next(); 
           	         out.println(entry.getKey() + ": " + entry.getValue());
           	     }            
            }
            // The empty line ends the header block, and out flushes on each println.
            out.println("");
        }
        
        void sendString(String str){
            out.print(str);
        }
    }
    
    public MiniUAWebServer(int port) throws IOException {
    		listen_socket = new ServerSocket(port);
    		this.start();
    }

    // Close the socket by which clients connect, causing the server thread
    // to exit.
    public void stopServer() throws IOException {
        shuttingDown = true;
        listen_socket.close();
    }

    public void run() {
        try {
            while(true) {
                // Each client gets its own thread, so the loop returns to accept straight away.
                Socket client_socket = listen_socket.accept();
                new MiniUAWebConn(client_socket);
            }
        }
        catch (SocketException e) {
            // Expected when listen_socket is closed by stopServer()
            if (!shuttingDown) {
                e.printStackTrace();
            }
        }
        catch (IOException e) { e.printStackTrace(); }
    }
}
