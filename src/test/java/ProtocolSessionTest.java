/*
 * Drives ProtocolSession.onResponse directly with hand-built response bytes and checks the events
 * handed to the root engine, rendered as text by events(). Each test gets a fresh root engine from
 * rootEngine; response() writes the common prefix, and what follows the header is read as tokens
 * when the session is built with six arguments, and delivered as raw chunks with five. After each
 * delivery the monitor must have no holder, so no path leaves it locked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class ProtocolSessionTest {

    static Engine engine;

    /** Builds the engines as Browser.startApp does: blank first, then the root engine. */
    static Engine rootEngine() {
        // Engine.blank is built only once, because the object table is static and keeps growing
        // across tests; it must exist before the root engine.
        if (Engine.blank == null) {
            Engine.blank = new Engine(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        return new Engine(Engine.rootType, 0, 0, 0);
    }

    /** The events the engine got, each as its status and its values, strings and lists read. */
    static String events(Engine engine) {
        StringBuffer all = new StringBuffer();
        for (int e = 0; e < engine.events.size(); e++) {
            int[] event = (int[]) engine.events.elementAt(e);
            all.append(e == 0 ? "" : ", ").append(event[0]);
            for (int i = 1; i < event.length; i++) {
                // A header's first value is its status; any other non-zero value is a reference.
                boolean plain = event[i] == 0 || i == 1 && (event[0] == 5 || event[0] == 21);
                // Any other value indexes Engine.objects: a string, a byte copy or a list of
                // string references.
                Object value = plain ? null : Engine.objects.elementAt(event[i]);
                all.append(' ');
                if (value instanceof int[]) {
                    int[] list = (int[]) value;
                    for (int j = 0; j < list.length; j++) {
                        // List elements are string references, read back through the buffer
                        // writer.
                        all.append(j == 0 ? "[" : " ").append(Engine.buffer.readString(list[j]));
                    }
                    all.append(']');
                } else if (value instanceof byte[]) {
                    // Raw chunks are stored as byte copies and printed with the platform charset.
                    all.append(new String((byte[]) value));
                } else {
                    // Plain values print as numbers, zero included, which is why each error event
                    // ends in 0.
                    all.append(plain ? String.valueOf(event[i]) : value);
                }
            }
        }
        return all.toString();
    }

    /** The version byte, then a header of status 200, message OK and the pair k: v. */
    static DataOutputStream response(ByteArrayOutputStream bytes) throws IOException {
        // Each writeUTF puts a two-byte length before the string; the empty string between status
        // and message shows up in none of the expected events.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(200);
        out.writeUTF("");
        out.writeUTF("OK");
        out.writeShort(1);
        out.writeUTF("k");
        out.writeUTF("v");
        return out;
    }

    static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    ProtocolSession tokenized() {
        return new ProtocolSession("http://localhost/", engine.index, 0, null, false, null);
    }

    @Before
    public void setUp() {
        engine = rootEngine();
    }

    @Test
    public void tokenizedResponseReachesTheEngineInOrder() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = response(bytes);
        // Going by the expected events, byte 2 is followed by a name and attribute pairs, 3 by
        // text, while 4 and 5 take no operand.
        out.writeByte(2);
        out.writeUTF("p");
        out.writeShort(1);
        out.writeUTF("class");
        out.writeUTF("intro");
        out.writeByte(3);
        out.writeUTF("Hello");
        out.writeByte(4);
        out.writeByte(5);
        tokenized().onResponse(in(bytes));
        assertEquals("21 200 OK [k v], 23 p [class intro], 24 Hello, 25 p, 26", events(engine));
        // No holder means the session left the monitor after its last event.
        assertNull(Engine.monitor.holder);
    }

    @Test
    public void rawResponseDeliversChunks() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = response(bytes);
        out.writeByte(0);
        out.writeBytes("raw bytes");
        // The five-argument constructor takes the raw path: the rest of the body arrives as one
        // chunk event, then the end event.
        new ProtocolSession("http://localhost/", engine.index, 0, null, false).onResponse(in(bytes));
        assertEquals("5 200 OK [k v], 6 raw bytes, 7", events(engine));
    }

    @Test
    public void errorPaths() throws IOException {
        // A first byte of 2 instead of 1 is refused before any header event.
        tokenized().onResponse(in(new ByteArrayOutputStream() { { write(2); } }));
        assertEquals("27 Unsupported encoding 0", events(engine));

        // Token 6 reports the message read after it, 9 becomes a protocol error, and a close with
        // no open element empties a stack; each follows the header event.
        int[] tokens = {6, 9, 4};
        String[] expected = {"27 Gone 0", "27 Protocol error (9) 0",
                             "27 java.util.EmptyStackException 0"};
        for (int t = 0; t < tokens.length; t++) {
            // Events pile up on the shared engine, so each case starts with none.
            engine.events.removeAllElements();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = response(bytes);
            out.writeByte(tokens[t]);
            out.writeUTF("Gone");
            // Through execute, as a request thread runs, so a thrown token reaches onError.
            new ProtocolSession("http://localhost/", engine.index, 0, null, false, null) {
                public void performRequest() throws IOException {
                    onResponse(in(bytes));
                }
            }.execute();
            assertEquals("21 200 OK [k v], " + expected[t], events(engine));
            assertNull(Engine.monitor.holder);
        }

        engine.events.removeAllElements();
        // A cancelled session drops even a complete response and still leaves the monitor free.
        ProtocolSession cancelled = tokenized();
        cancelled.cancel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        response(bytes).writeByte(5);
        cancelled.onResponse(in(bytes));
        assertEquals("", events(engine));
        assertNull(Engine.monitor.holder);
    }
}
