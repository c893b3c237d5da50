/*
 * Tests the eSVDRP proxy by writing /etc/esvdrp.conf to point it at a vdr process on VDR_PORT,
 * then running eSVDRP.main in a daemon thread. Setup waits for eSVDRP.enc_sock before any test
 * connects. Teardown kills vdr and restores or deletes the config. One proxy and one vdr serve
 * every test, so each test ends with workingSession to show the proxy still serves the next
 * client.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs eSVDRP.main as the program runs, against a real VDR started on a port of its own.
class ESVDRPTest {
	static final Path CONF = Path.of("/etc/esvdrp.conf");
	static final int VDR_PORT = 2091, PROXY_PORT = 2191;
	static final String KEY = "test1234";
	static byte[] savedConf;
	static Process vdr;
	static Path video;

	static void startVdr() throws Exception {
		vdr = new ProcessBuilder("vdr", "-D-", "--no-kbd", "-E-", "-p", "" + VDR_PORT, "-v", video.toString(),
				"-Pxineliboutput --local=none --remote=none").inheritIO().start();
		// Tries up to 102 connects, 100 ms apart (about 10 s), then rethrows the last failure.
		for (int tries = 0;; tries++) {
			try (Socket s = new Socket("localhost", VDR_PORT)) {
				break;
			} catch (Exception e) {
				if (tries > 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	@BeforeAll
	static void startVdrAndProxy() throws Exception {
		// A null savedConf means no file existed, so teardown deletes the file instead of
		// restoring it.
		savedConf = Files.exists(CONF) ? Files.readAllBytes(CONF) : null;
		video = Files.createTempDirectory("esvdrp-video");
		startVdr();
		// The key has eight characters; the refused-start test shows that seven is rejected.
		Files.writeString(CONF, "esvdrp_port=" + PROXY_PORT + "\nvdrhost=localhost\nvdrport=" + VDR_PORT + "\nkey=" + KEY + "\n");
		Thread proxy = new Thread(() -> eSVDRP.main(new String[0]));
		// Daemon, so the JVM can exit while main is still serving.
		proxy.setDaemon(true);
		proxy.start();
		while (eSVDRP.enc_sock == null) Thread.sleep(100);
	}

	@AfterAll
	static void stopVdr() throws Exception {
		vdr.destroy();
		if (savedConf != null) Files.write(CONF, savedConf); else Files.deleteIfExists(CONF);
	}

	static String startRefused(String conf) throws Exception {
		// A null conf deletes the file, which triggers the "not found" check.
		if (conf == null) Files.deleteIfExists(CONF); else Files.writeString(CONF, conf);
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			// A refused start must return from main; if it keeps serving, the 5 s preemptive
			// timeout fails the test.
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> eSVDRP.main(new String[0]));
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}

	static ESVDRPClient client() throws Exception {
		ESVDRPClient client = new ESVDRPClient("localhost", PROXY_PORT, KEY);
		// Longer than the idle wait of over 15 s, so the read ends because the proxy closed, not
		// on a timeout.
		client.sock.setSoTimeout(40000);
		assertEquals("200-eSVDRP Proxy ready", client.readEnc());
		return client;
	}

	// a client that passes the handshake and gets VDR's greeting
	static ESVDRPClient handshake() throws Exception {
		ESVDRPClient client = client();
		client.sendEnc("300 ok");
		assertTrue(client.readEnc().startsWith("220 "));
		return client;
	}

	// a session that gets VDR's answers to CHAN and LSTT, then ends with 999
	static void workingSession() throws Exception {
		ESVDRPClient client = handshake();
		client.sendEnc("CHAN");
		assertTrue(client.readEnc().startsWith("250 1 "));
		client.sendEnc("LSTT");
		assertEquals("550 No timers defined", client.readEnc());
		client.sendEnc("999");
		assertNull(client.readEnc());
	}

	@Test
	void refusesMissingSettingsAndWrongKeyLength() throws Exception {
		assertTrue(startRefused(null).contains("/etc/esvdrp.conf not found"));
		assertTrue(startRefused("key=1234567\n").contains("Invalid Key-length"));
	}

	@Test
	void relaysCommandsUntil999() throws Exception {
		workingSession();
		// a client that breaks off in the middle of a line: its session ends and the next is served
		ESVDRPClient broken = handshake();
		broken.net_write.print("Q0");
		broken.net_write.flush();
		// Linger 0 makes close send a reset rather than a normal end of stream.
		broken.sock.setSoLinger(true, 0);
		broken.sock.close();
		// with VDR down the client is closed, and once VDR is back the next is served
		vdr.destroy();
		vdr.waitFor();
		// The proxy still greets, but with vdr gone the reply to the handshake is a closed
		// connection.
		ESVDRPClient down = client();
		down.sendEnc("300 ok");
		assertNull(down.readEnc());
		startVdr();
		workingSession();
	}

	@Test
	void closesWrongKeyAndServesNext() throws Exception {
		ESVDRPClient wrong = new ESVDRPClient("localhost", PROXY_PORT, "wrongkey");
		wrong.sock.setSoTimeout(10000);
		// The greeting is read but not checked, since the wrong key decrypts it into other text.
		wrong.readEnc();
		wrong.sendEnc("300 ok");
		assertNull(wrong.readEnc());
		workingSession();
	}

	@Test
	void dropsSilentClientAndServesNext() throws Exception {
		ESVDRPClient silent = client();
		silent.sock.setSoTimeout(10000);
		assertNull(silent.readEnc());
		workingSession();
	}

	@Test
	void endsIdleSessionAndServesNext() throws Exception {
		ESVDRPClient idle = handshake();
		long start = System.nanoTime();
		assertNull(idle.readEnc());
		// 15e9 ns is 15 seconds.
		assertTrue(System.nanoTime() - start > 15e9);
		workingSession();
	}
}
