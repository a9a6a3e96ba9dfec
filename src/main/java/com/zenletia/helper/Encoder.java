/*
 * Converts text to and from a bracket escape form in which a character is written as its decimal
 * code in square brackets. encode escapes '[' and codes of 128 and above and drops carriage
 * returns; decode turns each [n] back into a character, reading [13] as a newline.
 */
package com.zenletia.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Encoder {
  public static String decode(String s) {
    int i = 0;
    StringBuffer sb = new StringBuffer();
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c != '[') {
        sb.append(c);
        i++;
        continue;
      }
      // For example, "a[91]b" decodes to "a[b". A '[' with no later ']' makes substring throw, as
      // that call is outside the try.
      int pos = s.indexOf(']', i);
      String num = s.substring(i + 1, pos);

      try {
        int ch = Integer.parseInt(num);
        if (ch == 13) {
          sb.append('\n');
        }
        else {
          sb.append((char) ch);
        }
      }
      catch (Exception e) {
        // A non-numeric code such as "[x]" becomes '?' and is reported on standard error.
        sb.append('?');
        System.err.println("[" + num + "]");
      }
      i = pos + 1;
    }
    return sb.toString();
  }

  public static String encode(String s) {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    // -1 marks the end of the text; char values are never negative, so it cannot clash with a real
    // character.
    int c = s.length() > 0 ? s.charAt(0) : -1;
    while (c != -1) {
      if (c == '\n' || c == '\r') {
      	if (c != '\r') {
        	sb.append((char) c);
	  		}
      }
      else if (c >= 128 || c == '[') {
        // For example, 'é' (233) becomes "[233]" and '[' becomes "[91]", so decode can restore
        // both.
        sb.append("[" + c + "]");
      }
      else {
        sb.append((char) c);
      }
      i++;
      c = i < s.length() ? s.charAt(i) : -1;
    }
    return sb.toString();
  }

  public static String removeLineBreaks(String s) {
    StringBuffer sb = new StringBuffer();
    int n = s.length();
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      if (c != '\n' && c != '\r') {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // Copies a file, writing bytes >= 128 and '[' as [n]
  public static void main2(String[] args) throws IOException {
    InputStream is = new BufferedInputStream(new FileInputStream(args[0]));
    OutputStream os = new BufferedOutputStream(new FileOutputStream(args[1]));

    for (int c = is.read(); c != -1; c = is.read()) {
      // Works per byte, not per character, so a multibyte character in the file gives one [n] per
      // byte.
      if (c >= 128 || c == '[') {
        String s = "[" + c + "]";
        os.write(s.getBytes(), 0, s.length());
      }
      else {
        os.write(c);
      }
    }

    is.close();
    os.close();
  }

  public static void main(String[] args) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append('A');
    sb.append('\n');
    sb.append('B');
    System.out.println(sb);
  }
}
