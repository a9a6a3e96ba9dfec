/*
 * Holds a calendar date and time of day in six public int fields and moves them forward one unit
 * at a time. Values come from explicit numbers, a "d.m.yyyy h:mm:ss" string, a Date, a Datum, or
 * milliseconds counted forward from 1.1.1970. The string constructor records a failed parse in
 * errorMsg. All arithmetic is done by stepping: increaseSecond carries into minute, hour and day,
 * and increaseDay rolls over month and year. For that reason difference and the millisecond
 * constructor take one step per second or per day. compareTo orders the fields from year down to
 * second, and clone round-trips through toString and the string constructor.
 */
package org.ixnorix;

import java.text.ParseException;
import java.util.Date;

public class DatumTime {
     public static final int LEXICOGRAPHIC = 2;
     public static final int LITHUANIAN = 2;
     public static final int CENTRAL_EUROPEAN = 1;
     /**
      * All six fields are public and unchecked, so any value can be set directly; only the
      * increase methods wrap them as they step.
      */
     public int day = 0;
     public int month = 0;
     public int year = 0;
     public int hour = 0;
     public int minute = 0;
     public int second = 0;
     /**
      * A non-null value marks a failed parse: toString then returns it instead of the fields,
      * while compareTo ignores it.
      */
     public String errorMsg = null;

     /**
      * Prints the current local time in both toString formats.
      */
     public static void main(String[] args) throws ParseException {
          DatumTime dt1 = new DatumTime();
          System.out.println(dt1);
          System.out.println(dt1.toString(2));
     }

     /**
      * difference is never negative and compareTo supplies the sign, so the result is positive
      * when this lies after t2, negative when before and 0 when equal. Example: this at 0:00:10
      * and t2 at 0:00:04 on the same day give 1 * 6 = 6.
      */
     public int delta(DatumTime t2) {
          return this.compareTo(t2) * this.difference(t2);
     }

     // Builds the date by counting forward from 1.1.1970 by the given milliseconds.
     public DatumTime(long millis) {
          this(new Datum("1.1.1970"));
          // Negative millis make both loops skip, leaving midnight of the start day. Example:
          // 90061000 ms is 90061 s, which is 1 whole day of 86400 s plus 3661 s, so one
          // increaseDay and 3661 increaseSecond calls end at 1:01:01 on the next day.
          long secondsSinceEpoch = millis / 1000;
          long daysSinceEpoch = secondsSinceEpoch / (60 * 60 * 24);
          while(daysSinceEpoch-- > 0) {
               this.increaseDay();
          }

          // The part below one day goes second by second, so the carries into minute and hour
          // happen inside increaseSecond.
          secondsSinceEpoch %= 60 * 60 * 24;
          while(secondsSinceEpoch-- > 0) {
               this.increaseSecond();
          }

     }

     /**
      * Copies the values as given, with no range check.
      */
     public DatumTime(int d, int m, int y, int h, int mi, int s) {
          this.day = d;
          this.month = m;
          this.year = y;
          this.hour = h;
          this.minute = mi;
          this.second = s;
     }

     public DatumTime(String datumTime) {
          try {
               // Expects "d.m.yyyy h:mm:ss". A missing separator or a non-numeric part throws and
               // sets errorMsg.
               int p1 = datumTime.indexOf('.');
               int p2 = datumTime.indexOf('.', p1 + 1);
               // p5 is the first space and p3 the first colon, so the year runs from the second
               // dot to the space and the hour from the space to the first colon. A time part of
               // 7:04:09 yields hour 7, minute 4, second 9. Fields parsed before a failure keep
               // their values, and the later ones stay 0.
               int p5 = datumTime.indexOf(' ');
               int p3 = datumTime.indexOf(':');
               int p4 = datumTime.indexOf(':', p3 + 1);
               this.day = Integer.parseInt(datumTime.substring(0, p1));
               this.month = Integer.parseInt(datumTime.substring(p1 + 1, p2));
               this.year = Integer.parseInt(datumTime.substring(p2 + 1, p5));
               this.hour = Integer.parseInt(datumTime.substring(p5 + 1, p3));
               this.minute = Integer.parseInt(datumTime.substring(p3 + 1, p4));
               this.second = Integer.parseInt(datumTime.substring(p4 + 1));
          } catch (Exception e) {
               this.errorMsg = "error";
          }

     }

     /**
      * Takes the current time from the system clock through Date.
      */
     public DatumTime() {
          this(new Date());
     }

     /**
      * Copies only the date fields of the Datum, so the time is midnight.
      */
     public DatumTime(Datum d) {
          this.day = d.day;
          this.month = d.month;
          this.year = d.year;
          this.second = 0;
          this.minute = 0;
          this.hour = 0;
     }

     /**
      * Date's deprecated getters use the default time zone; getMonth counts from 0 and getYear
      * from 1900, hence the two offsets.
      */
     public DatumTime(Date d) {
          this.day = d.getDate();
          this.month = d.getMonth() + 1;
          this.year = 1900 + d.getYear();
          this.hour = d.getHours();
          this.minute = d.getMinutes();
          this.second = d.getSeconds();
     }

     public boolean isError() {
          return this.errorMsg != null;
     }

     public String toString() {
          return this.toString(1);
     }

     /**
      * Type 1 gives day.month.year and type 2 gives year-month-day with month and day padded to
      * two digits. Both pad minute and second but never the hour. Any other type returns null, and
      * a parse error wins over the type. Example: day 5, month 3, hour 7, minute 4, second 9 give
      * "5.3.<year> 7:04:09" or "<year>-03-05 7:04:09".
      */
     public String toString(int type) {
          if (this.errorMsg != null) {
               return this.errorMsg;
          } else {
               switch(type) {
               case 1:
                    return this.day + "." + this.month + "." + this.year + " " + this.hour + ":" + (this.minute < 10 ? "0" : "") + this.minute + ":" + (this.second < 10 ? "0" : "") + this.second;
               case 2:
                    return this.year + "-" + (this.month < 10 ? "0" : "") + this.month + "-" + (this.day < 10 ? "0" : "") + this.day + " " + this.hour + ":" + (this.minute < 10 ? "0" : "") + this.minute + ":" + (this.second < 10 ? "0" : "") + this.second;
               default:
                    return null;
               }
          }
     }

     /**
      * Returns -1, 0 or 1 from the first field that differs, checking year, month, day, hour,
      * minute and second in turn.
      */
     public int compareTo(DatumTime d) {
          if (this.year < d.year) {
               return -1;
          } else if (this.year > d.year) {
               return 1;
          } else if (this.month < d.month) {
               return -1;
          } else if (this.month > d.month) {
               return 1;
          } else if (this.day < d.day) {
               return -1;
          } else if (this.day > d.day) {
               return 1;
          } else if (this.hour < d.hour) {
               return -1;
          } else if (this.hour > d.hour) {
               return 1;
          } else if (this.minute < d.minute) {
               return -1;
          } else if (this.minute > d.minute) {
               return 1;
          } else if (this.second < d.second) {
               return -1;
          } else {
               return this.second > d.second ? 1 : 0;
          }
     }

     /**
      * obj must be a DatumTime, as the cast requires; two values are equal when all six fields
      * match.
      */
     public boolean equals(Object obj) {
          return this.compareTo((DatumTime)obj) == 0;
     }

     /**
      * The copy goes through the type 1 text, so copying an errored value parses "error" and
      * yields an errored value again.
      */
     public Object clone() {
          return new DatumTime(this.toString());
     }

     /**
      * Counts up on a copy of the earlier value one second at a time until it reaches the other,
      * so the result is never negative and the cost grows with the gap: a day apart means 86400
      * passes. Example: 0:00:00 and 0:01:30 on the same day give 90.
      */
     public int difference(DatumTime d) {
          if (this.compareTo(d) > 0) {
               return d.difference(this);
          } else {
               DatumTime ref = (DatumTime)this.clone();
               int diffInSeconds = 0;

               while(true) {
                    int cmp = ref.compareTo(d);
                    if (cmp >= 0) {
                         return diffInSeconds;
                    }

                    ref.increaseSecond();
                    ++diffInSeconds;
               }
          }
     }

     /**
      * Mutates this and returns it for chaining. Each count steps its unit that many times, with
      * larger units first, and a zero or negative count does nothing.
      */
     public DatumTime increase(int year, int month, int day, int hour, int min, int sec) {
          while(year-- > 0) {
               this.increaseYear();
          }

          while(month-- > 0) {
               this.increaseMonth();
          }

          while(day-- > 0) {
               this.increaseDay();
          }

          while(hour-- > 0) {
               this.increaseHour();
          }

          while(min-- > 0) {
               this.increaseMinute();
          }

          while(sec-- > 0) {
               this.increaseSecond();
          }

          return this;
     }

     /**
      * Wraps at 60 and carries: from 59 the second becomes 0 and increaseMinute runs, which may
      * carry on through hour into day.
      */
     protected void increaseSecond() {
          this.second = (this.second + 1) % 60;
          if (this.second == 0) {
               this.increaseMinute();
          }

     }

     protected void increaseMinute() {
          this.minute = (this.minute + 1) % 60;
          if (this.minute == 0) {
               this.increaseHour();
          }

     }

     protected void increaseHour() {
          this.hour = (this.hour + 1) % 24;
          if (this.hour == 0) {
               this.increaseDay();
          }

     }

     protected void increaseYear() {
          ++this.year;
     }

     /**
      * Month 12 rolls over to month 1 of the next year, and the day is left unchanged.
      */
     protected void increaseMonth() {
          ++this.month;
          if (this.month == 13) {
               this.month = 1;
               this.increaseYear();
          }

     }

     /**
      * A day past the month's end becomes day 1 of the next month. Months 1, 3, 5, 7, 8, 10 and 12
      * have 31 days and months 4, 6, 9 and 11 have 30. February has 29 days when year % 4 == 0 and
      * 28 otherwise. Example: day 28 of month 2 with year % 4 != 0 becomes day 1 of month 3. A
      * month outside 1 to 12 never rolls over.
      */
     protected void increaseDay() {
          ++this.day;
          if (this.day > 31 && (this.month == 1 || this.month == 3 || this.month == 5 || this.month == 7 || this.month == 8 || this.month == 10 || this.month == 12)) {
               this.day = 1;
               this.increaseMonth();
          }

          if (this.day > 30 && (this.month == 4 || this.month == 6 || this.month == 9 || this.month == 11)) {
               this.day = 1;
               this.increaseMonth();
          }

          if (this.month == 2 && this.day > 28 && (this.year % 4 != 0 || this.day > 29)) {
               this.day = 1;
               this.increaseMonth();
          }

     }
}
