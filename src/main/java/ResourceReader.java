/*
 * Reads a packed resource laid out as an int entry count, then that many int sizes, then the
 * entries back to back, with every entry byte XORed with a one-byte key. open loads the size table
 * and leaves the stream at the first entry, then readRecord, skipRecords and seek move cursor
 * along with the stream until close. readEntry works alone: it opens its own stream, finds one
 * entry by index and closes it. It writes the same static stream and key, so calling it while open
 * is in use replaces the open stream.
 */
import java.io.DataInputStream;

public final class ResourceReader
{
  public static DataInputStream stream = null;
  public static int[]           sizes  = null;
  public static byte            key    = 0;
  public static int             cursor;

  public static void open(final String resourceName, final byte key, final Class owner)
  {
    ResourceReader.key = key;
    cursor = 0;

    try
    {
      // open the stream
      stream = new DataInputStream(owner.getResourceAsStream(resourceName));

      // load table of entry sizes
      sizes = new int[ stream.readInt() ];

      for (int i = 0; i < sizes. length; i++)
      {
        sizes[i] = stream.readInt();
      }
    }

    catch (final Exception e)
    {
    }
  }

  public static void close()
  {
    sizes = null;

    try
    {
      stream.close();
    }

    catch (final Exception e)
    {
    }

    stream = null;
  }

  public static int getCount()
  {
    if (sizes != null)
    {
      return sizes.length;
    }

    return 0;
  }

  public static byte[] readRecord()
  {
    // The length comes from sizes[cursor], and cursor moves on even if a read fails.
    final byte[] record = new byte[ sizes[ cursor ] ];

    try
    {
      for (int i = 0; i < record.length; i++)
      {
        record[i] = (byte) (stream.readByte() ^ key);
      }
    }

    catch (final Exception e)
    {
    }

    cursor++;

    return record;
  }

  public static void skipRecords(final int count)
  {
    try
    {
      for (int r = 0; r < count; r++)
      {
        stream.skipBytes( sizes[ cursor ] );

        cursor++;
      }
    }

    catch (final Exception e)
    {
    }
  }

  public static void seek(final int position)
  {
    try
    {
      // Skips every entry from cursor up to position; with cursor 2 and position 5 it skips
      // sizes[2] + sizes[3] + sizes[4] bytes.
      for (int i = cursor; i < position; i++)
      {
        stream.skipBytes( sizes[i] );
      }

      cursor = position;
    }

    catch (final Exception e)
    {
    }
  }

  public static byte[] readEntry(final int index, final String resourceName,
                                 byte key, final Class owner)
  {
    int entrySize = 0;
    int offset    = 0;

    byte[] entry = null;

    ResourceReader.key = key;

    try
    {
      // open the stream
      stream = new DataInputStream(owner.getResourceAsStream(resourceName));

      // load table of entry sizes
      final int count = stream.readInt();

      // For index 2, offset becomes sizes[0] + sizes[1] and entrySize is sizes[2]; later sizes are
      // read only so that the stream reaches the entry data.
      for (int i = 0; i < count; i++)
      {
        if (i < index)
        {
          offset += stream.readInt();
        }

        else if (i == index)
        {
          entrySize = stream.readInt();
        }

        else
        {
          stream.readInt();
        }
      }

      stream.skipBytes(offset);

      entry = new byte[entrySize];

      for (int i = 0; i < entry.length; i++)
      {
        entry[i] = (byte) (stream.readByte() ^ key);
      }

      stream.close();

      stream = null;
    }

    catch (final Exception e)
    {
    }

    return entry;
  }
}
