// Stand-in for the remote eSVDRP client, the program at the other end of the encrypted link,
// which is not to be had here. Run with the JDK alone: java stubs/ESVDRPClient.java HOST PORT KEY
// It prints the proxy's greeting, answers with "300", then sends each line of standard input
// and prints each line that comes back, until the proxy closes the connection.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ESVDRPClient {
	final Socket sock;
	final BufferedReader net_read;
	final PrintWriter net_write;
	final Cipher ci_in = Cipher.getInstance("DES/CFB8/NoPadding");
	final Cipher ci_out = Cipher.getInstance("DES/CFB8/NoPadding");

	ESVDRPClient(String host, int port, String key) throws Exception {
		SecretKeySpec ci_key = new SecretKeySpec(key.getBytes(), "DES");
		IvParameterSpec iv = new IvParameterSpec(new byte[] {(byte)0x8E, 0x12, 0x39, (byte)0x9C, 0x07, 0x72, 0x6F, 0x5A});
		ci_in.init(Cipher.DECRYPT_MODE, ci_key, iv);
		ci_out.init(Cipher.ENCRYPT_MODE, ci_key, iv);
		sock = new Socket(host, port);
		net_read = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		net_write = new PrintWriter(sock.getOutputStream(), true);
	}

	void sendEnc(String line) throws Exception {
		net_write.println(Base64.getEncoder().encodeToString(ci_out.doFinal(line.getBytes())));
	}

	// the next decrypted line, or null once the proxy has closed the connection
	String readEnc() throws Exception {
		String line = net_read.readLine();
		return line == null ? null : new String(ci_in.doFinal(Base64.getDecoder().decode(line))).stripTrailing();
	}

	public static void main(String[] args) throws Exception {
		ESVDRPClient client = new ESVDRPClient(args[0], Integer.parseInt(args[1]), args[2]);
		System.out.println(client.readEnc());
		client.sendEnc("300 eSVDRP client ready");
		Thread input = new Thread(() -> {
			try (BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = stdin.readLine()) != null;) {
					client.sendEnc(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		input.setDaemon(true);
		input.start();
		for (String line; (line = client.readEnc()) != null;) {
			System.out.println(line);
		}
	}
}
