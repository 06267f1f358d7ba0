/*
 * Stand-in for the browser's server, which can't be had here. It serves the pages of a folder on
 * localhost, zlib-compressed, in the protocol that ProtocolSession reads: a tokenized page for a
 * request whose flag 37 is 1, the page's raw bytes for any other, a redirect for a folder.
 *
 * Start: java stubs/PageServer.java PORT FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageServer implements HttpHandler {

    private final File folder;

    public PageServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server =
            HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new PageServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://localhost:" + args[0] + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(exchange.getRequestBody(), body);
        Map<String, String> slots = new TreeMap<String, String>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            if (name.startsWith("Slot-") || name.startsWith("Flag-")) {
                slots.put(name, exchange.getRequestHeaders().getFirst(name));
            }
        }
        System.out.println(exchange.getRequestURI() + " body=" + body + " " + slots);

        File file = new File(folder, path);
        if (file.isDirectory()) {
            String location = "http://" + exchange.getRequestHeaders().getFirst("Host") + path
                + (path.endsWith("/") ? "" : "/") + "index.xml";
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        boolean tokenized = "1".equals(slots.get("Flag-37"));
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        int status = 200;
        String message = "OK";
        try {
            if (tokenized) {
                tokenize(file, new DataOutputStream(page));
            } else {
                page.write(Files.readAllBytes(file.toPath()));
            }
        } catch (Exception e) {
            boolean missing = !file.isFile();
            status = missing ? 404 : 500;
            message = missing ? "Not found: " + path : "Bad page " + path + ": " + e.getMessage();
            page.reset();
            if (tokenized) {
                page.write(6);
                new DataOutputStream(page).writeUTF(message);
            }
        }

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(answer));
        out.writeByte(1);
        out.writeShort(status);
        out.writeUTF("");
        out.writeUTF(message);
        out.writeShort(1);
        out.writeUTF("Content-Length");
        out.writeUTF(String.valueOf(page.size()));
        if (!tokenized) {
            out.writeByte(0);
        }
        page.writeTo(out);
        out.close();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, answer.size());
        answer.writeTo(exchange.getResponseBody());
        exchange.close();
    }

    /** Start element 2 (name, attribute pairs), text 3, end element 4, then 5. */
    static void tokenize(File file, final DataOutputStream out) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
            StringBuilder text = new StringBuilder();

            public void startElement(String uri, String local, String name, Attributes attributes)
                throws SAXException {
                flushText();
                Object[] values = new Object[2 + 2 * attributes.getLength()];
                values[0] = name;
                values[1] = attributes.getLength();
                for (int i = 0; i < attributes.getLength(); i++) {
                    values[2 + 2 * i] = attributes.getQName(i);
                    values[3 + 2 * i] = attributes.getValue(i);
                }
                token(2, values);
            }

            public void characters(char[] chars, int start, int length) {
                text.append(chars, start, length);
            }

            public void endElement(String uri, String local, String name) throws SAXException {
                flushText();
                token(4);
            }

            void flushText() throws SAXException {
                String item = text.toString().trim();
                text.setLength(0);
                if (item.length() > 0) {
                    token(3, item);
                }
            }

            /** Writes a token's type, then its values: a string, or a count as a short. */
            void token(int type, Object... values) throws SAXException {
                try {
                    out.writeByte(type);
                    for (Object value : values) {
                        if (value instanceof Integer) {
                            out.writeShort((Integer) value);
                        } else {
                            out.writeUTF((String) value);
                        }
                    }
                } catch (IOException e) {
                    throw new SAXException(e);
                }
            }
        });
        out.writeByte(5);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
    }
}
