/*
 * Runs datatrans.main with a single comma-separated argument and compares its captured console
 * output. Eighteen fields that point at a closed port must produce the -99 connection-failure
 * line, and the same string with one comma fewer must produce "Not enough params".
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.Test;

public class datatransTest {

  private static String run(String arg) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    try {
      datatrans.main(new String[] { arg });
    } finally {
      System.setOut(old);
    }
    // Trim drops the trailing line separator so the comparisons can use bare text.
    return out.toString().trim();
  }

  @Test
  public void mainReportsUnreachableHostOrMissingFields() throws Exception {
    // Opening and closing a socket leaves a port number nothing listens on.
    ServerSocket closed = new ServerSocket(0);
    int port = closed.getLocalPort();
    closed.close();
    String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2).substring(2);
    String fields = "127.0.0.1," + port + ",,,5000,1000,M,4111111111111111," + year + ",12,123,1234,05,ref1,NOA,CHF,,";

    assertEquals("TrxNumber:  ; TrxStatus: false ; AuthCode: -99 ; SYSTEM ERROR - CANNOT CONNECT HOST(S)", run(fields));
    assertEquals("Not enough params", run(fields.substring(0, fields.length() - 1)));
  }
}
