/*
 * InputStream over a FileInputStream with a 16 KiB buffer. Both read methods refill it only when
 * readPos reaches bufferLimit, and close closes the file stream.
 */
package app.aoa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BufferedFileInputStream extends InputStream {
    public final FileInputStream fin;
    public final byte[] buffer = new byte[16384];
    public int bufferLimit;
    public int readPos;

    public BufferedFileInputStream(FileInputStream fin) {
        this.fin = fin;
    }

    @Override
    public int read() throws IOException{
        // A zero-byte file read leaves the buffer state unchanged and retries, so only end of file
        // ends the loop.
        while(readPos >= bufferLimit) {
            int numBytesRead = fin.read(buffer, 0, buffer.length);
            if (numBytesRead < 0) return -1;
            if (numBytesRead != 0) {
                bufferLimit = numBytesRead;
                readPos = 0;
            }
        }
        return buffer[readPos++] & 0xff;
    }

    @Override
    public int read(byte[] out, int outOff, int outLen)
            throws IOException {
        if (out == null) {
            throw new NullPointerException("out");
        } else if (outOff < 0 || outLen < 0 || outLen > out.length - outOff) {
            throw new IndexOutOfBoundsException();
        } else if (outLen == 0) {
            return 0;
        }
        while(readPos >= bufferLimit) {
            int numBytesRead = fin.read(buffer, 0, buffer.length);
            if (numBytesRead < 0) return -1;
            if (numBytesRead != 0) {
                bufferLimit = numBytesRead;
                readPos = 0;
            }
        }
        // Serves only what is already buffered: with 10 bytes left and outLen 100, 10 are returned
        // and the next call refills.
        int bytesFromBuffer = Math.min(outLen, bufferLimit - readPos);
        System.arraycopy(buffer, readPos, out, outOff, bytesFromBuffer);
        readPos += bytesFromBuffer;

        return bytesFromBuffer;
    }

    @Override
    public void close() throws IOException {
        fin.close();
    }
}
