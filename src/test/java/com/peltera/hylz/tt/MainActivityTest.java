/*
 * Tests MainActivity through its page bridge: callJs calls a JSInterface method by reflection, as
 * the page would, and answer pulls the value out of the javascript: URL the activity loads to call
 * the page back. Only the last loaded URL is seen, so each answer must be read before the next
 * call replaces it. Sign-in and pay go through SDKPlugin, whose login makes random ids and whose
 * pay always fails.
 */
package com.peltera.hylz.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.shunwan.pay.SDKPlugin;
import com.peltera.hylz.tt.webView.X5WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup, so the page load and the bridge are in place before
        // a test looks.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the inner platform WebView, whose Robolectric shadow records loaded URLs and
        // registered interfaces.
        webView = (WebView) ((X5WebView) activity.findViewById(R.id.game_view)).getView();
    }

    /** Calls a method of the JSInterface object as the page's JavaScript does. */
    private void callJs(String method, String... args) throws Exception {
        Object js = shadowOf(webView).getJavascriptInterface("JSInterface");
        Class<?>[] types = new Class<?>[args.length];
        // Bridge methods take only Strings, so the argument count alone selects the method.
        Arrays.fill(types, String.class);
        Method m = js.getClass().getMethod(method, types);
        // Needed when the bridge object's class is not public, even though the method is.
        m.setAccessible(true);
        m.invoke(js, (Object[]) args);
    }

    /** The value that the last notifyJs handed to the page's function. */
    private String answer(String function) {
        String url = shadowOf(webView).getLastLoadedUrl();
        // The lazy group stops at the first quote, parenthesis and semicolon: for
        // window['onIspRes']('1,3'); it yields 1,3.
        Matcher m = Pattern.compile("window\\['" + function + "'\\]\\('(.*?)'\\);").matcher(url);
        assertTrue(url, url.startsWith("javascript:") && m.find());
        return m.group(1);
    }

    @Test
    public void startsWithGameUrlScreenOnAndJsInterface() {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.matches("https://www\\.game\\.example/monsgamestest/\\?\\d{12,}"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(shadowOf(webView).getJavascriptInterface("JSInterface"));
    }

    @Test
    public void answersDeviceChannelAndInitQueries() throws Exception {
        callJs("onGetBuildModelReq");
        assertEquals(Build.MODEL + ",1.1.12", answer("onGetBuildModelRes"));
        callJs("onIspReq");
        assertEquals("1,3", answer("onIspRes"));
        callJs("onGetInitStatusReq");
        assertEquals("0", answer("onGetInitStatusRes"));
        callJs("onNotchReq");
        assertEquals("0", answer("onNotchRes"));
    }

    @Test
    public void signInCalls() throws Exception {
        callJs("onLoginOutReq");
        assertEquals("0", answer("onLogoutRes"));
        callJs("onIsLoginReq");
        assertEquals("false", answer("onIsLoginRes"));

        callJs("onLoginReq");
        // onLoginRes carries the code, uid and token joined by &, such as 0&123&ab12.
        String[] login = answer("onLoginRes").split("&");
        assertEquals(3, login.length);
        assertEquals("0", login[0]);
        assertTrue(!login[1].isEmpty() && !login[2].isEmpty());
        callJs("onIsLoginReq");
        assertEquals("true", answer("onIsLoginRes"));
        callJs("onGetOpenIdReq");
        assertEquals(login[1], answer("onGetOpenIdRes"));

        // A change of account is answered with a fresh onLoginRes; the new random uid differs from
        // the first.
        callJs("onChangeAccountReq");
        String[] again = answer("onLoginRes").split("&");
        assertEquals("0", again[0]);
        assertNotEquals(login[1], again[1]);
    }

    @Test
    public void payAnswersUnpaidWithTheMessage() throws Exception {
        // The order id, goods name, description, money and notify URL, joined by &.
        callJs("onPayReq", "order42&gems&100 gems&6.00&https://notify.example/pay");
        assertEquals("1&订单order42未支付", answer("onPayRes"));
    }

    @Test
    public void roleDataReachesTheSdk() throws Exception {
        callJs("onSetRoleDataReq", "token&r7&Hero&12&z3&Zone Three");
        // The leading token is not passed on; the role type is ENTER_GAME and the level arrives as
        // the int 12.
        assertEquals("ENTER_GAME&r7&Hero&12&z3&Zone Three", SDKPlugin.roleData);
    }

    @Test
    public void notifyJsEscapesQuotes() {
        activity.notifyJs("onPayRes", "1&it's \\ done");
        // The quote and the backslash each get a backslash, so it's \ becomes it\'s \\ inside the
        // single-quoted JavaScript string.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("window['onPayRes']('1&it\\'s \\\\ done');"));
    }

    @Test
    public void cleanCacheButtonEmptiesTheCacheFolder() throws Exception {
        File cache = new File(activity.getCacheDir(), "appGameCache");
        // createNewFile needs the folder, so the activity must have made appGameCache during
        // setup.
        assertTrue(new File(cache, "page").createNewFile());
        // The first Button in depth-first order is clicked, so this expects the clean button to
        // come first.
        findButton(activity.getWindow().getDecorView()).performClick();
        // list() would be null if the folder itself were deleted; the test expects it kept but
        // empty.
        assertEquals(0, cache.list().length);
    }

    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
