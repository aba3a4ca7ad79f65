import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game data file (/d.dat). Big-endian layout:
 * <pre>
 * n int tables, each:  short rowCount; rowCount x (short colCount; int value[colCount])
 * then string tables:  short stringCount; UTF string[stringCount]
 * </pre>
 * The game reads 9 int tables (readTables(stream, 9)) and then string table 0.
 */
public final class DataTableReader {
    public DataInputStream stream;
    public int[][][] tables;

    public static DataTableReader open(String path) throws IOException {
        DataTableReader reader = new DataTableReader();
        // getResourceAsStream gives null for a missing resource, so that case becomes an
        // IOException naming the path.
        InputStream in = reader.getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        reader.stream = new DataInputStream(in);
        return reader;
    }

    /**
     * Reads n tables of rows of ints (rows may differ in length) into tables.
     */
    public final void readTables(DataInputStream in, int n) throws IOException {
        // This reads from the stream passed in, but readStrings reads this.stream; both must be
        // the same stream for the string tables to follow on.
        this.tables = new int[n][][];
        for (int t = 0; t < n; ++t) {
            // Counts are signed shorts, so at most 32767; a count of 0x8000 or more reads negative
            // and the array creation throws.
            int rowCount = in.readShort();
            this.tables[t] = new int[rowCount][];
            for (int r = 0; r < rowCount; ++r) {
                int[] row = new int[in.readShort()];
                for (int c = 0; c < row.length; ++c) {
                    row[c] = in.readInt();
                }
                this.tables[t][r] = row;
            }
        }
    }

    /**
     * Reads the string tables that follow the int tables up to table index and returns that one.
     */
    public final String[] readStrings(int index) throws IOException {
        String[] strings = null;
        // Earlier string tables are read only to skip past them; index 2 reads tables 0, 1 and 2
        // and returns the last. A negative index returns null.
        for (int t = 0; t <= index; ++t) {
            strings = new String[this.stream.readShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = this.stream.readUTF();
            }
        }
        return strings;
    }

    public final void close() throws IOException {
        this.stream.close();
    }
}
