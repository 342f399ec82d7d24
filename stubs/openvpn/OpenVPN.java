// Stand-in for the OpenVPN daemon: speaks the management protocol and moves real bytes through a TCP echo peer.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.concurrent.CountDownLatch;

public class OpenVPN {
    static Writer management;
    static volatile int bytecount;
    static volatile boolean stateOn;
    static final CountDownLatch hold = new CountDownLatch(1);

    public static void main(String[] args) throws Exception {
        String config = null, host = null;
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--config")) config = args[++i];
            if (args[i].equals("--management")) { host = args[++i]; port = Integer.parseInt(args[++i]); }
        }
        String[] remote = remote(config);
        // Always dials out to the management address, which real OpenVPN does only with
        // --management-client, and it sends no >INFO banner on connect.
        Socket socket = new Socket(host, port);
        management = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        new Thread(() -> commands(in)).start();
        // Always waits for hold release, which real OpenVPN does only with --management-hold, and
        // it never sends a >HOLD notice first.
        hold.await();
        tunnel(remote[1], remote.length > 2 ? Integer.parseInt(remote[2]) : 1194);
    }

    static String[] remote(String file) throws IOException {
        String tag = null;
        for (String line : Files.readAllLines(Path.of(file))) {
            String[] parts = line.trim().split("\\s+");
            if (tag != null) {
                if (parts[0].equals(tag)) tag = null;
            } else if (parts[0].matches("<[\\w-]+>")) {
                tag = parts[0].replace("<", "</");
            } else if (parts[0].equals("remote") && parts.length > 1) {
                return parts;
            }
        }
        throw new IOException("no remote in " + file);
    }

    static void commands(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                // Echoes every line, unknown commands included, after SUCCESS:, where real OpenVPN
                // answers with its own text or with ERROR.
                send("SUCCESS: " + line);
                if (line.equals("signal SIGTERM")) {
                    state("EXITING,SIGTERM,,,,,");
                    System.exit(0);
                }
                if (line.equals("state on")) stateOn = true;
                if (line.startsWith("bytecount ")) bytecount = Integer.parseInt(line.substring(10).trim());
                if (line.equals("hold release")) hold.countDown();
            }
        } catch (IOException | NumberFormatException e) { }
        System.exit(0);
    }

    static void tunnel(String host, int port) throws InterruptedException {
        state("CONNECTING,,,,,,");
        Socket peer = new Socket();
        try {
            peer.connect(new InetSocketAddress(host, port), 5000);
            peer.setSoTimeout(5000);
        } catch (IOException e) {
            state("EXITING,connection-failed,,,,,");
            System.exit(1);
        }
        state("CONNECTED,SUCCESS,10.8.0.2," + host + "," + port + ",,");
        long in = 0, out = 0;
        byte[] buffer = new byte[4096];
        try {
            for (int second = 1; ; second++) {
                Thread.sleep(1000);
                peer.getOutputStream().write(buffer);
                out += buffer.length;
                for (int n, got = 0; got < buffer.length; got += n, in += n) {
                    n = peer.getInputStream().read(buffer, got, buffer.length - got);
                    if (n < 0) throw new EOFException();
                }
                if (bytecount > 0 && second % bytecount == 0) send(">BYTECOUNT:" + in + "," + out);
            }
        } catch (IOException e) {
            state("EXITING,connection-reset,,,,,");
            System.exit(1);
        }
    }

    static void state(String rest) {
        if (stateOn) send(">STATE:" + System.currentTimeMillis() / 1000 + "," + rest);
    }

    static synchronized void send(String line) {
        try {
            management.write(line + "\r\n");
            management.flush();
        } catch (IOException e) {
            System.exit(1);
        }
    }
}
