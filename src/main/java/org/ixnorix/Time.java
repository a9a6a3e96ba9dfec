/*
 * Holds a time of day as hour, minute and second, built from values, from "h:mm:ss" text or from
 * the current clock. toString pads minute and second to two digits and returns errorMsg instead
 * once a parse has failed. compareTo orders by hour, then minute, then second, and clone
 * round-trips through toString and the text constructor.
 */
package org.ixnorix;

import java.util.Date;

public class Time {
     public int hour = 0;
     public int minute = 0;
     public int second = 0;
     public String errorMsg = null;
     boolean lith = false;

     public Time(int h, int m, int s) {
          this.hour = h;
          this.minute = m;
          this.second = s;
     }

     /**
      * Expects "h:mm:ss". A missing colon or a non-numeric part sets errorMsg, and parts parsed
      * before the failure keep their values.
      */
     public Time(String text) {
          try {
               int p3 = text.indexOf(':');
               int p4 = text.indexOf(':', p3 + 1);
               this.hour = Integer.parseInt(text.substring(0, p3));
               this.minute = Integer.parseInt(text.substring(p3 + 1, p4));
               this.second = Integer.parseInt(text.substring(p4 + 1));
          } catch (Exception e) {
               this.errorMsg = "error";
          }

     }

     /**
      * Reads the current clock through Date's deprecated getters, in the default time zone.
      */
     public Time() {
          Date d = new Date();
          this.hour = d.getHours();
          this.minute = d.getMinutes();
          this.second = d.getSeconds();
     }

     public boolean isError() {
          return this.errorMsg != null;
     }

     /**
      * Example: hour 7, minute 4, second 9 print "7:04:09"; the hour is never padded.
      */
     public String toString() {
          return this.errorMsg != null ? this.errorMsg : this.hour + ":" + (this.minute < 10 ? "0" : "") + this.minute + ":" + (this.second < 10 ? "0" : "") + this.second;
     }

     public int compareTo(Time d) {
          if (this.hour < d.hour) {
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
      * obj must be a Time; two values are equal when all three fields match.
      */
     public boolean equals(Object obj) {
          return this.compareTo((Time)obj) == 0;
     }

     /**
      * Copying an errored Time parses "error", so the copy is errored too.
      */
     public Object clone() {
          return new Time(this.toString());
     }

     public static void main(String[] args) {
          Datum d3 = new Datum("1.1.");
          Datum d4 = new Datum("31.12.");
          System.out.println(d4.difference(d3));
          System.out.println(d3 + ", " + d4);
          System.out.println(d3.getCode() + ", " + d4.getCode());
     }
}
