package com.zalnoren.mbs.impl.services.upnp.xml.parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Lightweight non-validating pull parser. Each call of {@link #getNextTag}
 * returns the next element event of the document:<ul>
 * <li>0 - a start tag whose content holds child elements; data is the text
 *     before the first child
 * <li>1 - the end tag of an element reported with 0
 * <li>2 - an element with text content only (<code>&lt;a&gt;text&lt;/a&gt;</code>)
 *     or an empty one (<code>&lt;a/&gt;</code>); its end tag is consumed
 * <li>-1 - end of stream or the document element was closed
 * </ul>
 * The tag is the local name, ns is the prefix (empty if none), props holds the
 * attributes of the start tag keyed by their qualified names with the values
 * enclosed in double quotes. Entities are left as they are. The prolog,
 * comments, DOCTYPE and processing instructions are skipped. <p>
 *
 * The sets are filled as views on a buffer built for each call, so the attribute
 * values and any subsets taken from them stay valid after the next call.
 */
public class XMLParser {

  private static final int START = 0;
  private static final int END = 1;
  private static final int LEAF = 2;
  private static final int EOF = -1;

  private InputStream in;

  // byte limit of the document, -1 if unknown, and the bytes read so far
  private int limit;
  private int consumed;
  private boolean utf8;

  private final byte[] bytes = new byte[1024];
  private int bPos;
  private int bLen;

  // low surrogate waiting to be returned by next()
  private int back = -1;

  // first name char of a start tag whose '<' was read by the look-ahead, -1 if none
  private int pending = -1;

  // count of open elements; the document is done when it drops back to 0
  private int depth;
  private boolean done;

  // characters of the current token: the tag name, the attributes and the text
  private char[] cbuf = new char[256];
  private int cLen;

  // attribute marks in cbuf: name start, name end, value start, value end
  private int[] marks = new int[16];
  private int mLen;

  public XMLParser() {
  }

  /**
   * Prepares the parser to read a document
   *
   * @param in the stream with the document
   * @param encoding the character encoding; UTF-8 unless ISO-8859-1 or US-ASCII is given
   * @param contentLength the length of the document in bytes, -1 if unknown
   */
  public void init(InputStream in, String encoding, int contentLength) {
    this.in = in;
    utf8 = encoding == null || !(encoding.equalsIgnoreCase("iso-8859-1") || encoding.equalsIgnoreCase("us-ascii"));
    limit = contentLength;
    consumed = 0;
    bPos = bLen = 0;
    back = pending = -1;
    depth = 0;
    done = false;
  }

  /**
   * Reads the next element event.
   *
   * @return 0 for a start tag with element content, 1 for its end tag, 2 for a text
   *         only or empty element, -1 at the end of the document
   */
  public int getNextTag(CharSet tag, CharSet ns, Map props, CharSet data) throws IOException {
    props.clear();
    data.clear();
    if (done || in == null) {
      return EOF;
    }
    cLen = 0;
    mLen = 0;
    try {
      int c;
      while (true) {
        if (pending < 0) {
          // text between the elements is not reported
          while (next() != '<') {
          }
          c = next();
        } else {
          c = pending;
          pending = -1;
        }
        if (c == '/') {
          c = readName(next());
          while (c != '>') {
            c = next();
          }
          setName(buffer(), 0, cLen, tag, ns);
          if (--depth <= 0) {
            done = true;
          }
          return END;
        }
        if (c != '!' && c != '?') {
          break;
        }
        skipMarkup(c, false);
      }

      // start tag
      c = readName(c);
      final int nameLen = cLen;
      boolean empty = false;
      while (true) {
        while (c <= ' ') {
          c = next();
        }
        if (c == '>') {
          break;
        }
        if (c == '/') {
          while (c != '>') {
            c = next();
          }
          empty = true;
          break;
        }
        final int ks = cLen;
        c = readName(c);
        final int ke = cLen;
        while (c <= ' ') {
          c = next();
        }
        if (c != '=') {
          throw new IOException("Invalid XML: '=' expected after attribute " + new String(cbuf, ks, ke - ks));
        }
        c = next();
        while (c <= ' ') {
          c = next();
        }
        if (c != '"' && c != '\'') {
          throw new IOException("Invalid XML: quoted value expected for attribute " + new String(cbuf, ks, ke - ks));
        }
        // the value is always kept in double quotes
        final int vs = cLen;
        put('"');
        for (final int q = c; (c = next()) != q; ) {
          put(c);
        }
        put('"');
        mark(ks, ke, vs, cLen);
        c = next();
      }

      int result = LEAF;
      final int textStart = cLen;
      if (!empty) {
        result = readText();
      }
      if (result == START) {
        depth++;
      } else if (depth == 0) {
        // the document element had no child elements
        done = true;
      }

      final CharSet buf = buffer();
      setName(buf, 0, nameLen, tag, ns);
      for (int i = 0; i < mLen; i += 4) {
        props.put(new CharSet().setParent(buf, marks[i], marks[i + 1] - marks[i]),
            new CharSet().setParent(buf, marks[i + 2], marks[i + 3] - marks[i + 2]));
      }
      data.setParent(buf, textStart, cLen - textStart);
      return result;
    } catch (EOFException eof) {
      done = true;
      return EOF;
    }
  }

  /**
   * Releases the parser
   *
   * @param closeStream whether the underlying stream must be closed too
   */
  public void close(boolean closeStream) throws IOException {
    final InputStream s = in;
    in = null;
    done = true;
    if (closeStream && s != null) {
      s.close();
    }
  }

  // reads the content after a start tag up to the first child start tag (returns 0,
  // the '<' consumed) or up to and including the end tag (returns 2)
  private int readText() throws IOException {
    while (true) {
      int c = next();
      if (c != '<') {
        put(c);
        continue;
      }
      c = next();
      if (c == '/') {
        while (c != '>') {
          c = next();
        }
        return LEAF;
      }
      if (c == '!' || c == '?') {
        skipMarkup(c, true);
        continue;
      }
      pending = c;
      return START;
    }
  }

  // skips a comment, processing instruction, DOCTYPE or CDATA section after "<!" or "<?";
  // if keep is set the CDATA content is put escaped, so it is decoded later as written
  private void skipMarkup(int c, boolean keep) throws IOException {
    if (c == '?') {
      skipPast('?', 1, false);
      return;
    }
    c = next();
    if (c == '-') {
      next();
      skipPast('-', 2, false);
    } else if (c == '[') {
      for (int i = 0; i < 6; i++) {
        next(); // CDATA[
      }
      skipPast(']', 2, keep);
    } else {
      int nest = 0;
      while (c != '>' || nest > 0) {
        if (c == '[') {
          nest++;
        } else if (c == ']') {
          nest--;
        }
        c = next();
      }
    }
  }

  // reads up to and including a '>' preceded by count times m
  private void skipPast(int m, int count, boolean keep) throws IOException {
    int run = 0;
    int c;
    while ((c = next()) != '>' || run < count) {
      run = c == m ? run + 1 : 0;
      if (keep) {
        if (c == '&') {
          put("&amp;");
        } else if (c == '<') {
          put("&lt;");
        } else if (c == '>') {
          put("&gt;");
        } else {
          put(c);
        }
      }
    }
    if (keep) {
      cLen -= count;
    }
  }

  // puts the name starting with c in the buffer and returns the char after it
  private int readName(int c) throws IOException {
    while (c > ' ' && c != '>' && c != '/' && c != '=') {
      put(c);
      c = next();
    }
    return c;
  }

  // splits the qualified name in buf into its prefix and local name
  private static void setName(CharSet buf, int start, int len, CharSet tag, CharSet ns) {
    int colon = -1;
    for (int i = start; i < start + len && colon < 0; i++) {
      if (buf.charAt(i) == ':') {
        colon = i;
      }
    }
    tag.clear();
    ns.clear();
    if (colon < 0) {
      tag.setParent(buf, start, len);
    } else {
      ns.setParent(buf, start, colon - start);
      tag.setParent(buf, colon + 1, start + len - colon - 1);
    }
  }

  // the characters of the current token as a new set
  private CharSet buffer() {
    final CharSet buf = new CharSet(cLen + 1, 1);
    buf.append(cbuf, 0, cLen);
    return buf;
  }

  private void put(int c) {
    if (cLen == cbuf.length) {
      final char[] tmp = new char[cLen * 2];
      System.arraycopy(cbuf, 0, tmp, 0, cLen);
      cbuf = tmp;
    }
    cbuf[cLen++] = (char)c;
  }

  private void put(String s) {
    for (int i = 0; i < s.length(); i++) {
      put(s.charAt(i));
    }
  }

  private void mark(int ks, int ke, int vs, int ve) {
    if (mLen == marks.length) {
      final int[] tmp = new int[mLen * 2];
      System.arraycopy(marks, 0, tmp, 0, mLen);
      marks = tmp;
    }
    marks[mLen++] = ks;
    marks[mLen++] = ke;
    marks[mLen++] = vs;
    marks[mLen++] = ve;
  }

  // the next UTF-16 char of the document
  private int next() throws IOException {
    int c = back;
    if (c >= 0) {
      back = -1;
      return c;
    }
    c = readByte();
    if (c < 0x80 || !utf8) {
      return c;
    }
    int n = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
    if (n == 0) {
      return 0xFFFD; // stray continuation byte
    }
    c &= 0x3F >> n;
    while (n-- > 0) {
      final int b = readByte();
      if ((b & 0xC0) != 0x80) {
        bPos--; // not a continuation: read it again as a char of its own
        return 0xFFFD;
      }
      c = (c << 6) | (b & 0x3F);
    }
    if (c > 0xFFFF) {
      c -= 0x10000;
      back = 0xDC00 | (c & 0x3FF);
      return 0xD800 | ((c >> 10) & 0x3FF);
    }
    return c;
  }

  private int readByte() throws IOException {
    if (bPos == bLen) {
      fill();
    }
    return bytes[bPos++] & 0xFF;
  }

  // reads what is available but never beyond the document and never waits
  // for more than one byte
  private void fill() throws IOException {
    int n = limit < 0 ? bytes.length : Math.min(bytes.length, limit - consumed);
    if (n > 0) {
      final int available = in.available();
      if (available > 0) {
        n = in.read(bytes, 0, Math.min(n, available));
      } else {
        n = in.read();
        bytes[0] = (byte)n;
        n = n < 0 ? -1 : 1;
      }
    }
    if (n <= 0) {
      throw new EOFException();
    }
    consumed += n;
    bPos = 0;
    bLen = n;
  }
}
