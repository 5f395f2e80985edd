/*
 * Static helpers shared by the app's screens. They cover device feature checks, tolerant parsing,
 * display formatting of numbers, times and sizes, and filling in the custom white dialog layout. A
 * dialog is built by calling inflateCustomDialog and passing the returned view to the title,
 * message and button setters, each of which does nothing for a null view. Other helpers run view
 * animations, show or hide the keyboard, resolve media URIs to file paths and start calls through
 * CallHelper. dpToPixels and scaleByDensity read MainApplication.appContext, so it must be set
 * before they run.
 */
package com.brirorix.instateam.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.phone.ImageActivity;
import com.brirorix.instateam.ui.widget.PatchedTextView;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import com.nostra13.universalimageloader.utils.StorageUtils;

public class UiUtils {

    /**
     * Only its style is read. boldBracedText creates a fresh span for each range, because setting
     * the same span object again would move it rather than add a second range.
     */
    private static StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    private static String logTag = "UIUtils";
    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    public static boolean isAmazonDevice() {
        // Case-insensitive match on the manufacturer string reported by the build.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    public static boolean hasTelephony(Context context) {
        // Feature flags come from the package manager, so they describe the hardware the system
        // reports, not whether the feature is enabled right now.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasGps(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static boolean isHoneycombOrNewer() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; }

    public static boolean isTablet(Context context) {
        // True for API level 11 or newer together with a large or extra-large screen layout.
        return isHoneycombOrNewer() && isLargeScreen(context);
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        if (context == null || intent == null) return false;
        PackageManager mngr = context.getPackageManager();
        // A null context, intent or package manager all answer false instead of throwing.
        if (mngr == null) return false;
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can resolve to.
        List<ResolveInfo> list = mngr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0) return true;
        return false;
    }

    public static boolean isLargeScreen(Context context) {
        // The size buckets are ordered constants, so >= LARGE also accepts XLARGE.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int parseIntSafe(String str) {
        // Null, empty and unparseable input all return 0, so a real 0 and a bad value look the
        // same to the caller.
        if (TextUtils.isEmpty(str)) return 0;

        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static double parseDoubleSafe(String str) {
        if (TextUtils.isEmpty(str)) return 0;

        try {
            // Commas are stripped first, so "1,234.5" parses as 1234.5; any other non-numeric text
            // yields 0.
            return Double.parseDouble(str.replaceAll(",",""));
        } catch (Exception ex) {
            return 0;
        }
    }

    public static HashMap<String, String> removeNullValues(HashMap<String, String> hashMap) {
        if (hashMap == null) return new HashMap<>();

        // Removals go to a copy while the original's keys are iterated, so the map being iterated
        // is never modified. A null map gives a new empty map, and the input map is never changed.
        HashMap<String, String> clone = new HashMap<>(hashMap);

        for (String key : hashMap.keySet()) {
            if (hashMap.get(key) == null) {
                clone.remove(key);
            }
        }

        return clone;
    }

    public static String saveImageToGallery(String pathToCopy, Context context) {

        // An empty path or a null context returns null before any permission check.
        if (TextUtils.isEmpty(pathToCopy) || context == null) return null;

        // Without the storage permission nothing is written and null is returned.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // without storage permission nothing is saved
        } else {
            // The folder is named by the app name, a separator, then the app name, a space and the
            // images string, resolved through StorageUtils.getOwnCacheDirectory.
            File directory = StorageUtils.getOwnCacheDirectory(context, context.getString(R.string.app_name) + File.separator + context.getString(R.string.app_name)
                    + " "
                    + context.getString(R.string.images));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The current time in milliseconds, with a .jpg suffix, becomes the file name.
            String path = directory + File.separator + Calendar.getInstance().getTimeInMillis() + ".jpg";

            FileSystemHelper.copyFile(pathToCopy, path);

            // Scanning adds the new file to the media store so gallery apps list it; the MIME type
            // is always JPEG, whatever the source file is.
            MediaScannerConnection.scanFile(context, new String[]{path}, new String[] { "image/jpeg" }, null);

            return path;
        }

        return null;
    }

    public static void setDialogHtmlMessage(String htmlMessage, View customDialogView) {
        if (customDialogView == null || TextUtils.isEmpty(htmlMessage)) return;

        // The message view must be a PatchedTextView, or the cast throws.
        PatchedTextView textView = (PatchedTextView) customDialogView.findViewById(R.id.custom_dialog_textView_message);
        if (textView != null) {
            textView.setText(toSpannedHtml(htmlMessage));
            // LinkMovementMethod makes links in the parsed HTML respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static void setDialogLinkifiedMessage(SpannableString message, View customDialogView) {
        if (customDialogView == null || TextUtils.isEmpty(message)) return;
        TextView textView = (TextView) customDialogView.findViewById(R.id.custom_dialog_textView_message);
        if (textView != null) {
            textView.setText(message);
            // Linkify scans the text for web, email, phone and map links and makes them tappable.
            Linkify.addLinks(textView, Linkify.ALL);
        }
    }

    public static void setDialogTitle(int titleResourceId, View customDialogView) {
        if (customDialogView != null) {
            // The resource is resolved through the view's own resources, then handled by the
            // String overload.
            String message = customDialogView.getResources().getString(titleResourceId);
            setDialogTitle(message, customDialogView);
        }
    }

    public static void setDialogTitle(String title, View customDialogView) {
        if (customDialogView == null || TextUtils.isEmpty(title)) return;

        // Layouts without the title container are left untitled, even if they contain a title
        // TextView.
        if (customDialogView.findViewById(R.id.RelativeLayout_title_container_ref) == null) return;

        TextView textView = (TextView) customDialogView.findViewById(R.id.custom_dialog_textView_title);
        if (textView != null) {
            textView.setText(title);
        }
    }

    public static void setNegativeButton(int titleResourceId, View.OnClickListener onClickListener, View customDialogView) {
        if (customDialogView != null) {
            // The id overload resolves the text and hands it to setNegativeButtonText; the neutral
            // and positive pairs follow the same pattern.
            setNegativeButtonText(customDialogView.getResources().getString(titleResourceId), onClickListener, customDialogView);
        }
    }

    public static void setNegativeButtonText(String title, View.OnClickListener onClickListener, View customDialogView) {
        if (customDialogView == null) return;

        Button button = (Button)customDialogView.findViewById(R.id.custom_dialog_button_negative);
        // A missing listener or an empty title hides the button, so passing null is how a caller
        // removes it.
        if (onClickListener == null || TextUtils.isEmpty(title)) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setText(title);
        button.setOnClickListener(onClickListener);
        // Clearing the transformation method drops any all-caps styling, so the title shows
        // exactly as given.
        button.setTransformationMethod(null);
        button.setVisibility(View.VISIBLE);
    }

    public static void setNeutralButton(int titleResourceId, View.OnClickListener onClickListener, View customDialogView) {
        if (customDialogView != null) {
            setNeutralButton(customDialogView.getResources().getString(titleResourceId), onClickListener, customDialogView);
        }
    }

    public static void setNeutralButton(String title, View.OnClickListener onClickListener, View customDialogView) {
        if (customDialogView == null) return;

        Button button = (Button)customDialogView.findViewById(R.id.custom_dialog_button_neutral);
        // Same rule as the negative button: no listener or no title means the neutral button is
        // GONE.
        if (onClickListener == null || TextUtils.isEmpty(title)) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setText(title);
        button.setOnClickListener(onClickListener);
        button.setTransformationMethod(null);
        button.setVisibility(View.VISIBLE);
    }

    public static void setPositiveButton(int titleResourceId, View.OnClickListener onClickListener, View customDialogView) {
        if (customDialogView != null) {
            setPositiveButton(customDialogView.getResources().getString(titleResourceId), onClickListener, customDialogView);
        }
    }

    public static void setPositiveButton(String title, View.OnClickListener onClickListener, View customDialogView) {
        if (customDialogView == null) return;

        Button button = (Button)customDialogView.findViewById(R.id.custom_dialog_button_positive);
        // Same rule again for the positive button, so a dialog can show any subset of the three
        // buttons.
        if (onClickListener == null || TextUtils.isEmpty(title)) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setText(title);
        button.setOnClickListener(onClickListener);
        button.setTransformationMethod(null);
        button.setVisibility(View.VISIBLE);
    }

    public static void showFullImageScreen(Activity context, String imageUrlOrUri) {
        // Logged before the null checks, so the call is recorded even when no screen opens.
        Logger.logMessage(logTag, "showFullImageScreen(): imageUrlOrUri = " + imageUrlOrUri);

        if (context == null || TextUtils.isEmpty(imageUrlOrUri)) return;

        Intent intent = new Intent(context, ImageActivity.class);

        // ImageActivity is handed the path or URL under this extra key.
        intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", imageUrlOrUri);
        context.startActivity(intent);
    }

    public static void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system may
        // decline it.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void unbindViews(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                // Detaching the background's callback stops the drawable from holding a reference
                // to the view.
                view.getBackground().setCallback(null);
            }
            // AdapterView is skipped because its removeAllViews throws
            // UnsupportedOperationException; its children are managed by its adapter.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Children are unbound before the group empties itself, so the whole subtree
                    // is released depth first.
                    unbindViews(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    public static void insertContact(Bundle contactBundle, Context context) {
        if (context == null) return;

        // contactBundle must be non-null; missing keys come back as null and are skipped below.
        String phone = contactBundle.getString("phone");
        String secondaryPhone = contactBundle.getString("secondaryPhone");
        String primaryEmail = contactBundle.getString("primaryEmail");
        String secondaryEmail = contactBundle.getString("secondaryEmail");

        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);

        // The RawContacts content type makes the contacts app open its new-contact form.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        // Only non-empty fields are added, so the form opens with just what the bundle holds.
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                    .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        if (!TextUtils.isEmpty(secondaryPhone)) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, secondaryPhone)
                    .putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        }
        if (!TextUtils.isEmpty(primaryEmail)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, primaryEmail)
                    .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        }
        if (!TextUtils.isEmpty(secondaryEmail)) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, secondaryEmail)
                    .putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }

        context.startActivity(intent);
    }

    public static void animateViewSwap(Context context, final View outView, int outAnim, View inView, int inAnim) {

        Animation outAnimation = AnimationUtils.loadAnimation(context, outAnim);

        // The outgoing view stays visible while it animates and is hidden only when its animation
        // ends. The incoming view is shown at once, so both animations play together.
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (outView != null) {
                    outView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        outView.startAnimation(outAnimation);

        Animation inAnimation = AnimationUtils.loadAnimation(context, inAnim);

        // Made visible before starting, because an animation on a GONE view is not drawn.
        inView.setVisibility(View.VISIBLE);
        inView.startAnimation(inAnimation);
    }

    public static void toggleSlideTop(Context context, final View target, boolean doSlideIn) {
        // Slides in only from GONE, so repeated slide-in calls on a visible view do nothing.
        if (doSlideIn && target.getVisibility() == View.GONE) {
            Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_slide_top_in_relative_to_itself);
            target.setVisibility(View.VISIBLE);
            target.startAnimation(inAnimation);
        } else if (!doSlideIn && target.getVisibility() == View.VISIBLE && target.getAnimation() == null) {
            // Slides out only when the view is VISIBLE and has no animation attached, so a second
            // call during a slide does not restart it.
            Animation outAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_slide_top_out_fast_relative_to_itself);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (target != null) {
                        // Hidden only at the end, so the view is seen leaving.
                        target.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            target.startAnimation(outAnimation);
        }
    }

    public static void toggleSlideBottom(Context context, final View target, boolean doSlideIn, boolean reverseAnimationOut) {
        // A null context returns before any visibility change.
        if (context == null) return;

        int animationIn = R.anim.translate_slide_bottom_in;
        int animationOut = R.anim.translate_slide_bottom_out;
        // With reverseAnimationOut false the two resources swap, so the view enters with the
        // slide-out animation and leaves with the slide-in one.
        if (!reverseAnimationOut) {
            animationIn = R.anim.translate_slide_bottom_out;
            animationOut = R.anim.translate_slide_bottom_in;
        }
        // Same visibility rules as toggleSlideTop: in only from GONE, out only from VISIBLE with
        // no animation attached.
        if (doSlideIn && target.getVisibility() == View.GONE) {
            Animation inAnimation = AnimationUtils.loadAnimation(context, animationIn);
            target.setVisibility(View.VISIBLE);
            target.startAnimation(inAnimation);
        } else if (!doSlideIn && target.getVisibility() == View.VISIBLE && target.getAnimation() == null) {

            Animation outAnimation = AnimationUtils.loadAnimation(context, animationOut);
            target.startAnimation(outAnimation);

            // The listener is set just after the start call. It still receives the end, because
            // the animation first runs at the next drawn frame.
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (target != null) {
                        target.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    /**
     * Removes each brace pair and bolds the text between. Each pair deleted shifts later text two
     * places left, so positions taken from the untouched containerText are reduced by
     * openingBraceCount * 2. Trace "a{b}c{d}e": the first pair at 1 and 3 leaves "abc{d}e" with
     * "b" bolded over 1..2. The second pair, at 5 and 7 in the original, maps to 3 and 5, leaving
     * "abcde" with "d" bolded over 3..4.
     */
    public static Spannable boldBracedText(final String containerText) {

        final SpannableStringBuilder ssb = new SpannableStringBuilder(containerText);

        int closingBraceIndex;
        int openingBraceIndex;

        closingBraceIndex = -1;
        int openingBraceCount = 0;
        do {
            // Starting from -1 searches from the beginning; later searches resume from the
            // previous closing brace in the original text.
            openingBraceIndex = containerText.indexOf('{', closingBraceIndex);
            if (openingBraceIndex == -1) {
                break;
            }
            closingBraceIndex = containerText.indexOf('}', openingBraceIndex);

            ssb.delete(openingBraceIndex - openingBraceCount * 2, openingBraceIndex - openingBraceCount * 2 + 1);
            // Once the opening brace is gone, the closing one sits one place further left, hence
            // the extra -1.
            ssb.delete(closingBraceIndex - openingBraceCount * 2 - 1, closingBraceIndex - openingBraceCount * 2);

            // The span ends where the closing brace was, so it covers exactly the text that stood
            // between the braces.
            ssb.setSpan(new StyleSpan(boldSpan.getStyle()), openingBraceIndex - openingBraceCount * 2, closingBraceIndex - openingBraceCount * 2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            openingBraceCount++;

        } while (true);

        return ssb;
    }

    public static String capitalizeWords(String str) {
        // Null or empty input returns null, not an empty string.
        if (TextUtils.isEmpty(str)) return null;

        StringBuffer capMessageBuffer = new StringBuffer();
        // Splits on single spaces. "hello  world" yields an empty piece in the middle, which is
        // kept, so the result is "Hello  World" with the double space intact.
        for (String word : str.split(" ")) {
            try {
                char[] charArray = word.trim().toCharArray();
                // Only the first character changes and the rest keep their case, so "hELLO"
                // becomes "HELLO".
                charArray[0] = Character.toUpperCase(charArray[0]);

                word = new String(charArray);
            } catch (Exception ex) {
                // empty words are appended unchanged
            }
            capMessageBuffer.append(word).append(" ");
        }
        // trim drops the space appended after the last word.
        return capMessageBuffer.toString().trim();
    }

    public static void setWhiteText(View rootView) {
        if (rootView == null) return;

        // Any TextView subclass, Buttons and EditTexts included, is recoloured; groups are walked
        // recursively.
        if (rootView instanceof TextView) {
            ((TextView)rootView).setTextColor(Color.WHITE);
        } else if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            for (int i = 0; i <= viewGroup.getChildCount(); i++) {
                setWhiteText(viewGroup.getChildAt(i));
            }
        }
    }

    public static String zeroPadSingleDigit(String number) {
        if (TextUtils.isEmpty(number)) return null;

        // Non-numeric text makes Integer.parseInt throw NumberFormatException, which is not caught
        // here.
        int num = Integer.parseInt(number);

        // Only values 0 to 9 are padded: "7" gives "07", "007" gives "07", and "12" and "-3" come
        // back unchanged.
        if (num >= 0 && num <= 9) {
            return "0" + String.valueOf(num);
        }
        return number;
    }

    public static int scaleByDensity(int size) {
        Resources resources = MainApplication.appContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density. At 320 dpi the factor is 2, so 10 becomes 20; the cast
        // truncates any fraction.
        float scaleFactor = metrics.densityDpi / 160f;

        return (int) (size * scaleFactor);
    }

    public static int dpToPixels(float dpValue) {
        DisplayMetrics displayMetrics = MainApplication.appContext.getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dpValue * displayMetrics.density + 0.5f);
    }

    public static String formatTime12Hour(int hour, int min, boolean usePmAm) {

        // usePmAm picks the upper-case " PM"/" AM" pair; otherwise the lower-case " pm"/" am" pair
        // is used.
        String prePm = " PM", preAm = " AM";
        String postPm = " pm", postAm = " am";

        // Minutes under 10 get a leading zero; hours never do.
        String strMin = min < 10? ("0" + String.valueOf(min)) : String.valueOf(min);
        String prefix = usePmAm? prePm : postPm;
        String postfix = usePmAm? preAm : postAm;

        // Expects hour in 0..23. 13:05 gives "1:05 PM" and 12:00 gives "12:00 PM". With usePmAm
        // false, 0:30 gives "12:30 am".
        if (hour > 12)
            return String.valueOf(hour - 12) + ":" + strMin + prefix;
        else if (hour == 12)
            return String.valueOf(12) + ":" + strMin + prefix;
        else if (hour < 12)
            if (hour == 0) return String.valueOf(12) + ":" + strMin + postfix;
            else return String.valueOf(hour) + ":" + strMin + postfix;

        return null;
    }

    /**
     * Truncates rather than rounds: 999 stays "999", 1500 gives "1K", 999999 gives "999K" and
     * 2500000 gives "2M". Negative counts fall into the <= 999 branch and print unchanged.
     */
    public static String formatCompactCount(int count) {
        if (count == 0) {
            return count + "";
        } else if (count <= 999) {
            return count + "";
        } else if (count >= 1000 && count <= 999999) {
            return (count / 1000) + "K";
        } else if (count >= 1000000 && count <= 999999999) {
            return (count / 1000000) + "M";
        } else if (count >= 1000000000) {
            // The largest int is 2147483647, so this branch prints at most "2B".
            return (count / 1000000000) + "B";
        } else {
            return count + "";
        }
    }

    public static Spanned toSpannedHtml(String htmlString) {
        // FROM_HTML_MODE_COMPACT exists only from API 24; older releases use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(htmlString);
        }
    }

    /**
     * Each part is followed by the space-joined run from that part to the end, with a trailing
     * space; the last part has no run after it. For example, [a, b, c] gives [a, "a b c ", b, "b c
     * ", c].
     */
    public static ArrayList<String> buildSuffixes(ArrayList<String> parts) {
        ArrayList<String> list = new ArrayList<>();

        //example: [a, b, c, d, e] -> (a, (a + b + c + d + e), b, (b + c + d + e), c,...

        for (int i = 0; i < parts.size(); i++) {
            list.add(parts.get(i));

            if (i < parts.size() - 1) {
                String suffix = "";

                for (int j = i; j < parts.size(); j++) {
                    suffix += parts.get(j) + " ";
                }

                if (!TextUtils.isEmpty(suffix)) {
                    list.add(suffix);
                }
            }
        }

        return list;
    }

    public static View inflateCustomDialog(Activity activity) {
        if (activity != null) {
            LayoutInflater factory = activity.getLayoutInflater();

            // Inflated with no parent, so the caller attaches it, for example as a dialog's
            // content, and then fills it with the setters above.
            final View customDialogView = factory.inflate(R.layout.custom_dialog_white, null);

            return customDialogView;
        }

        return null;
    }

    /**
     * Returns 0 for today, 1 for yesterday, 2 for tomorrow and -1 for any other day, comparing
     * calendar dates and ignoring the time of day.
     */
    public static int getRelativeDayIndex(Calendar calendar) {

        Calendar now = Calendar.getInstance();

        int yearNow = now.get(Calendar.YEAR);
        int monthNow = now.get(Calendar.MONTH);
        int dayNow = now.get(Calendar.DAY_OF_MONTH);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar yesterday = (Calendar) now.clone();
        // Yesterday and tomorrow come from Calendar.add on clones, so month and year rollovers are
        // handled: on the first of a month, yesterday is the previous month's last day.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        if (year == yearNow && month == monthNow && day == dayNow) { //Today
            return 0;
        } else if (year == yesterday.get(Calendar.YEAR) && month == yesterday.get(Calendar.MONTH)
                && day == yesterday.get(Calendar.DAY_OF_MONTH)) { //Yesterday
            return 1;
        } else if (year == tomorrow.get(Calendar.YEAR) && month == tomorrow.get(Calendar.MONTH)
                && day == tomorrow.get(Calendar.DAY_OF_MONTH)) { //Tomorrow
            return 2;
        }
        return -1;
    }

    /**
     * Divides by 1024 until the value is at most 1024, counting the steps in index. Called with
     * index 0, 2048 goes to 2 after one step and formats as "2.00 KB", while 1024 is not above the
     * limit and stays "1024.00 B". Indices past 4 fall back to the "B" label.
     */
    public static String formatFileSize(float value, int index) {
        long difference = 1024;

        index = index + 1;

        if (value > difference) {
            return formatFileSize((value / difference), index);
        } else {
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            return String.format("%.2f " + (index == 2 ? "KB" : index == 3 ? "MB" : index == 4 ? "GB" : "B"), value);
        }
    }

    /**
     * A quantity of 0 or less gives formatMoney(0). Otherwise the result is unit price times
     * quantity minus discount, floored at "0.00": 2.50 × 3 − 1 = 6.5 gives "6.50".
     */
    public static String formatNetAmount(double unitPrice, int quantity, double discount) {
        if (quantity > 0) {
            double net = unitPrice * (double)quantity - discount;

            if (net <= 0) {
                return "0.00";
            } else {
                return UiUtils.formatMoney(net);
            }
        }

        return UiUtils.formatMoney(0);
    }

    public static String formatMoney(double value) {
        NumberFormat instance = DecimalFormat.getInstance();

        instance.setMinimumFractionDigits(2);
        instance.setMaximumFractionDigits(2);
        // RoundingMode.DOWN truncates the third decimal, so 1.999 gives "1.99"; grouping and
        // separators follow the default locale.
        instance.setRoundingMode(RoundingMode.DOWN);

        return instance.format(value);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;

        // Looks up the platform's own status_bar_height dimension by name. getIdentifier returns 0
        // when it is absent, which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public static double getTimeZoneOffsetHours() {
        // The offset includes daylight saving at the current instant. Milliseconds are
        // integer-divided to seconds, then divided as doubles: +5:30 is 19800000 ms, then 19800 s,
        // then 5.5 hours.
        return (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000) / 60.0 / 60.0;
    }

    public static String getRealPathFromUri(Uri uri, Context context) {
        // Tries three sources in order and returns the first non-null: the media-table row for a
        // document URI, the DATA column of the URI itself, and finally the URI's path.
        String imagePath = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            // Split at colon, use second item in the array
            if (wholeID.contains(":")) {
                // Document ids with a colon are split there, and the part after the colon is
                // looked up as the row _ID in the external video table.
                String id = wholeID.split(":")[1];
                String[] column = {MediaStore.Video.Media.DATA};
                // where id is equal to
                String sel = MediaStore.Video.Media._ID + "=?";
                Cursor cursor = context.getContentResolver().
                        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);
                try {
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    if (cursor.moveToFirst()) {
                        imagePath = cursor.getString(columnIndex);
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if reading throws.
                    cursor.close();
                }
            }
        }

        if (imagePath != null) return imagePath;

        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider has
                    // no DATA column, and that propagates to the caller.
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    imagePath = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }
        // When no provider supplies a path, the URI's own path component is returned, which may be
        // null.
        return imagePath == null? uri.getPath() : imagePath;
    }

    @SuppressLint("NewApi")
    public static int getScreenWidth(Context context) {

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int screenWidth;
        // Display.getSize is used from API 14 on; older releases use the deprecated getWidth. Both
        // give the width in pixels.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = display.getWidth();
        }

        return screenWidth;
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The view's window token tells the input manager which window's keyboard to hide.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // context must be an Activity, otherwise this cast throws ClassCastException.
        Activity activity = (Activity) context;
        // ADJUST_PAN makes the next keyboard pan the window instead of resizing it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public static void hideKeyboardAndRestore(Context context, EditText editText) {
        if (context == null) return;

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        Activity activity = (Activity) context;
        // Same steps as hideKeyboard, using the EditText's window token.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public static void hideKeyboardOnly(Context context, EditText editText) {
        if (context == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Unlike the two methods above, leaves the window's soft-input mode untouched and never
        // casts context to an Activity.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Calls phone, or altPhone when phone is empty; with both set, the user first picks one.
     */
    public static void callNumber(String phone, final Activity activity, String altPhone) {
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(altPhone)) {
            final String[] phones = {phone, altPhone};
            new android.app.AlertDialog.Builder(activity).setItems(phones, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    // which is the index of the tapped entry, so it selects from phones in the
                    // order shown.
                    CallHelper.requestCall(phones[which], activity);
                }
            }).show();
        } else {
            // Every path goes through CallHelper.requestCall, which acts only when activity is a
            // BaseActivity. If both numbers are empty, the empty altPhone is passed on and reaches
            // the phone-number-not-available toast once permission is granted.
            CallHelper.requestCall(TextUtils.isEmpty(phone) ? altPhone : phone, activity);
        }
    }

    /** A short haptic tap on view; ignoreSetting plays it even when touch feedback is off. */
    public static void vibrate(View view, boolean ignoreSetting) {
        if (view != null) {
            view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY,
                    ignoreSetting ? android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING : 0);
        }
    }

    /**
     * A bar item shown as menu_action_view: its title set, and a tap on it forwarded to the item, so that it
     * reaches onOptionsItemSelected as a plain item's tap does.
     */
    public static void forwardActionView(final Menu menu, final int itemId, int titleId) {
        // menu.findItem must find itemId, and the item's action view must contain
        // TextView_menu_title.
        View view = menu.findItem(itemId).getActionView();
        ((TextView) view.findViewById(R.id.TextView_menu_title)).setText(titleId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag value 0 runs the item with no extra behaviour, just as if it had been
                // selected.
                menu.performIdentifierAction(itemId, 0);
            }
        });
    }
}
