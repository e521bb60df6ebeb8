// Заглушка ответа библиотеки (безымянный тип из Call.e): поле o — тело
package a5;

public final class Response {
    public final d0_2 o;

    public Response(d0_2 o) {
        this.o = o;
    }
}
