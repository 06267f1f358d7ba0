/*
 * Runs one request in one of two modes fixed by the constructor. When mode is -1, the response
 * after a version byte of 1 is a stream of typed tokens; otherwise the same header is followed by
 * a raw body read in 10240-byte chunks. Each decoded item is written to Engine.output and reported
 * through setStatus, with codes 21 to 27 in token mode and 5 to 8 in raw mode. Each path here that
 * writes output first enters Engine.monitor and checks cancelled, exiting the monitor and
 * returning if the session was cancelled.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * RequestThread subclass implementing the protocol session.
 * Sessions created with the six-argument constructor read the tokenized
 * page stream; all others read the response body as raw data.
 */
public class ProtocolSession extends RequestThread {

    /** -1 for tokenized protocol sessions. */
    public int mode;

    // Constructor: 6 parameters (with charset)
    public ProtocolSession(String name, int handleIndex, int paramsIndex, String contentType, boolean persistent, String charset) {
        super(name, handleIndex, paramsIndex, contentType, persistent, 1);
        // Only this constructor sets mode to -1; the others leave it at 0, so they take the
        // raw-data branch of every mode check.
        mode = -1;
    }

    // Constructor: 5 parameters
    public ProtocolSession(String name, int handleIndex, int paramsIndex, String contentType, boolean persistent) {
        super(name, handleIndex, paramsIndex, contentType, persistent, 0);
    }

    // Constructor: 3 parameters
    public ProtocolSession(String name, int handleIndex, String body) {
        // No content type is passed, the persistent flag is always true, and mode stays 0.
        super(name, handleIndex, body, null, true, 0);
    }

    // Constructor: 1 parameter
    public ProtocolSession(String name) {
        super(name, 0, 1);
    }

    public void execute() {
        // Only raw-mode sessions close the connection after the base execute returns; token-mode
        // sessions do not close it here.
        if (mode != -1) {
            super.execute();
            if (connection != null) {
                connection.close();
            }
        } else {
            super.execute();
        }
    }

    // ──────────────────────────────────────────────
    // RequestThread method implementations
    // ──────────────────────────────────────────────

    public void onError(int code, String message) {
        // Both branches write the message, or a fixed fallback text when it is null, followed by
        // status value 0. They differ only in the final status code: 8 in raw mode and 27 in token
        // mode, the same code that token mode uses for an error token.
        if (mode != -1) {
            Engine.monitor.enter();
            if (cancelled) {
                Engine.monitor.exit();
                return;
            }
            Engine.output.writeValue(Engine.output.encodeString(message != null ? message : "Unspecified error"));
            Engine.output.writeStatus(0);
            setStatus(8);
        } else {
            Engine.monitor.enter();
            if (cancelled) {
                Engine.monitor.exit();
                return;
            }
            Engine.output.writeValue(Engine.output.encodeString(message != null ? message : "Unspecified error"));
            Engine.output.writeStatus(0);
            setStatus(27);
        }
    }

    /**
     * After the base class handles the response, the status is raised only if the session was not
     * cancelled meanwhile: 5 in raw mode, 21 in token mode.
     */
    public void sendResponse(int code, String message, Vector headers) {
        if (mode != -1) {
            super.sendResponse(code, message, headers);
            if (!cancelled) {
                setStatus(5);
            }
        } else {
            super.sendResponse(code, message, headers);
            if (!cancelled) {
                setStatus(21);
            }
        }
    }

    /**
     * Reads the rest of the stream in chunks and passes each chunk on
     * until the stream ends or the session is cancelled.
     */
    public void readRawData(DataInputStream in) throws IOException {
        // Used after the header has been consumed. Each loop pass reads at most 10240 bytes and
        // sets status 6 per chunk, then status 7 at the end.
        byte[] buffer = new byte[10240];
        while (!cancelled) {
            int read;
            try {
                // An EOFException is treated like the -1 end-of-stream result, so both end the
                // loop the same way.
                read = in.read(buffer);
            } catch (EOFException e) {
                read = -1;
            }
            Engine.monitor.enter();
            if (cancelled) {
                Engine.monitor.exit();
                return;
            }
            // A count of 0 also counts as end of data, so status 7 is set and no empty chunk is
            // written.
            if (read <= 0) {
                setStatus(7);
                return;
            }
            // Only the bytes filled by this read are encoded, so leftover bytes from a longer
            // earlier chunk in the reused buffer are not sent.
            Engine.output.writeValue(Engine.output.encodeBytes(buffer, 0, read));
            setStatus(6);
        }
    }

    // ──────────────────────────────────────────────
    // InputStream wrapper
    // ──────────────────────────────────────────────

    public final InputStream wrapStream(InputStream base) {
        if (mode != -1) {
            return super.wrapStream(base);
        }
        // Token sessions read through ByteStream, while raw sessions keep the base wrapper.
        return new ByteStream(base);
    }

    // ──────────────────────────────────────────────
    // Protocol response processing
    // ──────────────────────────────────────────────

    /**
     * Processes the server response stream.
     * Only supports encoding version 1. In protocol mode it reads typed
     * tokens until token 5 or 6 arrives or the session is cancelled.
     */
    public final void onResponse(DataInputStream in) throws IOException {
        if (mode != -1) {
            // The first byte must be 1; any other value reports an error and reads nothing
            // further.
            if (in.readByte() != 1) {
                onError(0, "Unsupported encoding");
                return;
            }

            readResponse(in);
            if (cancelled) return;

            // One byte after the response header is read and discarded before the raw body starts.
            in.read();
            readRawData(in);
            return;
        }

        // Holds the names of open start elements, so an end token, which carries no name, can
        // write the matching name.
        Stack tagStack = new Stack();
        byte type;

        if (in.readByte() != 1) {
            onError(0, "Unsupported encoding");
            return;
        }

        readResponse(in);
        if (cancelled) return;

        do {
            String elementData = null;
            int count = 0;
            String[] attrNames = null;

            // Payloads are read before the monitor is entered, so blocking stream reads happen
            // without holding it.
            type = in.readByte();

            switch (type) {
                case 2: { // start element
                    elementData = in.readUTF();
                    // The short is doubled, so a value of 3 reads 6 strings; zero or a negative
                    // value leaves attrNames null.
                    if ((count = in.readShort() << 1) > 0) {
                        attrNames = new String[count];
                        for (int i = 0; i < count; i++) {
                            attrNames[i] = in.readUTF();
                        }
                    }
                    break;
                }
                case 3:   // text
                // Type 6 carries a message string like text does, but it ends the loop and reports
                // an error status.
                case 6: {
                    elementData = in.readUTF();
                    break;
                }
            }

            Engine.monitor.enter();
            if (cancelled) {
                Engine.monitor.exit();
                return;
            }

            switch (type) {
                case 1:
                    setStatus(22);
                    break;

                case 2: // Start element
                    tagStack.push(elementData);
                    Engine.output.writeValue(Engine.output.encodeString(elementData));
                    if (attrNames != null) {
                        Engine.output.writeCount(attrNames.length);
                        for (int j = 0; j < attrNames.length; j++) {
                            Engine.output.writeSymbol(attrNames[j]);
                        }
                        int attrFlags = Engine.getHeaderFlags();
                        // Written after the symbols; without attributes 0 is written instead, so a
                        // value always follows the element name.
                        Engine.output.writeValue(attrFlags);
                    } else {
                        Engine.output.writeValue(0);
                    }
                    setStatus(23);
                    break;

                case 3: // Text
                    Engine.output.writeValue(Engine.output.encodeString(elementData));
                    setStatus(24);
                    break;

                case 4: // End element
                    // Pops the most recent start name, so end tokens close elements in reverse
                    // order of opening.
                    String endTag = (String) tagStack.pop();
                    Engine.output.writeValue(Engine.output.encodeString(endTag));
                    setStatus(25);
                    break;

                case 5:
                    setStatus(26);
                    break;

                case 6:
                    Engine.output.writeValue(Engine.output.encodeString(elementData));
                    Engine.output.writeStatus(0);
                    setStatus(27);
                    break;

                default:
                    Engine.output.writeValue(Engine.output.encodeString("Protocol error (" + type + ")"));
                    Engine.output.writeStatus(0);
                    setStatus(27);
                    // Forcing type to 6 makes the loop condition stop after an unknown token.
                    type = 6;
                    break;
            }

        } while (!cancelled && type != 5 && type != 6);
    }

    // ──────────────────────────────────────────────
    // Header filling
    // ──────────────────────────────────────────────

    public final void buildRequest(Object[] headerSlots, int[] headerFlags) {
        // Raw sessions send only the base headers.
        if (mode != -1) {
            super.buildRequest(headerSlots, headerFlags);
            return;
        }

        super.buildRequest(headerSlots, headerFlags);
        // These slots are filled after the base call, so these values replace whatever the base
        // put in slots 3, 54, 34, 49, 57 and 41.
        headerSlots[3] = Engine.getSystemProperty("microedition.platform");
        headerSlots[54] = "Opera Mini/6.1.25761/hifi/nhorizon61b1/" + Engine.getBuildId();
        // "midlet".charAt(0) is 'm', which is 109, so flags 74 and 75 both get 109.
        headerFlags[74] = 109;
        headerFlags[75] = "midlet".charAt(0);
        headerSlots[34] = "nhorizon61b1";
        headerSlots[49] = Engine.getDeviceId();
        headerSlots[57] = Engine.getPlatformInfo();
        headerSlots[41] = Engine.deviceType;
    }
}
