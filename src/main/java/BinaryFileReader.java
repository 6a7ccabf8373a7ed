import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file read whole into memory, with a position that can be moved back and forth.
 */
public final class BinaryFileReader {
    private byte[] data;
    private int pos;

    public BinaryFileReader(String fileUrl) throws IOException {
        FileConnection connection = (FileConnection) Connector.open(fileUrl, Connector.READ);
        try {
            DataInputStream in = connection.openDataInputStream();
            // The whole file is held in memory, and its size is cast to int.
            data = new byte[(int) connection.fileSize()];
            in.readFully(data);
            in.close();
        } finally {
            connection.close();
        }
    }

    public int position() {
        return pos;
    }

    public int length() {
        return data.length;
    }

    public short readShort() throws IOException {
        // Big-endian. The high byte's sign extension is shifted up and cut off by the cast; the
        // low byte is masked so it cannot set the high bits. Example: FF 80 gives -128.
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public byte readByte() throws IOException {
        if (pos >= data.length) {
            throw new EOFException();
        }
        return data[pos++];
    }

    /**
     * There is no range check. Reads past the end throw EOFException; a negative position gives an
     * index exception.
     */
    public void seek(int pos) {
        this.pos = pos;
    }

    public void readFully(byte[] buffer) throws IOException {
        // On EOF nothing is copied and the position stays where it was.
        if (pos + buffer.length > data.length) {
            throw new EOFException();
        }
        System.arraycopy(data, pos, buffer, 0, buffer.length);
        pos += buffer.length;
    }

    // The connection is closed once the constructor has read the file.
    public void close() {
    }
}
