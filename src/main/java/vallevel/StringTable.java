package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class StringTable
{

    private static int baseIndex;
    private static String defaultTable[];
    private static String currentTable[];
    private static int tableSizes[];
    private static int currentTableIndex;
    private static final boolean enabled = true;

    public static final String getString(int i)
    {
        int j;
        for(j = 0; i >= tableSizes[j]; j++)
            i -= tableSizes[j];

        String as[];
        if(j == 0)
        {
            if(defaultTable == null)
                defaultTable = loadTable(0);
            as = defaultTable;
        } else
        {
            if(currentTableIndex != j)
            {
                currentTable = loadTable(j);
                currentTableIndex = j;
            }
            as = currentTable;
        }
        return as[i];
    }

    public static void reset()
    {
        defaultTable = null;
        currentTable = null;
        currentTableIndex = -1;
    }

    private static String[] loadTable(int i)
    {
        InputHandler.beginProfile();
        Log.log((new StringBuffer()).append("StringTable is loading table #").append(i).toString());
        DataInputStream datainputstream = null;
        boolean flag = ResourceManager.isExcluded(baseIndex + i);
        if(!flag)
            datainputstream = new DataInputStream(ResourceManager.openInputStreamById(baseIndex + i));
        else
        {
            byte abyte0[] = ResourceManager.readBytes(baseIndex + i);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            datainputstream = new DataInputStream(bytearrayinputstream);
        }
        String s = null;
        String s1 = null;
        try
        {
            s = datainputstream.readUTF();
            s1 = datainputstream.readUTF();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            throw new RuntimeException((new StringBuffer()).append("error loading strings").append(ioexception.toString()).toString());
        }
        finally
        {
            if(!flag)
                ResourceManager.closeQuietly(datainputstream);
        }
        int k = s1.length();
        String as[] = new String[k];
        int l = 0;
        for(int i1 = 0; i1 < k; i1++)
        {
            int j1 = s1.charAt(i1) & 0xffff;
            as[i1] = s.substring(l, l + j1);
            l += j1;
        }

        InputHandler.endProfile();
        return as;
    }

    public static final int skipWhitespace(String s, int i)
    {
        int j = s.length();
        int k = i;
        while(k < j) 
        {
            char c = s.charAt(k);
            if(c == '\r' || c == '\n')
            {
                k++;
                if(k <= j - 1)
                {
                    char c1 = s.charAt(k);
                    if((c1 == '\r' || c1 == '\n') && c1 != c)
                        k++;
                }
                break;
            }
            if((c & 0xffff) <= 32)
                k++;
            else
                break;
        }
        return k;
    }

    public static final String getFormatted(int i, String as[])
    {
        return format(getString(i), as);
    }

    public static final String format(String s, String as[])
    {
        int i = s.length();
        StringBuffer stringbuffer = new StringBuffer(i);
        int j = 0;
        int k = 0;
        int l = 1;
        int i1 = 0;
        for(int j1 = 0; j1 < i; j1 += j)
            switch(i1)
            {
            case 0: // '\0'
                if('%' == s.charAt(j1))
                    i1 = 1;
                else
                    stringbuffer.append(s.charAt(j1));
                j = 1;
                break;

            case 1: // '\001'
                j = appendArgument(stringbuffer, s, j1, as);
                i1 = 0;
                break;
            }

        return stringbuffer.toString();
    }

    static void readHeader(DataInputStream datainputstream)
        throws IOException
    {
        InputHandler.beginProfile();
        baseIndex = datainputstream.readUnsignedShort();
        int i = datainputstream.readUnsignedByte();
        tableSizes = new int[i];
        for(int j = 0; j < i; j++)
            tableSizes[j] = datainputstream.readUnsignedShort();

        reset();
        InputHandler.endProfile();
    }

    private static final int appendArgument(StringBuffer stringbuffer, String s, int i, String as[])
    {
        if('%' == s.charAt(i))
            stringbuffer.append('%');
        else
        {
            int j = s.charAt(i) - 48;
            if(j >= 0 && j < as.length)
                stringbuffer.append(as[j]);
        }
        return 1;
    }

}
