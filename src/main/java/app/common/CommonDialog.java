/*
 * Collects a dialog's settings as deferred steps and replays them on a fresh AlertDialog.Builder
 * in the recordDialog style when show gets a context, so the dialog can be set up before any
 * context exists. An optional window type is put on the created window before it is shown, and
 * dismiss closes whatever show built last.
 */
package app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.screenrecord.StyleResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An AlertDialog in the recordDialog style, set up before the context that shows it is known.
 */
public class CommonDialog {
    /**
     * Steps run in the order they were added, so a later setTitle overrides an earlier one; steps
     * are never removed, so every show replays all of them.
     */
    private final List<Consumer<AlertDialog.Builder>> setup = new ArrayList<>();
    private int windowType;
    private AlertDialog dialog;

    public void setTitle(CharSequence title) {
        setup.add(builder -> builder.setTitle(title));
    }

    public void setMessage(CharSequence message) {
        setup.add(builder -> builder.setMessage(message));
    }

    public void setCancelable(boolean cancelable) {
        setup.add(builder -> builder.setCancelable(cancelable));
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        setup.add(builder -> builder.setOnDismissListener(listener));
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setup.add(builder -> builder.setPositiveButton(text, listener));
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        setup.add(builder -> builder.setNegativeButton(text, listener));
    }

    /** The dialog's one button. */
    public void setSingleButton(String text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
    }

    public void setWindowType(int windowType) {
        this.windowType = windowType;
    }

    public void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, StyleResourceIds.styleId);
        setup.forEach(step -> step.accept(builder));
        dialog = builder.create();
        // Zero means no type was set; the type has to be applied before show adds the window.
        if (windowType != 0) {
            dialog.getWindow().setType(windowType);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
