// Заглушка тела ответа библиотеки (a5.d0_2)
package a5;

public final class d0_2 {
    public final String text;

    public d0_2(String text) {
        this.text = text;
    }

    public String j() {
        return text;
    }
}
