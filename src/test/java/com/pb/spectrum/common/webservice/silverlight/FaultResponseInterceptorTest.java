/*
 * Publishes a CXF simple-frontend service on a free local port whose Runnable bean always throws,
 * puts FaultResponseInterceptor in its outbound fault chain, and posts one SOAP call under
 * different Referer headers. The expected status is 200 for a .xap referer and 500 for any other
 * referer or none.
 */
package com.pb.spectrum.common.webservice.silverlight;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.frontend.ServerFactoryBean;
import org.junit.Test;

public class FaultResponseInterceptorTest {
    /**
     * The body namespace is the one CXF derives from Runnable's java.lang package, so the request
     * reaches run.
     */
    private static final String REQUEST = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<s:Body><run xmlns=\"http://lang.java/\"/></s:Body></s:Envelope>";

    @Test
    public void faultIsAnsweredWith200OnlyForXapReferer() throws Exception {
        int port;
        // Port 0 lets the system choose a free port, and the socket is closed so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServerFactoryBean factory = new ServerFactoryBean();
        factory.setAddress("http://127.0.0.1:" + port + "/fail");
        factory.setServiceClass(Runnable.class);
        factory.setServiceBean((Runnable) () -> {
            throw new IllegalStateException("fails");
        });
        factory.getOutFaultInterceptors().add(new FaultResponseInterceptor());
        Server server = factory.create();
        try {
            String address = factory.getAddress();
            assertEquals(200, post(address, "http://host/app/Client.xap"));
            assertEquals(500, post(address, "http://host/index.html"));
            // A null referer sends no Referer header at all.
            assertEquals(500, post(address, null));
        } finally {
            // Destroying the server in finally frees the port even when an assertion fails.
            server.destroy();
        }
    }

    private static int post(String address, String referer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml");
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        connection.getOutputStream().write(REQUEST.getBytes("UTF-8"));
        // getResponseCode reports a 500 status without throwing, unlike reading the response
        // stream.
        return connection.getResponseCode();
    }
}
