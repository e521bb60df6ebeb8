// Заглушка параметров диалога библиотеки (f.d_2): сообщение, кнопка, её обработчик, отменяемость
package f;

import android.content.DialogInterface;

public final class d_2 {
    public CharSequence f;
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    public boolean k = true;
}
