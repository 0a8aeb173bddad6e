/*
 * Runs DeviceBridge's blocking download calls and DownloadBridge's background downloads against a
 * local HTTP server that records each request and answers with a fixed 20000-byte body. The
 * blocking calls return a colon-separated summary whose first field is 1 on success and 0 on an
 * error status. Background downloads are checked by waiting until the matching completion or error
 * call shows up in TestApp.natives(). Uploads are split by the parts helper so each field and the
 * file bytes can be compared exactly.
 */
package com.prirolia.waochi.lib.devicebridge.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled with i cast to a byte, so the body holds every byte value and a truncated or shifted
     * save would not match.
     */
    private final byte[] page = new byte[20000];
    /** Each request the server got: method, Content-Type, body (ISO-8859-1). */
    private final List<String[]> seen = new CopyOnWriteArrayList<String[]>();
    private HttpServer server;
    private String url;
    private String out;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        for (int i = 0; i < page.length; i++) page[i] = (byte) i;
        // Port 0 takes any free port; the real one is read back into url after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(new String[] {ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Content-Type"),
                    new String(ex.getRequestBody().readAllBytes(), ISO_8859_1)});
            // Only /missing fails: it gets 404 with length -1, which sends no body, and every
            // other path gets the whole page with its length.
            boolean found = !ex.getRequestURI().getPath().equals("/missing");
            // The parameter after the type lets the tests see that only the bare type is reported.
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream; q=1");
            ex.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
            if (found) ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        out = new File(tmp.getRoot(), "out.bin").getPath();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Made with newFile, which refuses a name that already exists, so it can be called once per
     * test.
     */
    private String png() throws Exception {
        File f = tmp.newFile("p.png");
        Files.write(f.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, '-', '-'});
        return f.getPath();
    }

    private void waitFor(String call) throws InterruptedException {
        // Polls every 20 ms for up to 500 tries, about 10 seconds, and then asserts with the whole
        // call list as the message.
        for (int i = 0; i < 500 && !TestApp.natives().contains(call); i++) Thread.sleep(20);
        assertTrue(TestApp.natives().toString(), TestApp.natives().contains(call));
    }

    /** Parses a multipart/form-data request as a standard parser does: part headers -> content. */
    private static Map<String, String> parts(String[] req) {
        // Prefixing CRLF lets the first boundary match the same CRLF--boundary delimiter as the
        // others; the -1 limit keeps trailing pieces so the closing -- can be checked.
        String[] ps = ("\r\n" + req[2]).split("\r\n--" + Pattern.quote(req[1].split("boundary=")[1]), -1);
        // Nothing may come before the first boundary, and the last piece must be the closing --.
        assertEquals("", ps[0]);
        assertEquals("--\r\n", ps[ps.length - 1]);
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 1; i < ps.length - 1; i++) {
            int h = ps[i].indexOf("\r\n\r\n");
            // substring(2) skips the CRLF after the boundary; the key is the part's header lines
            // and the value its content up to the next delimiter.
            m.put(ps[i].substring(2, h), ps[i].substring(h + 4));
        }
        return m;
    }

    private static final String CD = "Content-Disposition: form-data; name=";
    private static final String PNG_PART = CD + "\"img\"; filename=\"p.png\"\r\nContent-Type: image/png";

    @Test
    public void getSavesBody() throws Exception {
        // 1 for success, status 200, the type without its parameter, -1, and 20000 bytes.
        assertEquals("1:200:application/octet-stream:-1:20000", DeviceBridge.downloadURLGet(url, out));
        assertArrayEquals(page, Files.readAllBytes(new File(out).toPath()));
        assertEquals("GET", seen.get(0)[0]);
    }

    @Test
    public void postSendsBody() {
        assertEquals("1:200:application/octet-stream:-1:20000", DeviceBridge.downloadURLPost(url, "a=1&b=2", out));
        assertEquals("POST", seen.get(0)[0]);
        assertEquals("a=1&b=2", seen.get(0)[2]);
    }

    @Test
    public void uploadSendsFieldsAndFileIntact() throws Exception {
        String png = png();
        assertEquals("1:200:application/octet-stream:-1:20000",
                DeviceBridge.downloadURLWithFile(url, "a=1&b=2", "img=" + png, out));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(CD + "\"a\"", "1");
        expected.put(CD + "\"b\"", "2");
        expected.put(PNG_PART, new String(Files.readAllBytes(new File(png).toPath()), ISO_8859_1));
        assertEquals("POST", seen.get(0)[0]);
        assertEquals(expected, parts(seen.get(0)));
    }

    @Test
    public void backgroundDownloadReportsProgressAndCompletion() throws Exception {
        // Empty post and file strings make this a GET; 30 is passed as the timeout interval.
        DownloadBridge.download("dl-get", url, out, "", "", 30);
        waitFor("returnCompletedCpp dl-get");
        assertArrayEquals(page, Files.readAllBytes(new File(out).toPath()));
        // Once complete, both counters equal the 20000-byte body.
        assertEquals(20000f, DownloadBridge.getCurrentByte("dl-get"), 0);
        assertEquals(20000f, DownloadBridge.getTotalByte("dl-get"), 0);
        assertEquals("GET", seen.get(0)[0]);
    }

    @Test
    public void backgroundPostAndFilesOnlyUpload() throws Exception {
        DownloadBridge.download("dl-post", url, out, "a=1", "", 30);
        waitFor("returnCompletedCpp dl-post");
        assertEquals("POST", seen.get(0)[0]);
        assertEquals("a=1", seen.get(0)[2]);

        DownloadBridge.download("dl-files", url, out, "", "img=" + png(), 30);
        waitFor("returnCompletedCpp dl-files");
        // With only files given the request is still multipart, holding the one file part and no
        // field parts.
        assertTrue(seen.get(1)[1].startsWith("multipart/form-data"));
        assertEquals(Collections.singleton(PNG_PART), parts(seen.get(1)).keySet());
    }

    @Test
    public void errorStatusAndUnreachableServer() throws Exception {
        // A 404 gives 0 in the first field and 0 bytes, and no output file is made, for the GET
        // and the upload alike.
        assertEquals("0:404:application/octet-stream:-1:0", DeviceBridge.downloadURLGet(url + "missing", out));
        assertFalse(new File(out).exists());
        assertEquals("0:404:application/octet-stream:-1:0",
                DeviceBridge.downloadURLWithFile(url + "missing", "a=1", "img=" + png(), out));
        assertFalse(new File(out).exists());

        // With the server stopped the connection fails, so only returnErrorCpp may be reported.
        server.stop(0);
        DownloadBridge.download("dl-down", url, out, "", "", 5);
        waitFor("returnErrorCpp dl-down");
        assertFalse(TestApp.natives().contains("returnCompletedCpp dl-down"));
    }
}
