/*
 * Runs one network request on its own thread and hands the result to subclass callbacks. At
 * construction each instance registers itself in the engine's pending table under a fresh id. Then
 * run prepares the engine and calls execute, which performs the request, turns failures into
 * onError unless cancelled, frees the handle and unregisters. performRequest fills fixed-size
 * config and flag arrays through buildRequest, opens a stream and passes it, optionally wrapped,
 * to onResponse; readResponse decodes a standard reply and forwards it through sendResponse.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class RequestThread extends Thread {
    public String      name;
    public boolean     persistent;
    public String      body;
    public String      contentType;
    public Integer     requestId;
    public ByteStream  connection;
    public int         priority;
    public int         version;
    public int         handle;
    public int         mode;
    public boolean     cancelled;

    public RequestThread(String name, int handleIndex) {
        this.name = name;
        this.handle = Engine.allocHandle(handleIndex);
        this.requestId = new Integer(++nextId);
        // The matching removal happens at the end of execute.
        Engine.pending.put(this.requestId, this);
    }

    public RequestThread(String name, int handleIndex, String body, String contentType, boolean persistent, int priority) {
        this(name, handleIndex);
        this.body = body;
        this.contentType = contentType;
        this.persistent = persistent;
        this.priority = priority;
    }

    /**
     * Alternate constructor: packs the parameter pairs at the given index into newline-separated "key:value" lines.
     */
    public RequestThread(String name, int handleIndex, int paramsIndex, String contentType, boolean persistent, int priority) {
        // A paramsIndex of zero yields a null body, which buildRequest later turns into an empty
        // string.
        this(name, handleIndex, paramsIndex == 0 ? null : packParams(paramsIndex),
             contentType, persistent, priority);
    }

    /**
     * Alternate constructor that uses mode 1 instead of resolving the mode from the name.
     */
    public RequestThread(String name, int handleIndex, int unused) {
        this(name, 0, null, null, true, 0);
        this.mode = 1;
    }

    private static String packParams(int paramsIndex) {
        StringBuffer sb = new StringBuffer();
        int count = Engine.countParams(paramsIndex);
        Engine.buffer.load(paramsIndex);
        // Entries come as key/value pairs, so count is halved; with count 5 the loop runs twice
        // and the fifth entry is ignored.
        for (int i = 0; i < (count >> 1); i++) {
            if (sb.length() != 0) sb.append('\n');
            sb.append(Engine.buffer.readString(Engine.params[Engine.paramOffset + (i<<1)]));
            sb.append(':');
            sb.append(Engine.buffer.readString(Engine.params[Engine.paramOffset + (i<<1) + 1]));
        }
        return sb.toString();
    }

    public void run() {
        Engine.prepare();
        this.execute();
    }

    public final void setStatus(int status) {
        if (this.handle != 0) {
            Engine.session.setStatus(Engine.lookup(this.handle), status);
        }

    }

    public void cancel() {
        this.cancelled = true;
    }

    public void execute() {
        try {
            this.performRequest();
        } catch (Exception e) {
            // Failures after cancellation are swallowed. Otherwise the code is always 0, and the
            // message falls back to toString when getMessage is null.
            if (!this.cancelled) {
                String message;
                this.onError(0,
                             (message = e.getMessage()) != null
                             ? message : e.toString());
            }
        }

        // Runs after both success and a caught failure, releasing the handle and dropping the
        // registration made by the constructor.
        Engine.free(this.handle);
        Engine.pending.remove(this.requestId);
    }

    public final void release() {
        if (this.handle != 0) {
            Engine.session.release(Engine.lookup(this.handle));
        }

    }

    public abstract void onResponse(DataInputStream in) throws IOException;

    public abstract void onError(int code, String message);

    public void performRequest() throws IOException {
        Object[] config = new Object[99];
        int[] flags = new int[99];
        this.buildRequest(config, flags);
        // A nonzero mode, as set by the three-argument constructor, takes precedence over
        // resolving one from the name.
        this.connection = Engine.openStream(config, flags,
                this.mode != 0 ? this.mode : Engine.resolveMode(this.name, null));

        try {
            // Cancellation skips the response, but the finally block still closes the connection,
            // including when onResponse throws.
            if (!this.cancelled) {
                DataInputStream in = new DataInputStream(this.wrapStream(this.connection));
                this.onResponse(in);
            }
        } finally {
            this.connection.close();
        }

    }

    public void buildRequest(Object[] configOut, int[] flagsOut) {
        // Defaulting to an empty string keeps getBytes from failing and sends an empty body.
        if (this.body == null) {
            this.body = "";
        }

        configOut[64] = this.body.getBytes();
        flagsOut[65] = this.persistent ? 1 : 0;
        flagsOut[29] = this.contentType != null ? 3 : 1;
        configOut[42] = this.contentType;
        flagsOut[37] = this.priority;
        configOut[53] = this.name;
        flagsOut[93] = this.version;
        String value;
        // Tags are stored only when present, leaving their slots null otherwise, while both info
        // slots are always written.
        if ((value = Engine.deviceInfo.getPrimaryTag()) != null) {
            configOut[95] = value;
        }

        if ((value = Engine.deviceInfo.getSecondaryTag()) != null) {
            configOut[96] = value;
        }

        configOut[97] = Engine.deviceInfo.getPrimaryInfo();
        configOut[98] = Engine.deviceInfo.getSecondaryInfo();
    }

    // Hands the status, message and values to the engine unless the request was cancelled.
    public void sendResponse(int status, String message, Vector values) {
        if (this.handle == 0) {
            return;
        }
        Engine.session.beginCallback();
        // beginCallback has already run, so a cancelled request ends it with abortCallback instead
        // of building a response.
        if (this.cancelled) {
            Engine.session.abortCallback();
            return;
        }
        Engine.buffer.beginResponse(status);
        Engine.buffer.push(Engine.buffer.intern(message));
        // A null or empty list pushes 0 in place of a list.
        if (values != null && !values.isEmpty()) {
            Engine.buffer.beginList(values.size());
            Enumeration elements = values.elements();
            while (elements.hasMoreElements()) {
                Engine.buffer.addString((String) elements.nextElement());
            }
            Engine.buffer.push(Engine.endList());
            return;
        }
        Engine.buffer.push(0);
    }

    public InputStream wrapStream(InputStream in) {
        return in;
    }

    public final void readResponse(DataInputStream in) throws IOException {
        short status = in.readShort();
        // The string after the status is read and discarded.
        in.readUTF();
        String message = in.readUTF();
        // The count is doubled, so a header value of 3 makes the loop read 6 strings.
        int count = in.readShort() << 1;
        Vector values = new Vector(count);

        for (int i = 0; i < count; ++i) {
            values.addElement(in.readUTF());
        }

        this.sendResponse(status, message, values);
    }

    /**
     * Pre-incremented in the first constructor, so the first id is 1.
     */
    private static int nextId;
}
