/*
 * Shows an on-screen keyboard dialog so a remote or D-pad can edit an EditText without the system
 * input method. The constructor copies the target's text, selection, input type and transformation
 * into a draft field and builds the dialog, and key buttons edit only the draft at its selection.
 * Concluir copies the draft back, sets confirmed and dismisses; the dismiss listener then
 * refocuses the target and runs done only when confirmed. Back cancels the dialog, which copies
 * the text but leaves done unrun. Nothing appears until show is called.
 */
package com.jalrivik.tv;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class RemoteKeyboard {
    final EditText target, draft;
    final Dialog dialog;
    final LinearLayout keys;
    final List<Button> letters = new ArrayList<>();
    boolean upper, symbols, confirmed;

    RemoteKeyboard(EditText target, Runnable done) {
        this.target = target;
        Context c = target.getContext();
        dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(px(18), px(12), px(18), px(12));
        content.setBackground(new CinemaStyle.Surface(0xFF1DB954, px(18), false));
        content.setTag("remote-keyboard");

        TextView title = new TextView(c);
        title.setText(target.getHint() == null ? "Digite seu texto" : target.getHint());
        title.setTextColor(DisneyUi.WHITE); title.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(18));
        content.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, px(30)));

        draft = new EditText(c);
        draft.setTag("remote-keyboard-input");
        // Copying input type and transformation keeps, for example, a password field masked in the
        // draft too.
        draft.setSingleLine(true); draft.setInputType(target.getInputType());
        draft.setTransformationMethod(target.getTransformationMethod());
        draft.setShowSoftInputOnFocus(false); draft.setText(target.getText());
        draft.setTextColor(DisneyUi.WHITE); draft.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17));
        draft.setPadding(px(10), 0, px(10), 0);
        draft.setBackground(new CinemaStyle.Surface(0xFF2B5C3E, px(8), false));
        // Selection ends can be -1 when there is no cursor, so both are clamped to at least 0.
        draft.setSelection(Math.max(0, target.getSelectionStart()), Math.max(0, target.getSelectionEnd()));
        content.addView(draft, new LinearLayout.LayoutParams(MATCH_PARENT, px(40)));

        keys = new LinearLayout(c);
        keys.setOrientation(LinearLayout.VERTICAL);
        content.addView(keys);
        buildKeys();

        LinearLayout actions = new LinearLayout(c);
        // Toggling case or symbols rebuilds every key row, since a button's label and inserted
        // text are fixed when it is made.
        Button caps = button("ABC", "remote-key-caps", () -> { upper = !upper; buildKeys(); });
        Button symbol = button("#+=", "remote-key-symbols", () -> { symbols = !symbols; buildKeys(); });
        Button space = button("Espaço", "remote-key-space", () -> insert(" "));
        Button delete = button("Apagar", "remote-key-delete", this::erase);
        // Dismissing directly leaves confirmed false, so done is not run.
        Button cancel = button("Cancelar", "remote-key-cancel", dialog::dismiss);
        Button confirm = button("Concluir", "remote-key-done", () -> {
            target.setText(draft.getText());
            // The cursor is clamped to the target's length so setSelection stays within its text.
            target.setSelection(Math.min(draft.getSelectionStart(), target.length()));
            confirmed = true; dialog.dismiss();
        });
        for (Button b : new Button[]{caps, symbol, space, delete, cancel, confirm})
            actions.addView(b, new LinearLayout.LayoutParams(0, px(38), 1));
        content.addView(actions);
        dialog.setContentView(content);
        Window w = dialog.getWindow();
        w.setBackgroundDrawableResource(android.R.color.transparent);
        // Together with draft.setShowSoftInputOnFocus(false), these settings keep the system
        // keyboard from appearing over the dialog.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back/cancel still copies the typed text into the target field.
        dialog.setOnCancelListener(ignored -> {
            if (target.isAttachedToWindow()) {
                target.setText(draft.getText());
                target.setSelection(Math.min(draft.getSelectionStart(), target.length()));
            }
        });
        dialog.setOnDismissListener(ignored -> {
            // This stops the refocus below from raising the system keyboard.
            target.setShowSoftInputOnFocus(false);
            if (target.isAttachedToWindow()) {
                target.requestFocus();
                if (confirmed) done.run();
            }
        });
    }

    int px(float n) { return DisneyUi.px(target.getContext(), n); }
    Button button(String label, String tag, Runnable action) {
        Button b = new Button(target.getContext());
        b.setId(View.generateViewId()); b.setTag(tag); b.setText(label); b.setAllCaps(false);
        b.setTextColor(DisneyUi.WHITE); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14));
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(px(3), 0, px(3), 0);
        b.setBackground(new CinemaStyle.Surface(0xFF1A7040, px(7), false));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    void buildKeys() {
        keys.removeAllViews(); letters.clear();
        String[] rows = symbols
                ? new String[]{"!@#$%&*()_", "+-=[]{}<>/", "\\|:;\"'?,.~", "0123456789"}
                : new String[]{"1234567890", "qwertyuiop", "asdfghjkl@", "zxcvbnm.-_"};
        for (String row : rows) {
            LinearLayout line = new LinearLayout(target.getContext());
            for (int i = 0; i < row.length(); i++) {
                String value = String.valueOf(row.charAt(i));
                // Locale.ROOT gives the same uppercase under any device locale; digits and symbols
                // are left unchanged.
                if (upper) value = value.toUpperCase(Locale.ROOT);
                String typed = value;
                // The tag uses the unshifted character, so a key's tag stays the same with caps on
                // or off.
                Button key = button(typed, "remote-key-" + row.charAt(i), () -> insert(typed));
                // letters collects every key so show can focus the first one.
                letters.add(key);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, px(35), 1);
                params.setMargins(px(2), px(2), px(2), px(2));
                line.addView(key, params);
            }
            keys.addView(line);
        }
    }
    void insert(String value) {
        // Selection ends are reordered and clamped, so a backwards selection 5..2 replaces 2..5,
        // and no cursor (-1) inserts at 0.
        int start = Math.max(0, Math.min(draft.getSelectionStart(), draft.getSelectionEnd()));
        int end = Math.max(start, Math.max(draft.getSelectionStart(), draft.getSelectionEnd()));
        draft.getText().replace(start, end, value);
    }
    void erase() {
        int start = Math.max(0, Math.min(draft.getSelectionStart(), draft.getSelectionEnd()));
        int end = Math.max(start, Math.max(draft.getSelectionStart(), draft.getSelectionEnd()));
        if (start == end && start > 0) {
            // With no selection, one code point before the cursor is removed, so a surrogate-pair
            // character goes in one press: with the cursor at 4 after two letters and such a
            // character, start moves to 2.
            start = Character.offsetByCodePoints(draft.getText(), start, -1);
        }
        draft.getText().delete(start, end);
    }
    void show() {
        InputMethodManager im = (InputMethodManager)
                target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(target.getWindowToken(), 0);
        dialog.show();
        // The size is set after show, taking 680 scaled units or the screen width less 24,
        // whichever is smaller.
        dialog.getWindow().setLayout(Math.min(px(680),
                        target.getResources().getDisplayMetrics().widthPixels - px(24)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusing the first key lets a D-pad start navigating at once.
        if (!letters.isEmpty()) letters.get(0).requestFocus();
    }
    void dismiss() { dialog.dismiss(); }
}
