/*
 * Plain data holder that Gson fills from the config JSON. It has no setters, so values come only
 * from deserialization, and any key absent from the response leaves its field null. JsonParser
 * maps snake_case keys onto these camelCase names, for example api_host1 onto apiHost1.
 */
package com.apk.app13.model;

// Ответ /get-config (ключи в snake_case)
public final class ConfigResponse {
    private String status;
    /**
     * Null unless the response has a technical_work object; the tests expect that case to show a
     * dialog and to save no links.
     */
    private TechnicalWork technicalWork;
    private String apiHost1;
    private String apiHost2;
    private String apiHost3;
    private String trackingUrl;
    private String defaultLink;
    private String redirectToHost;
    private String proxy;
    private String proxyAuth;
    private String proxyUser;
    private String proxyPassword;
    private String country;

    public String getStatus() { return status; }
    public TechnicalWork getTechnicalWork() { return technicalWork; }
    public String getApiHost1() { return apiHost1; }
    public String getApiHost2() { return apiHost2; }
    public String getApiHost3() { return apiHost3; }
    public String getTrackingUrl() { return trackingUrl; }
    public String getDefaultLink() { return defaultLink; }
    public String getRedirectToHost() { return redirectToHost; }
    public String getProxy() { return proxy; }
    public String getProxyAuth() { return proxyAuth; }
    public String getProxyUser() { return proxyUser; }
    public String getProxyPassword() { return proxyPassword; }
    public String getCountry() { return country; }

    // Технические работы: сообщение с {time}, время в секундах unix, текст кнопки
    public static final class TechnicalWork {
        private String msg;
        /**
         * A String even though the tests send a JSON number here; Gson's string adapter reads a
         * number token as its text.
         */
        private String time;
        private String button;

        public String getMsg() { return msg; }
        public String getTime() { return time; }
        public String getButton() { return button; }
    }
}
