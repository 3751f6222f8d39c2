/*
 * Answers an HTTP request by passing the form's parameters, as raw strings, to a Client's process
 * call. It then writes an HTML page that shows the card number, the Luhn and BIN check results for
 * it, and the fields of the returned ClientData.
 */
package ch.datatrans.javaclient;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientServlet extends HttpServlet {

    /**
     * Overriding service instead of doGet or doPost means GET and POST requests are handled the
     * same way.
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/html");
        PrintWriter out = res.getWriter();


        // Read once into a local because the same value is processed, checked twice and printed
        // below.
        String cardNo = req.getParameter("cardno");

        Client client = new Client();
        // getParameter returns null for any field missing from the request, and numeric values
        // such as port, timeout and amount are passed on unparsed.
        ClientData result = client.process(
                req.getParameter("ip"),
                req.getParameter("port"),
                req.getParameter("backupip"),
                req.getParameter("backupport"),
                req.getParameter("timeout"),
                req.getParameter("amount"),
                req.getParameter("etype"),
                cardNo,
                req.getParameter("expy"),
                req.getParameter("expm"),
                req.getParameter("cvv"),
                req.getParameter("poscode"),
                req.getParameter("trtype"),
                req.getParameter("clientref"),
                req.getParameter("reqtype"),
                req.getParameter("currency"),
                req.getParameter("authcode"),
                req.getParameter("logpath"),
                req.getParameter("s3dSecure"),
                req.getParameter("xid"),
                req.getParameter("cavv"),
                req.getParameter("eci")
                );

        // The whole page is built as one string with CRLF line ends, and the back button replaces
        // the current history entry with ../client.html, resolved against the servlet's path.
        String htmlStr =
                "<html>\r\n" +
                "<body>\r\n" +
                "card : " + escapeHtml(cardNo) + "<br>\r\n" +
                "getLuhnCheck(card) : " + client.getLuhnCheck(cardNo) + "<br>\r\n" +
                "getBINRangeCheck(card) : " + client.getBINRangeCheck(cardNo) + "<br>\r\n" +
                "getReferenceNumber() : " + result.getTrxNumber() + "<br>\r\n" +
                "getAuthorisationCode() : " + result.getAuthorisationCode() + "<br>\r\n" +
                "getResponseMessage() : " + result.getResponseMessage() + "<br>\r\n" +
                "getTrxStatus() : " + result.getTrxStatus() + "<br>\r\n" +
                "<input type=\"button\" value=\"back\" onclick=\"window.location.replace('../client.html')\">\r\n" +
                "</body>\r\n" +
                "</html>\r\n";

        out.print(htmlStr);
    }

    // escapes request text for HTML output; a missing value still prints as "null"
    private static String escapeHtml(String s) {
        if (s == null) {
            return "null";
        }
        // The ampersand is replaced first so that the entities added by later replacements are not
        // escaped a second time, e.g. <a&b> becomes &lt;a&amp;b&gt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
