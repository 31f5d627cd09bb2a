package com.bratador.libs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class Utils {

  /**
   * 秒数字串转时间字串
   *
   * @param dwTime 秒数
   * @return 时间字串
   */
  public static String time2String(int dwTime) {
    // Splits a second count into minutes and seconds; 125 gives "02:05". Minutes are not wrapped
    // into hours, so 3700 gives "61:40".
    return time2String(dwTime / 60, dwTime % 60);
  }

  /**
   * 时间字串
   *
   * @param dwMinute 分钟数字
   * @param dwSecond 秒数字
   * @return 时间字串
   */
  public static String time2String(int dwMinute, int dwSecond) {
    return String.format("%02d:%02d", dwMinute, dwSecond);
  }

  /**
   * 目前的时间戳，精度为秒
   */
  public static int getCurrentTs() {
    // Milliseconds are divided down to whole seconds and narrowed to int.
    return (int) (new Date().getTime() / 1000);
  }

  /**
   * 目前时间按照特定格式输出
   * <h1>格式只允许以下字元</h1>
   * <p> G Era 标记符 Text AD</p>
   * <p> y 年 Year 1996; 96</p>
   * <p> M 年中的月份 Month July; Jul; 07</p>
   * <p> w 年中的周数 Number 27</p>
   * <p> W 月份中的周数 Number 2</p>
   * <p> D 年中的天数 Number 189</p>
   * <p> d 月份中的天数 Number 10</p>
   * <p> F 月份中的星期 Number 2</p>
   * <p> E 星期中的天数 Text Tuesday; Tue</p>
   * <p> a Am/pm 标记符 Text PM</p>
   * <p> H 一天中的小时数（0-23） Number 0</p>
   * <p> k 一天中的小时数（1-24） Number 24</p>
   * <p> K am/pm 中的小时数（0-11） Number 0</p>
   * <p> h am/pm 中的小时数（1-12） Number 12</p>
   * <p> m 小时中的分钟数 Number 30</p>
   * <p> s 分钟中的秒数 Number 55</p>
   * <p> S 毫秒数 Number 978</p>
   * <p> z 时区 General time zone Pacific Standard Time; PST; GMT-08:00</p>
   * <p> Z 时区 RFC 822 time zone -0800</p>
   * <p> X 时区 ISO 8601 time zone -08; -0800; -08:00</p>
   *
   * @param pattern 格式
   * @return 时间
   */
  public static String Date2StringNow(String pattern) {
    return Date2String(pattern, System.currentTimeMillis());
  }

  /**
   * 按照特定格式输出时间
   * <h1>格式只允许以下字元</h1>
   * <p> G Era 标记符 Text AD</p>
   * <p> y 年 Year 1996; 96</p>
   * <p> M 年中的月份 Month July; Jul; 07</p>
   * <p> w 年中的周数 Number 27</p>
   * <p> W 月份中的周数 Number 2</p>
   * <p> D 年中的天数 Number 189</p>
   * <p> d 月份中的天数 Number 10</p>
   * <p> F 月份中的星期 Number 2</p>
   * <p> E 星期中的天数 Text Tuesday; Tue</p>
   * <p> a Am/pm 标记符 Text PM</p>
   * <p> H 一天中的小时数（0-23） Number 0</p>
   * <p> k 一天中的小时数（1-24） Number 24</p>
   * <p> K am/pm 中的小时数（0-11） Number 0</p>
   * <p> h am/pm 中的小时数（1-12） Number 12</p>
   * <p> m 小时中的分钟数 Number 30</p>
   * <p> s 分钟中的秒数 Number 55</p>
   * <p> S 毫秒数 Number 978</p>
   * <p> z 时区 General time zone Pacific Standard Time; PST; GMT-08:00</p>
   * <p> Z 时区 RFC 822 time zone -0800</p>
   * <p> X 时区 ISO 8601 time zone -08; -0800; -08:00</p>
   *
   * @param pattern 格式
   * @param date    毫秒时间戳
   * @return 时间
   */
  public static String Date2String(String pattern, long date) {
    Date dd = new Date(date);
    // A new formatter is built on every call, so nothing is shared between threads. Formatting
    // uses the default locale and time zone.
    SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
    return df.format(dd);
  }

  /**
   * 将特定格式的时间转换为自定
   * <h1>格式只允许以下字元</h1>
   * <p> G Era 标记符 Text AD</p>
   * <p> y 年 Year 1996; 96</p>
   * <p> M 年中的月份 Month July; Jul; 07</p>
   * <p> w 年中的周数 Number 27</p>
   * <p> W 月份中的周数 Number 2</p>
   * <p> D 年中的天数 Number 189</p>
   * <p> d 月份中的天数 Number 10</p>
   * <p> F 月份中的星期 Number 2</p>
   * <p> E 星期中的天数 Text Tuesday; Tue</p>
   * <p> a Am/pm 标记符 Text PM</p>
   * <p> H 一天中的小时数（0-23） Number 0</p>
   * <p> k 一天中的小时数（1-24） Number 24</p>
   * <p> K am/pm 中的小时数（0-11） Number 0</p>
   * <p> h am/pm 中的小时数（1-12） Number 12</p>
   * <p> m 小时中的分钟数 Number 30</p>
   * <p> s 分钟中的秒数 Number 55</p>
   * <p> S 毫秒数 Number 978</p>
   * <p> z 时区 General time zone Pacific Standard Time; PST; GMT-08:00</p>
   * <p> Z 时区 RFC 822 time zone -0800</p>
   * <p> X 时区 ISO 8601 time zone -08; -0800; -08:00</p>
   *
   * @param pattern 格式
   * @param date    时间字串
   * @return 时间
   */
  public static Date String2Date(String pattern, String date) {
    SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
    Date dd = null;
    try {
      dd = df.parse(date);
    } catch (ParseException pe) {
    }
    // Returns null when the text does not match the pattern, so callers must check for null.
    return dd;
  }

  /**
   * 检查字串是不是数字形式
   *
   * @param str 字串
   * @return 是不是数字形式
   */
  public static boolean IsNumber(String str) {
    if (str == null) {
      return false;
    }
    try {
      // Surrounding whitespace is trimmed first. Only integers within the long range pass, so
      // "12.5" and "99999999999999999999" both give false.
      Long.parseLong(str.trim());
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  /**
   * 检查Object是不是空的
   *
   * @param value Object
   * @return 空的 true
   */
  @SuppressWarnings("unchecked") public static boolean IsEmpty(Object value) {
    if (value == null) {
      return true;
    }
    if (value instanceof String) {
      // Only a zero-length string counts as empty; "  " does not.
      return "".equals(value);
    }
    if (value instanceof StringBuffer) {
      return ((StringBuffer) value).length() <= 0;
    }
    if (value instanceof java.util.Set) {
      return ((java.util.Set) value).isEmpty();
    }
    if (value instanceof java.util.Map) {
      return ((java.util.Map) value).isEmpty();
    }
    if (value instanceof java.util.List) {
      return ((java.util.List) value).isEmpty();
    }
    // For any other type, an accessible public no-argument isEmpty method is called through
    // reflection. If there is none, or the call fails, the value counts as not empty.
    try {
      return (Boolean) value.getClass().getMethod("isEmpty").invoke(value);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 判断两个Object有没有相等
   *
   * @param a Object1
   * @param b Object2
   * @return 相等 true
   */
  public static boolean IsEqual(Object a, Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    return a.equals(b);
  }

  /**
   * 将字串转换为HTML文件内容
   *
   * @param src 字串
   * @return HTML内容
   */
  public static String HtmlEncoding(String src) {
    if (src == null) {
      return null;
    }
    // The ampersand is replaced first so that the entities added by the later steps are not
    // escaped a second time.
    return src.replaceAll("&", "&amp;")//
        .replaceAll("<", "&lt;")//
        .replaceAll(">", "&gt;")//
        .replaceAll("\'", "&apos;")//
        .replaceAll("\"", "&quot;")//
        .replaceAll(" ", "&nbsp;")//
        .replaceAll("\n", "<br>");
  }

  /**
   * HTML文件内容转来源字串
   *
   * @param html HTML内容
   * @return 来源字串
   */
  public static String HtmlDecoding(String html) {
    if (html == null) {
      return null;
    }
    // Line breaks are not turned back from "<br>", so encoding and then decoding does not restore
    // the newlines.
    return html.replaceAll("&lt;", "<")//
        .replaceAll("&gt;", ">")//
        .replaceAll("&apos;", "\'")//
        .replaceAll("&quot;", "\"")//
        .replaceAll("&nbsp;", " ")//
        .replaceAll("&amp;", "&");
  }

  /**
   * These printable ASCII characters are percent-encoded like non-printable ones when check_url is
   * false.
   */
  private static final java.util.List<Integer> url_unsafe_char = new ArrayList<Integer>();

  static {
    url_unsafe_char.add((int) '{');
    url_unsafe_char.add((int) '}');
    url_unsafe_char.add((int) '[');
    url_unsafe_char.add((int) ']');
    url_unsafe_char.add((int) '<');
    url_unsafe_char.add((int) '>');
    url_unsafe_char.add((int) '|');
    url_unsafe_char.add((int) '`');
    url_unsafe_char.add((int) '"');
    url_unsafe_char.add((int) '^');
    url_unsafe_char.add((int) '\\');
  }

  /**
   * 来源字串转URL
   *
   * @param src       来源字串
   * @param full      是否连同 URL 的协议与主机部分（xxx://host/）一并编码
   * @param check_url 是否将所有不是数字、字母或底线的字元都替换
   * @return URL内容
   */
  public static String UrlEncode(String src, boolean full, boolean check_url) {
    if (src == null) {
      return null;
    }
    StringBuilder result = null;
    if (!full) {
      int i = src.indexOf("://");
      if (i != -1) {
        i += 3;
        int j = src.indexOf("/", i);
        if (j == -1) {
          return src;
        }
        result = new StringBuilder(src.substring(0, j + 1));
        src = src.substring(j + 1);
      }
    }
    if (result == null) {
      result = new StringBuilder();
    }
    if (!check_url) {
      for (int i = 0; i < src.length(); i++) {
        char c = src.charAt(i);
        if (c == ' ') {
          result.append('+');
          continue;
        }
        // Printable ASCII from '!' to '~' passes through as is, unless it is in url_unsafe_char.
        if ((c >= '!' && c <= '~') && !url_unsafe_char.contains((int) c)) {
          result.append(c);
        } else {
          CharArrayWriter charOut = new CharArrayWriter();
          // Adjacent characters that need encoding are collected into one run before UTF-8
          // encoding, so a surrogate pair is encoded together as one code point. "中" becomes
          // %E4%B8%AD.
          do {
            charOut.append(c);
            i++;
            if (i < src.length()) {
              c = src.charAt(i);
            }
          } while (i < src.length()//
              && c != ' '//
              && (c < '!' || c > '~')//
              && !url_unsafe_char.contains((int) c));
          charOut.flush();
          try {
            byte[] bytes = charOut.toString().getBytes("UTF-8");
            for (byte b : bytes) {
              // 以大写十六进制输出
              char high = Character.forDigit(b >> 4 & 0x0F, 16);
              if (Character.isLetter(high)) {
                // forDigit returns lowercase letters, and subtracting 32 turns the ASCII letter
                // into uppercase, so 'e' becomes 'E'.
                high -= 32;
              }
              char low = Character.forDigit(b & 0x0F, 16);
              if (Character.isLetter(low)) {
                low -= 32;
              }
              result.append('%').append(high).append(low);
            }
          } catch (Exception ignored) {
          }
          // i 已指向下一个未处理的字元，抵消循环的 i++
          i--;
        }
      }
    } else {
      for (int i = 0; i < src.length(); i++) {
        char c = src.charAt(i);
        // Only digits, A-Z, a-z and '_' are kept. Everything else becomes '%' plus the lowercase
        // hex of each of its UTF-8 bytes, two digits each, as UrlDecode reads them. ' ' gives %20,
        // '\n' gives %0a, and '中' gives %e4%b8%ad.
        if ((c < ':' && c > '/')//
            || (c < '[' && c > '@')//
            || (c < '{' && c > '`')//
            || c == '_') {
          result.append(c);
        } else if (c < 16) {
          result.append("%0").append(Integer.toHexString(c));
        } else {
          // A surrogate pair is encoded together as one code point.
          int end = Character.isHighSurrogate(c) && i + 1 < src.length() ? i + 2 : i + 1;
          for (byte b : src.substring(i, end).getBytes(Charset.forName("UTF-8"))) {
            result.append(String.format(Locale.US, "%%%02x", b & 0xFF));
          }
          i = end - 1;
        }
      }
    }
    return result.toString();
  }

  /**
   * URL转来源字串
   *
   * @param url URL内容
   * @return 来源字串
   */
  public static String UrlDecode(String url) {
    if (url == null) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    // The bytes of a run of escapes, read together as UTF-8 text.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < url.length(); i++) {
      char c = url.charAt(i);
      if (c == '%' && i + 2 < url.length() && Character.digit(url.charAt(i + 1), 16) >= 0
          && Character.digit(url.charAt(i + 2), 16) >= 0) {
        // Exactly two hex digits are read after '%', and each escape is one byte. "%41" gives
        // 'A', and "%E4%B8%AD" gives '中'. A '%' without two hex digits stays as it is.
        bytes.write(Integer.parseInt(url.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        if (bytes.size() > 0) {
          result.append(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
          bytes.reset();
        }
        result.append(c);
      }
    }
    result.append(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
    return result.toString();
  }

  /**
   * 将byte数组，以特定分隔符，转成 string
   *
   * @param bytes     byte数组
   * @param delimiter 分隔符
   * @return string
   */
  public static String Bytes2String(byte[] bytes, String delimiter) {
    // A null delimiter yields plain concatenated hex. Otherwise the delimiter goes before every
    // byte, including the first.
    StringBuilder buffer = new StringBuilder(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      if (delimiter != null) {
        buffer.append(delimiter);
      }
      // Only 0 to 15 need a leading zero. Negative bytes map to 0x80 to 0xff through & 0xff and
      // always have two digits.
      if (bytes[i] < 16 && bytes[i] >= 0) {
        buffer.append("0");
      }
      buffer.append(Long.toString(bytes[i] & 0xff, 16));
    }
    return buffer.toString();
  }

  /**
   * InetAtoN
   *
   * @param ip String
   * @return long
   */
  public static long InetAtoN(String ip) {
    try {
      long ipLong = 0;
      StringTokenizer st = new StringTokenizer(ip, ".");
      ipLong += (Long.parseLong(st.nextToken()) << 24);
      ipLong += (Long.parseLong(st.nextToken()) << 16);
      ipLong += (Long.parseLong(st.nextToken()) << 8);
      ipLong += Long.parseLong(st.nextToken());
      return ipLong;
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * InetNtoA
   *
   * @param ip long
   * @return String
   */
  public static String InetNtoA(long ip) {
    // 4294967295 is 2^32 - 1, the largest value four octets can hold.
    if (ip < 0 || ip > 4294967295l)
      return null;
    StringBuffer stringBuffer = new StringBuffer(16);
    stringBuffer.append(Long.toString(ip >> 24 & 0xFF));
    stringBuffer.append(".");
    stringBuffer.append(Long.toString(ip >> 16 & 0xFF));
    stringBuffer.append(".");
    stringBuffer.append(Long.toString(ip >> 8 & 0xFF));
    stringBuffer.append(".");
    stringBuffer.append(Long.toString(ip & 0xFF));
    return new String(stringBuffer);
  }

  /**
   * 解析长整数；无法直接解析时，取字串中第一段（可带负号的）数字，仍失败返回 -1
   *
   * @param str 字串
   * @return long
   */
  public static long ParseLong(String str) {
    long ret;
    try {
      // Plain decimal is tried first.
      ret = Long.parseLong(str);
    } catch (Exception e) {
      try {
        // Long.decode then accepts the forms "0x1F", "#1F" and octal "010".
        ret = Long.decode(str);
      } catch (Exception e1) {
        int len = str.length();
        int i, b = -1;
        // As a last resort the first run of digits is taken, with a '-' directly before it
        // included. "abc-42xyz" gives -42. With no digits, b stays -1, the substring throws, and
        // the result is -1.
        for (i = 0; i < len; i++) {
          char c = str.charAt(i);
          if (b == -1) {
            if (c == '-' && i + 1 < len) {
              c = str.charAt(i + 1);
              if (c >= '0' && c <= '9') {
                b = i;
              }
            } else if (c >= '0' && c <= '9') {
              b = i;
            }
          } else if (c >= '0' && c <= '9') {
            continue;
          } else {
            break;
          }
        }
        try {
          ret = Long.parseLong(str.substring(b, i));
        } catch (Exception e2) {
          ret = -1L;
        }
      }
    }
    return ret;
  }

  /**
   * 将带单位（k/m/g/t，不分大小写）的容量字串转为字节数，失败返回 -1
   *
   * @param str 容量字串
   * @return 字节数
   */
  public static long AnyToByte(String str) {
    long ret;
    try {
      // Plain digits are taken as a byte count.
      ret = Long.parseLong(str);
    } catch (Exception e) {
      int len = str.length();
      int b = -1;
      int i;
      for (i = 0; i < len; i++) {
        char c = str.charAt(i);
        if (b == -1) {
          if (c >= '0' && c <= '9') {
            b = i;
          }
        } else if (c >= '0' && c <= '9') {
          continue;
        } else {
          break;
        }
      }
      int bits = 0;
      // The unit must directly follow the digit run. "10M" gives 10 << 20 = 10485760, and any
      // other letter leaves a shift of 0.
      char tags = i < len ? str.charAt(i) : 0;
      if (tags == 'k' || tags == 'K') {
        bits = 10;
      } else if (tags == 'm' || tags == 'M') {
        bits = 20;
      } else if (tags == 'g' || tags == 'G') {
        bits = 30;
      } else if (tags == 't' || tags == 'T') {
        bits = 40;
      }
      try {
        ret = Long.parseLong(str.substring(b, i));
        ret <<= bits;
      } catch (Exception e1) {
        ret = -1L;
      }
    }
    return ret;
  }

  /**
   * Int16转byte[]
   *
   * @param n int
   * @return byte[]
   */
  public static byte[] Int162Array(int n) {
    byte[] b = new byte[2];
    // Big-endian; only the low 16 bits of n are written.
    b[0] = (byte) ((n & 0xff00) >> 8);
    b[1] = (byte) (n & 0xff);
    return b;
  }

  /**
   * Int32转byte[]
   *
   * @param n long
   * @return byte[]
   */
  public static byte[] Int322Array(long n) {
    byte[] b = new byte[4];
    // The long literal keeps the mask from being a negative int, so bits above 31 are not pulled
    // in.
    b[0] = (byte) ((n & 0xff000000l) >> 24);
    b[1] = (byte) ((n & 0xff0000) >> 16);
    b[2] = (byte) ((n & 0xff00) >> 8);
    b[3] = (byte) (n & 0xff);
    return b;
  }

  /**
   * Int64转byte[]
   *
   * @param n long
   * @return byte[]
   */
  public static byte[] Int642Array(long n) {
    byte[] b = new byte[8];
    b[0] = (byte) ((n & 0xff00000000000000l) >> 56);
    b[1] = (byte) ((n & 0xff000000000000l) >> 48);
    b[2] = (byte) ((n & 0xff0000000000l) >> 40);
    b[3] = (byte) ((n & 0xff00000000l) >> 32);
    b[4] = (byte) ((n & 0xff000000) >> 24);
    b[5] = (byte) ((n & 0xff0000) >> 16);
    b[6] = (byte) ((n & 0xff00) >> 8);
    b[7] = (byte) (n & 0xff);
    return b;
  }

  /**
   * byte[]转Uint16
   *
   * @param data byte[]
   * @return int
   */
  public static int Array2Uint16(byte[] data, int offset) {
    // Masking after the shift drops the sign bits that came from the byte. The bytes 0xFF 0x10
    // give 65296.
    return (data[offset] << 8 & 0xff00)//
        | (data[offset + 1] & 0xff);
  }

  /**
   * byte[]转Int16
   *
   * @param data byte[]
   * @return int
   */
  public static int Array2Int16(byte[] data, int offset) {
    int a = Array2Uint16(data, offset);
    if ((a & 0x8000) == 0x8000) {
      // Sign-extends from bit 15, so 0xFF10 becomes -240.
      a |= 0xffff0000;
    }
    return a;
  }

  /**
   * byte[]转Uint32
   *
   * @param data byte[]
   * @return long
   */
  public static long Array2Uint32(byte[] data, int offset) {
    // Array2Int32 returns a value sign-extended to long. The mask gives the unsigned form, so FF
    // FF FF FF turns from -1 into 4294967295.
    long b = Array2Int32(data, offset);
    return b & 0xffffffffl;
  }

  /**
   * byte[]转Int32
   *
   * @param data byte[]
   * @return long
   */
  public static long Array2Int32(byte[] data, int offset) {
    // The work is done in int, so a high first byte gives a negative result once it is widened to
    // long.
    return (data[offset] << 24 & 0xff000000)//
        | (data[offset + 1] << 16 & 0xff0000)//
        | (data[offset + 2] << 8 & 0xff00)//
        | (data[offset + 3] & 0xff);
  }

  /**
   * byte[]转Int64
   *
   * @param data byte[]
   * @return long
   */
  public static long Array2Int64(byte[] data, int offset) {
    // The first four bytes are cast to long before shifting, because an int shift count is taken
    // mod 32 and << 56 on an int would move the wrong bits.
    return ((long) data[offset] << 56 & 0xff00000000000000l)//
        | ((long) data[offset + 1] << 48 & 0xff000000000000l)//
        | ((long) data[offset + 2] << 40 & 0xff0000000000l)//
        | ((long) data[offset + 3] << 32 & 0xff00000000l)//
        | (data[offset + 4] << 24 & 0xff000000L)//
        | (data[offset + 5] << 16 & 0xff0000)//
        | (data[offset + 6] << 8 & 0xff00)//
        | (data[offset + 7] & 0xff);
  }

  /**
   * 将String转成MAP 例：
   * <p/>
   * <pre> key1:value1,key2:value2,key3,key4=value4,key5-veal5
   * 分隔符为：i , k ;  k与v的分隔符为：k ; 当k与v必要时主动解码url编码格式：e (false=不解析,true=解析)
   * </pre>
   *
   * @param source      来源String
   * @param i           MAP元素分隔符
   * @param k           MAP键值分隔符
   * @param keyC        键类别
   * @param valueC      值类别
   * @param defaultV    如果无值，键对应的值
   * @param e           主动解码
   * @param swapKeyV    交换key与value
   * @param <K>         泛型 Key
   * @param <V>         泛型 Value
   * @return MAP
   */
  public static <K, V> Map<K, V> String2Map(String source, String i, String k, Class<K> keyC,
      Class<V> valueC, V defaultV, boolean e, boolean swapKeyV) throws NoSuchMethodException {
    if (source == null) {
      return null;
    }
    // A LinkedHashMap keeps the order of the source. A repeated key keeps its first position but
    // takes the last value.
    Map<K, V> map = new java.util.LinkedHashMap<K, V>();
    // Both types need a public constructor taking a single String. Without one,
    // NoSuchMethodException is thrown before any parsing.
    java.lang.reflect.Constructor<K> kf = keyC.getConstructor(String.class);
    java.lang.reflect.Constructor<V> vf = valueC.getConstructor(String.class);
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(source, i);
    while (tokenizer.hasMoreTokens()) {
      String keyValue = tokenizer.nextToken();
      int s = keyValue.indexOf(k);
      String key = keyValue;
      // s > 0 makes a separator at index 0, or a missing one, count as no value. The whole token
      // then becomes the key, and defaultV is used as its value.
      if (s > 0) {
        key = keyValue.substring(0, s);
      }
      String value = null;
      if (s > 0) {
        value = keyValue.substring(s + k.length());
      }
      if (e) {
        key = UrlDecode(key);
        value = UrlDecode(value);
      }
      // An entry whose constructor throws is skipped without notice.
      try {
        if (!swapKeyV) {
          map.put(kf.newInstance(key), value == null ? defaultV : vf.newInstance(value));
        } else {
          // When swapping, a token with no value passes a null key to the constructor, so that
          // entry is normally skipped.
          map.put(kf.newInstance(value), key == null ? defaultV : vf.newInstance(key));
        }
      } catch (Exception ignored) {
      }
    }
    return map;
  }

  /**
   * 将String转成MAP 例：
   * <p/>
   * <pre> key1:value1,key2:value2,key3,key4=value4,key5-veal5
   * 分隔符为：i , k ;  k与v的分隔符为：k
   * </pre>
   *
   * @param source      来源String
   * @param i           MAP元素分隔符
   * @param k           MAP键值分隔符
   * @param keyC        键类别
   * @param valueC      值类别
   * @param defaultV    如果无值，键对应的值
   * @param e           主动解码
   * @param <K>         泛型 Key
   * @param <V>         泛型 Value
   * @return MAP
   */
  public static <K, V> Map<K, V> String2Map(String source, String i, String k, Class<K> keyC,
      Class<V> valueC, V defaultV, boolean e) throws NoSuchMethodException {
    return String2Map(source, i, k, keyC, valueC, defaultV, e, false);
  }

  /**
   * 将MAP 转成 String
   *
   * @param map         MAP
   * @param i           MAP元素分隔符
   * @param k           MAP键值分隔符
   * @param e           预先编码需要
   * @param <K>         泛型 Key
   * @param <V>         泛型 Value
   * @return String
   */
  public static <K, V> String Map2String(Map<K, V> map, String i, String k, boolean e) {
    if (map == null) {
      return null;
    }
    StringBuilder ret = new StringBuilder();
    boolean f = true;
    for (K key : map.keySet()) {
      if (!f) {
        ret.append(i);
      }
      String keyR = key.toString();
      if (e) {
        // UrlEncode with full and check_url set leaves only letters, digits and '_', so the
        // separators cannot appear inside an encoded key or value.
        ret.append(UrlEncode(keyR, true, true)).append(k)//
            .append(UrlEncode(map.get(key).toString(), true, true));
      } else {
        ret.append(keyR).append(k).append(map.get(key).toString());
      }
      f = false;
    }
    return ret.toString();
  }

  /**
   * 将String转成List 例：
   * <p/>
   * <pre> ab:value1,key2:value2,key3,key4=vaue4,key5-value5
   * 分隔符为：i ; 当元素必要时主动解码url编码格式：e (false=不解析,true=解析)
   * </pre>
   *
   * @param source      来源String
   * @param i           元素分隔符
   * @param elementC    元素类别
   * @param e           主动解码
   * @param <T>         泛型 元素
   * @return List
   */
  public static <T> List<T> String2List(String source, String i, Class<T> elementC, boolean e)
      throws NoSuchMethodException {
    if (source == null) {
      return null;
    }
    List<T> list = new ArrayList<T>();
    // Elements that the String constructor rejects are left out, so the list can be shorter than
    // the token count.
    java.lang.reflect.Constructor<T> kf = elementC.getConstructor(String.class);
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(source, i);
    while (tokenizer.hasMoreTokens()) {
      String element = tokenizer.nextToken();
      if (e) {
        element = UrlDecode(element);
      }
      try {
        list.add(kf.newInstance(element));
      } catch (Exception ignored) {
      }
    }
    return list;
  }

  /**
   * 将List转成String
   * <p/>
   * <pre> 分隔符为：i;
   * </pre>
   *
   * @param list        来源List
   * @param i           元素分隔符
   * @param e           预先编码需要
   * @param <T>         泛型 元素
   * @return String
   */
  public static <T> String List2String(List<T> list, String i, boolean e) {
    if (list == null) {
      return null;
    }
    StringBuilder ret = new StringBuilder();
    boolean f = true;
    for (T key : list) {
      if (!f) {
        ret.append(i);
      }
      String element = key.toString();
      if (e) {
        element = UrlEncode(element, true, true);
        ret.append(element);
      } else {
        ret.append(element);
      }
      f = false;
    }
    return ret.toString();
  }

  /**
   * 随机字串
   *
   * @param len   字串长
   * @param chars 随机字元；提供时，以特定字元产生；否则0~9a~zA~Z
   * @return 随机字串
   */
  public static String RandomString(int len, char[] chars) {
    java.util.Random random = new java.security.SecureRandom();
    // A negative length gives null and zero gives an empty string, before any work is done.
    if (len < 0) {
      return null;
    } else if (len == 0) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    if (chars == null) {
      chars = new char[62];
      for (int i = 0; i < 10; i++) {
        // 48, 97 and 65 are the ASCII codes of '0', 'a' and 'A', which fill 0-9, a-z and A-Z in
        // that order.
        chars[i] = (char) (i + 48);
      }
      for (int i = 0; i < 26; i++) {
        chars[i + 10] = (char) (i + 97);
      }
      for (int i = 0; i < 26; i++) {
        chars[i + 36] = (char) (i + 65);
      }
    }
    // Each character is drawn on its own from SecureRandom, so supplied chars repeated in the
    // array weigh more.
    while (len-- != 0) {
      result.append(chars[random.nextInt(chars.length)]);
    }
    return result.toString();
  }

  /**
   * 产生Object的MD5码
   *
   * @param obj       目标Object
   * @param delimiter 分隔符
   * @return MD5码
   */
  public static String MD5Hash(Object obj, String delimiter) {
    InputStream is = null;
    // A String is hashed in the platform default charset, so the result can differ between
    // platforms for non-ASCII text.
    if (obj instanceof String) {
      is = new ByteArrayInputStream(((String) obj).getBytes());
    } else if (obj instanceof byte[]) {
      is = new ByteArrayInputStream((byte[]) obj);
    } else if (obj instanceof java.io.File) {
      if (((java.io.File) obj).canRead()) {
        try {
          is = new java.io.FileInputStream((java.io.File) obj);
        } catch (Exception ignored) {
        }
      }
    } else {
      // Any other object is hashed through its Java serialization. If it cannot be serialized, the
      // result is null.
      if (obj != null) {
        try {
          ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
          java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(baos);
          oos.writeObject(obj);
          oos.close();
          baos.close();
          is = new java.io.ByteArrayInputStream(baos.toByteArray());
        } catch (Exception ignored) {
        }
      }
    }
    if (is != null) {
      try {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[1024];
        int read = is.read(buffer);
        while (read > 0) {
          digest.update(buffer, 0, read);
          read = is.read(buffer);
        }
        is.close();
        byte[] hash = digest.digest();
        // Hex with the same delimiter rule as Bytes2String.
        return Bytes2String(hash, delimiter);
      } catch (Exception ignored) {
      }
    }
    return null;
  }

  /**
   * 拷贝档案
   * <p/>
   *
   * @param src 源档案地址
   * @param dst 目的档案地址
   * @return 是否成功拷贝
   */
  public static boolean FileCopy(String src, String dst) {
    File f = new File(src);
    if (!f.isFile() || !f.canRead()) {
      return false;
    }
    File dstFile = new File(dst).getAbsoluteFile();
    // Missing parent folders are created first.
    if (!dstFile.getParentFile().exists()) {
      //noinspection ResultOfMethodCallIgnored
      dstFile.getParentFile().mkdirs();
    }
    FileChannel fin = null;
    FileChannel fout = null;
    try {
      if (!dstFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        dstFile.createNewFile();
      }
      fin = new FileInputStream(f).getChannel();
      // FileOutputStream truncates an existing target, so it is overwritten and not appended to.
      fout = new FileOutputStream(dstFile).getChannel();
      // transferTo may move fewer bytes than asked, so it is called until the whole file is in.
      long size = fin.size();
      long done = 0;
      while (done < size) {
        long moved = fin.transferTo(done, size - done, fout);
        if (moved <= 0) {
          return false;
        }
        done += moved;
      }
    } catch (Exception ignored) {
      return false;
    } finally {
      if (fin != null) {
        try {
          fin.close();
        } catch (Exception ignored) {
        }
      }
      if (fout != null) {
        try {
          fout.close();
        } catch (Exception ignored) {
        }
      }
    }
    return true;
  }

  /**
   * 取得档案名称后缀
   * <p/>
   *
   * @param name 档案名称
   * @return 档案名称后缀
   */
  public static String FileGetExtensionName(String name) {
    if (name != null && name.length() > 0) {
      int dot = name.lastIndexOf('.');
      // Only the text after the last dot counts. "a.tar.gz" gives "gz", while "name." and "name"
      // give null.
      if (dot != -1 && dot < (name.length() - 1)) {
        return name.substring(dot + 1);
      }
    }
    return null;
  }

}
