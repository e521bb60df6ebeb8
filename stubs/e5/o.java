// Заглушка построителя диалога библиотеки (e5.o): собирает android.app.AlertDialog из параметров b
package e5;

import android.app.AlertDialog;
import android.content.Context;

import f.d_2;

public final class o {
    public final Context context;
    public final d_2 b = new d_2();

    public o(Context context) {
        this.context = context;
    }

    public AlertDialog a() {
        return new AlertDialog.Builder(context).setMessage(b.f).setPositiveButton(b.g, b.h).setCancelable(b.k).create();
    }
}
