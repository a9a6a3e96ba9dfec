/*
 * Orders objects by their string form. A comparator built with no delegate compares the strings
 * character by character, using its own table of character positions. A comparator built with a
 * delegate and a sorting mode first reads the strings as dates, numbers or names, and passes the
 * rest to the delegate. Each compare call notifies the listener, then applies the descending sign.
 * Static helpers reuse the same tables for case mapping and ASCII folding, and also provide byte
 * re-joining, prefix length and substring replacement.
 */
package org.ixnorix;

import java.util.Comparator;

public class CEStringComparator implements Comparator
{


 public CEStringComparator()
 {
  // Leaves comp null, so compare2 takes the direct string path, not the sorting switch.
  this(CZ);
 }

 public CEStringComparator(CEStringComparator comp,int sorting)
 {
  // After this, comp is never null, so compare2 always goes through the sorting switch.
  if(comp == null) comp = new CEStringComparator();
  this.comp = comp;
  this.sorting = sorting;
 }

 public CEStringComparator(int language)
 {
  this.language = language;
 }

 public void setDescending(boolean descending)
 {
  // Stored as a sign: compare multiplies the raw result by it, so -1 reverses the order.
  this.descending = descending ? -1 : 1;
 }

 public void setCaseSensitive(boolean caseSensitive)
 {
  this.caseSensitive = caseSensitive;
 }

 public int compare(Object o1, Object o2)
 {
  // The listener is told about each comparison before its result is computed.
  if(listener != null) listener.notify(o1,o2,sorting);
  return descending*compare2(o1,o2);
 }

 public void setDistinct(boolean distinct)
 {
  this.distinct = distinct;
 }

 public static final int CZ = 1;
 public static final int SK = 2;
 public static final int LT = 3;

 public static final int NAMES = 1;
 public static final int DATE = 2;
 public static final int DATETIME = 3;
 public static final int INTEGER = 4;
 public static final int DOUBLE = 5;
 public static final int AUTO = 6;

 protected int language;
 protected boolean caseSensitive = false;
 protected int sorting;
 /**
  * Delegate that gets the text for NAMES, for the AUTO fallback and for unknown sorting modes; it
  * applies its own listener and descending sign.
  */
 protected CEStringComparator comp;
 protected int descending = 1;
 protected boolean distinct = false;

 public interface Listener
 {
  void notify(Object o1,Object o2,int sort);
 }

 protected Listener listener;

 public void addListener(Listener listener)
 {
  // Holds one listener; a second call replaces the first.
  this.listener = listener;
 }

 protected int compare2(Object o1,Object o2)
 {
  // A null argument throws NullPointerException here.
  String cz1 = o1.toString();
  String cz2 = o2.toString();


  if(comp == null)
  {
   return compareStrings(cz1,cz2);
  }
  else
  {
   int sp;
   switch(sorting)
   {
    case DATE:
     return new Datum(cz1).compareTo(new Datum(cz2));
    case DATETIME:
     return new DatumTime(cz1).compareTo(new DatumTime(cz2));
    case INTEGER:
     // Text that fails to parse counts as 0, so "abc" against "5" compares 0 with 5 and gives -1.
     // Each while(true) runs only once.
     long cn,cs;
     cn = 0;
     while(true)
     {
      try
      {
       cn = Long.parseLong(cz1);
       break;
      }
      catch(NumberFormatException e)
      { }
      break;
     }
     cs = 0;
     while(true)
     {
      try
      {
       cs = Long.parseLong(cz2);
       break;
      }
      catch(NumberFormatException e)
      { }
      break;
     }
     return cn < cs ? -1 : (cn > cs ? 1 : 0);
    case NAMES:
     // Keeps only the text after the first space, so "John Smith" is compared as "Smith"; text
     // with no space is used whole.
     sp = cz1.indexOf(' ');
     if(sp != -1)
     {
      cz1 = cz1.substring(sp+1);
     }
     sp = cz2.indexOf(' ');
     if(sp != -1)
     {
      cz2 = cz2.substring(sp+1);
     }
     return comp.compare(cz1,cz2);
    case DOUBLE:
     double cd,sd;
     cd = 0;
     while(true)
     {
      try
      {
       cd = Double.parseDouble(cz1);
       break;
      }
      catch(NumberFormatException e)
      { }
      break;
     }
     sd = 0;
     while(true)
     {
      try
      {
       sd = Double.parseDouble(cz2);
       break;
      }
      catch(NumberFormatException e)
      { }
      break;
     }
     return cd < sd ? -1 : (cd > sd ? 1 : 0);
    case AUTO:
     // Tries double, then long, then DatumTime, then Datum. Each step is used only if both strings
     // pass it; otherwise the plain delegate decides.
     while(true)
     {
      try
      {
       double d1 = Double.parseDouble(cz1);
       double d2 = Double.parseDouble(cz2);
       return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
      }
      catch(NumberFormatException e)
      { }
      while(true)
      {
       try
       {
        long l1 = Long.parseLong(cz1);
        long l2 = Long.parseLong(cz2);
        return l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
       }
       catch(NumberFormatException e)
       { }
       DatumTime t1 = new DatumTime(cz1);
       DatumTime t2 = new DatumTime(cz2);
       if(!t1.isError() && !t2.isError())
       {
        return t1.compareTo(t2);
       }
       Datum d1 = new Datum(cz1);
       Datum d2 = new Datum(cz2);
       if(!d1.isError() && !d2.isError())
       {
        return d1.compareTo(d2);
       }
       return comp.compare(cz1,cz2);
      }
     }
    // Covers sorting 0, which the single-argument constructors leave, and any value not listed
    // above.
    default:
     return comp.compare(cz1,cz2);
   }
  }
 }

 protected int compareStrings(String cz1,String cz2)
 {
  if(!caseSensitive)
  {
   cz1 = toLowerCase(cz1);
   cz2 = toLowerCase(cz2);
  }
  int ret = compareStrings2(cz1,cz2);
  // With distinct set, equal strings return -1 in both directions, so no pair ever compares as
  // equal.
  if(ret == 0 && distinct) ret = -1;
  return ret;
 }

 // replaces the c of a "ch" digraph with a letter that sorts right after h
 protected String substCh(String x)
 {
  StringBuffer b = new StringBuffer();
  for(int i = 0;i < x.length();i++)
  {
   char ch = x.charAt(i);
   if(i+1 < x.length())
   {
    // Only a C or c followed by a lowercase h is replaced.
    if(x.charAt(i+1) != 'h' && ch != 'H')
    {
     b.append(ch);
    }
    else if(ch == 'C')
    {
     b.append('\u0126');
    }
    else if(ch == 'c')
    {
     b.append('\u0127');
    }
    else
    {
     b.append(ch);
    }
   }
   else
   {
    b.append(ch);
   }
  }
  return b.toString();
 }

 protected int compareStrings2(String cz1,String cz2)
 {
  cz1 = substCh(cz1);
  cz2 = substCh(cz2);
  int l1 = cz1.length();
  int l2 = cz2.length();
  int ln = l1 < l2 ? l1 : l2;
  // The first differing character decides the order. If one string is a prefix of the other, the
  // shorter comes first: "ab" against "abc" gives -1.
  for(int i = 0;i < ln;i++)
  {
   char ch1 = cz1.charAt(i);
   char ch2 = cz2.charAt(i);
   if(ch1 != ch2)
   {
    return compareChars(ch1,ch2);
   }
  }
  return l1 == l2 ? 0 : (l1 < l2 ? -1 : 1);
 }

 /**
  * upperChars and lowerChars are parallel: the same position holds the two cases of one character,
  * which toLowerCase and toUpperCase depend on.
  */
 protected static final String upperChars = "0123456789A\u00c4\u00c1\u00c2\u00c4\u0100\u0102\u0104BC\u0106\u010cD\u010e\u0110E\u00c9\u0112\u0116\u0118\u011aFGH\u0126I\u00cd\u00ce\u012a\u012eJK\u0136L\u0139\u013b\u013d\u0141MN\u0143\u0145\u0147O\u00d6\u00d3\u00d4\u00d6\u014c\u0150PQR\u0154\u0156\u0158SS\u0218\u015a\u015e\u0160T\u021a\u0162\u0164U\u00dc\u00da\u016a\u016e\u0170\u0172VWXY\u00ddZ\u0179\u017b\u017d\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425\u042a\u0424\u042b\u0412\u0410\u041f\u0420\u041e\u041b\u0414\u0416\u042d\u0401\u042f\u0427\u0421\u041c\u0418\u0422\u042c\u0411\u042e";
 protected static final String lowerChars = "0123456789a\u00e4\u00e1\u00e2\u00e4\u0101\u0103\u0105bc\u0107\u010dd\u010f\u0111e\u00e9\u0113\u0117\u0119\u011bfgh\u0127i\u00ed\u00ee\u012b\u012fjk\u0137l\u013a\u013c\u013e\u0142mn\u0144\u0146\u0148o\u00f6\u00f3\u00f4\u00f6\u014d\u0151pqr\u0155\u0157\u0159s\u00df\u0219\u015b\u015f\u0161t\u021b\u0163\u0165u\u00fc\u00fa\u016b\u016f\u0171\u0173vwxy\u00fdz\u017a\u017c\u017e\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a\u0444\u044b\u0432\u0430\u043f\u0440\u043e\u043b\u0434\u0436\u044d\u0451\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e";
 protected static final String auxChars = " ,.-_";
 protected static final String allChars = upperChars+lowerChars+auxChars;

 protected int compareChars(char ch1,char ch2)
 {
  // Order is position in allChars, so digits come first, then all upper-case entries, then all
  // lower-case ones. A character not in the table gets -1 and sorts before every listed one. Two
  // different unlisted characters compare as 0.
  int i1 = allChars.indexOf(ch1);
  int i2 = allChars.indexOf(ch2);
  return i1 == i2 ? 0 : (i1 < i2 ? -1 : 1);
 }

 public static String getLowerChars()
 {
  return lowerChars;
 }

 public static String getUpperChars()
 {
  return upperChars;
 }

 public static String toLowerCase(String src)
 {
  StringBuffer b = new StringBuffer();
  for(int i = 0;i < src.length();i++)
  {
   // indexOf finds the first match, so a character listed twice maps through its first position.
   // Characters not in the table pass through unchanged.
   int index = upperChars.indexOf(src.charAt(i));
   if(index == -1)
   {
    b.append(src.charAt(i));
   }
   else
   {
    b.append(lowerChars.charAt(index));
   }
  }
  return b.toString();
 }

 public static String toUpperCase(String src)
 {
  StringBuffer b = new StringBuffer();
  for(int i = 0;i < src.length();i++)
  {
   int index = lowerChars.indexOf(src.charAt(i));
   if(index == -1)
   {
    b.append(src.charAt(i));
   }
   else
   {
    b.append(upperChars.charAt(index));
   }
  }
  return b.toString();
 }

 // merges two-byte UTF-8 sequences that were read as single bytes back into one character
 public static String repair(String text)
 {
  if(text == null) return null;
  StringBuffer b = new StringBuffer();
  for(int i = 0;i < text.length();i++)
  {
   char ch = text.charAt(i);
   if(ch >= 0xc3 && ch <= 0xc5 && i+1 < text.length())
   {
    ch = (char)(text.charAt(i+1)+64*(ch-0xc2));
    i++;
   }
   b.append(ch);
  }
  return b.toString();
 }

 public static String toAscii(String src)
 {
  StringBuffer b = new StringBuffer();
  for(int i = 0;i < src.length();i++)
  {
   b.append(toAscii(src.charAt(i)));
  }
  return b.toString();
 }

 public static char toAscii(char ch)
 {
  if(ch > 0x7f)
  {
   int index = allChars.indexOf(ch);
   if(index != -1)
   {
    // Walks back to the nearest earlier ASCII entry in the table, so a non-ASCII entry placed
    // right after 'A' becomes 'A'. Non-ASCII chars not in the table are returned unchanged.
    while(allChars.charAt(index) > 0x7f && index >= 0)
    {
     index--;
    }
    return allChars.charAt(index);
   }
  }
  return ch;
 }

 public static int equalBegin(String text1,String text2)
 {
  int ln = text1.length();
  if(ln > text2.length()) ln = text2.length();
  for(int i = 0;i < ln;i++)
  {
   if(text1.charAt(i) != text2.charAt(i))
   {
    // Returns the length of the common prefix: "abc" against "abd" gives 2. If one string is a
    // prefix of the other, the shorter length is returned.
    return i;
   }
  }
  return ln;
 }

 public static String replace(String text,String old,String replacement,boolean replaceAll)
 {
  StringBuffer b = new StringBuffer();
  int j = 0;
  // Scans left to right from the end of the previous match, so matches never overlap. With
  // replaceAll false, replace("a-b-c","-","+",false) gives "a+b-c".
  for(int i = text.indexOf(old);i != -1;i = text.indexOf(old,j))
  {
   b.append(text.substring(j,i));
   b.append(replacement);
   j = i+old.length();
   if(!replaceAll) break;
  }
  b.append(text.substring(j));
  return b.toString();
 }
}
