/*
 * Checks shared helpers without BackendServer: Utils conversions and file copying, the school
 * parameter switches in Config, the back history MyWebViewClient keeps from page events, and
 * applying a saved language with LocalManageUtil. Each test builds what it needs; the only shared
 * piece is a TemporaryFolder for the copy checks.
 */
package com.bratador.wccptms;

import static org.junit.Assert.*;

import android.content.Context;
import android.webkit.WebView;

import com.bratador.libs.Utils;
import com.bratador.wccptms.util.Config;
import com.bratador.wccptms.util.LocalManageUtil;
import com.bratador.wccptms.util.MyWebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void utilsConversions() throws Exception {
        // Seconds become minutes and seconds: 125 is 2 min 5 s, and 3700 is 61 min 40 s, so
        // minutes are not carried into hours.
        assertEquals("02:05", Utils.time2String(125));
        assertEquals("61:40", Utils.time2String(3700));
        assertEquals("2026-12-13 08:30", Utils.Date2String("yyyy-MM-dd HH:mm",
                Utils.String2Date("yyyy-MM-dd HH:mm", "2026-12-13 08:30").getTime()));
        assertNull(Utils.String2Date("yyyy-MM-dd", "13/12/2026"));

        assertTrue(Utils.IsNumber(" 42 "));
        assertFalse(Utils.IsNumber("12.5"));
        // Digits are picked out of the surrounding text together with their sign, and "0x" reads
        // as hex, so 1F is 31. Text with no digits after it gives -1, even a lone trailing minus.
        assertEquals(-42, Utils.ParseLong("abc-42xyz"));
        assertEquals(31, Utils.ParseLong("0x1F"));
        assertEquals(-1, Utils.ParseLong("none"));
        assertEquals(-1, Utils.ParseLong("total-"));
        assertEquals(10485760, Utils.AnyToByte("10M"));
        assertEquals(-1, Utils.AnyToByte("lots"));
        // 192·2^24 + 168·2^16 + 1·2^8 + 1 = 3232235777, and InetNtoA turns it back.
        assertEquals(3232235777L, Utils.InetAtoN("192.168.1.1"));
        assertEquals("192.168.1.1", Utils.InetNtoA(3232235777L));

        // The two flag pairs give different results. The first gives '+' for a space and escapes
        // '{'. The second keeps the scheme and slashes and gives %20 for the space.
        assertEquals("%E4%B8%AD+a%7B", Utils.UrlEncode("中 a{", true, false));
        assertEquals("http://x.example/a%20b", Utils.UrlEncode("http://x.example/a b", false, true));
        assertEquals("A b", Utils.UrlDecode("%41 b"));
        assertEquals("中 文", Utils.UrlDecode("%E4%B8%AD%20%e6%96%87"));
        assertEquals("&quot;", Utils.HtmlEncoding("\""));
        assertEquals("&lt;b&gt;&amp;&nbsp;<br>", Utils.HtmlEncoding("<b>& \n"));
        assertEquals("<b>& ", Utils.HtmlDecoding("&lt;b&gt;&amp;&nbsp;"));
        // Decoding undoes one level, so text that already held "&lt;" comes back unchanged.
        assertEquals("5 &lt; 6", Utils.HtmlDecoding(Utils.HtmlEncoding("5 &lt; 6")));

        // A pair with no "=" takes the default value "d", and Map2String writes it back as x=d.
        Map<String, String> map = Utils.String2Map("1501=1&1507=0&x", "&", "=", String.class, String.class, "d", false);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("1501", "1");
        expected.put("1507", "0");
        expected.put("x", "d");
        assertEquals(expected, map);
        assertEquals("1501=1&1507=0&x=d", Utils.Map2String(map, "&", "=", false));
        Map<String, String> names = new LinkedHashMap<>();
        names.put("名字", "张三 é");
        // With the last flag true on both sides, non-ASCII keys and values survive the round trip.
        assertEquals(names, Utils.String2Map(Utils.Map2String(names, "&", "=", true), "&", "=", String.class, String.class, "", true));
        assertEquals(Arrays.asList(1, 2), Utils.String2List("1,a,2", ",", Integer.class, false));
        assertEquals("3,7", Utils.List2String(Arrays.asList(3, 7), ",", false));

        assertEquals(":0f:ff", Utils.Bytes2String(new byte[]{15, -1}, ":"));
        // Bytes are read high first: 0xFF10 is 65296, and as a signed 16-bit value 65296 − 65536 =
        // −240.
        assertEquals(-240, Utils.Array2Int16(new byte[]{(byte) 0xFF, 0x10}, 0));
        assertEquals(65296, Utils.Array2Uint16(Utils.Int162Array(65296), 0));
        // 2^32 − 1 keeps its value through the unsigned reader, while −2 comes back through the
        // signed one.
        assertEquals(4294967295L, Utils.Array2Uint32(Utils.Int322Array(4294967295L), 0));
        assertEquals(-2L, Utils.Array2Int32(Utils.Int322Array(-2), 0));
        assertEquals(0x0123456789ABCDEFL, Utils.Array2Int64(Utils.Int642Array(0x0123456789ABCDEFL), 0));
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.MD5Hash("123456", null));
        assertEquals(Utils.MD5Hash("123456", null), Utils.MD5Hash("123456".getBytes(), null));

        File src = folder.newFile("a.txt");
        Files.write(src.toPath(), "ride".getBytes());
        // The sub folder does not exist yet, so the copy must create it.
        String dst = new File(folder.getRoot(), "sub/b.txt").getPath();
        assertTrue(Utils.FileCopy(src.getPath(), dst));
        assertEquals("ride", new String(Files.readAllBytes(new File(dst).toPath())));
        assertFalse(Utils.FileCopy(new File(folder.getRoot(), "missing").getPath(), dst));
        File here = new File("rules-test-copy.txt"); // a name with no folder: the working one
        try {
            assertTrue(Utils.FileCopy(src.getPath(), here.getPath()));
            assertEquals("ride", new String(Files.readAllBytes(here.toPath())));
        } finally {
            here.delete();
        }
        assertEquals("gz", Utils.FileGetExtensionName("a.tar.gz"));
        assertNull(Utils.FileGetExtensionName("name."));
    }

    @Test
    public void schoolParamsSwitchServices() throws Exception {
        // Key 1501 drives isNobusEnable and key 1507 drives isHealthFormEnable. Spaces around a
        // value are ignored, a missing key reads as off, and a null map reads as off too without
        // throwing.
        Config.setParamsMap(Utils.String2Map("1501=1&1507= 0", "&", "=", String.class, String.class, "", false));
        assertTrue(Config.isNobusEnable());
        assertFalse(Config.isHealthFormEnable());
        Config.setParamsMap(Utils.String2Map("1507= 1 ", "&", "=", String.class, String.class, "", false));
        assertTrue(Config.isHealthFormEnable());
        assertFalse(Config.isNobusEnable());
        Config.setParamsMap(null);
        assertFalse(Config.isHealthFormEnable());
    }

    @Test
    public void webPageHistoryFollowsRedirectsAndStopsAtTheCalendar() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).get();
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        MyWebViewClient client = new MyWebViewClient(activity);
        client.onPageStarted(web, "http://p.example/list", null);
        client.onPageFinished(web, "http://p.example/list");
        client.onPageStarted(web, "http://p.example/form", null);
        // a redirect while loading replaces the page it left
        client.onPageStarted(web, "http://p.example/form2", null);
        client.onPageFinished(web, "http://p.example/form2");
        assertEquals("http://p.example/list", client.popLastPageUrl());

        client.onPageStarted(web, "http://p.example/calendar", null);
        client.onPageFinished(web, "http://p.example/calendar");
        client.onPageStarted(web, "http://p.example/day", null);
        client.onPageFinished(web, "http://p.example/day");
        // Back from day gives the calendar. The next pop gives null although form2 came before it,
        // so the calendar page ends the history.
        assertEquals("http://p.example/calendar", client.popLastPageUrl());
        assertNull(client.popLastPageUrl());
    }

    @Test
    public void chosenLanguageIsApplied() {
        Context app = RuntimeEnvironment.getApplication();
        LocalManageUtil.saveSelectLanguage(app, "ko");
        Context korean = LocalManageUtil.setLocal(app);
        assertEquals("ko", korean.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ko", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("로그아웃", korean.getString(R.string.btn_logout));
        LocalManageUtil.saveSelectLanguage(app, "fr");
        // "fr" is not one of the applied languages here, and it falls back to English.
        assertEquals("en", LocalManageUtil.setLocal(app).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
