/*
 * Answers feed, file, stream and status requests on the loopback address, with each request
 * handled on a cached thread pool. Unlike a real Shoutcast host, it sends its song without pacing
 * and fills the status page from its own counters.
 */
package com.garsavio.rhomairama;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A stand-in for the outside servers the app talks to: a small local HTTP server on this machine.
 * <ul>
 * <li>{@code /files/NAME}: the real files of its folder (downloadable audio), typed by extension;</li>
 * <li>{@code /feed}: a podcast feed (RSS 2.0) with an item and an enclosure for each audio file of its folder;</li>
 * <li>{@code /stream}: a Shoutcast-like stream that sends its song file over and over while a listener stays;</li>
 * <li>{@code /7.html}: the stream's status page, computed from its own state:
 * current listeners, status, peak, max, unique, bitrate, song title (the song file's name without extension);
 * after {@code setStatusPage(false)} a 404 page there instead, as a host that runs no Shoutcast server gives.</li>
 * </ul>
 * The app's resources point at it through the string resource {@code stub_server}.
 */
public final class StubServer {

    private final HttpServer server;
    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    private String song;
    private int listeners;
    private int peakListeners;
    private boolean statusPage = true;

    /** Serves the files of {@code folder} on 127.0.0.1:{@code port} (0 picks a free port). */
    public StubServer(File folder, int port, int maxListeners, int bitrate, String song) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.song = song;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/feed", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** The address to put before a path, e.g. {@code http://127.0.0.1:8765}. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized int listeners() {
        return listeners;
    }

    public synchronized void setSong(String song) {
        this.song = song;
    }

    /** Whether {@code /7.html} is the status page (the default) or a 404 page. */
    public synchronized void setStatusPage(boolean served) {
        statusPage = served;
    }

    public void stop() {
        server.stop(0);
    }

    private static String typeOf(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static boolean isAudio(String name) {
        return typeOf(name).startsWith("audio/");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, typeOf(name), Files.readAllBytes(file.toPath()));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(xml(folder.getName())).append("</title>\n");
        String[] names = folder.list();
        Arrays.sort(names);
        for (String name : names) {
            if (isAudio(name)) {
                String title = name.substring(0, name.lastIndexOf('.'));
                feed.append("<item><title>").append(xml(title)).append("</title><description>")
                        .append(xml(name)).append("</description><enclosure url=\"")
                        .append(xml(address() + "/files/" + name)).append("\" length=\"")
                        .append(new File(folder, name).length()).append("\" type=\"").append(typeOf(name))
                        .append("\"/></item>\n");
            }
        }
        feed.append("</channel></rss>\n");
        send(exchange, 200, "application/rss+xml", feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] sound;
        synchronized (this) {
            if (listeners >= maxListeners) {
                send(exchange, 503, "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, song);
            if (!file.isFile()) {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            sound = Files.readAllBytes(file.toPath());
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // The song again and again, until the listener leaves.
            while (true) {
                out.write(sound);
                out.flush();
                // The whole file is written once a second, whatever the bitrate. The bitrate is
                // used only in the icy-br header and the status page, whereas a real stream is
                // sent at its bitrate.
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection, or the server stopped
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String status;
        synchronized (this) {
            if (!statusPage) {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
            status = listeners + ",1," + peakListeners + "," + maxListeners + "," + listeners + "," + bitrate + "," + song.replaceFirst("\\.[^.]*$", "");
        }
        send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
