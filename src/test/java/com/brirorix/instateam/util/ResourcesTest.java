package com.brirorix.instateam.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.brirorix.instateam.start.Phone;
import com.brirorix.instateam.ui.phone.TeamMsgFlagActivity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Every screen rests on its layouts: each inflates, and each view the code looks up by id stands in one of them. */
public class ResourcesTest extends Phone {

    @Test
    public void everyLayoutInflatesAndHoldsTheViewsTheCodeLooksUp() throws IOException {
        Activity a = Robolectric.buildActivity(TeamMsgFlagActivity.class).setup().get();
        Set<Integer> shown = new HashSet<>();
        List<String> broken = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(a).cloneInContext(a);
        inflater.setFactory2(new LayoutInflater.Factory2() { // a fragment's own layout is inflated on its own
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
