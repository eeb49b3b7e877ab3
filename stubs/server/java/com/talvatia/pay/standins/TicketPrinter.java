/*
 * Stands in for: the LAN ESC/POS ticket printer the app prints to (NetworkTicketPrint: TCP port
 * 9100, status probe port 4000). Keeps the bytes of each job (one connection = one job, also
 * written to <workDir>/printer/job-NNN.bin), answers the status queries the code sends (DLE EOT n,
 * GS r n, ESC v, GS I n) and, after a burst of job data that ends without a query, one 0x00 byte
 * ("printed, paper OK") for the paths that wait for a status byte.
 */
package com.talvatia.pay.standins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class TicketPrinter {

    private final File dir;
    private final List<byte[]> jobs = new ArrayList<>();
    private ServerSocket printSocket;
    private ServerSocket statusSocket;

    public TicketPrinter(File workDir) {
        this.dir = new File(workDir, "printer");
    }

    /** Listens on 127.0.0.1:port (9100) and, when statusPort > 0, 127.0.0.1:statusPort (4000). */
    public TicketPrinter start(int port, int statusPort) throws IOException {
        printSocket = listen(port);
        thread("printer-accept", () -> acceptLoop(printSocket, true));
        if (statusPort > 0) {
            statusSocket = listen(statusPort);
            thread("printer-status", () -> acceptLoop(statusSocket, false));
        }
        return this;
    }

    public void stop() {
        close(printSocket);
        close(statusSocket);
    }

    public int port() {
        return printSocket.getLocalPort();
    }

    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    public synchronized void clear() {
        jobs.clear();
    }

    /** Waits until at least count jobs were received; false on timeout. */
    public synchronized boolean awaitJobs(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (jobs.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** The printable text of a job (ESC/POS commands and images left out), decoded with the charset (the app's default is GB2312). */
    public static String text(byte[] job, Charset charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < job.length) {
            int b = job[i] & 0xff;
            int c = i + 1 < job.length ? job[i + 1] & 0xff : -1;
            if (b == 0x1B) {
                i += escLength(job, i, c);
            } else if (b == 0x1D) {
                i += gsLength(job, i, c);
            } else if (b == 0x1C) {
                i += c == 'p' ? 4 : c == '!' || c == 'C' || c == 'W' ? 3 : 2;
            } else if (b == 0x10) {
                i += c == 0x04 ? 3 : c == 0x14 ? 5 : 2;
            } else {
                if (b == 0x0A || b >= 0x20) out.write(b);
                i++;
            }
        }
        return new String(out.toByteArray(), charset);
    }

    private static int escLength(byte[] d, int i, int c) {
        switch (c) {
            case '@': case '2': case 'v': case 'i': case 'm': case '4': case '5':
                return 2;
            case '*': {
                int m = u(d, i + 2);
                int n = u(d, i + 3) + u(d, i + 4) * 256;
                return 5 + n * (m >= 32 ? 3 : 1);
            }
            case 'B': case 'c':
                return 4;
            case 'p':
                return 5;
            case 'D': {
                int j = i + 2;
                while (j < d.length && d[j] != 0) j++;
                return j - i + 1;
            }
            default:
                return 3;
        }
    }

    private static int gsLength(byte[] d, int i, int c) {
        switch (c) {
            case 'V':
                return u(d, i + 2) >= 65 ? 4 : 3;
            case 'v':
                return 8 + (u(d, i + 4) + u(d, i + 5) * 256) * (u(d, i + 6) + u(d, i + 7) * 256);
            case '(':
            case '8':
                return 5 + u(d, i + 3) + u(d, i + 4) * 256;
            case 'L': case 'W': case '$': case 'P':
                return 4;
            case 'k': {
                int m = u(d, i + 2);
                if (m >= 65) return 4 + u(d, i + 3);
                int j = i + 3;
                while (j < d.length && d[j] != 0) j++;
                return j - i + 1;
            }
            default:
                return 3;
        }
    }

    private static int u(byte[] d, int index) {
        return index < d.length ? d[index] & 0xff : 0;
    }

    // ------------------------------------------------------------------ sockets

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        // Binds only to the loopback address, so the stub is reachable only from the same machine,
        // unlike the LAN printer it stands in for.
        s.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return s;
    }

    private void acceptLoop(ServerSocket server, boolean print) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (print) {
                    thread("printer-job", () -> serve(s));
                } else {
                    s.close();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        ByteArrayOutputStream burst = new ByteArrayOutputStream();
        try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            socket.setSoTimeout(120);
            byte[] buf = new byte[8192];
            while (true) {
                int n;
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException idle) {
                    if (burst.size() > 0) {
                        out.write(answer(burst.toByteArray()));
                        out.flush();
                        burst.reset();
                    }
                    continue;
                }
                if (n < 0) break;
                job.write(buf, 0, n);
                burst.write(buf, 0, n);
            }
        } catch (IOException ignored) {
            // the app closed the link: the job ends here
        }
        if (job.size() > 0) record(job.toByteArray());
    }

    /** The reply to a burst: the answer to a trailing status query, else one 0x00. */
    static byte[] answer(byte[] burst) {
        int n = burst.length;
        int a = n >= 3 ? burst[n - 3] & 0xff : -1;
        int b = n >= 2 ? burst[n - 2] & 0xff : -1;
        int c = burst[n - 1] & 0xff;
        // DLE EOT n always gets one fixed byte, 0x16 for n = 1 and 0x12 for any other n; a real
        // ESC/POS printer fills the bits of this reply from its current drawer, cover, paper and
        // error state.
        if (a == 0x10 && b == 0x04) return new byte[]{(byte) (c == 1 ? 0x16 : 0x12)};
        // GS r n always gets 0x00 whatever n is, where a real printer reports the current state of
        // its paper or drawer sensors.
        if (a == 0x1D && b == 'r') return new byte[]{0x00};
        if (a == 0x1D && b == 'I') {
            if (c >= 0x41) {
                String text = c == 0x41 ? "_1.00" : c == 0x42 ? "_STAND-IN" : "_LOCAL-PRINTER";
                return (text + "\0").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            }
            return new byte[]{(byte) (c == 1 ? 0x20 : c == 2 ? 0x02 : 0x00)};
        }
        return new byte[]{0x00};
    }

    private void record(byte[] data) {
        int index;
        synchronized (this) {
            jobs.add(data);
            index = jobs.size();
            notifyAll();
        }
        try {
            if (dir.isDirectory() || dir.mkdirs()) Files.write(new File(dir, String.format("job-%03d.bin", index)).toPath(), data);
        } catch (IOException ignored) {
            // the job stays in memory
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void close(ServerSocket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
            // closing
        }
    }
}
