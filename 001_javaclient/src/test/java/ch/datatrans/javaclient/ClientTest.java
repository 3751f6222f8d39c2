/*
 * Tests Client against Host, an in-process loopback thread that records each request line and
 * sends back one fixed reply. Failure cases use a port that was opened and then closed, so
 * connections are refused. The fields/process/process3d helpers pass the eighteen positional
 * fields of a valid authorization, and authorization sets the same values through setters. The
 * tests cover the wire format and reply parsing, 3-D Secure fields, settlement, backup-host
 * failover, log masking, validation codes, the Luhn and BIN checks, the Idea cipher and main's
 * console output.
 */
package ch.datatrans.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {

	/**
	 * Reply the hosts send; the tests expect ACD to become the auth code, CAU the transaction
	 * number and RME the message.
	 */
	static final String APPROVED = "$RCO01$RMEAPPROVED$ACD123456$CAU4711$";
	static final String CARD = "4111111111111111";
	/**
	 * The last two digits of the year two years from now, so the expiry used in every request
	 * stays in the future.
	 */
	static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2).substring(2);
	static final String XID = "abcdefghijklmnopqrstuvwxyz01";
	static final String CAVV = "ABCDEFGHIJKLMNOPQRSTUVWXYZ01";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A loopback host that records each request line and answers one reply line. */
	static class Host extends Thread {
		final ServerSocket server;
		final String reply;
		/**
		 * Synchronized because the Host thread appends while the test thread reads.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

		Host(String reply) throws IOException {
			// Port 0 lets the system choose a free port, and port() reports which one was chosen.
			this.server = new ServerSocket(0);
			this.reply = reply;
			// Daemon, so the endless accept loop cannot keep the test JVM alive.
			setDaemon(true);
			start();
		}

		String port() {
			return String.valueOf(server.getLocalPort());
		}

		public void run() {
			try {
				while (true) {
					Socket sock = server.accept();
					// The request is recorded before the reply is written, so it is already in the
					// list by the time the client has read its reply.
					requests.add(new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1")).readLine());
					sock.getOutputStream().write((reply + "\r\n").getBytes("ISO-8859-1"));
					sock.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Binds a free port and then releases it, so connecting to the returned port should be
	 * refused.
	 */
	static String closedPort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return String.valueOf(s.getLocalPort());
	}

	/** The 18 fields of an authorization that passes validation. */
	static String[] fields(String port) {
		// Order: ip, port, backup ip, backup port, timeout, amount, entry type, card, expiry year,
		// expiry month, cvv, merchant id, transaction type, client ref, request type, currency,
		// auth code, log path. The tests patch fields by these indexes.
		return new String[] { "127.0.0.1", port, "", "", "5000", "1000", "M", CARD, YEAR, "12", "123", "1234", "05",
				"ref1", "NOA", "CHF", "", "" };
	}

	static ClientData process(String[] f) {
		return new Client().process(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12],
				f[13], f[14], f[15], f[16], f[17]);
	}

	static ClientData process3d(String port, String xid) {
		String[] f = fields(port);
		return new Client().process(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12],
				f[13], f[14], f[15], f[16], f[17], "Y", xid, CAVV, "05");
	}

	static Client authorization(String port) {
		Client c = new Client();
		c.setPrimIP("127.0.0.1");
		c.setPrimPort(port);
		c.setAmount("1000");
		c.setEntryType("M");
		c.setCardNo(CARD);
		c.setExpYear(YEAR);
		c.setExpMonth("12");
		c.setCvv("123");
		c.setMerchantId("1234");
		c.setTransType("05");
		c.setClientRef("ref1");
		c.setReqType("NOA");
		c.setCurrency("CHF");
		return c;
	}

	@Test
	public void authorizationSendsEncryptedCardAndParsesReply() throws Exception {
		Host host = new Host(APPROVED);
		ClientData cd = process(fields(host.port()));

		// The card travels as 64 hex digits, followed by "=" and the plain year, month and CVV;
		// ACK carries eight numbers joined by '#'.
		assertTrue(host.requests.get(0), host.requests.get(0).matches("\\$AMT1000\\$TENM\\$CAD[0-9a-f]{64}=" + YEAR
				+ "12123\\$TUN1234\\$TTY05\\$RNBref1\\$ASENOA\\$CURCHF\\$ACK\\d+(#\\d+){7}"));
		assertEquals("4711", cd.getTrxNumber());
		assertEquals(123456, cd.getAuthorisationCode());
		assertEquals("APPROVED", cd.getResponseMessage());
		assertTrue(cd.getTrxStatus());
	}

	@Test
	public void threeDSecureAuthorizationAddsItsFieldsAndChecksXid() throws Exception {
		Host host = new Host(APPROVED);
		ClientData cd = process3d(host.port(), XID);
		assertTrue(cd.getTrxStatus());
		assertTrue(host.requests.get(0).endsWith("$3DVY$XID" + XID + "$CAVV" + CAVV + "$ECI05"));

		// An xid shortened to 27 characters is rejected with -33, and the unchanged request count
		// shows no connection was made.
		cd = process3d(host.port(), XID.substring(1));
		assertEquals(-33, cd.getAuthorisationCode());
		assertEquals(1, host.requests.size());
	}

	@Test
	public void clientUsedTwiceSendsCardAndCvvBothTimes() throws Exception {
		Host host = new Host(APPROVED);
		Client c = authorization(host.port());

		assertTrue(c.sendAuthorization());
		assertTrue(c.sendAuthorization());
		// Every send must still carry the expiry and CVV, not just the first one.
		for (String request : host.requests)
			assertTrue(request, request.contains("=" + YEAR + "12123$TUN"));
	}

	@Test
	public void settlementSendsTrxNumberAndReportsFailure() throws Exception {
		Host host = new Host("$RCO10$RMEUNKNOWN TRANSACTION$");
		Client c = authorization(host.port());
		c.setTrxNumber("4711");

		assertFalse(c.sendSettlement());
		assertEquals("$UIPREQUEST$CAU4711$CURCHF$AMT1000$TTY05$ASENOA", host.requests.get(0));
		assertEquals("UNKNOWN TRANSACTION", c.getRespMsg());

		// An empty transaction number fails with -79 without reaching the host.
		c.setTrxNumber("");
		assertFalse(c.sendSettlement());
		assertEquals("-79", c.getAuthCode());
		assertEquals(1, host.requests.size());
	}

	@Test
	public void backupHostIsTriedWhenPrimaryFails() throws Exception {
		Host host = new Host(APPROVED);
		// The primary port is closed and the backup is live; then both are closed, which gives
		// -99.
		String[] f = fields(closedPort());
		f[2] = "127.0.0.1";
		f[3] = host.port();
		assertTrue(process(f).getTrxStatus());

		f[3] = closedPort();
		ClientData cd = process(f);
		assertEquals(-99, cd.getAuthorisationCode());
		assertEquals("SYSTEM ERROR - CANNOT CONNECT HOST(S)", cd.getResponseMessage());
	}

	@Test
	public void logHoldsMaskedCardAndReturnCode() throws Exception {
		Host host = new Host(APPROVED);
		String[] f = fields(host.port());
		// Used as a base name: the log file gets "-yyyyMMdd.txt" appended, as the read below
		// shows.
		f[17] = new File(folder.getRoot(), "trx").getPath();
		process(f);
		Client c = authorization(host.port());
		c.setLogPath(f[17]);
		c.process();

		String log = new String(Files.readAllBytes(new File(folder.getRoot(),
				"trx-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt").toPath()), "ISO-8859-1");
		assertTrue(log, log.contains("41XXXXXXXXXXXXX1"));
		assertFalse(log.contains(CARD));
		assertTrue(log, log.contains("Return Code         : 01"));
		assertTrue(log, log.contains("Timeout             : 36"));
	}

	@Test
	public void validationRules() throws Exception {
		String port = closedPort();
		String lastYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1).substring(2);
		// Each row holds the field index, its replacement, the expected code and the expected
		// message. A valid request would end in -99 on the closed port, so each other code shows
		// the check failed first.
		Object[][] cases = {
				{ 15, null, -24, "CURRENCY MISSING" },
				{ 5, "10a", -25, "AMOUNT NOT NUMERIC" },
				{ 14, "XYZ", -22, "REQUEST-TYP NOT VALID" },
				{ 8, lastYear, -54, "EXPIRED CARD" },
				{ 7, "9111111111111111", -90, "BIN-RANGE NOT VALID" },
				{ 7, "3528", -90, "BIN-RANGE NOT VALID" },
				{ 7, "4111111111111112", -14, "CARD-NUMBER NOT VALID" },
				{ 10, "12", -20, "CVV NOT 3 DIGITS LONG" },
				{ 13, "1234567890123456789", -18, "REFRENCE-NUMBER TO LONG" },
				{ 0, "", -26, "REMOTE HOST MISSING" } };
		for (Object[] row : cases) {
			String[] f = fields(port);
			f[(Integer) row[0]] = (String) row[1];
			ClientData cd = process(f);
			// The int code is widened to long to match assertEquals(String, long, long).
			assertEquals((String) row[3], ((Integer) row[2]).longValue(), cd.getAuthorisationCode());
			assertEquals(row[3], cd.getResponseMessage());
		}
	}

	@Test
	public void luhnAndBinRangeChecks() {
		Client c = new Client();
		assertTrue(c.getLuhnCheck(CARD));
		assertFalse(c.getLuhnCheck("4111111111111112"));
		assertTrue(c.getBINRangeCheck(CARD));
		assertFalse(c.getBINRangeCheck("9111111111111111"));
		assertFalse(c.getBINRangeCheck("38"));
		assertFalse(c.getBINRangeCheck("5"));
	}

	@Test
	public void ideaMatchesStandardVectorAndDecryptsWhatItEncrypts() {
		int[] key = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// Compares against a fixed expected cipher text, then round-trips the card number through
		// a fresh Idea with the same key.
		assertEquals("11fbed2b01986de5", new Idea(key, 8).encrypt("\0\1\2\3"));
		assertEquals(CARD, new Idea(key, 8).decrypt(new Idea(key, 8).encrypt(CARD)));
	}

	@Test
	public void mainPrintsHostReply() throws Exception {
		Host host = new Host(APPROVED);
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			// The arguments are ip, port, raw request and timeout; a second call with no arguments
			// prints the usage error.
			Client.main(new String[] { "127.0.0.1", host.port(), "$UIPREQUEST", "5000" });
			Client.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String nl = System.lineSeparator();
		// The reply keeps its own "\r\n", and the println that follows adds the platform
		// separator.
		assertEquals(APPROVED + "\r\n" + nl + "Wrong number of parameters!" + nl, out.toString());
	}
}
