/*
 * Static helpers for view animations and the soft keyboard. Each animation is loaded by resource
 * id against the view's own context. animateIn makes the view visible before its animation starts,
 * while animateOut hides the view only when its animation ends. The keyboard helpers reach the
 * input method service through the view's context, and the dialog variant works through the dialog
 * window's soft input mode instead.
 */
package com.belrovan.cube.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

public final class UIUtils {

    private UIUtils() {
    }

    public static void animate(View view, int animResId) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animResId));
    }

    public static void animateIn(View view, int animResId) {
        animateIn(view, animResId, 0);
    }

    /**
     * The view turns visible at once; the animation starts after the delay.
     */
    public static void animateIn(View view, int animResId, long delayMs) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animResId);
        // A delay of 0, as the two-argument overload passes, starts the animation at once.
        animation.setStartOffset(delayMs);
        // Made visible before the animation starts, because an animation on a hidden view would
        // not be seen.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * Plays the animation, then hides the view.
     */
    public static void animateOut(final View view, int animResId) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animResId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so the view keeps its space and its siblings do not
                // shift once it disappears.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    public static void showKeyboard(View view) {
        // Focus comes first because showSoftInput acts on the view that holds input focus.
        view.requestFocus();
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showKeyboard(Dialog dialog) {
        // For a dialog, the window's soft input mode asks for the keyboard whenever the window
        // takes focus, so it works even before any field is focused.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static void hideKeyboard(View view) {
        // Flags 0 hides the keyboard however it was shown, not only when it was shown implicitly.
        inputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager inputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
