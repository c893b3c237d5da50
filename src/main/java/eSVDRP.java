/*
 * Runs a single-threaded proxy that accepts clients on a local port, encrypts every line it sends
 * them, decrypts every line they send, and relays the plain text to and from an SVDRP server. main
 * reads settings from a config file and builds one encrypting and one decrypting cipher from the
 * shared key. It then serves one accepted client at a time: a greeting handshake, a TCP connection
 * to the server, and a polling loop that moves lines both ways. sendEnc and readEnc use the static
 * reader and writer that main replaces for each new client.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class eSVDRP {
	static ServerSocket enc_sock;
	static Socket svdrp_sock;
	
	/**
	 * Both ciphers share one key and IV, and doFinal returns a cipher to its initialized state, so
	 * each line is encrypted or decrypted on its own from that IV; the client must work per line
	 * the same way.
	 */
	static Cipher ci_in;
	static Cipher ci_out;
	
	/**
	 * Set anew for each accepted client, so sendEnc and readEnc always use the connection accepted
	 * last.
	 */
	static BufferedReader net_read;
	static PrintWriter net_write;
	
	//Encrypted I/O
		private static void sendEnc(String input) {
		// The whole string goes through one doFinal call and is sent as a single Base64 line; with
		// CFB8 and no padding the ciphertext has as many bytes as the input. Cipher errors are
		// printed and nothing is sent.
		byte[] data = input.getBytes();
		try {
			byte[] encdata = ci_out.doFinal(data);
			String sendbuf = new String(Base64.encodeBase64(encdata));
			net_write.write(sendbuf+"\n");
			net_write.flush();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
	}
	
	private static String readEnc() {
		try {
			// Polls every 200 ms until a line is buffered. Any I/O, cipher or interruption error
			// yields null, which callers treat as the end of the handshake or session.
			while (!net_read.ready()) {
				Thread.sleep(200);
			}
			String line = net_read.readLine();
			byte data[] = Base64.decodeBase64(line);
			byte unenc[] = ci_in.doFinal(data);
			return new String(unenc);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void main(String[] args) {
		System.out.println("eSVDRP - Encrypted SVDRP Proxy");
		
		BufferedReader settings;
		String vdr_host,encKey;
		int esvdrp_port,vdr_port;
		vdr_host = "127.0.0.1";
		vdr_port = 2001;
		esvdrp_port = 2101;
		encKey = null;
		try {
			settings = new BufferedReader(new FileReader("/etc/esvdrp.conf"));
		} catch (FileNotFoundException e2) {
			System.err.println("/etc/esvdrp.conf not found. Please create it. Exiting");
			return;
		}
		try {
			while (settings.ready()) {
				String line = settings.readLine();
				// Lines without '=' and unknown keys are ignored; the value keeps everything after
				// the first '=', so key=ab=cdefg yields the 8-character key ab=cdefg.
				if (line.contains("=")) {
		
					String skey = line.split("=")[0];
					String svalue = line.split("=",2)[1];
					if (skey.equals("esvdrp_port")) {
						esvdrp_port = Integer.parseInt(svalue);
					} else if (skey.equals("vdrhost")) {
						vdr_host = svalue;
					} else if (skey.equals("vdrport")) {
						vdr_port = Integer.parseInt(svalue);
					}else if (skey.equals("key")) {
						encKey = svalue;
					}
				}
			} 
			settings.close();
		} catch (NumberFormatException e1) {
			// A malformed port number stops reading at that line; settings read so far stay and
			// the rest keep their defaults.
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// DES takes an 8-byte key, and the key's characters are used directly as its bytes.
		if (encKey == null || encKey.length() != 8) {
			System.err.println("Invalid Key-length. Please provide an Key with exact 8 Characters.");
			return;
		}
		
			
		
		System.err.println("eSVDRP-Port:"+esvdrp_port+" - VDR: "+vdr_host+":"+vdr_port);
		try {
			Security.addProvider(new BouncyCastleProvider());
		
			SecretKey ci_key = new SecretKeySpec(encKey.getBytes(), "DES");
			// The client must use these same IV bytes together with the key.
			byte[] iv = {(byte)0x8E, 0x12, 0x39, (byte)0x9C, 0x07, 0x72, 0x6F, 0x5A}; 
			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
			ci_in = Cipher.getInstance("DES/CFB8/NoPadding");
			ci_in.init(Cipher.DECRYPT_MODE,ci_key,paramSpec);
			ci_out = Cipher.getInstance("DES/CFB8/NoPadding");
			ci_out.init(Cipher.ENCRYPT_MODE,ci_key,paramSpec);
			
			System.out.println("Cipher Blocksize is "+ci_in.getBlockSize());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} 
		try {
			enc_sock = new ServerSocket(esvdrp_port);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		System.out.println("Secure Connection Ready.");
		try {
			while (true) {
				Socket client = enc_sock.accept();
				try {
				
				System.out.println("Accepted Connection");
				
				InputStream net_in = client.getInputStream();
				OutputStream net_out = client.getOutputStream();
				
				InputStreamReader isr = new InputStreamReader(net_in);
				net_read = new BufferedReader(isr,8192);
		
				net_write = new PrintWriter(net_out,true);
		
				// The greeting's own newline is encrypted with it, in addition to the line break
				// sendEnc adds after the Base64 text.
				sendEnc("200-eSVDRP Proxy ready\n");
		
				int i = 0;
				
				Boolean regreet_fail = false;
				
				// Waits about 2.1 seconds, 21 polls of 100 ms, for a reply, which must decrypt to
				// a line starting with 300.
				while (!net_read.ready()) {
					Thread.sleep(100);
					i++;
					if (i > 20) {
						System.err.println("Timeout waiting for Client answer");
						regreet_fail = true;
						break;
					}
				}
		
				String regreet = regreet_fail ? null : readEnc();
				if (regreet == null) {
					regreet_fail = true;
				} else if(!regreet.startsWith("300")) { 		
					regreet_fail  = true;
				}
				
				if (regreet_fail) {
					// Fehler
					client.close();
					System.out.println("Got no response");
				} else {
					// Alles ist gut
					System.out.println("-->Handshake ok");
					
					SocketAddress sockaddr = new InetSocketAddress(vdr_host, vdr_port);
					svdrp_sock = new Socket();
					// The connection attempt gives up after 500 ms with an IOException, which
					// closes the client and returns to accept.
					svdrp_sock.connect(sockaddr, 500);
			
					InputStream vdr_net_in = svdrp_sock.getInputStream();
					InputStreamReader vdr_isr = new InputStreamReader(vdr_net_in);
					BufferedReader vdr_net_read = new BufferedReader(vdr_isr,8192);
		
					OutputStream vdr_net_out = svdrp_sock.getOutputStream();
					PrintWriter vdr_net_write = new PrintWriter(vdr_net_out,true);
					
					i = 0;
					// Client input is checked before server output on each pass; isConnected stays
					// true once a socket has connected, so the loop ends through one of the
					// breaks.
					while((client.isConnected() && svdrp_sock.isConnected())){
				      if(net_read.ready()){
				    	  String read = readEnc();
				    	  if(read == null){
				    		  break;
				    	  }
				    	  // A line starting with 999 is not forwarded to the server.
				    	  if(read.startsWith("999")){
				    		  System.out.println("Session end requested from client");
				    		  break;
				    	  }
				    	  vdr_net_write.write(read+"\n");
				    	  vdr_net_write.flush();
				    	  System.out.println("Relaying Data to VDR: "+read);
				    	  i = 0;
				      } else if(vdr_net_read.ready()){
				    	  String read = vdr_net_read.readLine();
				    	  // readLine strips the server's line terminator, and each line goes to
				    	  // the client as one encrypted line.
				    	  sendEnc(read);
				    	  i = 0;
				      } else {	     
				    	  // Traffic resets the counter; 2001 idle passes of about 10 ms, some 20
				    	  // seconds of silence both ways, end the session.
				    	  if (i > 2000){
				    		  break;
				    	  }
				    	  i++;
				    	  Thread.sleep(10);
				    	  System.out.print(".");
				      }
				     
				    }
					if(!svdrp_sock.isClosed()){
						svdrp_sock.close();
					}
					
				    if(!client.isClosed()){
				    	client.close();
				    }
				    System.out.println("Session closed");
					
				}
				} catch (IOException e) {
					// An I/O failure ends only this client's session; the loop then accepts the
					// next one.
					e.printStackTrace();
					client.close();
				}
			}
		
		} catch (IOException e) {
			// A failure of accept, or an interrupted sleep in a session, leaves the accept loop
			// and ends the server.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

}
