/*
 * Resolves global string ids to strings stored across several resource tables. readHeader reads
 * the base resource id and each table's size, then clears the caches. getString maps an id to a
 * table and an index within it, loading tables on demand. Table 0 stays cached once loaded, and at
 * most one other table is cached, replaced whenever a different one is needed. format substitutes
 * numbered arguments, and getFormatted combines the lookup with formatting.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class StringTable
{

    /**
     * Resource id of table 0; table n is stored at baseIndex + n.
     */
    private static int baseIndex;
    private static String defaultTable[];
    private static String currentTable[];
    private static int tableSizes[];
    /**
     * Index of the table held in currentTable. It is -1 after reset, so no table matches.
     */
    private static int currentTableIndex;
    private static final boolean enabled = true;

    /**
     * Subtracts each table's size until the id fits. For example, with sizes 10 and 20, id 15
     * becomes index 5 of table 1. Ids at or past the total run off tableSizes and throw
     * ArrayIndexOutOfBoundsException, and readHeader must have run first.
     */
    public static final String getString(int id)
    {
        int table;
        for(table = 0; id >= tableSizes[table]; table++)
            id -= tableSizes[table];

        String strings[];
        if(table == 0)
        {
            if(defaultTable == null)
                defaultTable = loadTable(0);
            strings = defaultTable;
        } else
        {
            if(currentTableIndex != table)
            {
                currentTable = loadTable(table);
                currentTableIndex = table;
            }
            strings = currentTable;
        }
        return strings[id];
    }

    public static void reset()
    {
        defaultTable = null;
        currentTable = null;
        currentTableIndex = -1;
    }

    /**
     * The resource holds two UTF strings: all the strings concatenated, then one char per string
     * giving its length. For example, lengths 3 and 2 over "abcde" give "abc" and "de". Excluded
     * resources are read fully into memory and need no closing; others are read from a stream that
     * is closed afterwards. An IOException becomes a RuntimeException.
     */
    private static String[] loadTable(int table)
    {
        InputHandler.beginProfile();
        Log.log((new StringBuffer()).append("StringTable is loading table #").append(table).toString());
        DataInputStream datainputstream = null;
        boolean excluded = ResourceManager.isExcluded(baseIndex + table);
        if(!excluded)
            datainputstream = new DataInputStream(ResourceManager.openInputStreamById(baseIndex + table));
        else
        {
            byte data[] = ResourceManager.readBytes(baseIndex + table);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            datainputstream = new DataInputStream(bytearrayinputstream);
        }
        String text = null;
        String lengths = null;
        try
        {
            text = datainputstream.readUTF();
            lengths = datainputstream.readUTF();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            throw new RuntimeException((new StringBuffer()).append("error loading strings").append(ioexception.toString()).toString());
        }
        finally
        {
            if(!excluded)
                ResourceManager.closeQuietly(datainputstream);
        }
        int count = lengths.length();
        String strings[] = new String[count];
        int offset = 0;
        for(int i = 0; i < count; i++)
        {
            int length = lengths.charAt(i) & 0xffff;
            strings[i] = text.substring(offset, offset + length);
            offset += length;
        }

        InputHandler.endProfile();
        return strings;
    }

    /**
     * Skips characters with codes up to 32, but stops just after the first line break, treating CR
     * LF or LF CR as one break. From 0 in "  \r\nx" it returns 4. "\n\n" returns 1, because two
     * equal breaks count as two lines.
     */
    public static final int skipWhitespace(String s, int offset)
    {
        int length = s.length();
        int index = offset;
        while(index < length) 
        {
            char c = s.charAt(index);
            if(c == '\r' || c == '\n')
            {
                index++;
                if(index <= length - 1)
                {
                    char next = s.charAt(index);
                    if((next == '\r' || next == '\n') && next != c)
                        index++;
                }
                break;
            }
            if((c & 0xffff) <= 32)
                index++;
            else
                break;
        }
        return index;
    }

    public static final String getFormatted(int id, String args[])
    {
        return format(getString(id), args);
    }

    /**
     * A % followed by a digit d inserts args[d], and %% gives a single %. A % followed by any
     * other character, or by a digit beyond the end of args, drops both characters. For example,
     * "Hi %0%%" with {"Bob"} gives "Hi Bob%", and a trailing % is dropped.
     */
    public static final String format(String s, String args[])
    {
        int length = s.length();
        StringBuffer stringbuffer = new StringBuffer(length);
        int step = 0;
        int afterPercent = 0;
        for(int i = 0; i < length; i += step)
            switch(afterPercent)
            {
            case 0: // '\0'
                if('%' == s.charAt(i))
                    afterPercent = 1;
                else
                    stringbuffer.append(s.charAt(i));
                step = 1;
                break;

            case 1: // '\001'
                step = appendArgument(stringbuffer, s, i, args);
                afterPercent = 0;
                break;
            }

        return stringbuffer.toString();
    }

    /**
     * The header holds the base resource id as an unsigned short, the table count as a byte, then
     * each table's size as an unsigned short. Cached tables are cleared so none loaded under an
     * earlier header is served.
     */
    static void readHeader(DataInputStream datainputstream)
        throws IOException
    {
        InputHandler.beginProfile();
        baseIndex = datainputstream.readUnsignedShort();
        int count = datainputstream.readUnsignedByte();
        tableSizes = new int[count];
        for(int j = 0; j < count; j++)
            tableSizes[j] = datainputstream.readUnsignedShort();

        reset();
        InputHandler.endProfile();
    }

    private static final int appendArgument(StringBuffer stringbuffer, String s, int index, String args[])
    {
        if('%' == s.charAt(index))
            stringbuffer.append('%');
        else
        {
            // Only a single digit is read, so args beyond index 9 cannot be reached.
            int arg = s.charAt(index) - 48;
            if(arg >= 0 && arg < args.length)
                stringbuffer.append(args[arg]);
        }
        return 1;
    }

}
