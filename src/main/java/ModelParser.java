/*
 * Parses brace-nested lists of integers from a character stream into nested Vectors and short
 * arrays. readShortTable and readShortCube then reshape these into two- or three-dimensional short
 * arrays. readRoot skips to the first '{' and readValue recurses at each inner '{', so the nesting
 * depth of the input must match the method called.
 */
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
   * Characters before the first '{' are skipped, and that brace is left in current for readValue.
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
    int value = 0; int sign = 1; int inNumber = 0;
    Vector values = new Vector();
    while (true)
    {
      // marker keeps the last brace seen before the next read, so at a '}' it shows whether the
      // group held nested groups.
      if ((isCloseBrace(this.current)) || (isOpenBrace(this.current))) {
        this.marker = this.current;
      }
      this.current = (char)read();

      if (!isNumeric(this.current)) {
        if (inNumber != 0) {
          // A number ends at the first character that is neither a digit nor '-' and is stored
          // wrapped in a Slot; the later cast to short wraps values outside -32768 to 32767.
          values.addElement(new Slot(this, value));
        }
        inNumber = 0;
      }
      // ',' and the full-width comma both reset the digit accumulator and the sign.
      if ((this.current == ',') || (this.current == '\uff0c') || (isCloseBrace(this.current)))
      {
        value = 0;
        sign = 1;
      }
      if (isNumeric(this.current)) {
        if (this.current != '-') {
          value = value * 10 + sign * java.lang.Character.digit(this.current, 10);
          inNumber = 1;
        }
        else {
          sign = -1;
        }
      }
      if (isOpenBrace(this.current)) {
        values.addElement(readValue());
        continue;
      }if (isCloseBrace(this.current)) {
        // Example: "{{1,-2},{3}}" yields a Vector holding short[]{1, -2} and short[]{3}. Each
        // inner group closes right after an opening brace and becomes an array, while the outer
        // group closes after a '}' and stays a Vector.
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
    return ((Vector)list).size();
  }

  private static Object elementAt(Object list, int index) {
    return ((Vector)list).elementAt(index);
  }

  public final short[][][] readShortCube()
  {
    short[][][] table = null;
    try {
      Object root;
      table = new short[sizeOf(root = readRoot(false))][][];

      for (short i = 0; i < table.length; i = (short)(i + 1)) {
        table[i] = new short[sizeOf(elementAt(root, i))][];
        for (short j = 0; j < table[i].length; j = (short)(j + 1))
          table[i][j] = ((short[])elementAt(elementAt(root, i), j));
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
      for (short i = 0; i < table.length; i = (short)(i + 1))
        table[i] = ((short[])elementAt(root, i));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return table;
  }
}
