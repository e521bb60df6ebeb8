/*
 * Handles the result of the page-probe script and decides how the preloader continues. The result
 * is parsed as JSON. A timer schedules the activity's preloaderTimeout. A button or form gets
 * listeners that call back through the Android bridge. A page with none of these is left after
 * five seconds. Any failure ends the preloader at once.
 */
package app.splash;

import android.webkit.ValueCallback;

import com.apk.app13.presentation.SplashActivity;

import org.json.JSONObject;

public final class AdCheckCallback implements ValueCallback<String> {
    public final SplashActivity activity;

    public AdCheckCallback(SplashActivity activity) {
        this.activity = activity;
    }
    @Override public final void onReceiveValue(String string) {
        SplashActivity splashActivity =  activity;
        // При любой ошибке сразу уходим с прелоадера
        try {
            // Результат evaluateJavascript приходит строкой JSON в кавычках
            if (string != null && string.startsWith("\"") && string.endsWith("\"")) {
                // evaluateJavascript delivers the returned string JSON-encoded, in quotes with \"
                // escapes; removing the outer quotes and unescaping \" leaves plain JSON. A null
                // result skips this step.
                string = string.substring(1, string.length() - 1).replace("\\\"", "\"");
            }
            JSONObject obj = new JSONObject(string);
            // getBoolean throws for a missing or non-boolean key and control goes to the catch;
            // because || short-circuits, a later key is read only while the earlier ones are
            // false.
            boolean hasValidState = (obj.getBoolean("hasAccept") || obj.getBoolean("hasReject") || obj.getBoolean("hasForm"));
            // The probe yields null both when adv-timer is absent and when its data-value is not a
            // number, because JSON.stringify writes NaN as null.
            boolean noTimer = obj.isNull("timerValue");
            int timerValueInt = (noTimer ? -1 : obj.getInt("timerValue"));
            // Если на странице есть таймер, по его истечении срабатывает таймаут прелоадера
            if (!noTimer) {
                // timerValue is taken as milliseconds, and the timeout is posted even when
                // listeners are also attached below.
                splashActivity.preloaderHandler.postDelayed(splashActivity.preloaderTimeout, timerValueInt);
            }
            // The injected script passes the accept button's data-url. For the form it blocks
            // normal submission and collects each named element's value into one object, where a
            // later element with the same name overwrites an earlier one.
            if (hasValidState) {
                // Вешаем обработчики на кнопки и форму
                splashActivity.preloaderWebView.evaluateJavascript("(function() {" +
                        "   var accept = document.getElementById('adv-button-accept');" +
                        "   if (accept) {" +
                        "       accept.addEventListener('click', function() {" +
                        "           Android.onAcceptClicked(accept.dataset.url);" +
                        "       });" +
                        "   }" +
                        "   var reject = document.getElementById('adv-button-reject');" +
                        "   if (reject) {" +
                        "       reject.addEventListener('click', function() {" +
                        "           Android.onRejectClicked();" +
                        "       });" +
                        "   }" +
                        "   var form = document.getElementById('adv-form');" +
                        "   if (form) {" +
                        "       form.addEventListener('submit', function(e) {" +
                        "           e.preventDefault();" +
                        "           var data = {};" +
                        "           for (var i = 0; i < form.elements.length; i++) {" +
                        "               var el = form.elements[i];" +
                        "               if (el.name) data[el.name] = el.value;" +
                        "           }" +
                        "           Android.onFormSubmitted(form.action, form.method, JSON.stringify(data));" +
                        "       });" +
                        "   }" +
                        "})();", null);
            } else {
                if (noTimer) {
                    // SplashTask kind 3 calls proceed with all nulls, the same exit as the catch.
                    splashActivity.preloaderHandler.postDelayed(new SplashTask(splashActivity, 3), 5000);
                }
            }
        } catch (Exception ignored) {
            splashActivity.proceed(null, null, null);
        }
    }
}
