// Заглушка построителя запроса библиотеки (a5.x_2): собранный запрос — он сам
package a5;

public final class x_2 {
    public String url;

    public void o(String url) {
        this.url = url;
    }

    public x_2 a() {
        return this;
    }
}
