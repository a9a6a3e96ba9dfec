/*
 * Tests Datum, DatumTime and Time in several areas. Parsing covers d.m.yyyy, d.m. and two-digit
 * years. Formatting covers the normal, lith and code forms. Stepping covers days across months,
 * years and leap February. The rest covers differences in days or seconds, cloning, and the
 * "error" state that unparseable text leaves.
 */
package org.ixnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class DatumTest {
  @Test
  public void parsesBothFormsAndTwoDigitYears() {
    Datum d = new Datum("2.3.2024");
    assertEquals("2.3.2024", d.toString());
    // The code pads to yyyymmdd, so 2.3.2024 gives "20240302".
    assertEquals("20240302", d.getCode());
    // setLith returns the date itself, so the call chains. The lith form is year/month/day without
    // padding.
    assertEquals("2024/3/2", d.setLith(true).toString());
    // "d.m." takes the current year
    assertEquals(Calendar.getInstance().get(Calendar.YEAR), new Datum("24.12.").year);
    // 0-5 become 2000-2005, 6-99 become 1906-1999
    assertEquals(2005, new Datum("1.1.5").year);
    // "06" gives 1906, so the century rule looks at the number, not at how many digits were typed.
    assertEquals(1906, new Datum("1.1.06").year);
    assertEquals(1999, new Datum("1.1.99").year);
  }

  @Test
  public void daysRollOverMonthsYearsAndLeapFebruary() {
    assertEquals("29.2.2024", new Datum("28.2.2024").increase().toString());
    // 2023 is not a leap year, so 28.2 steps straight to 1.3.
    assertEquals("1.3.2023", new Datum("28.2.2023").increase().toString());
    assertEquals("1.1.2024", new Datum("31.12.2023").increase().toString());
    Datum d = new Datum("1.3.2024");
    d.decrease();
    assertEquals("29.2.2024", d.toString());
    // month steps do not clamp the day
    assertEquals("31.2.2024", new Datum("31.1.2024").increase(0, 1, 0).toString());
  }

  @Test
  public void compareDifferenceAndDelta() {
    Datum a = new Datum("1.1.2026");
    Datum b = new Datum("31.12.2026");
    assertTrue(a.compareTo(b) < 0);
    // 1.1 to 31.12.2026 spans 364 days. difference is 364 here, while delta keeps the sign of the
    // order: -364 one way and 364 the other.
    assertEquals(364, b.difference(a));
    assertEquals(-364, a.delta(b));
    assertEquals(364, b.delta(a));
    assertEquals("1.1.2026", a.toString()); // difference works on a copy
    assertEquals(new Datum(1, 1, 2026), a);
  }

  @Test
  public void lithDatesCopyLikeOthers() {
    Datum a = new Datum("1.1.2026").setLith(true);
    assertEquals("2026/1/1", a.clone().toString());
    assertEquals("2026/1/1", a.toString());
    // Cloning an unparseable date keeps the error state.
    assertTrue(((Datum) new Datum("2024").clone()).isError());
  }

  @Test
  public void dateTimeFormatsAndCountsSeconds() {
    DatumTime t = new DatumTime("2.3.2024 9:05:07");
    assertEquals("2.3.2024 9:05:07", t.toString());
    assertEquals("2024-03-02 9:05:07", t.toString(DatumTime.LEXICOGRAPHIC));
    // Adding 53 seconds to 9:05:07 carries into the minutes and gives 9:06:00.
    assertEquals("2.3.2024 9:06:00", t.increase(0, 0, 0, 0, 0, 53).toString());

    DatumTime before = new DatumTime("28.2.2023 23:59:59");
    DatumTime after = new DatumTime("1.3.2023 0:00:01");
    // 23:59:59 on 28.2.2023 to 0:00:01 on 1.3.2023 crosses both midnight and the month end in 2
    // seconds.
    assertEquals(2, after.difference(before));
    assertEquals(-2, before.delta(after));
    // milliseconds since 1.1.1970
    assertEquals("2.1.1970 1:01:01", new DatumTime(86400000L + 3661000L).toString());
  }

  @Test
  public void timeParsesAndPads() {
    Time t = new Time("9:5:7");
    assertEquals("9:05:07", t.toString());
    assertTrue(t.compareTo(new Time(9, 5, 8)) < 0);
    assertEquals(new Time(9, 5, 7), t.clone());
  }

  @Test
  public void unparseableTextSetsErrorMsg() {
    Datum d = new Datum("2024");
    assertTrue(d.isError());
    assertEquals("error", d.toString());
    // A difference involving an error date comes out as 0.
    assertEquals(0, d.difference(new Datum("1.1.2024")));
    // the time part is missing
    assertTrue(new DatumTime("2.3.2024").isError());
    assertEquals("error", new Time("9:xx:00").toString());
  }
}
