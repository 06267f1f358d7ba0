/*
 * Collects a record's bytes in memory and transmits them as one message when the stream is closed.
 * The static factory wires a DataOutputStream over a ByteBuffer, and each write method forwards to
 * that DataOutputStream. Close then sends the accumulated bytes through the engine's protocol,
 * along with a description and a hash derived from the mode and tag.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordOutputStream extends OutputStream {
    private String           tag;
    public DataOutputStream  out;
    public ByteBuffer        buffer;
    private int              mode;

    /**
     * The hash replaces the stored tag before sending. The finally block closes and clears every
     * field even if sending throws, so the instance can't be written to or closed again
     * afterwards.
     */
    public final void close() throws IOException {
        try {
            String description = Engine.describe(this.mode);
            this.tag = Engine.computeHash(this.mode, this.tag);
            Engine.protocol.send(description, this.tag, this.buffer.toArray(), 0,
                                 this.buffer.size());
        } finally {
            this.out.close();
            this.buffer.close();
            this.out         = null;
            this.buffer      = null;
            this.tag         = null;
            this.mode        = 0;
        }

    }

    public static RecordOutputStream create(int mode, String tag)
        throws IOException {
        RecordOutputStream stream = new RecordOutputStream();
        stream.buffer             = new ByteBuffer();
        // Everything written through out lands in buffer, so no bytes leave the process before
        // close.
        stream.out                = new DataOutputStream(stream.buffer);
        stream.tag                    = tag;
        stream.mode                   = mode;
        return stream;
    }

    public final void write(byte[] bytes) throws IOException {
        this.out.write(bytes);
    }

    public final void write(byte[] bytes, int offset, int length)
        throws IOException {
        this.out.write(bytes, offset, length);
    }

    public final void write(int value) throws IOException {
        this.out.write(value);
    }

    public final void writeByte(int value) throws IOException {
        this.out.writeByte(value);
    }

    public final void writeShort(int value) throws IOException {
        this.out.writeShort(value);
    }

    public final void writeInt(int value) throws IOException {
        this.out.writeInt(value);
    }

    public final void writeLong(long value) throws IOException {
        this.out.writeLong(value);
    }

    public final void flush() throws IOException {
        this.out.flush();
    }
}
