/*
 * Runs the servlet against a mocked request that carries the eighteen authorization parameters
 * plus four 3-D Secure ones, with a port nothing listens on. The page it writes is captured
 * through a mocked response writer. The assertions expect the card to pass the Luhn check while
 * the connection fails, which yields auth code -99 and a false status.
 */
package ch.datatrans.javaclient;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ClientServletTest {

	@Test
	public void servicePrintsResultPage() throws Exception {
		String[] names = { "ip", "port", "backupip", "backupport", "timeout", "amount", "etype", "cardno", "expy",
				"expm", "cvv", "poscode", "trtype", "clientref", "reqtype", "currency", "authcode", "logpath" };
		// Values come from ClientTest.fields in the same order as names, so index i pairs each
		// parameter name with its value.
		String[] values = ClientTest.fields(ClientTest.closedPort());
		HttpServletRequest req = mock(HttpServletRequest.class);
		for (int i = 0; i < names.length; i++)
			when(req.getParameter(names[i])).thenReturn(values[i]);
		when(req.getParameter("s3dSecure")).thenReturn("Y");
		when(req.getParameter("xid")).thenReturn(ClientTest.XID);
		when(req.getParameter("cavv")).thenReturn(ClientTest.CAVV);
		when(req.getParameter("eci")).thenReturn("05");
		HttpServletResponse res = mock(HttpServletResponse.class);
		StringWriter page = new StringWriter();
		// A PrintWriter built on a Writer does not buffer, so the page is complete in the
		// StringWriter once service returns.
		when(res.getWriter()).thenReturn(new PrintWriter(page));

		new ClientServlet().service(req, res);

		String html = page.toString();
		assertTrue(html, html.contains("getLuhnCheck(card) : true<br>"));
		assertTrue(html, html.contains("getAuthorisationCode() : -99<br>"));
		assertTrue(html, html.contains("getTrxStatus() : false<br>"));
	}
}
