/*
 * Stand-in for the card-authorization host that Client talks to: the real payment server
 * can't be had here. It speaks Client's line protocol on 127.0.0.1 and approves every
 * authorization whose card it can decrypt. Not part of the library; no tests use it.
 *
 * Start from the project root after the build:
 *   java -cp 001_javaclient/target/classes stubs/AuthorizationHost.java <port>
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import ch.datatrans.javaclient.Globals;
import ch.datatrans.javaclient.Idea;

public class AuthorizationHost {

	private final Set<String> issued = new HashSet<String>();
	private final Random random = new Random();
	private long nextTrxNumber = 1000;

	/** The value of a $TAG field, up to the next $ (null when the tag is missing). */
	static String field(String line, String tag) {
		int start = line.indexOf("$" + tag);
		if (start == -1)
			return null;
		start += tag.length() + 1;
		int end = line.indexOf('$', start);
		return end == -1 ? line.substring(start) : line.substring(start, end);
	}

	/** Gets the 8 key ints back from the $ACK sums that Encrypt.DoEncrypt builds. */
	static int[] key(String ack) {
		String[] parts = ack.split("#");
		int[] a = new int[8];
		for (int i = 0; i < 8; i++)
			a[i] = Integer.parseInt(parts[i]);
		int[] key = new int[8];
		key[2] = (a[0] - a[2]) / 7;
		key[0] = a[2] - key[2];
		key[5] = (a[5] - a[1]) / 3;
		key[4] = a[1] - key[5];
		key[7] = (a[3] - a[6]) / 5;
		key[3] = a[6] - key[7];
		key[6] = (a[7] - a[4]) / 2;
		key[1] = a[4] - key[6];
		return key;
	}

	String answer(String line) {
		String printed = line;
		String cad = field(line, "CAD");
		String ack = field(line, "ACK");
		String reply;
		try {
			if (line.startsWith("$UIPREQUEST")) {
				String trx = field(line, "CAU");
				reply = issued.contains(trx) ? "$RCO01$RMESETTLED$CAU" + trx + "$" : "$RCO10$RMEUNKNOWN TRANSACTION$";
			} else if (line.startsWith("$AMT") && cad != null && ack != null) {
				String encrypted = cad.split("=")[0];
				String masked = Globals.maskCardNumber(new Idea(key(ack), 8).decrypt(encrypted));
				printed = line.replace(encrypted, masked);
				String trx = String.valueOf(nextTrxNumber++);
				issued.add(trx);
				reply = "$RCO01$RMEAPPROVED " + masked + "$ACD" + (100000 + random.nextInt(900000)) + "$CAU" + trx + "$";
			} else {
				reply = "$RCO20$RMEUNKNOWN REQUEST$";
			}
		} catch (RuntimeException e) {
			reply = "$RCO20$RMEUNKNOWN REQUEST$";
		}
		System.out.println("request: " + printed);
		System.out.println("reply:   " + reply);
		return reply;
	}

	public static void main(String[] args) throws Exception {
		AuthorizationHost host = new AuthorizationHost();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("authorization host stand-in on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket sock = server.accept();
			try {
				String line = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1")).readLine();
				if (line != null)
					sock.getOutputStream().write((host.answer(line) + "\r\n").getBytes("ISO-8859-1"));
			} catch (Exception e) {
				System.out.println("connection failed: " + e);
			} finally {
				sock.close();
			}
		}
	}
}
