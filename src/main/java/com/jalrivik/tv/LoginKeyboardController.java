/*
 * Turns D-pad confirm keys and taps on an edit field into one explicit keyboard request, and
 * routes the other D-pad directions to neighbouring views. A click marks a request pending and
 * posts run. run restarts input on the first attempt, asks InputMethodManager to show the keyboard
 * and retries once after 100 ms if refused. It then schedules a check 1.2 s later that opens
 * RemoteKeyboard on TV-class devices when no keyboard shows. The pending flag, attempt count and
 * posted callbacks are shared by all handlers, and cancel clears them.
 */
package com.jalrivik.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

// Opens the soft keyboard only on explicit activation: one immediate request, one
// retry, a wait for real window focus, and cancellation whenever focus,
// visibility, editor actions or lifecycle change.
public final class LoginKeyboardController implements View.OnKeyListener, View.OnTouchListener,
        View.OnClickListener, TextView.OnEditorActionListener, View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener, ViewTreeObserver.OnGlobalFocusChangeListener,
        Runnable {
    private static final String TAG = "DisneyLoginIme";
    private final EditText field;
    /**
     * Targets for D-pad up, down and right; a right target equal to the field itself turns
     * right-key handling off.
     */
    private final View up;
    private final View down;
    private final View right;
    /**
     * True from an accepted click until run finishes its attempts or cancel runs; a second click
     * while it is set starts no new request.
     */
    private boolean pending;
    private int attempts;
    private boolean touchTap;
    private float touchX;
    private float touchY;
    /**
     * Confirm key seen on its first, non-repeat ACTION_DOWN; the ACTION_UP must carry the same
     * code to activate.
     */
    private int pressedKey = KeyEvent.KEYCODE_UNKNOWN;
    private ViewTreeObserver observer;
    // On-screen keyboard used when the system keyboard does not appear.
    private RemoteKeyboard fallback;
    /**
     * Held in a field so that removeCallbacks can find the same instance that was posted.
     */
    private final Runnable verifyKeyboard = this::verifyKeyboard;
    private void verifyKeyboard() {
        // After a short settle window, decide by the keyboard's actual presence.
        if (!field.isAttachedToWindow() || !field.isShown() || !field.hasFocus()
                || !field.hasWindowFocus() || keyboardVisible()) {
            return;
        }
        // Official platform keyboard first; the custom button IME only after the
        // framework has refused, on TV-class devices.
        if (!DisneyUi.television(field.getContext())) {
            return;
        }
        // The fallback's submit callback passes the field's own IME action, masked out of
        // imeOptions, to onEditorAction, so it takes the same path as the system keyboard's action
        // button.
        fallback = new RemoteKeyboard(field, () -> field.onEditorAction(
                field.getImeOptions() & EditorInfo.IME_MASK_ACTION));
        fallback.show();
    }

    /**
     * Trusts the IME insets when they report a visible keyboard with height. Otherwise it measures
     * how much of the root lies below the visible frame. For example, with a root at y 0 that is
     * 1080 tall and a visible bottom of 700, 380 px are obstructed, above max(80, 216), so the
     * keyboard counts as shown.
     */
    private boolean keyboardVisible() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(field);
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())
                && insets.getInsets(WindowInsetsCompat.Type.ime()).bottom > 0) {
            return true;
        }
        Rect visible = new Rect();
        field.getWindowVisibleDisplayFrame(visible);
        View root = field.getRootView();
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        int obstructed = location[1] + root.getHeight() - visible.bottom;
        return obstructed > Math.max(80, root.getHeight() / 5);
    }
    /**
     * Performs the click that a tap implied when the platform's own click did not arrive; onClick
     * removes it first, so a real click cancels it.
     */
    private final Runnable touchFallback = new Runnable() {
        @Override
        public void run() {
            onClick(field);
        }
    };

    private LoginKeyboardController(EditText field, View up, View down, View right) {
        this.field = field;
        this.up = up;
        this.down = down;
        this.right = right;
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        field.setClickable(true);
        // The keyboard is requested manually on activation, not on focus.
        field.setShowSoftInputOnFocus(false);
        field.setOnClickListener(this);
        field.setOnTouchListener(this);
        field.setOnKeyListener(this);
        field.setOnEditorActionListener(this);
        field.addOnAttachStateChangeListener(this);
        // When the field is already attached, onViewAttachedToWindow will not fire for this
        // attachment, so the observer is registered here.
        if (field.isAttachedToWindow()) {
            attachObserver();
        }
    }

    /**
     * The user field maps up and right to itself and down to the password. The password maps up to
     * the user field, down to enter and right to toggle. The controllers are not stored; the
     * listeners registered on each field keep them reachable.
     */
    public static void install(EditText user, EditText password, View toggle, View enter) {
        new LoginKeyboardController(user, user, password, user);
        new LoginKeyboardController(password, user, enter, toggle);
    }

    public static void installSearch(EditText field, View up, View down, View submit) {
        new LoginKeyboardController(field, up, down, submit);
    }

    private static boolean isConfirm(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Confirm keys are consumed on both down and up so the field's default handling never sees
     * them. Activation happens once, on a matching, uncanceled up, even after a long press with
     * repeats. Other keys act only on ACTION_DOWN and return the requestFocus result, so a target
     * that cannot take focus lets the event continue.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (isConfirm(keyCode)) {
            trace("key=" + keyCode + " action=" + event.getAction()
                    + " repeat=" + event.getRepeatCount());
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    pressedKey = keyCode;
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                boolean activate = pressedKey == keyCode && !event.isCanceled();
                pressedKey = KeyEvent.KEYCODE_UNKNOWN;
                if (activate) {
                    field.performClick();
                }
                return true;
            }
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return up.requestFocus();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return down.requestFocus();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && right != field) {
            return right.requestFocus();
        }
        return false;
    }

    @Override
    public void onClick(View clicked) {
        field.removeCallbacks(touchFallback);
        // requestFocus must succeed, because run later requires the field to hold focus.
        if (!field.isEnabled() || !field.isShown() || !field.isAttachedToWindow() || !field.requestFocus()) {
            return;
        }
        field.setShowSoftInputOnFocus(true);
        if (pending) {
            return;
        }
        pending = true;
        attempts = 0;
        // Without window focus nothing is posted yet; onWindowFocusChanged posts run once the
        // window gains focus while a request is pending.
        if (field.hasWindowFocus()) {
            field.post(this);
        }
    }

    /**
     * Returns false so the field still handles the touch itself. A tap needs all of these: one
     * pointer, movement within the touch slop (compared squared, so no root is needed), release
     * before the long-press timeout, and release inside the field.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchTap = event.getPointerCount() == 1;
            touchX = event.getX();
            touchY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            int slop = ViewConfiguration.get(field.getContext()).getScaledTouchSlop();
            float dx = event.getX() - touchX;
            float dy = event.getY() - touchY;
            if (dx * dx + dy * dy > slop * slop) {
                touchTap = false;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            boolean tap = touchTap
                    && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()
                    && event.getX() >= 0 && event.getX() < field.getWidth()
                    && event.getY() >= 0 && event.getY() < field.getHeight();
            touchTap = false;
            if (tap) {
                // Momentarily defer to Android's pointer handling, then take over
                // only if that click still did not arrive.
                field.removeCallbacks(touchFallback);
                field.postDelayed(touchFallback, ViewConfiguration.getTapTimeout());
            }
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            touchTap = false;
        }
        return false;
    }

    @Override
    public void run() {
        if (!pending) {
            return;
        }
        if (!field.isAttachedToWindow() || !field.isShown() || !field.isEnabled() || !field.hasFocus()) {
            cancel();
            return;
        }
        // Leaves pending set so that a later window focus gain reposts this runnable.
        if (!field.hasWindowFocus()) {
            return;
        }
        InputMethodManager input = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input == null) {
            cancel();
            return;
        }
        attempts++;
        // Restart input once while the field holds focus so the IME binds to it.
        if (attempts == 1) {
            input.restartInput(field);
        }
        boolean accepted = input.showSoftInput(field, 0);
        trace("show focused=" + field.hasFocus() + " window=" + field.hasWindowFocus()
                + " active=" + input.isActive(field) + " accepted=" + accepted + " attempt=" + attempts);
        // The first refusal retries once after 100 ms; the second attempt ends the request
        // whatever its result.
        if (!accepted && attempts == 1) {
            field.postDelayed(this, 100);
            return;
        }
        pending = false;
        // Removing before posting keeps only one check queued.
        field.removeCallbacks(verifyKeyboard);
        field.postDelayed(verifyKeyboard, 1200);
    }

    /**
     * Only NEXT and DONE end input: the request is cancelled, the keyboard is hidden and focus
     * moves to the down view.
     */
    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        if (action != EditorInfo.IME_ACTION_NEXT && action != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        cancel();
        InputMethodManager input = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        down.requestFocus();
        return true;
    }

    private void cancel() {
        pending = false;
        pressedKey = KeyEvent.KEYCODE_UNKNOWN;
        field.removeCallbacks(this);
        field.removeCallbacks(touchFallback);
        field.removeCallbacks(verifyKeyboard);
    }

    /**
     * The observer is stored so that removal targets the instance it was added to; on detach,
     * isAlive is checked before removing.
     */
    private void attachObserver() {
        observer = field.getViewTreeObserver();
        observer.addOnWindowFocusChangeListener(this);
        observer.addOnGlobalFocusChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        attachObserver();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Detach also dismisses any fallback keyboard so it does not outlive the field.
        cancel();
        if (fallback != null) {
            fallback.dismiss();
            fallback = null;
        }
        if (observer != null && observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(this);
            observer.removeOnGlobalFocusChangeListener(this);
        }
        observer = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && pending) {
            field.removeCallbacks(this);
            field.post(this);
        }
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Any focus move away, including to nothing, cancels the request and turns show-on-focus
        // back off, so returning by D-pad does not pop up the keyboard without a new activation.
        if (newFocus != field) {
            cancel();
            field.setShowSoftInputOnFocus(false);
        }
    }

    private void trace(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            // The field's tag prefixes each line to tell the fields apart.
            Log.d(TAG, field.getTag() + " " + message);
        }
    }
}
