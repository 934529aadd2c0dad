/*
 * PC program stand-in: a command-line client for the pad. It listens on the events port, connects
 * to the pad's port at the address given (127.0.0.1 by default), sends each line of standard input
 * as one command and prints the answer, and prints each event on a line of its own.
 * For 1, 15 and 23 the last word is a file's path: the file goes deflated through the pad's block
 * handshake, and the command goes out with the compressed size in slot 1 ("1 x y w h file" is sent
 * as "1 size x y w h"). For "10 16" the picture comes back through the handshake, is inflated and
 * written to pad-N.png, whose path is printed.
 * Usage: java stubs/pc.java [pad address]
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class pc implements Closeable {

    public static final int PAD_PORT = 9900;
    public static final int EVENTS_PORT = 9901;

    public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final ServerSocket eventsServer;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private int pictures = 0;

    public pc(String address) throws IOException {
        eventsServer = new ServerSocket(EVENTS_PORT);
        Thread eventsReader = new Thread(() -> {
            try (Socket events = eventsServer.accept();
                 BufferedReader lines = new BufferedReader(new InputStreamReader(events.getInputStream(), StandardCharsets.UTF_16LE))) {
                for (String line; null != (line = lines.readLine()); ) {
                    this.events.put(line);
                }
            } catch (Exception e) {
                // closed
            }
        });
        eventsReader.setDaemon(true);
        eventsReader.start();
        try {
            socket = new Socket(address, PAD_PORT);
        } catch (IOException e) {
            eventsServer.close();
            throw e;
        }
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    // sends one command and gives back the pad's answer
    public String send(String command) throws Exception {
        String[] words = command.trim().split(" ");
        if (words.length > 1 && ("1".equals(words[0]) || "15".equals(words[0]) || "23".equals(words[0]))) {
            byte[] file = deflate(Files.readAllBytes(Paths.get(words[words.length - 1])));
            StringBuilder sent = new StringBuilder(words[0]).append(' ').append(file.length);
            for (int k = 1; k < words.length - 1; k++) {
                sent.append(' ').append(words[k]);
            }
            write(sent.toString());
            String answer = answer();
            if (!answer.startsWith("send ")) {
                return answer;
            }
            int blockSize = Integer.parseInt(answer.substring(answer.lastIndexOf(' ') + 1));
            write("ok");
            in.readFully(new byte[10]);                                 // Begin
            for (int sentBytes = 0; sentBytes < file.length; ) {
                int n = Math.min(blockSize, file.length - sentBytes);
                write(String.format("%06d", n));
                in.readFully(new byte[6]);                              // ok
                out.write(file, sentBytes, n);
                in.readFully(new byte[6]);                              // ok
                sentBytes += n;
            }
            return answer();
        }
        write(command);
        if (words.length > 1 && "10".equals(words[0]) && "16".equals(words[1])) {
            String answer = answer();
            if (!answer.startsWith("recieve ")) {
                return answer;
            }
            String[] header = answer.split(" ");
            int total = Integer.parseInt(header[1]);
            int blockSize = Integer.parseInt(header[header.length - 1]);
            byte[] picture = new byte[total];
            write("ok");
            for (int got = 0; got < total; got += blockSize) {
                in.readFully(picture, got, Math.min(blockSize, total - got));
                write("ok");
            }
            write("ok");
            Path saved = Paths.get("pad-" + (++pictures) + ".png");
            Files.write(saved, inflate(picture));
            return "picture saved to " + saved.toAbsolutePath();
        }
        return answer();
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_16LE));
    }

    private String answer() throws IOException {
        byte[] buffer = new byte[65536];
        int n = in.read(buffer);
        return n < 0 ? "(the pad closed the connection)" : new String(buffer, 0, n, StandardCharsets.UTF_16LE);
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) {
            result.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return result.toByteArray();
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (0 == n && inflater.needsInput()) {
                throw new IOException("the picture is cut short");
            }
            result.write(buffer, 0, n);
        }
        inflater.end();
        return result.toByteArray();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        eventsServer.close();
    }

    public static void main(String[] args) throws Exception {
        try (pc client = new pc(args.length > 0 ? args[0] : "127.0.0.1")) {
            Thread printer = new Thread(() -> {
                try {
                    while (true) {
                        System.out.println("event: " + client.events.take());
                    }
                } catch (InterruptedException e) {
                    // done
                }
            });
            printer.setDaemon(true);
            printer.start();
            BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
            for (String line; null != (line = commands.readLine()); ) {
                if (!line.trim().isEmpty()) {
                    System.out.println(client.send(line));
                }
            }
            Thread.sleep(500);
        }
    }
}
