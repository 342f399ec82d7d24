// Stand-in for the app's API server (/v5/...) plus a TCP echo peer on each listed server ip for the VPN daemon.
package server;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    static final String DIR = "stubs/server/";
    public static int freeConnect = Integer.getInteger("freeConnect", 2);
    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    public final Set<String> users = ConcurrentHashMap.newKeySet();
    private final List<Closeable> peers = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        int peerPort = 1194;
        for (String line : Files.readAllLines(Path.of(DIR + "client.ovpn"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("remote") && parts.length > 2) peerPort = Integer.parseInt(parts[2]);
        }
        for (String[] s : servers()) startPeer(s[1], peerPort);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        synchronized (peers) {
            for (Closeable c : peers) try { c.close(); } catch (IOException e) { }
        }
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (ex.getRequestMethod().equals("POST")) {
            posts.add(path + " " + body);
            System.out.println(path + " " + body);
        }
        String json = "{\"error_code\":0}";
        byte[] out = null;
        if (path.equals("/v5/server-list")) {
            StringJoiner list = new StringJoiner(",");
            for (String[] s : servers()) {
                list.add("{\"id\":" + s[0] + ",\"ip\":" + q(s[1]) + ",\"country\":" + q(s[2]) + ",\"city\":" + q(s[3])
                        + ",\"icon\":" + q("http://" + ex.getRequestHeaders().getFirst("Host") + "/icon/" + s[0] + ".png") + "}");
            }
            json = "{\"error_code\":0,\"data\":[" + list + "]}";
        } else if (path.equals("/v5/create-user")) {
            String id = UUID.randomUUID().toString();
            users.add(id);
            json = "{\"error_code\":0,\"data\":{\"user_id\":" + q(id) + ",\"n_free_connect\":" + freeConnect + "}}";
        } else if (path.equals("/v5/get_vpn_conf")) {
            String id = body.startsWith("user_id=") ? URLDecoder.decode(body.substring(8).split("&")[0], UTF_8) : "";
            out = users.contains(id) ? Files.readAllBytes(Path.of(DIR + "client.ovpn")) : new byte[0];
        } else if (path.matches("/icon/\\d+\\.png") && Files.exists(Path.of(DIR + "icons" + path.substring(5)))) {
            out = Files.readAllBytes(Path.of(DIR + "icons" + path.substring(5)));
        } else if (!path.matches("/v5/(ping|ping-debug|connect-record|disconnect)")) {
            json = null;
        }
        if (out == null && json != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            out = json.getBytes(UTF_8);
        }
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
        if (out != null && out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static List<String[]> servers() throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(DIR + "servers.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) list.add(line.trim().split("\\s+", 4));
        }
        return list;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void startPeer(String ip, int port) {
        try {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ip));
            peers.add(server);
            pool.execute(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        peers.add(s);
                        pool.execute(() -> {
                            // Sends every byte straight back instead of speaking the OpenVPN
                            // protocol as a real server would.
                            try (s) { s.getInputStream().transferTo(s.getOutputStream()); } catch (IOException e) { }
                        });
                    }
                } catch (IOException e) { }
            });
        } catch (IOException e) {
            System.out.println("peer " + ip + ":" + port + " not started: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("API server at http://127.0.0.1:" + start(Integer.parseInt(args[0])).port() + "/v5/");
    }
}
