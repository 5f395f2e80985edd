/*
 * Shows Android toasts through one text method that every other entry point reaches. The String
 * overloads and aliases pass their message straight to it. The resource-id overloads first turn
 * the id into text through the context and then call it. A null context makes every entry point
 * return without showing anything. The placed variant differs from the rest: it takes a raw
 * duration plus gravity and offsets instead of the boolean.
 */
package com.brirorix.instateam.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts. Every method takes the text (or a string resource id), a context and whether the
 * toast stays long (true) or short (false). Nothing is shown without a context.
 */
public class ToastUtils {

    /**
     * Core method: longDuration true maps to LENGTH_LONG and false to LENGTH_SHORT, and the
     * message goes to makeText unchanged.
     */
    public static void showToast(String message, Context context, boolean longDuration) {
        // makeText cannot run without a context, so a null context ends the call here with nothing
        // shown.
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Resource-id form: the context turns the id into text, and the core text method shows it.
     */
    public static void showToast(int resId, Context context, boolean longDuration) {
        // The check has to come before getString, which is called on the context; a missing id
        // makes getString throw Resources.NotFoundException.
        if (context == null) {
            return;
        }
        // The resolved text re-enters the core method, so the duration mapping lives in one place.
        showToast(context.getString(resId), context, longDuration);
    }

    /** A toast placed with the given gravity and offsets; duration is Toast.LENGTH_SHORT or LENGTH_LONG. */
    public static void showToast(int resId, Context context, int duration, int gravity, int xOffset, int yOffset) {
        // Same null rule as the other overloads, checked before the context is used for getString.
        if (context == null) {
            return;
        }
        // The duration int goes to makeText as given, with no boolean mapping; callers pass a
        // Toast constant themselves.
        Toast toast = Toast.makeText(context, context.getString(resId), duration);
        // Gravity and offsets must be set before show(), because a toast that is already queued
        // keeps its placement.
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    public static void show(String message, Context context, boolean longDuration) {
        // Forwards to the core text method, so the null-context rule and the boolean mapping apply
        // unchanged.
        showToast(message, context, longDuration);
    }

    public static void show(int resId, Context context, boolean longDuration) {
        // Forwards to the resource-id overload, which resolves the text and then calls the core
        // method.
        showToast(resId, context, longDuration);
    }

    public static void showToastRes(int resId, Context context, boolean longDuration) {
        showToast(resId, context, longDuration);
    }

    public static void showToastResource(int resId, Context context, boolean longDuration) {
        showToast(resId, context, longDuration);
    }

    public static void showRes(int resId, Context context, boolean longDuration) {
        showToast(resId, context, longDuration);
    }

    public static void showMessageRes(int resId, Context context, boolean longDuration) {
        showToast(resId, context, longDuration);
    }

    public static void showErrorToast(int resId, Context context, boolean longDuration) {
        showToast(resId, context, longDuration);
    }

    public static void showError(int resId, Context context, boolean longDuration) {
        showToast(resId, context, longDuration);
    }

    public static void makeToast(int resId, Context context, boolean longDuration) {
        showToast(resId, context, longDuration);
    }

    /**
     * The duration here follows longDuration exactly as the caller passes it, like every other
     * boolean overload.
     */
    public static void MakeShortToast(int resId, Context context, boolean longDuration) {
        showToast(resId, context, longDuration);
    }

    public static void showToastText(String message, Context context, boolean longDuration) {
        showToast(message, context, longDuration);
    }

    public static void showToastMessage(String message, Context context, boolean longDuration) {
        showToast(message, context, longDuration);
    }

    public static void showMessage(String message, Context context, boolean longDuration) {
        showToast(message, context, longDuration);
    }

    public static void showText(String message, Context context, boolean longDuration) {
        showToast(message, context, longDuration);
    }

    public static void showTextToast(String message, Context context, boolean longDuration) {
        showToast(message, context, longDuration);
    }

    public static void showSuccessToast(String message, Context context, boolean longDuration) {
        showToast(message, context, longDuration);
    }
}
