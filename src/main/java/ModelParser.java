import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class ModelParser extends InputStreamReader
{
  private char marker = '{';
  private char current = '\000';

  public ModelParser(InputStream stream) {
    super(stream);
  }

  /**
   * Skips everything up to the first '{'; if that brace is never found, the loop does not end,
   * because read returns -1 cast to a char.
   */
  private Object readRoot(boolean flag)
    throws IOException
  {
    this.current = '\000';

    this.current = (char)read();
    this.marker = '{';
    while (this.current != '{') {
      this.current = (char)read();
    }
    return readValue();
  }

  // Reads one brace group: nested groups become Vectors, innermost number lists become short[]
  private Object readValue()
    throws IOException
  {
    int i = 0; int j = 1; int k = 0;
    Vector values = new Vector();
    while (true)
    {
      if ((isCloseBrace(this.current)) || (isOpenBrace(this.current))) {
        this.marker = this.current;
      }
      this.current = (char)read();

      if (!isNumeric(this.current)) {
        if (k != 0) {
          // A number ends at the first non-numeric character; Slot holds the parsed value.
          values.addElement(new Slot(this, i));
        }
        k = 0;
      }
      // ASCII and full-width commas and '}' reset the sign and the running value.
      if ((this.current == ',') || (this.current == '\uff0c') || (isCloseBrace(this.current)))
      {
        i = 0;
        j = 1;
      }
      if (isNumeric(this.current)) {
        if (this.current != '-') {
          i = i * 10 + j * java.lang.Character.digit(this.current, 10);
          k = 1;
        }
        else {
          // A '-' anywhere inside a number negates the digits that follow.
          j = -1;
        }
      }
      if (isOpenBrace(this.current)) {
        values.addElement(readValue());
        continue;
      }if (isCloseBrace(this.current)) {
        if (isOpenBrace(this.marker)) {
          short[] numbers = new short[values.size()];
          for (int m = 0; m < numbers.length; m++)
            numbers[m] = ((short)((Slot)values.elementAt(m)).index);
          return numbers;
        }
        return values;
      }
    }
  }

  private static boolean isNumeric(char c)
  {
    return (java.lang.Character.isDigit(c)) || (c == '-');
  }

  private static boolean isOpenBrace(char c)
  {
    return c == '{';
  }

  private static boolean isCloseBrace(char c)
  {
    return c == '}';
  }

  private static int sizeOf(Object list)
  {
    Vector vector;
    return (vector = (Vector)list).size();
  }

  private static Object elementAt2(Object list, int index) {
    Vector vector;
    return (vector = (Vector)list).elementAt(index);
  }

  public final short[][][] readShortCube()
  {
    short[][][] table = null;
    try {
      Object root;
      // Any parse or cast error is printed and the result is null or only partly filled.
      table = new short[sizeOf(root = readRoot(false))][][];

      for (short s1 = 0; s1 < table.length; s1 = (short)(s1 + 1)) {
        table[s1] = new short[sizeOf(elementAt2(root, s1))][];
        for (short s2 = 0; s2 < table[s1].length; s2 = (short)(s2 + 1))
          table[s1][s2] = ((short[])elementAt2(elementAt2(root, s1), s2));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return table;
  }

  public final short[][] readShortTable()
  {
    short[][] table = null;
    try {
      Object root;
      table = new short[sizeOf(root = readRoot(false))][];
      for (short s = 0; s < table.length; s = (short)(s + 1))
        table[s] = ((short[])elementAt2(root, s));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return table;
  }
}
