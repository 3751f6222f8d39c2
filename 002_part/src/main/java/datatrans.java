/*
 * Splits the first command-line argument into 18 comma-separated fields, passes them in order to
 * Client.process, and prints the returned transaction number, status, authorisation code and
 * response message, or a notice if too few commas.
 */
import ch.datatrans.javaclient.Client;
import ch.datatrans.javaclient.ClientData;

public class datatrans {

  public static void main(String args[]) {
	Client client = new Client();
	String subString = args.length > 0 ? args[0] : "";
	String[] paramArray = new String[18];
        int i;
	// Split the comma-separated argument into 18 fields; the last field keeps any remaining text
	for (i=0; i<18; i++) {
	  int position = subString.indexOf(",");
	  // Fewer than 17 commas ends the loop early, leaving i below 18, so the call below is
	  // skipped.
	  if (position == -1 && i < 17) {
              break;
          } else if (i == 17) {
            paramArray[i] = subString.substring(0);
          } else {
            paramArray[i] = subString.substring(0, position);
          }
	  subString = subString.substring(position + 1) ;
	}
        if (i == 18) {
          ClientData cd = client.process(paramArray[0], paramArray[1], paramArray[2], paramArray[3], paramArray[4], paramArray[5], paramArray[6], paramArray[7], paramArray[8], paramArray[9], paramArray[10], paramArray[11], paramArray[12], paramArray[13], paramArray[14], paramArray[15], paramArray[16], paramArray[17]);
          System.out.println("TrxNumber: " + cd.getTrxNumber() + " ; TrxStatus: " + cd.getTrxStatus() + " ; AuthCode: " + cd.getAuthorisationCode() + " ; " + cd.getResponseMessage());
        }  else {
          System.out.println("Not enough params");
        }
        try {
          // The two-second pause runs on both paths before exit, and any exception it throws is
          // ignored.
          Thread.sleep(2000);
        }
        catch (Exception e) {}

  }
}
