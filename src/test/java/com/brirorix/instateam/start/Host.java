package com.brirorix.instateam.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.stubserver.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The host's part for the start and the job tests: the stand-in server, the launcher, the clock. */
public class Host {
    public final StubServer server = new StubServer();
    public final String url = server.start();
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public Host() {
        AppConfig.baseUrl = url; // the app's one server-address setting
        PreferenceStore.getPrefs().edit().clear().commit(); // a fresh install
    }

    /** The activity the manifest names as launcher, started as the home screen would. */
    public Activity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(i);
    }

    public Activity start(Intent i) {
        try {
            Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i).setup();
            screens.add(ac);
            return ac.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and its clock) until done holds or 20 s of real time pass. */
    public boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            sleep(30);
        }
        return false;
    }

    /** The next screen the app opens (null if none within the wait); the one it left is stopped. */
    public Activity next() {
        Intent[] got = new Intent[1];
        await(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (got[0] == null) return null;
        ActivityController<? extends Activity> last = screens.get(screens.size() - 1);
        last.pause().stop();
        if (last.get().isFinishing()) last.destroy();
        return start(got[0]);
    }

    /**
     * The back key on the top screen: it closes, and the screen under it comes back with the result it was
     * given (as the platform hands it to the screen that started it for a result).
     */
    public Activity back() {
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
        top.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<? extends Activity> under = screens.get(screens.size() - 1);
        shadowOf(under.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
            shadowOf(top.get()).getResultIntent());
        top.pause().stop().destroy();
        under.restart().resume();
        return under.get();
    }

    /** Lets the screen settle: waits until its texts stop changing for 1 s. */
    public void settle(Activity a) {
        View root = a.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
            Bitmap.Config.ARGB_8888));
        String[] before = {""};
        long[] since = {System.currentTimeMillis()};
        await(() -> {
            root.draw(frame); // a frame, as the phone renders one: scrolls and animations move on
            String now = String.join("|", texts(a));
            if (!now.equals(before[0])) {
                before[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    /** A finger's tap at the view's centre: the window hands the touch to whatever view lies there. */
    public static void tap(View v) {
        touch(v, 0);
    }

    /** A finger held at the view's centre past the long-press time. */
    public static void longPress(View v) {
        touch(v, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touch(View v, long hold) {
        if (!v.isShown()) throw new AssertionError("not on screen: " + v);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true); // the user scrolls to it
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
        Rect seen = new Rect();
        if (v.getWidth() == 0 || v.getHeight() == 0 || !v.getGlobalVisibleRect(seen) || !seen.contains(x, y)) {
            throw new AssertionError("no finger can hit " + v + " (" + v.getWidth() + "x" + v.getHeight() + ", seen " + seen + ")");
        }
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(hold, 10)));
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the screen's bar still shows its loading item (BaseActivity's item 0, there while a call runs). */
    public static boolean loading(Activity a) {
        android.view.MenuItem spinner = ((androidx.appcompat.widget.Toolbar) a.findViewById(com.brirorix.instateam.R.id.action_bar)).getMenu().findItem(0);
        return spinner != null && spinner.getActionView().isShown();
    }

    /**
     * A finger's tap on a bar button: the view the action bar shows for the item (its own action view where the
     * item has one), the up arrow for android.R.id.home, or else the item's row in the overflow once the overflow
     * is open.
     */
    public static void tapBar(Activity a, int itemId) {
        shadowOf(Looper.getMainLooper()).idle(); // the bar lays out the menu the screen has just made
        View decor = a.getWindow().getDecorView();
        if (itemId == android.R.id.home) {
            for (androidx.appcompat.widget.Toolbar t : find(decor, androidx.appcompat.widget.Toolbar.class)) {
                for (int i = 0; i < t.getChildCount(); i++) {
                    View c = t.getChildAt(i);
                    if (c instanceof android.widget.ImageButton && t.getNavigationIcon() != null
                            && ((android.widget.ImageButton) c).getDrawable() == t.getNavigationIcon() && c.isShown()) {
                        tap(c);
                        return;
                    }
                }
            }
            throw new AssertionError("the bar shows no up arrow");
        }
        View overflow = null;
        String title = null;
        for (androidx.appcompat.widget.ActionMenuView bar : find(decor, androidx.appcompat.widget.ActionMenuView.class)) {
            if (!bar.isShown()) continue;
            android.view.MenuItem item = bar.getMenu().findItem(itemId);
            for (int i = 0; i < bar.getChildCount(); i++) {
                View c = bar.getChildAt(i);
                if (item != null && (c == item.getActionView() || c instanceof androidx.appcompat.view.menu.ActionMenuItemView
                        && ((androidx.appcompat.view.menu.ActionMenuItemView) c).getItemData() == item)) {
                    tap(c);
                    return;
                }
                if (c.getClass().getSimpleName().equals("OverflowMenuButton")) overflow = c;
            }
            if (item != null && item.isVisible()) title = String.valueOf(item.getTitle());
        }
        if (overflow == null || title == null) throw new AssertionError("the bar shows no item " + itemId + " on " + a);
        tap(overflow);
        View popup = topWindow();
        for (TextView row : find(popup, TextView.class)) {
            if (row.isShown() && title.equals(row.getText().toString())) {
                View r = row;
                while (r.getParent() instanceof View && !(r.getParent() instanceof android.widget.AbsListView)) r = (View) r.getParent();
                tap(r);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 10)); // the list clicks its row once the press shows
                return;
            }
        }
        throw new AssertionError("the overflow shows no row " + title);
    }

    /** The views of a type in a tree, in the order drawn. */
    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The window added last (a popup or dialog over the screen). */
    static View topWindow() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            java.lang.reflect.Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<?> views = (List<?>) f.get(g.getMethod("getInstance").invoke(null));
            return (View) views.get(views.size() - 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String title(Activity a) {
        if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null
                && ((AppCompatActivity) a).getSupportActionBar().getTitle() != null) {
            return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
        }
        return String.valueOf(a.getTitle());
    }

    /** The texts a user sees: the visible text views on screen, then a dialog's, if one shows. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    /** The texts shown in a view's tree, on screen or scrolled off it. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, false);
        return out;
    }

    private static void collect(View v, List<String> out) {
        collect(v, out, true);
    }

    private static void collect(View v, List<String> out, boolean onScreen) {
        if (!v.isShown() || onScreen && !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() == 0 && v instanceof EditText ? t.getHint() : t.getText();
            if (s != null && s.toString().trim().length() > 0) out.add(s.toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, onScreen);
        }
    }

    /** Draws the screen into target/screens/name.png (Robolectric's native graphics). */
    public static String png(Activity a, String name) {
        try {
            View v = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            File f = new File("target/screens/" + name + ".png");
            f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            return f.getPath();
        } catch (Throwable e) {
            return "no PNG (" + e + ")";
        }
    }

    /** A call to the stand-in server's HTTP API (form fields), as a given session. */
    public JsonObject post(String path, String[] session, String... kv) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (session != null) {
                c.setRequestProperty("token", session[0]);
                c.setRequestProperty("session", session[1]);
            }
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(kv[i]).append('=')
                    .append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
            }
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    /** A GET on the stand-in server's HTTP API (query fields), as a given session. */
    public JsonObject get(String path, String[] session, String... kv) {
        try {
            StringBuilder q = new StringBuilder(path);
            for (int i = 0; i < kv.length; i += 2) {
                q.append(i == 0 ? '?' : '&').append(kv[i]).append('=')
                    .append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url + q).openConnection();
            c.setRequestProperty("token", session[0]);
            c.setRequestProperty("session", session[1]);
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    /** An account on the server, its address confirmed through the mailed link; answers {token, session, id, email, first name, last name}. */
    public String[] account(String email, String password, String first, String last) {
        JsonObject o = post("/account/create", null, "email", email, "password", password,
            "firstName", first, "lastName", last, "provider", "app");
        try {
            new URL(server.mailTo(email).replaceAll("^.*(http\\S+).*$", "$1")).openStream().readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return new String[] {o.get("token").getAsString(), o.get("session").getAsString(), o.get("id").getAsString(),
            email, first, last};
    }

    /** From the launcher to the login screen, as a first start goes: splash, intro, "get started". */
    public Activity toLogin() {
        launch();
        next();
        Activity intro = next();
        tap(intro.findViewById(com.brirorix.instateam.R.id.Button_start_1));
        return next();
    }

    /** What the phone keeps after signing in with a verified email (as LoginActivity stores it). */
    public static void storeLogin(String[] s, String email) {
        PreferenceStore.setLoginToken(s[0]);
        PreferenceStore.setUserSession(s[1]);
        PreferenceStore.setUserMemberId(s[2]);
        PreferenceStore.setUserEmailId(email);
        PreferenceStore.setUserEmailVerified(true);
        PreferenceStore.setIntroScreenShown(true);
        PreferenceStore.setAppRunning(true);
        UserProfile p = PreferenceStore.getUserProfile();
        p.email = email;
        p.firstName = s.length > 4 ? s[4] : p.firstName;
        p.lastName = s.length > 5 ? s[5] : p.lastName;
        p.provider = "app";
        PreferenceStore.saveUserProfile(p);
    }

    /** Closes the screens still open (their pending frames run now, not in the next test) and stops the server. */
    public void stop() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                System.err.println("[host] closing " + screens.get(i).get() + ": " + e);
            }
        }
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            System.err.println("[host] after the test: " + e);
        }
        server.stop();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
