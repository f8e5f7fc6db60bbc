package expr;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Character buffer the selector lexer reads from. It keeps the line and column of every buffered
 * character, so tokens can report where they begin and end, and lets the lexer back up over
 * characters it read past the end of a match.
 */
public class CharStream
{
  /**
   * The buffer is circular, and bufline and bufcolumn hold the line and column of the character at
   * the same index. bufpos is the last character read, maxNextCharInd is one past the last
   * character filled, and inBuf counts backed-up characters still to be reread.
   */
  int bufsize;
  int available;
  int tokenBegin;
  int bufpos = -1;
  int bufline[];
  int bufcolumn[];

  int column = 0;
  int line = 1;

  boolean prevCharIsCR = false;
  boolean prevCharIsLF = false;

  Reader inputStream;

  char[] buffer;
  int maxNextCharInd = 0;
  int inBuf = 0;
  int tabSize = 8;

  public CharStream(Reader dstream, int startline, int startcolumn)
  {
    reInit(dstream, startline, startcolumn);
  }

  public CharStream(InputStream dstream, int startline, int startcolumn)
  {
    this(new InputStreamReader(dstream), startline, startcolumn);
  }

  public void reInit(Reader dstream, int startline, int startcolumn)
  {
    inputStream = dstream;
    line = startline;
    // Stored one less because updateLineColumn increments before recording, so a start column of 1
    // gives the first character column 1.
    column = startcolumn - 1;

    if (buffer == null)
    {
      available = bufsize = 4096;
      buffer = new char[4096];
      bufline = new int[4096];
      bufcolumn = new int[4096];
    }
    prevCharIsLF = prevCharIsCR = false;
    tokenBegin = inBuf = maxNextCharInd = 0;
    bufpos = -1;
  }

  public void reInit(InputStream dstream, int startline, int startcolumn)
  {
    reInit(new InputStreamReader(dstream), startline, startcolumn);
  }

  private void expandBuff(boolean wrapAround)
  {
    char[] newbuffer = new char[bufsize + 2048];
    int newbufline[] = new int[bufsize + 2048];
    int newbufcolumn[] = new int[bufsize + 2048];

    // The token runs past the end of the buffer, so its tail and the part from index 0 are joined
    // at the start of the new buffer. With bufsize 4096, tokenBegin 4000 and bufpos 50, bufpos
    // becomes 146.
    if (wrapAround)
    {
      System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
      System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
      System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
      System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin, bufpos);
      System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
      System.arraycopy(bufcolumn, 0, newbufcolumn, bufsize - tokenBegin, bufpos);
      maxNextCharInd = (bufpos += (bufsize - tokenBegin));
    }
    else
    {
      System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
      System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
      System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
      maxNextCharInd = (bufpos -= tokenBegin);
    }
    buffer = newbuffer;
    bufline = newbufline;
    bufcolumn = newbufcolumn;

    bufsize += 2048;
    available = bufsize;
    tokenBegin = 0;
  }

  private void fillBuff() throws IOException
  {
    // Makes room first: the buffer wraps around to the start when the current token does not
    // occupy it, and grows otherwise.
    if (maxNextCharInd == available)
    {
      if (available == bufsize)
      {
        // There is enough room before the token, so reading restarts at index 0 and stops at
        // tokenBegin without overwriting the token.
        if (tokenBegin > 2048)
        {
          bufpos = maxNextCharInd = 0;
          available = tokenBegin;
        }
        else if (tokenBegin < 0)
          bufpos = maxNextCharInd = 0;
        else
          expandBuff(false);
      }
      else if (available > tokenBegin)
        available = bufsize;
      else if ((tokenBegin - available) < 2048)
        expandBuff(true);
      else
        available = tokenBegin;
    }

    int i;
    try
    {
      // End of input closes the reader and is reported as an IOException, handled below.
      if ((i = inputStream.read(buffer, maxNextCharInd, available - maxNextCharInd)) == -1)
      {
        inputStream.close();
        throw new IOException();
      }
      else
        maxNextCharInd += i;
    }
    catch (IOException e)
    {
      // At end of input the position stays on the last character, and a token that had not begun
      // yet begins there.
      --bufpos;
      backup(0);
      if (tokenBegin == -1)
        tokenBegin = bufpos;
      throw e;
    }
  }

  /**
   * Starts a new token and returns its first character.
   */
  public char beginToken() throws IOException
  {
    // -1 tells fillBuff that no token needs keeping. It also lets an end of input during this read
    // set the begin position.
    tokenBegin = -1;
    char c = readChar();
    tokenBegin = bufpos;

    return c;
  }

  private void updateLineColumn(char c)
  {
    column++;

    if (prevCharIsLF)
    {
      prevCharIsLF = false;
      // Adds one line and resets the column to 1 for the character after a line feed.
      line += (column = 1);
    }
    else if (prevCharIsCR)
    {
      prevCharIsCR = false;
      // A CR followed by LF counts as one line break, taken after the LF.
      if (c == '\n')
      {
        prevCharIsLF = true;
      }
      else
        line += (column = 1);
    }

    switch (c)
    {
      case '\r' :
        prevCharIsCR = true;
        break;
      case '\n' :
        prevCharIsLF = true;
        break;
      case '\t' :
        // Moves to the last column of the tab stop, columns being 1-based. A tab after column 2 is
        // recorded at column 8, and the next character at column 9.
        column--;
        column += (tabSize - (column % tabSize));
        break;
      default :
        break;
    }

    bufline[bufpos] = line;
    bufcolumn[bufpos] = column;
  }

  /**
   * Reads the next character, from the characters backed up over first.
   */
  public char readChar() throws IOException
  {
    // Backed-up characters already have their line and column recorded.
    if (inBuf > 0)
    {
      --inBuf;

      if (++bufpos == bufsize)
        bufpos = 0;

      return buffer[bufpos];
    }

    if (++bufpos >= maxNextCharInd)
      fillBuff();

    char c = buffer[bufpos];

    updateLineColumn(c);
    return c;
  }

  public int getEndColumn()
  {
    return bufcolumn[bufpos];
  }

  public int getEndLine()
  {
    return bufline[bufpos];
  }

  public int getBeginColumn()
  {
    return bufcolumn[tokenBegin];
  }

  public int getBeginLine()
  {
    return bufline[tokenBegin];
  }

  /**
   * Steps back the given number of characters; they are read again by the next readChar calls.
   */
  public void backup(int amount)
  {
    inBuf += amount;
    if ((bufpos -= amount) < 0)
      bufpos += bufsize;
  }

  /**
   * Returns the text of the current token.
   */
  public String getImage()
  {
    // A token that wraps past the end of the buffer is joined from its two pieces.
    if (bufpos >= tokenBegin)
      return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
    else
      return new String(buffer, tokenBegin, bufsize - tokenBegin) +
                            new String(buffer, 0, bufpos + 1);
  }
}
