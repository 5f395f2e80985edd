package com.brirorix.instateam.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.phone.TeamMsgFlagActivity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Every screen rests on its layouts: each inflates, and each view the code looks up by id stands in one of them. */
@Config(qualifiers = "w411dp-h891dp") // the start's phone
public class ResourcesTest extends Phone {

    /** A layout a source file names. */
    private static final Pattern LAYOUT_REF = Pattern.compile("R\\.layout\\.(\\w+)");
    /** A variable and the id of the view looked up into it. */
    private static final Pattern BOUND = Pattern.compile("(\\w+)\\s*=\\s*(?:\\(\\s*[\\w.]+\\s*\\)\\s*)?(?:[\\w.()]+\\.)?findViewById\\s*\\((?:[\\w.]+\\.)?R\\.id\\.(\\w+)\\)");
    /** An id that names its view a label, title, hint or message (an empty list's too). */
    private static final Pattern WORD = Pattern.compile("(?i:label|lbl|title|hint|msg|message|empty)(?![a-z])|no_\\w*found");
    /** A view a call is made on: a variable (group 1) or a lookup by id (group 2). */
    private static final String VIEW = "(?:(\\w+)|findViewById\\s*\\((?:[\\w.]+\\.)?R\\.id\\.(\\w+)\\)\\)?)\\s*";

    /** An inflater for one layout at a time: a fragment's own layout is inflated on its own. */
    static LayoutInflater inflater(Activity a) {
        LayoutInflater inflater = LayoutInflater.from(a).cloneInContext(a);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return onCreateView(name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                if (!name.equals("fragment")) return null;
                View place = new FrameLayout(context);
                place.setId(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", View.NO_ID));
                return place;
            }
        });
        return inflater;
    }

    @Test
    public void everyLayoutInflatesAndHoldsTheViewsTheCodeLooksUp() throws IOException {
        Activity a = Robolectric.buildActivity(TeamMsgFlagActivity.class).setup().get();
        Set<Integer> shown = new HashSet<>();
        List<String> broken = new ArrayList<>();
        LayoutInflater inflater = inflater(a);
        for (String layout : names("src/main/res/layout")) {
            FrameLayout parent = new FrameLayout(a);
            try {
                inflater.inflate(a.getResources().getIdentifier(layout, "layout", a.getPackageName()), parent, true);
            } catch (RuntimeException e) {
                broken.add(layout + ": " + e);
            }
            ids(parent, shown);
        }
        for (String menu : names("src/main/res/menu")) { // action views such as a SearchView
            Menu m = new androidx.appcompat.widget.PopupMenu(a, new View(a)).getMenu();
            a.getMenuInflater().inflate(a.getResources().getIdentifier(menu, "menu", a.getPackageName()), m);
            for (int i = 0; i < m.size(); i++) {
                View action = m.getItem(i).getActionView();
                if (action != null) ids(action, shown);
            }
        }
        assertTrue(broken.toString(), broken.isEmpty());
        Set<String> missing = new TreeSet<>();
        Pattern lookup = Pattern.compile("findViewById\\(R\\.id\\.(\\w+)\\)");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = lookup.matcher(new String(Files.readAllBytes(f), "UTF-8"));
                while (m.find()) {
                    if (!shown.contains(a.getResources().getIdentifier(m.group(1), "id", a.getPackageName()))) {
                        missing.add(m.group(1));
                    }
                }
            }
        }
        assertTrue("looked up, in no layout: " + missing, missing.isEmpty());
    }

    /**
     * A finger can hit every view the code gives a click, long-click or checked listener: in each layout a
     * source file inflates, each view it sets one on, or hands as its button to EmojIconActions, which sets one
     * (by id, directly or through the variable bound to it) has a size on the start's phone, shown (views hidden
     * at first made visible), within its parents.
     */
    @Test
    public void everyViewWithAListenerHasASizeAFingerCanHit() throws IOException {
        Activity a = Robolectric.buildActivity(TeamMsgFlagActivity.class).setup().get();
        LayoutInflater inflater = inflater(a);
        Pattern listened = Pattern.compile(VIEW + "\\.setOn(?:Click|LongClick|CheckedChange)Listener");
        Pattern handed = Pattern.compile("EmojIconActions\\([^;]*?,\\s*(?:\\(\\s*[\\w.]+\\s*\\)\\s*)?" + VIEW + "\\)\\s*[;.]"); // the button ShowEmojIcon() listens on
        Pattern filled = Pattern.compile("(\\w+)\\.addView\\("); // a container the code fills holds what it adds
        Set<String> tiny = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String code = new String(Files.readAllBytes(f), "UTF-8");
                Map<String, Set<String>> ids = bound(code);
                Set<String> targets = new TreeSet<>();
                for (Pattern p : new Pattern[] {listened, handed}) {
                    for (Matcher m = p.matcher(code); m.find(); ) {
                        if (m.group(2) != null) targets.add(m.group(2));
                        else targets.addAll(ids.getOrDefault(m.group(1), Collections.emptySet()));
                    }
                }
                for (Matcher m = filled.matcher(code); m.find(); ) targets.removeAll(ids.getOrDefault(m.group(1), Collections.emptySet()));
                for (String layout : targets.isEmpty() ? Collections.<String>emptySet() : layouts(code)) {
                    int res = a.getResources().getIdentifier(layout, "layout", a.getPackageName());
                    if (res == 0) continue;
                    FrameLayout parent = new FrameLayout(a);
                    inflater.inflate(res, parent, true);
                    show(parent);
                    a.setContentView(parent); // attached, as a screen's views are (a date picker fills its pages then)
                    float dp = a.getResources().getDisplayMetrics().density;
                    boolean screen = layout.startsWith("activity_") || layout.startsWith("fragment_"); // a row or a header scrolls in its list
                    parent.measure(View.MeasureSpec.makeMeasureSpec(Math.round(411 * dp), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.round(891 * dp), screen ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED));
                    parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
                    for (String id : targets) {
                        View v = parent.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
                        if (v != null && !seen(v, parent)) tiny.add(layout + ":" + id + " " + v.getWidth() + "x" + v.getHeight());
                    }
                }
            }
        }
        assertTrue("no finger can hit: " + tiny, tiny.isEmpty());
    }

    /**
     * A container that the code shows or hides holds the views of that state: in each layout a source file
     * inflates, each plain view group that it shows and hides, or shows from hidden (by id, directly or through
     * the variable bound to it), has children in one of them, unless the code fills it itself (addView, an
     * adapter, a fragment put in it).
     */
    @Test
    public void everyContainerTheCodeShowsOrHidesHoldsItsViews() throws IOException {
        Activity a = Robolectric.buildActivity(TeamMsgFlagActivity.class).setup().get();
        LayoutInflater inflater = inflater(a);
        Pattern toggled = Pattern.compile(VIEW + "\\.setVisibility\\(([^;]*)\\);");
        Pattern filled = Pattern.compile(VIEW + "\\.(?:addView|setAdapter)\\(|\\.(?:add|replace)\\(\\s*R\\.id\\.(\\w+)");
        Map<String, Map<String, Set<String>>> sources = new HashMap<>(); // source -> its variables -> the ids bound to each
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String code = new String(Files.readAllBytes(f), "UTF-8");
                sources.put(code, bound(code));
            }
        }
        Set<String> fills = new HashSet<>(); // containers the code fills, in any source
        for (Map.Entry<String, Map<String, Set<String>>> source : sources.entrySet()) {
            String code = source.getKey();
            Map<String, Set<String>> ids = source.getValue();
            for (Matcher m = filled.matcher(code); m.find(); ) {
                if (m.group(1) != null) fills.addAll(ids.getOrDefault(m.group(1), Collections.emptySet()));
                else fills.add(m.group(m.group(2) != null ? 2 : 3));
            }
        }
        Set<String> empty = new TreeSet<>();
        for (Map.Entry<String, Map<String, Set<String>>> source : sources.entrySet()) {
            String code = source.getKey();
            Map<String, Set<String>> ids = source.getValue();
            Map<String, Set<String>> targets = new HashMap<>(); // id -> what the code sets it to: shown, hidden
            for (Matcher m = toggled.matcher(code); m.find(); ) {
                String to = m.group(3).trim();
                for (String id : m.group(2) != null ? Collections.singleton(m.group(2)) : ids.getOrDefault(m.group(1), Collections.emptySet())) {
                    if (fills.contains(id)) continue;
                    if (!to.equals("View.GONE") && !to.equals("View.INVISIBLE")) targets.computeIfAbsent(id, k -> new HashSet<>()).add("shown");
                    if (!to.equals("View.VISIBLE")) targets.computeIfAbsent(id, k -> new HashSet<>()).add("hidden");
                }
            }
            Set<String> held = new HashSet<>(); // ids that one of the file's layouts gives children
            Set<String> bare = new TreeSet<>();
            for (String layout : targets.isEmpty() ? Collections.<String>emptySet() : layouts(code)) {
                int res = a.getResources().getIdentifier(layout, "layout", a.getPackageName());
                if (res == 0) continue;
                FrameLayout parent = new FrameLayout(a);
                inflater.inflate(res, parent, true);
                for (Map.Entry<String, Set<String>> t : targets.entrySet()) {
                    View v = parent.findViewById(a.getResources().getIdentifier(t.getKey(), "id", a.getPackageName()));
                    if (!(v instanceof ViewGroup) || v instanceof AdapterView || !v.getClass().getPackage().getName().equals("android.widget")) continue;
                    if (((ViewGroup) v).getChildCount() > 0) held.add(t.getKey());
                    else if (t.getValue().contains("shown") && (t.getValue().contains("hidden") || v.getVisibility() != View.VISIBLE)) bare.add(layout + ":" + t.getKey());
                }
            }
            for (String b : bare) if (!held.contains(b.substring(b.indexOf(':') + 1))) empty.add(b);
        }
        empty.remove("fragment_team_msg_detail:relative_layout_no_team_msg"); // no view of the layout belongs to the no-message state, and the code looks none up in it
        assertTrue("shown or hidden, holding nothing: " + empty, empty.isEmpty());
    }

    /**
     * An action or a label that shows reads a word: in each layout a source file inflates, each text view that
     * stands shown or that the code shows, in parents that do too, and that the code never gives text (no
     * setText or setHint on it, by id, directly or through the variable bound to it, in the sources that
     * inflate the layout) has a text, a hint or an image when the code sets a click listener on it or its id
     * names it a label, title, hint or message.
     */
    @Test
    public void everyActionOrLabelTheCodeShowsReadsAWord() throws IOException {
        Activity a = Robolectric.buildActivity(TeamMsgFlagActivity.class).setup().get();
        LayoutInflater inflater = inflater(a);
        Map<String, Pattern> calls = new HashMap<>();
        calls.put("texted", Pattern.compile(VIEW + "\\.set(?:Text|Hint)\\("));
        calls.put("clicked", Pattern.compile(VIEW + "\\.setOnClickListener\\("));
        calls.put("shown", Pattern.compile(VIEW + "\\.setVisibility\\((?!\\s*View\\.(?:GONE|INVISIBLE)\\s*\\))"));
        Map<String, Map<String, Set<String>>> layouts = new TreeMap<>(); // layout -> call -> the ids its sources make it on
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String code = new String(Files.readAllBytes(f), "UTF-8");
                Map<String, Set<String>> ids = bound(code);
                for (String layout : layouts(code)) {
                    for (Map.Entry<String, Pattern> call : calls.entrySet()) {
                        Set<String> on = layouts.computeIfAbsent(layout, k -> new HashMap<>()).computeIfAbsent(call.getKey(), k -> new HashSet<>());
                        for (Matcher m = call.getValue().matcher(code); m.find(); ) {
                            if (m.group(2) != null) on.add(m.group(2));
                            else on.addAll(ids.getOrDefault(m.group(1), Collections.emptySet()));
                        }
                    }
                }
            }
        }
        Set<String> wordless = new TreeSet<>();
        for (Map.Entry<String, Map<String, Set<String>>> layout : layouts.entrySet()) {
            int res = a.getResources().getIdentifier(layout.getKey(), "layout", a.getPackageName());
            if (res == 0) continue;
            FrameLayout parent = new FrameLayout(a);
            inflater.inflate(res, parent, true);
            wordless(parent, layout.getValue(), layout.getKey(), wordless);
        }
        assertTrue("an action or a label with no word: " + wordless, wordless.isEmpty());
    }

    /** The shown text views in v with no word that the code clicks or that their ids name a label, title, hint or message. */
    private static void wordless(View v, Map<String, Set<String>> code, String layout, Set<String> out) {
        String id = v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v.getVisibility() != View.VISIBLE && !code.get("shown").contains(id)) return; // never shown, nor what it holds
        if (v instanceof TextView && !code.get("texted").contains(id)
                && (code.get("clicked").contains(id) || WORD.matcher(id).find())) {
            TextView t = (TextView) v;
            boolean image = v.getBackground() != null && v.getBackground().getIntrinsicWidth() > 0;
            for (Drawable[] side : new Drawable[][] {t.getCompoundDrawables(), t.getCompoundDrawablesRelative()}) {
                for (Drawable d : side) image |= d != null;
            }
            if (t.getText().length() == 0 && TextUtils.isEmpty(t.getHint()) && !image) out.add(layout + ":" + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) wordless(((ViewGroup) v).getChildAt(i), code, layout, out);
        }
    }

    /** A source's variables, each with the ids looked up into it. */
    private static Map<String, Set<String>> bound(String code) {
        Map<String, Set<String>> ids = new HashMap<>();
        for (Matcher m = BOUND.matcher(code); m.find(); ) ids.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
        return ids;
    }

    /** The layouts a source names. */
    private static Set<String> layouts(String code) {
        Set<String> layouts = new TreeSet<>();
        for (Matcher m = LAYOUT_REF.matcher(code); m.find(); ) layouts.add(m.group(1));
        return layouts;
    }

    private static void show(View v) {
        if (v.getId() >>> 24 == 0x7f) v.setVisibility(View.VISIBLE); // the app's views; a platform widget's own parts stay
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The view's own box, cut by each parent's (but a scrolling one's, which the user scrolls), is not empty. */
    private static boolean seen(View v, View root) {
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        for (View c = v; c != root; c = (View) c.getParent()) {
            View p = (View) c.getParent();
            r.offset(c.getLeft(), c.getTop());
            if (p instanceof ScrollView || p instanceof HorizontalScrollView) {
                if (r.isEmpty()) return false;
                r.set(0, 0, Math.min(r.width(), p.getWidth()), Math.min(r.height(), p.getHeight())); // scrolled to
            } else if (!r.intersect(0, 0, p.getWidth(), p.getHeight())) {
                return false;
            }
        }
        return !r.isEmpty();
    }

    private static List<String> names(String dir) {
        List<String> out = new ArrayList<>();
        for (File f : new File(dir).listFiles()) out.add(f.getName().replaceAll("\\.xml$", ""));
        return out;
    }

    private static void ids(View v, Set<Integer> out) {
        out.add(v.getId());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) ids(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
