/*
 * Serves one InputStream and DataInput whose behaviour the constructor picks through mode: varint
 * decoding over a raw stream, a 1024-byte buffered reader, a DEFLATE inflater writing into a
 * circular window, a bounded slice of the resource data, or a transfer whose reads wait until
 * notifyStatus or fail answers them. Most fields mean different things per mode; limit, for
 * example, is the slice length, the buffer read index or the inflater's block state. Before
 * inflating, setOutput or allocateWindow must run, since that fills the shared length and distance
 * tables; input comes from setInput and Engine.fill.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ByteStream extends InputStream implements DataInput {
  /**
   * Base match length for each length symbol minus 257, e.g. index 8 (symbol 265) is 11.
   */
  public static int lengthBase[];
  /**
   * Base distance per distance code; distBase[0] stays 0 until setOutput fills both tables, and
   * that zero is the test for doing so.
   */
  public static int distBase[];
  public byte window[];
  public InputStream source;
  public DataInputStream dataStream;
  /**
   * Mode 1 block states: 6 start, 0 stored header, 3 stored copy, 1 fixed tables, 4 fixed data, 2
   * dynamic header, 5 dynamic data, 7 finished.
   */
  public int limit;
  public byte codeLengths[];
  /**
   * Mode 0 bytes read from the slice, mode 1 window capacity, mode -1 count of bytes in window.
   */
  public int position;
  public int matchPos;
  // 3: raw varint input, 2: asynchronous transfer, 1: inflater,
  // -1: buffered input, 0: bounded slice of the resource data
  public int mode;
  /**
   * Mode 1 bytes still owed by a stored block or match, so a paused read can resume them.
   */
  public int pendingLen;
  public int consumed;
  public boolean failed;
  public boolean cancelled;
  public long startTime;
  public ByteStream next;
  public Object slots[];
  public int flags[];
  public int bufPos;
  public int bufEnd;
  public byte buffer[];
  /**
   * Bits are taken least significant first from bitBuf; bitCount is how many remain in it.
   */
  public int bitBuf;
  public int bitCount;
  public short litLenTree[];
  public short distanceTable[];
  public int outLimit;
  /**
   * Mode 1 next write index into window; outLimit is where the current read call stops. In mode 2,
   * outLimit counts acquire calls.
   */
  public int outPos;
  public Engine engine;
  /**
   * Mode 1 holds the final-block bit of the current block; mode 2 holds the requested length, then
   * the count notifyStatus reports.
   */
  public int status;
  public Hashtable table;
  public InputStream rawInput;

  public final int skipBytes( int i ) throws IOException {
    return ( int ) skip( i );
  }

  public final boolean readBoolean() throws IOException {
    if ( readRawByte() == 0 ) {
      return false;
    }
    else {
      return true;
    }
  }

  public final char readChar() throws IOException {
    return ( char ) readVarInt();
  }

  /**
   * Throws EOFException at end of stream so DataInput readers fail instead of seeing -1.
   */
  private int readRawByte() throws IOException {
    int i;
    if ( ( i = rawInput.read() ) == -1 ) {
      throw new EOFException();
    }
    else {
      return i;
    }
  }

  /**
   * Big-endian base-128: each byte gives 7 bits and a set high bit means more follow, e.g. 0x81
   * 0x05 gives (1 << 7) | 5 = 133.
   */
  private int readVarInt() throws IOException {
    int i;
    int value = ( i = readRawByte() ) & 0x7f;
    while ( ( i & 0x80 ) != 0 ) {
      i = readRawByte();
      value <<= 7;
      value |= i & 0x7f;
    }
    return value;
  }

  /**
   * Counts one byte against the slice limit and reports -1 once the slice is used up.
   */
  public final int readByteBounded() throws IOException {
    if ( position == limit ) {
      return -1;
    }
    position++;
    return dataStream.readByte();
  }

  public final int readShortBounded() throws IOException {
    if ( position + 2 > limit ) {
      return -1;
    }
    else {
      position += 2;
      return dataStream.readShort();
    }
  }

  /**
   * Mode 3 returns -1L without reading; checked exceptions pass through rethrow unchanged.
   */
  public final long readLong() {
    try {
      if ( mode != 3 ) {
        if ( position + 8 > limit ) {
          return -1L;
        }
        position += 8;
        return dataStream.readLong();
      }
    }
    catch ( Throwable thrown ) {
      throw rethrow( thrown );
    }
    return -1L;
  }

  public final int readUnsignedByte() throws IOException {
    return readRawByte();
  }

  public final short readShort() throws IOException {
    return ( short ) readVarInt();
  }

  public final int readUnsignedShort() throws IOException {
    return readVarInt();
  }

  public final void readFully( byte bytes[], int off, int len )
      throws IOException {
    // A read may return fewer bytes than asked, so it repeats until len bytes are in.
    for ( int count; len > 0; off += count, len -= count ) {
      if ( ( count = rawInput.read( bytes, off, len ) ) < 0 ) {
        throw new EOFException();
      }
    }
  }

  public final void readFully( byte bytes[] ) throws IOException {
    readFully( bytes, 0, bytes.length );
  }

  public final String readUTF() {
    return null;
  }

  /**
   * Works in every mode through read(); the '\n' is dropped, a '\r' stays, and null comes back
   * only at end of stream with nothing collected.
   */
  public final String readLine() throws IOException {
    StringBuffer line = new StringBuffer();
    int c;
    while ( ( c = read() ) >= 0 && c != '\n' ) {
      line.append( ( char ) c );
    }
    return c < 0 && line.length() == 0 ? null : line.toString();
  }

  public final float readFloat() throws IOException {
    return Float.intBitsToFloat( readInt() );
  }

  public final double readDouble() {
    return Double.longBitsToDouble( readLong() );
  }

  /**
   * Mode 3 decodes a varint; the other modes read four big-endian bytes, or return -1 when fewer
   * than four remain in the slice.
   */
  public final int readInt() throws IOException {
    if ( mode != 3 ) {
      if ( position + 4 > limit ) {
        return -1;
      }
      position += 4;
      return dataStream.readInt();
    }
    else {
      return readVarInt();
    }
  }

  public final byte readByte() throws IOException {
    return ( byte ) readRawByte();
  }

  /**
   * Mode 2 hands the stream back through Engine.close, mode 0 closes and drops its
   * DataInputStream, and the other modes use InputStream.close, which leaves source and rawInput
   * open.
   */
  public final void close() {
    try {
      if ( mode != 3 ) {
        if ( mode == 2 ) {
          Engine.close( this, false );
          return;
        }
        if ( mode == 1 || mode == -1 ) {
          super.close();
          return;
        }
        dataStream.close();
        dataStream = null;
        return;
      }
      super.close();
    }
    catch ( Throwable thrown ) {
      throw rethrow( thrown );
    }
  }

  public final int read() throws IOException {
    if ( mode != 3 ) {
      if ( mode == 2 ) {
        if ( read( buffer, 0, 1 ) < 0 ) {
          return -1;
        }
        else {
          return buffer[0] & 0xff;
        }
      }
      if ( mode == 1 ) {
        read( null, 0, 1 );
        // The inflated byte is the last one written to window.
        return window[outPos - 1] & 0xff;
      }
      if ( mode == -1 ) {
        if ( limit == position ) {
          // Refill: the byte count goes into position and the read index restarts at 0.
          position = source.read( window );
          if ( position < 0 ) {
            return -1;
          }
          else {
            limit = 0;
          }
        }
        return window[limit++] & 0xff;
      }
      int value;
      if ( position == limit || ( value = dataStream.read() ) < 0 ) {
        return -1;
      }
      else {
        position += 1;
        return value;
      }
    }
    else {
      return rawInput.read();
    }
  }

  public final boolean isMarked() {
    return flags[46] != 0;
  }

  /**
   * Waits on Engine.fill until bufPos < bufEnd, so fill is expected to call setInput; consumed
   * counts bytes taken.
   */
  private int nextInputByte() throws IOException {
    while ( bufPos >= bufEnd ) {
      engine.fill( true );
    }
    consumed++;
    return buffer[bufPos++] & 0xff;
  }

  public final int read( byte bytes[], int off, int len )
      throws IOException {
    if ( mode != 3 ) {
      if ( mode == 2 ) {
        // The request is published as offset, length and destination array; notifyStatus answers
        // it by clearing codeLengths.
        bufPos = off;
        status = len;
        codeLengths = bytes;
        Engine.notifyLock( this );
        for ( ;; ) {
          // A stop comes only from fail; cancelled then turns it into end of stream instead of an
          // IOException.
          if ( failed ) {
            if ( cancelled ) {
              return -1;
            }
            else {
              throw new IOException();
            }
          }
          Engine owner;
          if ( ( owner = engine ) != null ) {
            owner.poll( this );
          }
          if ( codeLengths == null ) {
            // A zero count from notifyStatus issues the same request again.
            if ( status == 0 ) {
              return read( bytes, off, len );
            }
            else {
              return status;
            }
          }
          else {
            // Waits up to 1000 ms, then polls again, so a missed notify only delays the loop.
            Engine.waitLock( this, 1000 );
          }
        }
      }
      if ( mode == 1 ) {
        consumed = 0;
        if ( outPos == position ) {
          // A full window restarts at 0. Output is clamped to the window end, so one call never
          // wraps; with capacity 32768, outPos 32760 and len 100 it returns at most 8 bytes.
          outPos = 0;
        }
        int room = position - outPos;
        room = len < room ? len : room;
        outLimit = outPos + room;
        int start = outPos;
        inflate:
        while ( outLimit != outPos && bufPos < bufEnd ) {
          switch ( limit ) {
            default:
              break;
            case 7: // '\007'
              return 0;
            case 0: // '\0'
              // Dropping bitCount skips the rest of the current byte, because stored data starts
              // on a byte boundary; the second 16-bit field is read and ignored.
              bitCount = 0;
              pendingLen = readBits( 16 );
              readBits( 16 );
              limit = 3;
            case 3: // '\003'
              while ( pendingLen > 0 ) {
                pendingLen -= 1;
                window[outPos++] = ( byte ) nextInputByte();
                if ( outLimit == outPos ) {
                  break inflate;
                }
              }
              break;
            case 1: // '\001'
              // Fixed code lengths: 8 for symbols 0-143, 9 for 144-255, 7 for 256-279, 8 for
              // 280-287, and 5 for all 32 distance codes.
              int idx = 0;
              for (; idx < 144; idx++) {
                codeLengths[idx] = 8;
              }
              for (; idx < 256; idx++) {
                codeLengths[idx] = 9;
              }
              for (; idx < 280; idx++) {
                codeLengths[idx] = 7;
              }
              for (; idx < 288; idx++) {
                codeLengths[idx] = 8;
              }
              buildTree( codeLengths, 288, litLenTree );
              for ( idx = 0; idx < 32; idx++ ) {
                codeLengths[idx] = 5;
              }
              buildTree( codeLengths, 32, distanceTable );
              limit = 4;
            case 4: // '\004'
              if ( inflateBlock() ) {
                break inflate;
              }
              break;
            case 2: // '\002'
              // Header counts: 257-288 literal/length codes, 1-32 distance codes, and 4-19
              // code-length codes.
              int litCount = readBits( 5 ) + 257;
              int distCount = readBits( 5 ) + 1;
              int lenCount = readBits( 4 ) + 4;
              for ( idx = 0; idx < 19; idx++ ) {
                // code length symbols arrive in the order 16, 17, 18, 0, 8, 7, 9, 6, ...
                int slot;
                if ( idx < 3 ) {
                  slot = idx + 16;
                }
                else if ( idx == 3 ) {
                  slot = 0;
                }
                else if ( ( idx & 1 ) == 1 ) {
                  // Odd positions from 5 step down from 7 and even positions from 4 step up from
                  // 8, giving 8, 7, 9, 6, 10, ... 1, 15.
                  slot = 7 - ( idx - 5 >>> 1 );
                }
                else {
                  slot = 8 + ( idx - 4 >>> 1 );
                }
                codeLengths[slot] = idx < lenCount ? ( byte ) readBits( 3 ) : ( byte ) 0;
              }
              short lenTree[] = new short[38];
              checkLengths( codeLengths, 19 );
              buildTree( codeLengths, 19, lenTree );
              byte litLengths[] = readCodeLengths( lenTree, litCount );
              checkLengths( litLengths, litCount );
              buildTree( litLengths, litCount, litLenTree );
              byte distLengths[] = readCodeLengths( lenTree, distCount );
              checkLengths( distLengths, distCount );
              buildTree( distLengths, distCount, distanceTable );
              limit = 5;
            case 5: // '\005'
              if ( inflateBlock() ) {
                break inflate;
              }
              break;
          }
          // After a block ends, a set final bit makes state 7 stop all later calls; otherwise the
          // next block header supplies the final bit and the two-bit type, which becomes the new
          // state.
          if ( status == 1 ) {
            limit = 7;
            break;
          }
          status = readBits( 1 );
          limit = readBits( 2 );
        }
        // Null comes from the single-byte read(), which takes its byte straight from window.
        if ( bytes != null ) {
          System.arraycopy( window, start, bytes, off, outPos - start );
        }
        return outPos - start;
      }
      if ( mode == -1 ) {
        if ( bytes == null ) {
          throw new NullPointerException();
        }
        if ( off < 0 || len < 0 || off + len > bytes.length ) {
          throw new IndexOutOfBoundsException();
        }
        if ( len == 0 ) {
          return 0;
        }
        int count = 0;
        // Only an empty buffer triggers a source read, through read(); what is already buffered is
        // then copied without reading source again, e.g. 10 buffered bytes and len 50 returns 10.
        if ( limit == position ) {
          int value;
          if ( ( value = read() ) < 0 ) {
            return -1;
          }
          bytes[off++] = ( byte ) value;
          count = 1;
          len--;
        }
        int available = Math.min( position - limit, len );
        if ( available > 0 ) {
          System.arraycopy( window, limit, bytes, off, available );
          limit += available;
        }
        return count + available;
      }
      // End of slice gives -1 only when bytes were asked for; len is then clamped to what the
      // slice has left.
      if ( limit == position && len > 0 ) {
        return -1;
      }
      len = Math.min( len, limit - position );
      len = dataStream.read( bytes, off, len );
      position += len;
      return len;
    }
    else {
      // InputStream's default loops over read(), which in mode 3 reads rawInput.
      return super.read( bytes, off, len );
    }
  }

  /**
   * Kraft check: left doubles per length and loses one per code of that length, so a negative
   * value means the codes cannot all exist. An incomplete set is accepted only when the longest
   * code is 1 bit.
   */
  private static void checkLengths( byte lengths[], int count )
      throws IOException {
    int left = 1;
    int max = 0;
    for ( int l = 1; l <= 15; l++ ) {
      left <<= 1;
      for ( int sym = 0; sym < count; sym++ ) {
        if ( lengths[sym] == l ) {
          left--;
          max = l;
        }
      }
      if ( left < 0 ) {
        throw new IOException();
      }
    }
    if ( left > 0 && max > 1 ) {
      throw new IOException();
    }
  }

  /**
   * Canonical Huffman tree: codes go out by increasing length, then by symbol, each taking the
   * next value, with a shift per length. Node n holds the 0 branch and n+1 the 1 branch; a
   * positive entry is a child pair index, and sym | 0x8000 marks a leaf. For lengths A=1, B=2, C=2
   * the codes are 0, 10 and 11, so tree[0]=A, tree[1]=2, tree[2]=B and tree[3]=C.
   */
  private static void buildTree( byte lengths[], int count, short tree[] ) {
    // Slots 0 and 1 are the root pair, so new pairs start at 2.
    short nextNode = 2;
    int code = 0;
    for ( int k = 0; k < tree.length; k++ ) {
      tree[k] = 0;
    }
    for ( int l = 1; l <= 16; l++ ) {
      for ( short sym = 0; sym < count; sym++ ) {
        if ( lengths[sym] == l ) {
          int node = 0;
          for ( int bit = l - 1; bit >= 0; bit-- ) {
            if ( ( code & 1 << bit ) != 0 ) {
              node++;
            }
            if ( bit == 0 ) {
              break;
            }
            else if ( tree[node] == 0 ) {
              tree[node] = nextNode;
              node = nextNode;
              nextNode += 2;
            }
            else {
              node = tree[node];
            }
          }
          tree[node] = ( short ) ( sym | 0x8000 );
          code++;
        }
      }
      code <<= 1;
    }
  }

  /**
   * Symbols 0-15 are lengths. 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros and
   * 18 writes 11-138 zeros. A 16 with no previous length, or a run past count, is an error.
   */
  private byte[] readCodeLengths( short tree[], int count ) throws IOException {
    byte lengths[] = new byte[count];
    for ( int j = 0; j < count; ) {
      int k;
      if ( ( k = decodeSymbol( tree ) ) < 16 ) {
        lengths[j++] = ( byte ) k;
      }
      else {
        int l = readBits( k == 18 ? 7 : k - 14 ) + 3;
        if ( k == 18 ) {
          l += 8;
        }
        if ( ( k == 16 && j == 0 ) || j + l > count ) {
          throw new IOException();
        }
        byte fill = k > 16 ? 0 : lengths[j - 1];
        while ( l-- > 0 ) {
          lengths[j++] = fill;
        }
      }
    }
    return lengths;
  }

  /**
   * Bits fill the result from its low end, in stream order.
   */
  private int readBits( int count ) throws IOException {
    int value = 0;
    for ( int bit = 0; bit < count; bit++ ) {
      if ( bitCount == 0 ) {
        bitBuf = nextInputByte();
        bitCount = 8;
      }
      value |= ( bitBuf & 1 ) << bit;
      bitBuf >>>= 1;
      bitCount--;
    }
    return value;
  }

  private int decodeSymbol( short tree[] ) throws IOException {
    short node;
    for ( node = 0; node >= 0; ) {
      if ( bitCount == 0 ) {
        bitBuf = nextInputByte();
        bitCount = 8;
      }
      // Each bit picks the 0 or 1 slot of the current pair; a leaf entry is negative as a short
      // and ends the loop.
      node = tree[node + ( bitBuf & 1 )];
      bitBuf >>>= 1;
      bitCount--;
      // An empty slot means the bits match no assigned code.
      if ( node == 0 ) {
        throw new IOException();
      }
    }
    return node & 0xfff;
  }

  /**
   * Returns true when the output limit is reached mid-block, with pendingLen and matchPos kept for
   * the next call, and false when symbol 256 ends the block.
   */
  private boolean inflateBlock() throws IOException {
    if ( pendingLen > 0 && copyPendingMatch() ) {
      return true;
    }
    int symbol;
    while ( ( symbol = decodeSymbol( litLenTree ) ) != 256 ) {
      if ( symbol > 256 ) {
        if ( symbol - 257 >= lengthBase.length ) {
          throw new IOException();
        }
        pendingLen = lengthBase[symbol -= 257];
        if ( symbol > 7 && symbol != 28 ) {
          pendingLen += readBits( ( symbol >> 2 ) - 1 );
        }
        symbol = decodeSymbol( distanceTable );
        if ( symbol >= distBase.length ) {
          throw new IOException();
        }
        int distance = distBase[symbol];
        if ( symbol > 3 ) {
          distance += readBits( ( symbol >> 1 ) - 1 );
        }
        // Distances are limited to the window capacity. A match that starts before index 0 wraps
        // to the window end, e.g. outPos 10, distance 20, capacity 32768 gives 32758.
        if ( distance > position ) {
          throw new IOException();
        }
        matchPos = outPos - distance;
        if ( matchPos < 0 ) {
          matchPos = position + matchPos;
        }
        if ( copyPendingMatch() ) {
          return true;
        }
      }
      else {
        window[outPos++] = ( byte ) symbol;
      }
      if ( outLimit == outPos ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies one byte at a time, so a match can overlap its own output: distance 1 and length 5
   * repeat one byte five times. A finished copy leaves pendingLen at -1, which the > 0 checks
   * treat as nothing owed.
   */
  private boolean copyPendingMatch() {
    while ( pendingLen-- > 0 ) {
      window[outPos++] = window[matchPos++];
      if ( matchPos == position ) {
        matchPos = 0;
      }
      if ( outLimit == outPos ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Refuses after three calls. On the first call the old slots[53] is saved to slots[90]; each
   * call detaches the engine, stores url and clears the mark.
   */
  public final boolean acquire( String url ) {
    if ( outLimit >= 3 ) {
      return false;
    }
    outLimit++;
    pendingLen = Engine.resolveMode( url, null );
    detach();
    if ( outLimit == 1 ) {
      slots[90] = slots[53];
    }
    slots[53] = url;
    flags[46] = 0;
    return true;
  }

  public final int elapsedMillis() {
    return ( int ) ( System.currentTimeMillis() - startTime );
  }

  public final void advance( int len ) {
    consumed += len;
  }

  public final void mark() {
    flags[46] = 1;
  }

  /**
   * Mode 2 never reads bits, so bitCount only stores padding here.
   */
  public final void attach( Engine eng, int padding ) {
    engine = eng;
    bitCount = padding;
  }

  public final void cancel() {
    cancelled = true;
    Engine.notifyLock( this );
  }

  public final void fail( int padding ) {
    failed = true;
    bufEnd = padding;
    Engine.notifyLock( this );
  }

  public final Engine owner() {
    return engine.parent;
  }

  public final boolean isReady() {
    if ( engine == null ) {
      return false;
    }
    else {
      return engine.ready;
    }
  }

  public final boolean isReleased() {
    return slots == null;
  }

  /**
   * Removes other from the list linked through next and returns the new head: next when other is
   * this, otherwise this, even if other is not found.
   */
  public final ByteStream unlink( ByteStream other ) {
    if ( other == this ) {
      ByteStream node = next;
      next = null;
      return node;
    }
    for ( ByteStream node = this; node.next != null; node = node.next ) {
      if ( node.next == other ) {
        node.next = other.next;
        other.next = null;
        return this;
      }
    }
    return this;
  }

  public final void clearRefs() {
    slots = null;
    flags = null;
  }

  /**
   * A true flag gives the table away by clearing the field.
   */
  public final Hashtable takeTable( boolean flag ) {
    Hashtable hashtable = table;
    if ( flag ) {
      table = null;
    }
    return hashtable;
  }

  public final void detach() {
    engine = null;
  }

  public final boolean isComplete() {
    return engine.isDone();
  }

  public final void startTimer() {
    startTime = System.currentTimeMillis();
  }

  /**
   * Synchronized so notifyAll holds the monitor; clearing codeLengths is what the mode 2 read loop
   * waits for.
   */
  public final synchronized void notifyStatus( int newStatus ) {
    status = newStatus;
    codeLengths = null;
    notifyAll();
  }

  public ByteStream() {
    // empty
  }

  /**
   * State 6 falls to the default branch, so the first read starts by reading a block header.
   */
  public ByteStream( int i ) {
    mode = 1;
    limit = 6;
    litLenTree = new short[574];
    distanceTable = new short[62];
    codeLengths = new byte[288];
  }

  public ByteStream( InputStream in, int i ) {
    mode = 3;
    rawInput = in;
  }

  /**
   * position and limit both start at 0, so the first read refills the buffer.
   */
  public ByteStream( InputStream in ) {
    mode = -1;
    source = in;
    window = new byte[1024];
  }

  public ByteStream( Object data[], int state[], int transport ) {
    mode = 2;
    buffer = new byte[1];
    slots = data;
    flags = state;
    pendingLen = transport;
    state[46] = 0;
    // The stream takes data[9] and clears the slot.
    table = ( Hashtable ) data[9];
    data[9] = null;
  }

  public final void allocateWindow( int i ) {
    // 32768 bytes covers the largest distance the tables can produce.
    byte buf[] = new byte[32768];
    setOutput( buf );
  }

  public final void setOutput( byte buf[] ) {
    window = buf;
    // The capacity set here bounds match distances and is where outPos and matchPos wrap.
    position = buf.length;
    if ( distBase[0] == 0 ) {
      distBase[0] = 1;
      distBase[1] = 2;
      for ( int i = 1; i < 29; i++ ) {
        int high = 1 << ( i >> 1 );
        int low = 1 << ( i - 1 >> 1 );
        // For i = 4 this gives 4 + 2 + 1 = 7 at code 5; codes 0-3 come out as 1, 2, 3, 4.
        distBase[i + 1] = high + low + 1;
      }
      int base = 3;
      for ( int code = 0; code < 28; code++ ) {
        lengthBase[code] = base;
        // Codes 0-7 step by 1 (3..10); from code 8 the step doubles every four codes: 11, 13, 15,
        // 17, 19, 23, ...
        base += code < 8 ? 1 : 1 << ( code - 4 >> 2 );
      }
      // The last length code is fixed at 258 instead of following the step pattern.
      lengthBase[28] = 258;
    }
  }

  public final void setInput( byte data[], int off, int len ) {
    buffer = data;
    bufPos = off;
    bufEnd = off + len;
  }

  /**
   * Opens a mode 0 slice of Engine.resourceData(): it skips a header of the length read first,
   * reads one more short, then skips 6 + index * 6 plus the entry offset. Reads then start at that
   * point and stop after entryLength bytes.
   */
  public static ByteStream create( int index ) throws IOException {
    ByteStream stream = new ByteStream();
    index &= 0x7fff;
    stream.dataStream = new DataInputStream( new ByteArrayInputStream(
        Engine.resourceData() ) );
    Engine e = Engine.resourceIndex();
    int headerSize = stream.dataStream.readShort();
    Engine.skipFully( stream.dataStream, headerSize );
    stream.dataStream.readShort();
    int entryPos = 6 + index * 6;
    int offset = e.entryOffset( index );
    stream.limit = e.entryLength( index );
    Engine.skipFully( stream.dataStream, entryPos + offset );
    return stream;
  }

  /**
   * Never skips past the slice end, and returns how many bytes were skipped.
   */
  public final int clampSkip( int count ) throws IOException {
    count = Math.min( count, limit - position );
    Engine.skipFully( dataStream, count );
    position += count;
    return count;
  }

  /**
   * T is inferred as an unchecked type at each call, so checked exceptions escape without being
   * declared; callers write throw rethrow(...) so the method ends in a throw.
   */
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
    throw ( T ) thrown;
  }

  static {
    // Zero-filled arrays; setOutput sees distBase[0] == 0 and fills both.
    lengthBase = new int[29];
    distBase = new int[30];
  }
}
