import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static text renderer for up to four bitmap fonts; setGraphics must be called before any drawing.
 */
public final class FontRenderer
{
  public static Image[]    fontImages      = new Image[4];
  public static byte[][]   fontMetrics     = new byte[4][];
  public static short[][]  fontRegions     = new short[4][];
  public static int[]      spaceCharWidth  = new int[4];
  public static int[]      ascentPixels    = new int[4];
  public static int[]      charHeight      = new int[4];
  public static String[]   fontCharacters  = new String[4];
  public static int[]      numCharacters   = new int[4];

  public static int        currentFont         = 0;
  public static int        currentLetterSpacing = 0;
  public static int        currentLineSpacing = 0;

  public static int[]      defaultLetterSpacing = new int[4];
  public static int[]      defaultLineSpacing = new int[4];

  public static int        renderBoxX       = 0;
  public static int        renderBoxY       = 0;
  public static int        renderBoxWidth   = 0;
  public static int        renderBoxHeight  = 0;

  public static Graphics             backBufferGraphics;

  public static int                  savedClipX      = 0;
  public static int                  savedClipY      = 0;
  public static int                  savedClipWidth  = 200000;
  public static int                  savedClipHeight = 200000;
  public static boolean              clippingEnabled = false;

  public static byte tabCharRepetitions = 4;

  /**
   * The character list must be parsed before use, because indexOfChar maps each glyph to its slot
   * in it.
   */
  public static void loadFont(final byte[] charSet, final short[] regions, final byte[] metrics, final Image image, final int fontIndex)
  {
    fontImages[fontIndex]  = image;

    parseMetrics(charSet, fontIndex);

    ascentPixels[fontIndex]  = (metrics[0] & 0xFF);
    charHeight[fontIndex] =  (metrics[1] & 0xFF);
    fontRegions[fontIndex]     = regions;
    fontMetrics[fontIndex] = metrics;
  }

  /**
   * Bytes are signed, so codes 128..255 arrive as -128..-1. Adding 1104 (the wrap of -64432 into a
   * char) maps 0xC0 (-64) to U+0410. For -88 the extra 9 gives 9 - 88 + 1104 = 1025, i.e. U+0401.
   */
  public static char decodeChar(final byte chr)
  {
    if (chr < 0) // if the character code is 128 or above
    {
      switch (chr)
      {
        case -88: // U+0401

          return (char) (9 + chr - 64432);

        case -72: // U+0451

          return (char) (73 + chr - 64432);

        case -71: // U+2116

          return (char) (7437 + chr - 64432);

        default: // otherwise map it into the Cyrillic block

          return (char) (chr - 64432);
      }
    }

    else // character is below 128, therefore a regular byte (ASCII)
    {
      return (char) chr;
    }
  }

  /**
   * Layout: the character bytes, 0x0D, one skipped byte, then the space width as ASCII decimal
   * digits ending in 0x0D; e.g. digits "12" give 1*10 + 2 = 12.
   */
  private static void parseMetrics(final byte[] charSet, final int fontIndex)
  {
    int i = 0;

    // get the supported characters

    final StringBuffer charBuffer = new StringBuffer();

    while (charSet[i] != (byte) 0x0D)
    {
      charBuffer.append( decodeChar( charSet[i] ) );

      i++;
    }

    fontCharacters[fontIndex] = new String(charBuffer);
    numCharacters[fontIndex]  = fontCharacters[fontIndex].length();

    i++; // skip the terminator

    i++; // skip the byte that follows it

    spaceCharWidth[fontIndex] = 0;

    // read the space width
    while (charSet[i] != (byte) 0x0D)
    {
      spaceCharWidth[fontIndex] = (spaceCharWidth[fontIndex] * 10) + (charSet[i] - 48);

      i++;
    }
  }

  public static void setFont(final int fontIndex)
  {
    currentFont = fontIndex;

    currentLetterSpacing = defaultLetterSpacing[fontIndex];
    currentLineSpacing   = defaultLineSpacing[fontIndex];
  }

  public static int getFont()
  {
    return currentFont;
  }

  public static void setLetterSpacing(final int spacing)
  {
    currentLetterSpacing = spacing;
  }

  public static void setLineSpacing(final int spacing)
  {
    currentLineSpacing = spacing;
  }

  public static int getLineHeight()
  {
    return charHeight[currentFont] + currentLineSpacing;
  }

  public static int getBaseLineHeight(final int fontIndex)
  {
    return charHeight[fontIndex];
  }

  public static int getRenderBoxX()
  {
    return renderBoxX;
  }

  public static int getRenderBoxY()
  {
    return renderBoxY;
  }

  public static int getRenderBoxWidth()
  {
    return renderBoxWidth;
  }

  public static int getRenderBoxHeight()
  {
    return renderBoxHeight;
  }

  public static void setRenderBox(final int x, final int y, final int width, final int height)
  {
    renderBoxX       = x;
    renderBoxY       = y;
    renderBoxWidth   = width;
    renderBoxHeight  = height;
  }

  public static void setGraphics(final Graphics g)
  {
    backBufferGraphics = g;
  }

  /**
   * When enabled, the clip is the intersection of the requested rectangle with the saved one. A
   * disjoint pair yields a zero or negative size, which draws nothing.
   */
  private static void setClipRect(final int requestedClipX, final int requestedClipY,
                                  final int requestedClipWidth, final int requestedClipHeight)
  {
    if (clippingEnabled)
    {
      int clipX;
      int clipY;

      int clipWidth;
      int clipHeight;

      clipX = ((requestedClipX > savedClipX) ? requestedClipX : savedClipX);
      clipWidth = ((((savedClipX + savedClipWidth) - clipX ) < ((requestedClipX + requestedClipWidth) - clipX )) ? ((savedClipX + savedClipWidth) - clipX) : ((requestedClipX + requestedClipWidth) - clipX));

      clipY = ((requestedClipY > savedClipY) ? requestedClipY : savedClipY);
      clipHeight = ((((savedClipY + savedClipHeight) - clipY) < ((requestedClipY + requestedClipHeight) - clipY)) ? ((savedClipY + savedClipHeight) - clipY) : ((requestedClipY + requestedClipHeight) - clipY));

      backBufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    else
    {
      backBufferGraphics.setClip(requestedClipX, requestedClipY, requestedClipWidth, requestedClipHeight);
    }
  }

  private static int getCharWidth(final char ch)
  {
    if (ch == 0x20) // space
    {
      return spaceCharWidth[currentFont];
    }

    if (ch == 0x09) // tab
    {
      return (tabCharRepetitions * spaceCharWidth[currentFont]);
    }
    else // char is not a space or tab
    {
      // Regions hold four shorts per glyph (x, y, width, height); offset 2 is the width.
      return fontRegions[currentFont][indexOfChar(ch) * 4 + 2];
    }
  }

  private static int getCharWidthIn(final int fontIndex, final char ch)
  {
    if (ch == 0x20) // space
    {
      return spaceCharWidth[fontIndex];
    }

    if (ch == 0x09) // tab
    {
      return (tabCharRepetitions * spaceCharWidth[fontIndex]);
    }
    else // char is not a space or tab
    {
      // the glyph's slot in that font's own character list, '0' slot if it has none
      final int index = fontCharacters[fontIndex].indexOf(ch);
      return fontRegions[fontIndex][((index < 0) ? 0 : index) * 4 + 2];
    }
  }

  public static int getStringWidthIn(final int fontIndex, final String str)
  {
    int offset = 0;

    for (int i = 0; i < str.length(); i++)
    {
      offset += (getCharWidthIn(fontIndex, str.charAt(i)) + currentLetterSpacing);
    }

    return offset;
  }

  public static int getStringWidth(final String str)
  {
    int offset = 0;

    for (int i = 0; i < str.length(); i++)
    {
      offset += (getCharWidth( str.charAt(i) ) + currentLetterSpacing);
    }

    return offset;
  }

  /**
   * Measures str[start, end); an end below start, such as -1 from indexOf, means to the end. The
   * trailing letter spacing is removed, unlike getStringWidth.
   */
  private static int getStringWidth(final String str, final int start, final int end)
  {
    int offset = 0;

    final int stringEnd = ((end >= start) ? end : str.length());

    for (int i = start; i < stringEnd; i++)
    {
      offset += (getCharWidth( str.charAt(i) ) + currentLetterSpacing);
    }

    if (offset > 0)
    {
      offset -= currentLetterSpacing;
    }

    return offset;
  }

  /**
   * An unsupported character falls back to the glyph at index 0 rather than failing.
   */
  private static int indexOfChar(final int ch)
  {
    final int index = fontCharacters[currentFont].indexOf(ch);

    if (index < 0) // char not supported, return char at '0' index
    {
      return 0;
    }

    return index;
  }

  public static void drawString(final String str, final int x, final int y, final int anchor)
  {
    int renderX = x;
    int renderY = y;

    if ((anchor & Graphics.HCENTER) != 0)
    {
      renderX -= (getStringWidth(str) / 2);
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      renderX -= getStringWidth(str);
    }

    if ((anchor & Graphics.VCENTER) != 0)
    {
      renderY -= (getLineHeight() / 2);
    }
    else if ((anchor & Graphics.BOTTOM) != 0)
    {
      renderY -= getLineHeight();
    }

    for (int i = 0; i < str.length(); i++)
    {
      char ch;

      if (((ch = str.charAt(i)) == ' ') || (ch == '\t')) // this is a space or tab character
      {
        renderX += ( (ch == 0x20) ? spaceCharWidth[currentFont] : (spaceCharWidth[currentFont] * tabCharRepetitions) ) + currentLetterSpacing;
      }
      else // non-whitespace character
      {
        final int charIndex = indexOfChar( str.charAt(i) );
        final int metricsIndex = (charIndex * 2);
        final int index = (charIndex * 4);

        // Metrics hold two bytes per glyph after a two-byte header (ascent, height), so index + 2
        // and + 3 are the x and y draw offsets.
        backBufferGraphics.drawRegion(fontImages[currentFont], fontRegions[currentFont][index], fontRegions[currentFont][index + 1],
                                   fontRegions[currentFont][index + 2], fontRegions[currentFont][index + 3],
                                   Sprite.TRANS_NONE, renderX + fontMetrics[currentFont][metricsIndex + 2],
                                   renderY + fontMetrics[currentFont][metricsIndex + 3], Graphics.TOP | Graphics.LEFT);

        renderX += (fontRegions[currentFont][index + 2] + currentLetterSpacing);
      }
    }
  }

  /**
   * Lines break on the two-character sequences "\n" and "\N" and on a real newline; the
   * two-character "\t" and "\T" render as a tab. Returns the number of lines drawn.
   */
  public static int drawMultiLine(final String str, final int x, final int y, final int anchor)
  {
    int nLines = 0;
    int renderPosition = 0;
    int renderY = y;
    int nextLineIndex;

    do
    {
      nLines++;

      // retrieve a pointer to the next line...

      nextLineIndex = str.indexOf("\\n", renderPosition);

      int candidateIndex = str.indexOf("\\N", renderPosition);
      if ((candidateIndex > -1) && ((candidateIndex < nextLineIndex) || (nextLineIndex == -1)))
      {
        nextLineIndex = candidateIndex;
      }

      candidateIndex = str.indexOf("\n", renderPosition);
      if ((candidateIndex > -1) && ((candidateIndex < nextLineIndex) || (nextLineIndex == -1)))
      {
        nextLineIndex = candidateIndex;
      }

      // now retrieve a pointer to the next tab...

      int tabIndex = str.indexOf("\\t", renderPosition);

      candidateIndex = str.indexOf("\\T", renderPosition);
      if ((candidateIndex > -1) && ((candidateIndex < tabIndex) || (tabIndex == -1)))
      {
        tabIndex = candidateIndex;
      }

      // draw the current line...

      int renderX = x;

      if ((anchor & Graphics.HCENTER) != 0) // the whole thing centered need to recalc the start based on line width
      {
        renderX -= (getStringWidth(str, renderPosition, nextLineIndex) / 2);
      }
      else if ((anchor & Graphics.RIGHT) != 0) // right aligned need to recalc the start based on the line width
      {
        renderX -= getStringWidth(str, renderPosition, nextLineIndex);
      }

      // The block is placed once, on its first line: VCENTER moves it up by half its height and
      // BOTTOM by all of it, one line plus a row for each line break that follows.
      if ((nLines == 1) && ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0))
      {
        int height = getLineHeight();
        for (int k = 0; k < str.length(); k++)
        {
          if ((str.charAt(k) == '\n') || ((str.charAt(k) == '\\') && (k + 1 < str.length()) && ((str.charAt(k + 1) == 'n') || (str.charAt(k + 1) == 'N'))))
          {
            height += charHeight[currentFont];
          }
        }
        renderY -= (((anchor & Graphics.VCENTER) != 0) ? (height / 2) : height);
      }

      int renderEnd = ((nextLineIndex > -1) ? nextLineIndex : str.length());

      for (int i = renderPosition; i < renderEnd; i++)
      {
        char ch;

        if (tabIndex == i) // the tab is present and this is where it belongs, render it...
        {
          renderX += (spaceCharWidth[currentFont] * tabCharRepetitions) + currentLetterSpacing;

          // Skips the second character of the escape; the loop increment skips the first.
          i++;

          tabIndex = str.indexOf("\\t", i);

          candidateIndex = str.indexOf("\\T", i);
          if ((candidateIndex > -1) && ((candidateIndex < tabIndex) || (tabIndex == -1)))
          {
            tabIndex = candidateIndex;
          }

          continue;
        }

        else if (((ch = str.charAt(i)) == ' ') || (ch == '\t')) // this is a space or tab character
        {
          renderX += ( (ch == 0x20) ? (spaceCharWidth[currentFont])
                                    : (spaceCharWidth[currentFont] * tabCharRepetitions) ) + currentLetterSpacing;
        }
        else // non-whitespace character
        {
          final int charIndex = indexOfChar( str.charAt(i) );
          final int metricsIndex = (charIndex * 2);
          final int regionIndex  = (charIndex * 4);

          backBufferGraphics.drawRegion(fontImages[currentFont], fontRegions[currentFont][regionIndex], fontRegions[currentFont][regionIndex + 1],
                                     fontRegions[currentFont][regionIndex + 2], fontRegions[currentFont][regionIndex + 3],
                                     Sprite.TRANS_NONE, (renderX + fontMetrics[currentFont][metricsIndex + 2]),
                                     (renderY + fontMetrics[currentFont][metricsIndex + 3]), Graphics.TOP | Graphics.LEFT);

          renderX += (fontRegions[currentFont][regionIndex + 2] + currentLetterSpacing);
        }
      }

      // Steps over the two-character escape, or over a single real newline.
      renderPosition = (nextLineIndex + (((nextLineIndex > -1) && (str.charAt(nextLineIndex) == '\n')) ? 1 : 2));
      renderY += charHeight[currentFont];

    } while (nextLineIndex != -1);

    return nLines;
  }

  private static int countLines(final int fontIndex, final String str, final int width)
  {
    int lineCount = 0;

    // nextString[0] contains the string cut to fit into the current line
    // nextString[1] contains the remaining part of the string

    final String[] nextString = new String[2];

    nextString[1] = str;

    while (nextString[1].length() != 0)
    {
      // cut the string to fit into a line

      splitNextLine(fontIndex, nextString, width);

      lineCount++;
    }

    return lineCount;
  }

  public static int getLineCount(final String str)
  {
    return countLines(currentFont, str, renderBoxWidth);
  }

  /**
   * Takes nextString[1], removes its leading spaces, puts the part that fits in width into
   * nextString[0] and leaves the rest in nextString[1]. A break space or newline is dropped.
   */
  private static void splitNextLine(final int fontIndex, final String[] nextString, final int width)
  {
    int x = 0;

    int cutPoint = 0;
    int lastSpace = 0;
    int charIndex;

    boolean newLineFound = false;

    // skip the blanks (spaces) at the start of the line

    for (charIndex = 0; charIndex < nextString[1].length(); charIndex++)
    {
      if (nextString[1].charAt(charIndex) != ' ')
      {
        // non-blank character
        break;
      }
    }

    nextString[1] = nextString[1].substring(charIndex);

    for (charIndex = 0; charIndex < nextString[1].length(); charIndex++)
    {
      // record the last space encountered in 'nextString[1]'

      final char ch;

      if ((ch = nextString[1].charAt(charIndex)) == ' ')
      {
        lastSpace = charIndex;
      }

      if (ch == '\n')
      {
        lastSpace = charIndex;

        newLineFound = true;

        break;
      }

      // next character

      if (ch != ' ')
      {
        x += ( fontRegions[fontIndex][( indexOfChar( nextString[1].charAt(charIndex) ) * 4 ) + 2] + currentLetterSpacing );
      }

      else // character is a space
      {
        x += (spaceCharWidth[fontIndex] + currentLetterSpacing);
      }

      // if the limit has been reached, determine where to cut the string...

      if (x > width)
      {
        cutPoint = charIndex;

        break;
      }
    }

    if (charIndex >= nextString[1].length()) // the last portion of the string fits into the line
    {
      nextString[0] = nextString[1];
      nextString[1] = "";
    }

    else // the page is full, need to split nextString[1]
    {
      // A space at index 0 cannot occur here, since leading spaces were removed, so 0 means no
      // space was seen. A single glyph wider than width gives cutPoint 0, an empty line, and no
      // progress.
      if ((lastSpace == 0) && (!newLineFound)) // no spaces and no newline encountered, cut the line where the limit is reached
      {
        nextString[0] = nextString[1].substring(0, cutPoint);
        nextString[1] = nextString[1].substring(cutPoint);
      }

      else // spaces or newline found, cut the part before the last space or newline and drop that character
      {
        nextString[0] = nextString[1].substring(0, lastSpace);
        nextString[1] = nextString[1].substring(lastSpace + 1);
      }
    }
  }

  /**
   * The render box must be set first. The caller's clip is saved and restored around the drawing;
   * lines past the end of the text draw as empty strings.
   */
  public static void drawTextBox(final String str, final int scrollY, final int anchor,
                           final boolean hideClippedLines)
  {
    int renderX = renderBoxX;
    int renderY = (renderBoxY + scrollY);

    final int renderBoxBottom = (renderBoxY + renderBoxHeight);

    savedClipX = backBufferGraphics.getClipX();
    savedClipY = backBufferGraphics.getClipY();
    savedClipWidth  = backBufferGraphics.getClipWidth();
    savedClipHeight = backBufferGraphics.getClipHeight();

    setClipRect(renderBoxX, renderBoxY, renderBoxWidth, renderBoxHeight);

    // nextString[0] contains the string cut to fit into the current line
    // nextString[1] contains the remaining part of the string

    final String[] nextString = new String[2];

    nextString[0] = "";
    nextString[1] = str;

    if ((anchor & Graphics.HCENTER) != 0)
    {
      renderX += (renderBoxWidth / 2);
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      renderX += renderBoxWidth;
    }

    if (!hideClippedLines) // allow the rendering of clipped lines
    {
      while (renderY <= renderBoxBottom)
      {
        // cut the string to fit into a line

        splitNextLine(currentFont, nextString, renderBoxWidth);

        // render this line if it falls inside the render box

        if (renderY + getLineHeight() > renderBoxY)
        {
          drawString(nextString[0], renderX, renderY, anchor);
        }

        // next line

        renderY += getLineHeight();
      }
    }

    else // don't allow the rendering of clipped lines
    {
      while (renderY + getLineHeight() <= renderBoxBottom)
      {
        // cut the string to fit into a line

        splitNextLine(currentFont, nextString, renderBoxWidth);

        // With hideClippedLines, only lines lying wholly inside the box are drawn.
        if (renderY >= renderBoxY) // don't draw if the line is clipped
        {
          drawString(nextString[0], renderX, renderY, anchor);
        }

        // next line

        renderY += getLineHeight();
      }
    }

    backBufferGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  /**
   * A 0x0D byte followed by 'n' becomes a newline; with any other follower the 0x0D is dropped and
   * the follower kept. A trailing 0x0D reads past the end and throws.
   */
  public static String decodeText(final byte[] data)
  {
    final StringBuffer str = new StringBuffer();

    char chr;

    for (int i = 0; i < data.length; i++)
    {
      // read the character

      if ((chr = decodeChar( data[i] )) == '\r') // carriage return
      {
        chr = decodeChar( data[++i] );

        if (chr == 'n') // newline
        {
          chr = '\n';
        }
      }

      str.append(chr);
    }

    return new String(str);
  }
}
