/*
 * Little-endian decoding helpers for binary files. Each endianessBuffer copies a fixed number of
 * bytes and decodes values from its start, and a static method reverses bytes before a big-endian
 * read.
 */
package garnoren;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * specialTypes contains functions for input/output.
 */
public class specialTypes {

    //Reads iHowmany bytes and reverses their order before reading an int
    public static long readBytesLittle2Big(DataInputStream d, int iHowmany) throws IOException
    {
        byte[] b = new byte[iHowmany];
        ByteBuffer bb = ByteBuffer.allocate(iHowmany);

        for (int x = 0; x < iHowmany; x++) b[x] = d.readByte();
        // Writing byte x to index iHowmany-1-x reverses the bytes. With iHowmany 4, getInt then
        // yields the little-endian value, so bytes 01 00 00 00 give 1.
        for (int x = 0; x < iHowmany; x++) bb.put(iHowmany - 1 - x, b[x]);

        bb.rewind(); //Set pointer on initial location

        return bb.getInt();
    }

    public class endianessBuffer {
        private ByteBuffer _bb = null;

        public endianessBuffer(DataInputStream d, int size) throws IOException {
            _bb = ByteBuffer.allocate(size);
            _bb.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = size; i > 0; i--) {
                _bb.put(d.readByte());
            }
        }

        /**
         * Each getter rewinds first, so repeated calls decode offset 0 again instead of advancing.
         */
        public int GetInt() { _bb.rewind(); return _bb.getInt(); }

        public double GetDouble() { _bb.rewind(); return _bb.getDouble(); }

        public int GetInt(int idx) { _bb.rewind(); return _bb.getInt(idx); }

        public double GetDouble(int idx) { _bb.rewind(); return _bb.getDouble(idx); }

        /**
         * Writes size consecutive ints from the buffer start into intArray starting at offset, and
         * a 512-byte buffer supplies 128 of them.
         */
        public void FillIntArray(int[] intArray, int offset, int size) {
            _bb.rewind();
            for (int i = 0; i < size; i++) intArray[i + offset] = _bb.getInt();
        }

        public void FillIntArray(int[] intArray)
        {
            FillIntArray(intArray, 0, intArray.length);
        }
    }

    public class endianessBuffer2
    {
        private ByteBuffer _bb = null;

        public endianessBuffer2(FileChannel fc, int size) throws IOException {
            _bb = ByteBuffer.allocate(size);
            _bb.order(ByteOrder.LITTLE_ENDIAN);
            // Reads once from the channel's current position. The getters use absolute indexes, so
            // the buffer is never flipped.
            fc.read(_bb);
        }

        public int GetInt(int idx) { _bb.rewind(); return _bb.getInt(idx); }

        public double GetDouble(int idx) { _bb.rewind(); return _bb.getDouble(idx); }
    }

}
