import java.io.ByteArrayOutputStream;

/**
 * An output stream that collects the bytes written to it in memory.
 */
public final class ByteBuffer extends ByteArrayOutputStream {

    public byte[] toArray() {
        return toByteArray();
    }
}
