package com.telretra.orthodoxmezmur.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain stand-in for the app's remote content server, for local runs and tests. It serves, on
 * localhost, the audio files of one folder, a playlist of them (M3U and PLS), a live stream that
 * loops the first WAV file, and that stream's status page in the SHOUTcast v1 form. Every answer is
 * computed from the files in the folder and the open stream connections.
 * <p>
 * Paths: {@code /audio/<file>}, {@code /playlist.m3u}, {@code /playlist.pls}, {@code /stream},
 * {@code /7.html}.
 */
public final class ContentServer {

    /** Port of the server; the track URLs name it. */
    public static final int PORT = 18089;

    /** Most stream listeners at once; more are refused with 503. */
    static final int MAX_LISTENERS = 4;

    /** Content type by file extension; files with these extensions are the audio files. */
    private static final Map<String, String> CONTENT_TYPES = Map.of("mp3", "audio/mpeg",
            "wav", "audio/wav", "ogg", "audio/ogg", "m4a", "audio/mp4", "aac", "audio/aac",
            "flac", "audio/flac");

    private final File folder;
    /** Open stream connections; guards {@link #peakListeners} too. */
    private final Set<HttpExchange> listeners = new HashSet<>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;

    /** A server for the audio files in the folder. */
    public ContentServer(File folder) {
        this.folder = folder;
    }

    /** A server for {@code stubs/content} under the working directory (the project root). */
    public ContentServer() {
        this(new File("stubs/content"));
    }

    /** {@code http://localhost:PORT}, without a trailing slash. */
    public String baseUrl() {
        return "http://localhost:" + PORT;
    }

    /**
     * Starts answering requests. Each stream holds one thread, and there are more threads than
     * allowed listeners, so an open stream does not hold up other requests.
     */
    public synchronized void start() throws IOException {
        executor = Executors.newFixedThreadPool(MAX_LISTENERS + 4, runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        synchronized (listeners) {
            peakListeners = 0;
        }
        server.start();
    }

    /** Ends open streams, stops listening and ends the threads. */
    public synchronized void stop() {
        synchronized (listeners) {
            for (HttpExchange exchange : listeners) {
                exchange.close();
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/audio/")) {
                sendAudio(exchange, path.substring("/audio/".length()));
            } else if (path.equals("/playlist.m3u")) {
                sendText(exchange, "audio/x-mpegurl", playlistM3u());
            } else if (path.equals("/playlist.pls")) {
                sendText(exchange, "audio/x-scpls", playlistPls());
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                sendText(exchange, "text/html", statusPage());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** The audio files in the folder, by name. */
    private List<File> audioFiles() {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && CONTENT_TYPES.containsKey(extension(file))) {
                    files.add(file);
                }
            }
        }
        files.sort(Comparator.comparing(File::getName));
        return files;
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    /** The file the stream loops: the first WAV file, or null. */
    private File streamFile() {
        for (File file : audioFiles()) {
            if (extension(file).equals("wav")) {
                return file;
            }
        }
        return null;
    }

    /** Playlist URLs: each audio file, then the stream if there is one. */
    private List<String> entries() {
        List<String> urls = new ArrayList<>();
        for (File file : audioFiles()) {
            urls.add(baseUrl() + "/audio/" + file.getName());
        }
        if (streamFile() != null) {
            urls.add(baseUrl() + "/stream");
        }
        return urls;
    }

    /** An entry's title: the last part of its URL without the extension. */
    private static String title(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private String playlistM3u() {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String url : entries()) {
            m3u.append("#EXTINF:-1,").append(title(url)).append('\n').append(url).append('\n');
        }
        return m3u.toString();
    }

    private String playlistPls() {
        List<String> urls = entries();
        StringBuilder pls = new StringBuilder("[playlist]\n");
        for (int i = 0; i < urls.size(); i++) {
            pls.append("File").append(i + 1).append('=').append(urls.get(i)).append('\n');
            pls.append("Title").append(i + 1).append('=').append(title(urls.get(i))).append('\n');
        }
        return pls.append("NumberOfEntries=").append(urls.size()).append("\nVersion=2\n").toString();
    }

    private void sendAudio(HttpExchange exchange, String name) throws IOException {
        for (File file : audioFiles()) {
            if (file.getName().equals(name)) {
                exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPES.get(extension(file)));
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    private static void sendText(HttpExchange exchange, String contentType, String text)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Sends the stream file's header, then its samples over and over at their own pace, until the
     * listener leaves or the server stops.
     */
    private void stream(HttpExchange exchange) throws IOException {
        File file = streamFile();
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.add(exchange);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            Wav wav = new Wav(file);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav.streamHeader());
            int chunk = wav.byteRate / 10; // a tenth of a second
            int pos = 0;
            while (true) {
                int length = Math.min(chunk, wav.dataLength - pos);
                out.write(wav.bytes, wav.dataOffset + pos, length);
                out.flush();
                Thread.sleep(length * 1000L / wav.byteRate);
                pos = (pos + length) % wav.dataLength;
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped
        } finally {
            synchronized (listeners) {
                listeners.remove(exchange);
            }
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    private String statusPage() throws IOException {
        File file = streamFile();
        int bitrate = file == null ? 0 : new Wav(file).byteRate * 8 / 1000;
        int current;
        int peak;
        Set<InetAddress> addresses = new HashSet<>();
        synchronized (listeners) {
            current = listeners.size();
            peak = peakListeners;
            for (HttpExchange exchange : listeners) {
                addresses.add(exchange.getRemoteAddress().getAddress());
            }
        }
        return "<html><body>" + current + "," + (file == null ? 0 : 1) + "," + peak + ","
                + MAX_LISTENERS + "," + addresses.size() + "," + bitrate + ","
                + (file == null ? "" : file.getName()) + "</body></html>";
    }

    /** A WAV file's bytes with its byte rate and where its samples are. */
    private static final class Wav {
        final byte[] bytes;
        int byteRate;
        int dataOffset;
        int dataLength;

        Wav(File file) throws IOException {
            bytes = Files.readAllBytes(file.toPath());
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int pos = 12; // after "RIFF", size, "WAVE"
            while (pos + 8 <= bytes.length) {
                String id = new String(bytes, pos, 4, StandardCharsets.US_ASCII);
                int size = buffer.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    byteRate = buffer.getInt(pos + 16);
                } else if (id.equals("data")) {
                    dataOffset = pos + 8;
                    dataLength = Math.min(size, bytes.length - dataOffset);
                    break;
                }
                pos += 8 + size + (size & 1);
            }
        }

        /** The header up to the samples, with the RIFF and data sizes unknown (0xFFFFFFFF). */
        byte[] streamHeader() {
            byte[] header = Arrays.copyOf(bytes, dataOffset);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(4, -1);
            buffer.putInt(dataOffset - 4, -1);
            return header;
        }
    }
}
