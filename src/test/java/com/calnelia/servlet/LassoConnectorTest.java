/*
 * Runs LassoConnector behind HTTP requests sent with java.net.http, while the test thread plays
 * the back-end service on the service socket. A test calls start() with any init params, may
 * replace during, and then calls exchange(). exchange() sends the request asynchronously, accepts
 * the connector's connection, asks for the listed keywords in one block and reads until the reply.
 * It then runs during, pushes the pages and a closing block, and only then waits for the HTTP
 * response. The response lands in the response field, and log blocks from the connector accumulate
 * in logs, both for the assertions that follow.
 */
package com.calnelia.servlet;

import static com.calnelia.lassopro.RequestParams.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The connector in an embedded Jetty serving src/main/webapp; its init params point at a loopback
 * ServerSocket where each test scripts the back-end service's side of the exchange.
 */
public class LassoConnectorTest {
    /**
     * Bounds each test, since a connector that never connects or never finishes would otherwise
     * leave accept or reply.get() waiting.
     */
    @Rule public Timeout timeout = Timeout.seconds(30);
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PAGE = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n";
    private static final String BOUNDARY = "xYzZy";

    private final HttpClient client = HttpClient.newHttpClient();
    private Server server;
    private ServerSocket service;
    private URI base;
    private HttpResponse<String> response;
    /**
     * Filled from every command 10 block read during exchanges and never cleared, so within one
     * test the earlier messages come first.
     */
    private final List<String> logs = new ArrayList<>();

    /** What the scripted service checks once it has its answers, while the request is handled. */
    private interface During { void check(List<String> answers) throws Exception; }
    private During during = answers -> {};

    private void start(String... initParams) throws Exception {
        // Stopping first lets a test call start() again with other init params, as the errorfile
        // and localfiles tests do.
        stop();
        // Both the service socket and Jetty take ephemeral ports, which are read back into the
        // port init param and into base.
        service = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase("src/main/webapp");
        ServletHolder holder = context.addServlet(LassoConnector.class, "*.lasso");
        holder.setInitParameter("host", "127.0.0.1");
        holder.setInitParameter("port", Integer.toString(service.getLocalPort()));
        // initParams holds name and value pairs, so its length must be even.
        for (int i = 0; i < initParams.length; i += 2)
            holder.setInitParameter(initParams[i], initParams[i + 1]);
        server.setHandler(context);
        server.start();
        base = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
    }

    /**
     * Also called from start(), so either field may still be null here.
     */
    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        if (service != null) service.close();
    }

    private HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(base.resolve(path));
    }

    /**
     * Sends the request; the scripted service asks for each keyword with its parameter (pairs of
     * int and String), then pushes the pages and closes the exchange. Returns the answers.
     */
    private List<String> exchange(HttpRequest.Builder request, Object[] ask, String... pages) throws Exception {
        // The request goes out before accept because the connector opens its service connection
        // only while handling it; accept then blocks until that happens.
        CompletableFuture<HttpResponse<String>> reply = client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
        List<String> answers = new ArrayList<>();
        try (Socket s = service.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            // Each asked keyword becomes its int, then the UTF-8 length of the value plus its
            // terminating zero byte, then those bytes, so an empty value is one zero byte with
            // length 1.
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            DataOutputStream p = new DataOutputStream(params);
            for (int i = 0; i < ask.length; i += 2) {
                byte[] b = (ask[i + 1] + "\0").getBytes(UTF_8);
                p.writeInt((Integer) ask[i]);
                p.writeInt(b.length);
                p.write(b);
            }
            // With nothing to ask, no parameter block is sent and the pages follow at once.
            if (ask.length > 0) {
                send(out, 7, params.toByteArray());
                // Of each five-int header, only the first (the command) and the fifth (the data
                // size) are kept; reading stops at command 8.
                for (int cmd = 0; cmd != 8; ) {
                    cmd = in.readInt();
                    in.skipBytes(12);
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    ByteBuffer d = ByteBuffer.wrap(data);
                    // The reply's data is read as one length-prefixed string per asked keyword, in
                    // the order asked; commands other than 8 and 10 are skipped.
                    if (cmd == 10)
                        logs.add(new String(data, UTF_8));
                    else for (int i = 0; cmd == 8 && i < ask.length; i += 2) {
                        byte[] a = new byte[d.getInt()];
                        d.get(a);
                        answers.add(new String(a, UTF_8));
                    }
                }
            }
            // Runs after the answers but before any page is pushed, so it sees the state while the
            // connector is still handling the request.
            during.check(answers);
            for (String page : pages)
                send(out, 9, page.getBytes(UTF_8));
            // An empty command 6 block follows the pages; the socket closes after it, and only
            // then is the HTTP response awaited.
            send(out, 6, new byte[0]);
        }
        response = reply.get();
        return answers;
    }

    private List<String> exchange(HttpRequest.Builder request, Object... ask) throws Exception {
        // Answers with PAGE, a plain 200 with an empty body. A call whose second argument is an
        // explicit Object[] followed by strings resolves to the other overload instead, and those
        // strings are then pages.
        return exchange(request, ask, PAGE);
    }

    /**
     * Writes the five-int header with 1, 1 and 0 in the middle fields, and flushes each block so
     * the connector gets it at once rather than when the buffer fills.
     */
    private static void send(DataOutputStream out, int cmd, byte[] data) throws IOException {
        out.writeInt(cmd);
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /**
     * Turns an answered query string into a map. Empty pairs, such as the one from an empty
     * string, are skipped; every other pair must contain '='; only values are URL-decoded.
     */
    private static Map<String, String> args(String query) {
        Map<String, String> args = new HashMap<>();
        for (String pair : query.split("&"))
            if (!pair.isEmpty())
                args.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
        return args;
    }

    private HttpRequest.Builder upload(String content) {
        // A plain field f=1 plus a part named file carrying a.txt, so both kinds of form part
        // reach the connector.
        String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\n1\r\n"
            + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n";
        return get("up.lasso").header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
            .POST(HttpRequest.BodyPublishers.ofString(body));
    }

    @Test
    public void getIsRelayedWithItsKeywordsHeadersAndPushes() throws Exception {
        start();
        // The first pushed page adds a header and two Set-Cookie lines before its body. The second
        // page carries a multi-byte UTF-8 character, so the client's body is joined from two
        // pushes.
        List<String> answers = exchange(get("page.lasso?x=1").header("Cookie", "c=1").header("Referer", "http://r/"),
            new Object[] {MethodKeyword, "", SearchArgKeyword, "", ScriptName, "", CookiesKeyword, "",
                ReferrerKeyword, "", SessionRootPath, ""},
            PAGE.replace("\r\n\r\n", "\r\nX-Test: yes\r\nSet-Cookie: a=1\r\nSet-Cookie: b=2\r\n\r\n") + "hello", " w\u20acrld");
        assertEquals(List.of("GET", "x=1", "page.lasso", "c=1", "http://r/", ""), answers);
        assertEquals(200, response.statusCode());
        assertEquals("yes", response.headers().firstValue("X-Test").get());
        assertEquals("text/plain", response.headers().firstValue("Content-Type").get());
        assertEquals(List.of("a=1", "b=2"), response.headers().allValues("Set-Cookie"));
        assertEquals("hello w\u20acrld", response.body());
    }

    @Test
    public void statusOfThePushedFirstLineReachesTheClient() throws Exception {
        start();
        // One start serves four exchanges. The status lines cover a reason phrase, a redirect with
        // Location, no reason at all, and only a trailing space; each code becomes the response
        // status.
        exchange(get("a.lasso"), new Object[0], "HTTP/1.0 404 Not Found\r\nX-Test: yes\r\n\r\nbody");
        assertEquals(404, response.statusCode());
        assertEquals("yes", response.headers().firstValue("X-Test").get());
        assertEquals("body", response.body());
        exchange(get("a.lasso"), new Object[0], "HTTP/1.0 302 Found\r\nLocation: /b.lasso\r\n\r\n");
        assertEquals(302, response.statusCode());
        assertEquals("/b.lasso", response.headers().firstValue("Location").get());
        exchange(get("a.lasso"), new Object[0], "HTTP/1.0 410\r\n\r\ngone");
        assertEquals(410, response.statusCode());
        assertEquals("gone", response.body());
        exchange(get("a.lasso"), new Object[0], "HTTP/1.0 204 \r\n\r\n");
        assertEquals(204, response.statusCode());
    }

    @Test
    public void pushesWithoutAnHttpHeaderAreRelayedWhole() throws Exception {
        start();
        exchange(get("a.lasso"), new Object[0], "Hi", " there");
        assertEquals(200, response.statusCode());
        assertEquals("Hi there", response.body());
    }

    @Test
    public void postBodyReachesTheServiceWholeWithOrWithoutALength() throws Exception {
        start();
        // About 300 KB. The first POST has a known length, while the ofInputStream publisher has
        // none, and the whole body is expected as the answer in both cases.
        String body = "t=" + "x".repeat(300_000);
        // The content type answered lacks the charset parameter that the request sent.
        assertEquals(List.of(body, "application/x-www-form-urlencoded"),
            exchange(get("p.lasso").header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body)), PostKeyword, "", ContentType, ""));
        assertEquals(List.of(body), exchange(get("p.lasso")
            .POST(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(body.getBytes(UTF_8)))), PostKeyword, ""));
    }

    @Test
    public void multipartUploadIsOnDiskInUploadPathWithItsArgs() throws Exception {
        File dir = tmp.newFolder("uploads");
        start("uploadpath", dir.getPath());
        // Checked while the request is still open: the file named by -upload.realname holds the
        // uploaded text.
        during = answers -> assertEquals("small upload",
            Files.readString(Path.of(args(answers.get(0)).get("-upload.realname"))));
        // The post answer is a query string of the form fields plus the -upload entries; 12 is the
        // length of "small upload".
        Map<String, String> args = args(exchange(upload("small upload"), PostKeyword, "").get(0));
        assertEquals("1", args.get("f"));
        assertEquals("a.txt", args.get("-upload.name"));
        assertEquals("text/plain", args.get("-upload.type"));
        assertEquals("12", args.get("-upload.size"));
        assertEquals("file", args.get("-upload.fieldname"));
        assertEquals(dir.getAbsolutePath(), new File(args.get("-upload.realname")).getParent());
    }

    @Test
    public void uploadOverMaxFileSizeIsLoggedToTheServiceAndCompletes() throws Exception {
        start("maxfilesize", "100");
        // The 500-byte file exceeds maxfilesize 100: the post answer is empty, yet the method is
        // still answered, the first log line carries the error, and the client gets 200.
        assertEquals(List.of("", "POST"), exchange(upload("y".repeat(500)), PostKeyword, "", MethodKeyword, ""));
        assertTrue(logs.get(0), logs.get(0).startsWith("Error processing multipart/form-data: "));
        assertEquals(200, response.statusCode());
    }

    @Test
    public void basicAuthGivesThePasswordOtherSchemesOnlyTheHeader() throws Exception {
        start();
        // With Basic, the password answer is the part of the decoded credentials after the colon,
        // and the authorization answer is the whole header. With Bearer, only the header is given.
        String basic = "Basic " + Base64.getEncoder().encodeToString("bob:s3cret".getBytes(UTF_8));
        assertEquals(List.of("s3cret", basic),
            exchange(get("a.lasso").header("Authorization", basic), PasswordKeyword, "", AuthorizationKeyword, ""));
        assertEquals(List.of("", "Bearer abc"),
            exchange(get("a.lasso").header("Authorization", "Bearer abc"), PasswordKeyword, "", AuthorizationKeyword, ""));
    }

    @Test
    public void servletAttributeIsSetThenGotAndAnUnsetOneIsEmpty() throws Exception {
        start();
        // The set and both gets share one block, so the get of color sees the value set just
        // before it; the set itself and the attribute never set both answer empty.
        assertEquals(List.of("", "blue", ""), exchange(get("a.lasso"),
            SetServletAttribute, "color=blue", GetServletAttribute, "color", GetServletAttribute, "never"));
    }

    @Test
    public void resolveFilePathGivesTheRealPath() throws Exception {
        start();
        // The relative path assumes the working directory is the project root, as the resource
        // base in start() also does.
        assertEquals(List.of(new File("src/main/webapp/index.lasso").getCanonicalPath()),
            exchange(get("a.lasso"), ResolveFilePath, "/index.lasso"));
    }

    @Test
    public void webFileDataGivesTheFileBytes() throws Exception {
        start();
        assertEquals(List.of(Files.readString(Path.of("src/main/webapp/index.lasso"))),
            exchange(get("a.lasso"), WebFileData, "/index.lasso"));
    }

    @Test
    public void missingWebFileAndUnknownKeywordAreAnsweredEmpty() throws Exception {
        start();
        // The missing file and the unknown keyword 0x3f3f3f3f each answer empty without shifting
        // the answer after them, and the request still completes with 200.
        assertEquals(List.of("", "", "GET"),
            exchange(get("a.lasso"), WebFileData, "/missing.lasso", 0x3f3f3f3f, "", MethodKeyword, ""));
        assertEquals(200, response.statusCode());
    }

    @Test
    public void errorFileComesFromItsInitParamOrDefaults() throws Exception {
        start();
        assertEquals(List.of("error.lasso"), exchange(get("a.lasso"), SessionErrorFile, ""));
        // Restarts with the init param; without it, the answer above is error.lasso.
        start("errorfile", "oops.lasso");
        assertEquals(List.of("oops.lasso"), exchange(get("a.lasso"), SessionErrorFile, ""));
    }

    @Test
    public void useLocalFilesGivesLocalDirUnlessLocalFilesIsFalse() throws Exception {
        start("localdir", "/srv/lasso/");
        assertEquals(List.of("/srv/lasso/"), exchange(get("a.lasso"), GetUseLocalFiles, ""));
        start("localfiles", "false", "localdir", "/srv/lasso/");
        assertEquals(List.of(""), exchange(get("a.lasso"), GetUseLocalFiles, ""));
    }

    @Test
    public void unreachableServiceGivesGatewayTimeout() throws Exception {
        start();
        // Closing the service socket first leaves the connector nothing to connect to, so nothing
        // is scripted and client.send is used directly.
        service.close();
        assertEquals(504, client.send(get("a.lasso").build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
