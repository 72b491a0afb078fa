// A plain stand-in for the back-end service that LassoConnector talks to; the real service can't be
// had here. It is written from the connector's side of the protocol: each block a 20-byte header of
// five big-endian ints (cmd, sequence, request id, result, data size), then that many bytes.
// For each connection it asks for the request's parts, then for the script's web file, and pushes
// back a plain-text page listing every answer. Start it with: java stubs/LassoService.java [port]
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LassoService {
    static final int cmdCloseReq = 6, cmdGetParam = 7, cmdGetParamRep = 8, cmdPushData = 9, cmdLogMsg = 10;

    static final Map<String, Integer> REQUEST = new LinkedHashMap<>();
    static {
        REQUEST.put("METHOD", 1835365480);
        REQUEST.put("QUERY", 1801875314);
        REQUEST.put("PATHARG", 757935405);
        REQUEST.put("SCRIPTNAME", 1935896173);
        REQUEST.put("ROOTPATH", 1397781608);
        REQUEST.put("POST", 1886352244);
        REQUEST.put("CONTENTTYPE", 1668577648);
        REQUEST.put("CONTENTLENGTH", 1129080174);
        REQUEST.put("FULLREQUEST", 1265005169);
        REQUEST.put("COOKIES", 1802464121);
        REQUEST.put("USERAGENT", 1097297524);
        REQUEST.put("REFERRER", 1919247986);
        REQUEST.put("SERVERNAME", 1937141357);
        REQUEST.put("SERVERPORT", 1937141876);
        REQUEST.put("CLIENTIP", 1264806256);
        REQUEST.put("ADDRESS", 1633969266);
        REQUEST.put("USER", 1970496882);
        REQUEST.put("PASSWORD", 1885434739);
        REQUEST.put("AUTHORIZATION", 1098204776);
        REQUEST.put("ERRORFILE", 1348825702);
    }
    static final int WebFileData = 1382893164, ResolveFilePath = 1383286352;
    static final int SetServletAttribute = 1396798578, GetServletAttribute = 1195471986;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14550;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Stand-in Lasso service listening on 127.0.0.1:" + port);
        for (int id = 1; ; id++) {
            Socket s = server.accept();
            int reqId = id;
            new Thread(() -> {
                try (s) {
                    serve(s, reqId);
                } catch (IOException e) {
                    System.out.println("request " + reqId + ": " + e);
                }
            }).start();
        }
    }

    static void serve(Socket s, int reqId) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        List<String> names = new ArrayList<>(REQUEST.keySet());
        List<Integer> keywords = new ArrayList<>(REQUEST.values());
        List<String> params = new ArrayList<>();
        for (int i = 0; i < keywords.size(); i++) params.add("");
        List<String> answers = ask(in, out, reqId, 1, keywords, params);

        String script = "/" + answers.get(names.indexOf("SCRIPTNAME"));
        String query = answers.get(names.indexOf("QUERY"));
        names.addAll(List.of("WEBFILEDATA", "RESOLVEFILEPATH"));
        keywords = new ArrayList<>(List.of(WebFileData, ResolveFilePath));
        params = new ArrayList<>(List.of(script, script));
        for (String pair : query.isEmpty() ? new String[0] : query.split("&")) {
            if (pair.startsWith("set=")) {
                names.add("SET " + pair.substring(4));
                keywords.add(SetServletAttribute);
                params.add(pair.substring(4));
            } else if (pair.startsWith("get=")) {
                names.add("GET " + pair.substring(4));
                keywords.add(GetServletAttribute);
                params.add(pair.substring(4));
            }
        }
        List<String> more = ask(in, out, reqId, 2, keywords, params);
        answers.addAll(more);

        StringBuilder page = new StringBuilder(more.get(0).isEmpty() ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK");
        page.append("\r\nContent-Type: text/plain\r\n\r\n");
        for (int i = 0; i < names.size(); i++)
            page.append(names.get(i)).append(": ").append(answers.get(i)).append("\n");
        send(out, cmdPushData, 3, reqId, page.toString().getBytes(StandardCharsets.UTF_8));
        send(out, cmdPushData, 4, reqId, more.get(0).getBytes(StandardCharsets.UTF_8));
        send(out, cmdCloseReq, 5, reqId, new byte[0]);
    }

    // Sends one cmdGetParam and returns the answer to each keyword, in order.
    static List<String> ask(DataInputStream in, OutputStream out, int reqId, int seq, List<Integer> keywords,
                            List<String> params) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(keywords.size() * 9 + params.stream().mapToInt(p -> p.getBytes(StandardCharsets.UTF_8).length).sum());
        for (int i = 0; i < keywords.size(); i++) {
            byte[] p = params.get(i).getBytes(StandardCharsets.UTF_8);
            data.putInt(keywords.get(i)).putInt(p.length + 1).put(p).put((byte) 0);
        }
        send(out, cmdGetParam, seq, reqId, data.array());
        while (true) {
            int cmd = in.readInt();
            in.skipBytes(12);
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            if (cmd == cmdLogMsg) {
                System.out.println("request " + reqId + " log: " + new String(reply, StandardCharsets.UTF_8));
            } else if (cmd == cmdGetParamRep) {
                List<String> answers = new ArrayList<>();
                ByteBuffer r = ByteBuffer.wrap(reply);
                for (int i = 0; i < keywords.size(); i++) {
                    byte[] a = new byte[r.getInt()];
                    r.get(a);
                    answers.add(new String(a, StandardCharsets.UTF_8));
                }
                return answers;
            }
        }
    }

    static void send(OutputStream out, int cmd, int seq, int reqId, byte[] data) throws IOException {
        ByteBuffer block = ByteBuffer.allocate(20 + data.length);
        block.putInt(cmd).putInt(seq).putInt(reqId).putInt(0).putInt(data.length).put(data);
        out.write(block.array());
        out.flush();
    }
}
