import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The browser's core. One class plays several roles through its instances: engines in the object
 * table that get events, the monitor and writers that build those events, transfers and readers
 * that carry a request and its answer, and the resource index.
 */
public class Engine {

    /** The first engine built, object 0. Requests made with index 0 report to it; it drops them. */
    public static Engine blank;

    public static int rootType = 1;

    /** Running requests by id. */
    public static Hashtable pending = new Hashtable();

    /** The list that load() made current: its elements stand in params from paramOffset on. */
    public static int[] params;

    public static int paramOffset;

    /** The monitor, and the writers of event values and records: one object under its roles. */
    public static Engine monitor = new Engine(0, 0);

    public static Engine session = monitor;

    public static Engine output = monitor;

    public static Engine buffer = monitor;

    public static Engine protocol = monitor;

    public static Engine deviceInfo = new MemoryManager();

    /** Free memory as MemoryManager estimated it. */
    public static long freeBytes;

    public static String deviceType = getSystemProperty("microedition.configuration");

    /** Every object that a reference names: engines, strings, copies of bytes and lists. */
    static Vector objects = new Vector();

    private static Hashtable handles = new Hashtable();

    private static int nextHandle;

    /** Values of the event being written by the thread that holds the monitor. */
    private static Vector values = new Vector();

    private static int[] list;

    private static int listSize;

    private static byte[] resources;

    private static Engine entries;

    public int type;

    /** This engine's place in the object table. */
    public int index;

    /** Events handed to this engine, each its status followed by its values. */
    public Vector events;

    /** The thread that holds the monitor. */
    Thread holder;

    // A transfer: what its WorkerThread dispatches.
    private Engine handler;

    private ByteStream stream;

    private String url;

    private boolean timeout;

    // A reader: the connection behind a transfer's stream, inflated into it.
    public Engine parent;

    public boolean ready;

    private HttpConnection connection;

    private InputStream input;

    private ByteStream inflater;

    private byte[] chunk;

    // The resource index.
    private int[] offsets;

    private int[] lengths;

    /** An engine of the given type, stored in the object table. */
    public Engine(int type, int a, int b, int c) {
        this.type = type;
        events = new Vector();
        index = store(this);
    }

    public Engine(int type, int a, int b, int c, int d, int e, int f, int g, int h, int i, int j,
                  int k, int l, int m, int n) {
        this(type, a, b, c);
    }

    /** A helper outside the object table. */
    public Engine(int a, int b) {
    }

    // ──────────────────────────────────────────────
    // Objects, handles and values
    // ──────────────────────────────────────────────

    private static synchronized int store(Object object) {
        objects.addElement(object);
        return objects.size() - 1;
    }

    public static synchronized int allocHandle(int index) {
        handles.put(new Integer(++nextHandle), objects.elementAt(index));
        return nextHandle;
    }

    public static Engine lookup(int handle) {
        return (Engine) handles.get(new Integer(handle));
    }

    public static void free(int handle) {
        handles.remove(new Integer(handle));
    }

    public static int countParams(int index) {
        return ((int[]) objects.elementAt(index)).length;
    }

    public void load(int index) {
        params = (int[]) objects.elementAt(index);
        paramOffset = 0;
    }

    public String readString(int reference) {
        return (String) objects.elementAt(reference);
    }

    public int intern(String string) {
        return store(string);
    }

    public int encodeString(String string) {
        return intern(string);
    }

    public int encodeBytes(byte[] bytes, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        return store(copy);
    }

    public void push(int value) {
        values.addElement(new Integer(value));
    }

    public void writeValue(int value) {
        push(value);
    }

    public void writeStatus(int status) {
        push(status);
    }

    public void beginResponse(int status) {
        push(status);
    }

    public void beginList(int count) {
        list = new int[count];
        listSize = 0;
    }

    public void writeCount(int count) {
        beginList(count);
    }

    public void addString(String string) {
        list[listSize++] = intern(string);
    }

    public void writeSymbol(String string) {
        addString(string);
    }

    public static int endList() {
        return store(list);
    }

    public static int getHeaderFlags() {
        return endList();
    }

    /** Waits until no other thread holds the monitor; the thread that holds it passes. */
    public synchronized void enter() {
        Thread current = Thread.currentThread();
        while (holder != null && holder != current) {
            waitLock(this, 0);
        }
        holder = current;
    }

    public synchronized void exit() {
        holder = null;
        notifyAll();
    }

    public void beginCallback() {
        monitor.enter();
    }

    public void abortCallback() {
        values.removeAllElements();
        monitor.exit();
    }

    /** Hands the values written with the status to the target as one event, and leaves. */
    public void setStatus(Engine target, int status) {
        int[] event = new int[values.size() + 1];
        event[0] = status;
        for (int i = 1; i < event.length; i++) {
            event[i] = ((Integer) values.elementAt(i - 1)).intValue();
        }
        values.removeAllElements();
        if (target != blank) {
            synchronized (target) {
                target.events.addElement(event);
                target.notifyAll();
            }
        }
        monitor.exit();
    }

    /** The target gives the request up, with the events it has not taken yet. */
    public void release(Engine target) {
        target.events.removeAllElements();
    }

    /** Waits for the next event handed to this engine. */
    public synchronized int[] nextEvent() {
        while (events.isEmpty()) {
            waitLock(this, 0);
        }
        int[] event = (int[]) events.elementAt(0);
        events.removeElementAt(0);
        return event;
    }

    // ──────────────────────────────────────────────
    // Transfer
    // ──────────────────────────────────────────────

    /** Starts the transfer that the slots describe; its answer is read from the stream returned. */
    public static ByteStream openStream(Object[] config, int[] flags, int mode) {
        ByteStream stream = new ByteStream(config, flags, mode);
        Engine transfer = new Engine(0, 0);
        transfer.handler = new Engine(0, 0);
        transfer.handler.parent = transfer;
        transfer.stream = stream;
        transfer.url = (String) config[53];
        transfer.timeout = true;
        new WorkerThread(transfer).start();
        return stream;
    }

    public static Engine getHandler(Engine transfer) {
        return transfer.handler;
    }

    public static ByteStream getSession(Engine transfer) {
        return transfer.stream;
    }

    public static String getUrl(Engine transfer) {
        return transfer.url;
    }

    public static boolean getTimeout(Engine transfer) {
        return transfer.timeout;
    }

    /**
     * Sends the request: each filled slot and flag as a header, slot 64 as the body. A redirect is
     * followed while the stream acquires its location. Then this engine reads the answer.
     */
    public void dispatch(ByteStream stream, String url, boolean timeouts) {
        try {
            HttpConnection http;
            for (;;) {
                http = (HttpConnection) Connector.open(url, Connector.READ_WRITE, timeouts);
                http.setRequestMethod(HttpConnection.POST);
                for (int i = 0; i < stream.flags.length; i++) {
                    if (i != 64 && stream.slots[i] != null) {
                        http.setRequestProperty("Slot-" + i, stream.slots[i].toString());
                    }
                    if (stream.flags[i] != 0) {
                        http.setRequestProperty("Flag-" + i, String.valueOf(stream.flags[i]));
                    }
                }
                OutputStream out = http.openOutputStream();
                out.write((byte[]) stream.slots[64]);
                out.close();
                String location = http.getHeaderField("Location");
                if (http.getResponseCode() / 100 != 3 || location == null) {
                    break;
                }
                http.close();
                if (!stream.acquire(location)) {
                    throw new IOException("Too many redirects");
                }
                url = location;
            }
            connection = http;
            input = http.openInputStream();
            // The body is zlib data: two header bytes, then what the inflater reads.
            skipFully(input, 2);
            chunk = new byte[1024];
            inflater = new ByteStream(0);
            inflater.allocateWindow(0);
            inflater.attach(this, 0);
            stream.attach(this, 0);
            ready = true;
            notifyLock(stream);
        } catch (Exception e) {
            stream.fail(0);
        }
    }

    /** Answers the stream's posted read with inflated bytes, or -1 at the end. */
    public void poll(ByteStream stream) throws IOException {
        int count;
        while ((count = inflater.read(stream.codeLengths, stream.bufPos, stream.status)) == 0
               && !isDone()) {
            fill(true);
        }
        stream.notifyStatus(count > 0 ? count : -1);
    }

    /** Passes the next chunk of the connection's input to the inflater; reads here always block. */
    public void fill(boolean block) throws IOException {
        int count = input.read(chunk);
        if (count < 0) {
            throw new EOFException();
        }
        inflater.setInput(chunk, 0, count);
    }

    public boolean isDone() {
        return inflater.limit == 7;
    }

    public static void close(ByteStream stream, boolean flag) {
        Engine reader = stream.engine;
        if (reader != null && reader.connection != null) {
            try {
                reader.input.close();
                reader.connection.close();
            } catch (IOException e) {
                // Nothing is left to close.
            }
            reader.connection = null;
        }
    }

    public static void notifyLock(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void waitLock(Object lock, int millis) {
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
                // Woken early: the caller checks again.
            }
        }
    }

    /** The transport that the URL's scheme needs: 1 for http. */
    public static int resolveMode(String url, String base) {
        return url.startsWith("http") ? 1 : 0;
    }

    /** Request threads run below the user interface. */
    public static void prepare() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public static String getBuildId() {
        return Browser.instance == null ? null : Browser.instance.getAppProperty("MIDlet-Version");
    }

    public static String getDeviceId() {
        return getSystemProperty("microedition.deviceid");
    }

    public static String getPlatformInfo() {
        return getSystemProperty("microedition.profiles");
    }

    public String getPrimaryTag() {
        return MemoryManager.primaryName;
    }

    public String getSecondaryTag() {
        return MemoryManager.secondaryName;
    }

    public Object getPrimaryInfo() {
        return MemoryManager.primaryIndex < 0 ? null : new Integer(MemoryManager.primaryIndex);
    }

    public Object getSecondaryInfo() {
        return MemoryManager.secondaryIndex < 0 ? null : new Integer(MemoryManager.secondaryIndex);
    }

    // ──────────────────────────────────────────────
    // Start
    // ──────────────────────────────────────────────

    public void start() {
        new WorkerThread(this, type).start();
    }

    /** The root engine's work: loads the start page and shows its text, or the error's message. */
    public static void process(Engine engine) {
        Form page = new Form("Browser");
        Browser.display.setCurrent(page);
        new ProtocolSession(Browser.instance.getAppProperty("Start-Page"), engine.index, 0, null,
                            false, null).start();
        for (;;) {
            int[] event = engine.nextEvent();
            if (event[0] == 24 || event[0] == 27) {
                page.append(buffer.readString(event[1]));
            }
            // The end of the document or an error ends the load.
            if (event[0] >= 26) {
                return;
            }
        }
    }

    // ──────────────────────────────────────────────
    // Records and resources
    // ──────────────────────────────────────────────

    public static String describe(int mode) {
        return "records" + mode;
    }

    /** Eight hex digits from mode and tag. */
    public static String computeHash(int mode, String tag) {
        long hash = (tag.hashCode() * 31L + mode) & 0xffffffffL;
        return Long.toString(hash | 0x100000000L, 16).substring(1);
    }

    /** Saves one record, the key and then the data, in the named record store. */
    public void send(String store, String key, byte[] data, int offset, int length)
        throws IOException {
        ByteBuffer record = new ByteBuffer();
        DataOutputStream out = new DataOutputStream(record);
        out.writeUTF(key);
        out.write(data, offset, length);
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            try {
                records.addRecord(record.toArray(), 0, record.size());
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    /** The resource file, read once. */
    public static synchronized byte[] resourceData() throws IOException {
        if (resources == null) {
            InputStream in = Engine.class.getResourceAsStream("/resources.bin");
            ByteBuffer data = new ByteBuffer();
            int read;
            while ((read = in.read()) >= 0) {
                data.write(read);
            }
            in.close();
            resources = data.toArray();
        }
        return resources;
    }

    /**
     * The resource file's index: after the header and the entry count, each entry has an int
     * offset, counted from the end of its own 6 bytes, and a short length.
     */
    public static synchronized Engine resourceIndex() throws IOException {
        if (entries == null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData()));
            skipFully(in, in.readShort());
            Engine index = new Engine(0, 0);
            index.offsets = new int[in.readShort()];
            index.lengths = new int[index.offsets.length];
            for (int i = 0; i < index.offsets.length; i++) {
                index.offsets[i] = in.readInt();
                index.lengths[i] = in.readUnsignedShort();
            }
            entries = index;
        }
        return entries;
    }

    public int entryOffset(int index) {
        return offsets[index];
    }

    public int entryLength(int index) {
        return lengths[index];
    }

    public static void skipFully(InputStream in, int count) throws IOException {
        for (; count > 0; count--) {
            if (in.read() < 0) {
                throw new EOFException();
            }
        }
    }
}
