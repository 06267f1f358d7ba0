/*
 * Runs whole requests over HTTP against a local PageServer serving stubs/pages, started once for
 * the class on a free port and stopped after. load starts a ProtocolSession on its own thread,
 * joins it and renders the root engine's events with ProtocolSessionTest.events, so each test sees
 * the events in the order the request thread handed them. Other tests cover the redirect limit, a
 * refused connection, ByteStream's inflater on data from java.util.zip's Deflater, and buffered
 * reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class TransferTest {

    static final File PAGES = new File("stubs/pages");

    static HttpServer server;

    static String site;

    @BeforeClass
    public static void startServer() throws IOException {
        server = PageServer.start(0, PAGES);
        site = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Runs the request as the program does, on its own thread, and waits for its last event. */
    static String load(Engine engine, RequestThread request) throws InterruptedException {
        request.start();
        // join gives up after ten seconds even if the request hangs, and the events handed over so
        // far are compared.
        request.join(10000);
        return ProtocolSessionTest.events(engine);
    }

    static String page(String name) throws IOException {
        // Read as UTF-8 to match the raw download's text.
        return new String(Files.readAllBytes(new File(PAGES, name).toPath()), "UTF-8");
    }

    @Test
    public void tokenizedPageLoad() throws Exception {
        Engine engine = ProtocolSessionTest.rootEngine();
        String events = load(engine, new ProtocolSession(site + "/index.xml", engine.index, 0, null,
                                                          false, null));
        // Header pairs come from the server, here only Content-Length; an element without
        // attributes shows 0 where its list would be.
        assertEquals("21 200 OK [Content-Length 136], 23 page [title Start], 23 h1 0, 24 Welcome, "
                     + "25 h1, 23 p [class intro], 24 This page comes from the stand-in server., "
                     + "25 p, 23 a [href /docs/], 24 Docs, 25 a, 25 page, 26", events);
    }

    @Test
    public void rawDownload() throws Exception {
        Engine engine = ProtocolSessionTest.rootEngine();
        String page = page("index.xml");
        String events = load(engine, new ProtocolSession(site + "/index.xml", engine.index, 0,
                                                         null, false));
        // The whole file arrives as one chunk; Content-Length equals page.length() only while the
        // page is single-byte text.
        assertEquals("5 200 OK [Content-Length " + page.length() + "], 6 " + page + ", 7", events);
    }

    @Test
    public void paramsAndSlotsReachTheServer() throws Exception {
        Engine engine = ProtocolSessionTest.rootEngine();
        // The list alternates names and values; the fifth entry has no partner, and only q:news
        // and lang:en reach the request body.
        Engine.buffer.beginList(5);
        String[] entries = {"q", "news", "lang", "en", "odd"};
        for (int i = 0; i < entries.length; i++) {
            Engine.buffer.addString(entries[i]);
        }
        int params = Engine.endList();
        // PageServer logs each request to System.out, so the output is captured and restored even
        // if the load throws.
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            load(engine, new ProtocolSession(site + "/index.xml", engine.index, params,
                                             "text/plain", true));
        } finally {
            System.setOut(console);
        }
        String line = log.toString();
        assertTrue(line, line.startsWith("/index.xml body=q:news\nlang:en {"));
        // Slot 42 carries the content type passed in and slot 53 the site address, each sent as a
        // header by dispatch.
        assertTrue(line, line.contains("Flag-29=3, Flag-65=1, Slot-42=text/plain, Slot-53=" + site));
    }

    @Test
    public void redirectsFollowedUpToThree() throws Exception {
        Engine engine = ProtocolSessionTest.rootEngine();
        String events = load(engine, new ProtocolSession(site + "/docs", engine.index, 0, null,
                                                          false, null));
        // Only the tail is checked: /docs redirects, and the loaded page ends with three items.
        assertTrue(events, events.endsWith("24 First item, 25 item, 23 item 0, 24 Second item, "
                                           + "25 item, 23 item 0, 24 Third item, 25 item, 25 page, 26"));

        // Each folder redirects to its index, which is a folder again: the fourth is refused.
        File folder = Files.createTempDirectory("pages").toFile();
        new File(folder, "a/index.xml/index.xml/index.xml").mkdirs();
        HttpServer loop = PageServer.start(0, folder);
        try {
            engine = ProtocolSessionTest.rootEngine();
            events = load(engine, new ProtocolSession("http://localhost:" + loop.getAddress()
                          .getPort() + "/a", engine.index, 0, null, false, null));
            // When stream.acquire refuses the next redirect, dispatch fails the stream, and the
            // engine gets only an error event, no header.
            assertEquals("27 java.io.IOException 0", events);
        } finally {
            loop.stop(0);
        }
    }

    @Test
    public void failedConnectionIsAnError() throws Exception {
        // Closing the socket bound to port 0 leaves a port that nothing listens on.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        Engine engine = ProtocolSessionTest.rootEngine();
        String events = load(engine, new ProtocolSession("http://localhost:" + socket.getLocalPort()
                             + "/", engine.index, 0, null, false));
        // In raw mode the failed connection is reported with status 8 rather than 27.
        assertEquals("8 java.io.IOException 0", events);
    }

    static byte[] deflate(byte[] data, int level) throws IOException {
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(zlib, new Deflater(level));
        out.write(data);
        out.close();
        return zlib.toByteArray();
    }

    /** Inflates zlib data past its two header bytes, reading in chunks of 1000 bytes. */
    static byte[] inflate(byte[] zlib) throws IOException {
        // Set up as dispatch does: an inflater with its window allocated, fed past the two zlib
        // header bytes.
        ByteStream inflater = new ByteStream(0);
        inflater.allocateWindow(0);
        inflater.setInput(zlib, 2, zlib.length - 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1000];
        // A read of 0 ends the loop; limit 7 then marks the stream as finished, the same test that
        // isDone makes.
        for (int n; (n = inflater.read(chunk, 0, chunk.length)) > 0; ) {
            out.write(chunk, 0, n);
        }
        assertEquals(7, inflater.limit);
        return out.toByteArray();
    }

    @Test
    public void inflaterBlocks() throws IOException {
        byte[] text = "a short text, a short text".getBytes();
        byte[] block = new byte[1000];
        new Random(1).nextBytes(block);
        // 100 repeats of one block: matches reach back across the end of the 32768-byte window.
        byte[] repeated = new byte[100000];
        for (int i = 0; i < repeated.length; i++) {
            repeated[i] = block[i % block.length];
        }
        // Levels chosen so that level 0 gives a stored block, level 9 on short text a fixed-code
        // block, and level 9 on the repeated data a dynamic one.
        Object[][] cases = {{text, 0, 0}, {text, 9, 1}, {repeated, 9, 2}};
        for (int c = 0; c < cases.length; c++) {
            byte[] data = (byte[]) cases[c][0];
            byte[] zlib = deflate(data, (Integer) cases[c][1]);
            // The first deflate block header starts at zlib[2]: bit 0 is BFINAL and the next two
            // bits are the block type.
            assertEquals("block type", cases[c][2], (zlib[2] >> 1) & 3);
            assertArrayEquals(data, inflate(zlib));
        }

        // A final fixed block whose first code is length symbol 286, which doesn't exist.
        try {
            inflate(new byte[] {0x78, (byte) 0x9c, 0x1b, 0x03, 0, 0, 0, 0});
            // Reaching this line means the invalid symbol went through without an IOException.
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void bufferedReads() throws IOException {
        byte[] data = new byte[2000];
        data[0] = 7;
        // Going by the reads that follow, this constructor refills its buffer 1024 bytes at a
        // time.
        ByteStream in = new ByteStream(new ByteArrayInputStream(data));
        byte[] bytes = new byte[3000];
        assertEquals(7, in.read());
        // The rest of the first 1024 bytes, then one refill for the 976 left.
        assertEquals(1023, in.read(bytes, 0, bytes.length));
        assertEquals(976, in.read(bytes, 0, bytes.length));
        // A zero-length read returns 0 even at the end; a one-byte read past the data returns -1.
        assertEquals(0, in.read(bytes, 0, 0));
        assertEquals(-1, in.read(bytes, 0, 1));
        try {
            // Offset 2999 plus length 2 runs past the 3000-byte array, so the bounds check throws
            // before anything is read.
            in.read(bytes, 2999, 2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
