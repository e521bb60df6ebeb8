/*
 * Click handler for splash dialogs that keeps the activity and a kind code. Only kind 1 acts, by
 * finishing the activity; other kinds, and the which argument, are ignored.
 */
package app.splash;

import android.content.DialogInterface;

import com.apk.app13.presentation.SplashActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;
    public final int kind;

    public DialogButtonListener(SplashActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Кнопка диалога технических работ закрывает приложение
        if (kind == 1) {
            activity.finish();
        }
    }
}
