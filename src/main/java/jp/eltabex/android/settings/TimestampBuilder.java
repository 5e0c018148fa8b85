package jp.eltabex.android.settings;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds timestamp strings from the current date and time.
 * Uses the device's date format order to arrange year, month and day.
 */
public final class TimestampBuilder {

  /**
   * Builds a timestamp of the current date in the device's date order,
   * followed by an underscore and the time as hhmmss.
   * @param context The Android context; used to get the date format order.
   * @return The resulting timestamp.
   */
  public static String buildTimestamp(Context context) {
    // The order comes from the device settings, so the date part can read, for example, ddMMyyyy
    // or MMddyyyy; any character other than y, M or d adds nothing.
    char [ ] array = DateFormat.getDateFormatOrder(context);
    StringBuilder sb = new StringBuilder();

    Date dateNow = new Date(System.currentTimeMillis());

    String hmsStr = "";
    try {
      for (char c : array) {
        switch (c) {
        case 'y':
          sb.append(new SimpleDateFormat("yyyy", Locale.US).format(dateNow));
          break;
        case 'M':
          sb.append(new SimpleDateFormat("MM", Locale.US).format(dateNow));
          break;
        case 'd':
          sb.append(new SimpleDateFormat("dd", Locale.US).format(dateNow));
          break;
        }
      }
      // The "kk" pattern gives hours 1 to 24, so midnight can come out as 24.
      hmsStr = new SimpleDateFormat("kkmmss", Locale.US).format(dateNow);
    } catch (Exception ignored) {
    }

    // This maps a leading 24 to 00, so 240512 becomes 000512.
    if (hmsStr.startsWith("24")) {
      hmsStr = "00" + hmsStr.substring(2);
    }
    sb.append("_").append(hmsStr);

    return sb.toString();
  }

  /**
   * Builds a timestamp of the current date in year, month, day order,
   * followed by an underscore and the time as hhmmss.
   *
   * @param context The Android context; used to get the date format order.
   * @return A timestamp indicating the current year, month, date, hour, minute, and second.
   */
  public static String buildOrderedTimestamp(Context context) {
    // The order is read only to decide which fields get filled; they are always appended as year,
    // month, day.
    char [ ] array = DateFormat.getDateFormatOrder(context);
    StringBuilder sb = new StringBuilder();

    Date dateNow = new Date(System.currentTimeMillis());

    String yearStr = "";
    String monthStr = "";
    String dateStr = "";
    String hmsStr = "";
    try {
      for (char c : array) {
        switch (c) {
        case 'y':
          yearStr = new SimpleDateFormat("yyyy", Locale.US).format(dateNow);
          break;
        case 'M':
          monthStr = new SimpleDateFormat("MM", Locale.US).format(dateNow);
          break;
        case 'd':
          dateStr = new SimpleDateFormat("dd", Locale.US).format(dateNow);
          break;
        }
      }
      // The "kk" hour runs 1 to 24, and the check below maps 24 back to 00.
      hmsStr = new SimpleDateFormat("kkmmss", Locale.US).format(dateNow);
    } catch (Exception ignored) {
    }

    // If the device order lacks a field, that part stays empty rather than falling back to the
    // current value.
    sb.append(yearStr).append(monthStr).append(dateStr);

    if (hmsStr.startsWith("24")) {
      hmsStr = "00" + hmsStr.substring(2);
    }
    sb.append("_").append(hmsStr);

    return sb.toString();
  }
}
