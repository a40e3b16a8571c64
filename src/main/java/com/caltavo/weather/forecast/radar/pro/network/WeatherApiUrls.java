/*
 * Builds the URLs that NetworkRequester fetches. getIpLookupUrl calls an IP lookup service
 * directly with the caller's key. Each other method first writes a query-like param string holding
 * version, a service type number, app_id and, last, the full third-party service URL. It then runs
 * that string through WeatherUtils.encodeRequestParam and appends it as the param value of the
 * proxy's api.php. Both hosts pass through server(), so one system property redirects all of them.
 * The type numbers used are 1 for the IP lookup, 2 for the forecast, 4 for both geocoding
 * directions and 5 for historical weather.
 */
package com.caltavo.weather.forecast.radar.pro.network;

import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class WeatherApiUrls {

    /**
     * The address of the proxy and of the IP lookup: the given real host, unless the system
     * property weather.server names another server for both (the replacement in stubs/proxy).
     */
    private static String server(String host) {
        return System.getProperty("weather.server", host);
    }

    public static String getIpLookupUrl(String apiKey) {
        // apiKey is appended as given, with no URL encoding.
        return server("https://ipfind.co") + "/me?auth=" + apiKey;

    }

    public static String getAddressGeocodeUrl(String address) {

        // The service URL goes in as the final request field and carries its own ? and &
        // separators, so it must stay last for the fields before it to keep their plain key=value
        // shape.
        String param = "version=1&";
        //Service type
        param += "type=4";
        //app_id
        param += "&app_id=" + "YOUR_APP_ID";

        //Service Url
        String serviceUrl = "https://maps.googleapis.com/maps/api/geocode/json?";
        // The address is URL-encoded so that spaces, commas or & inside it do not split the inner
        // service URL.
        serviceUrl += "address=" + WeatherUtils.urlEncode(address);
        serviceUrl += "&key=SERVICE_KEY";
        param += "&request=" + serviceUrl;

        String encode = WeatherUtils.encodeRequestParam(param);
        // Logs the readable param string from before encoding, not the URL that is returned.
        DebugLog.loge("URL: " + param);
        return (server("https://weather-proxy.example") + "/api.php?param=" + encode).trim();
    }

    public static String getCurrentIpUrl() {

        String param = "version=1&";
        //Service type
        param += "type=1";
        //app_id
        param += "&app_id=" + "YOUR_APP_ID";

        //Service Url
        String serviceUrl = "https://ipfind.co/me?auth=SERVICE_KEY";
        param += "&request=" + serviceUrl;

        String encode = WeatherUtils.encodeRequestParam(param);
        DebugLog.loge("URL: " + param);
        return (server("https://weather-proxy.example") + "/api.php?param=" + encode).trim();
    }

    public static String getReverseGeocodeUrl(double latitude, double longitude) {
        DecimalFormat format = new DecimalFormat("#.####");
        format.format(latitude).replaceAll("\\,", ".");
        format.format(longitude).replaceAll("\\,", ".");

        String param = "version=1&";
        //Service type
        param += "type=4";
        //app_id
        param += "&app_id=" + "YOUR_APP_ID";

        //Service Url
        String serviceUrl = "https://maps.googleapis.com/maps/api/geocode/json?";
        // Double concatenation always writes '.' as the decimal separator, whatever the device
        // locale, and keeps full precision; latitude 10.5 and longitude 20.25 give
        // latlng=10.5,20.25.
        serviceUrl += "latlng=" + latitude + "," + longitude;
        serviceUrl += "&key=SERVICE_KEY";
        param += "&request=" + serviceUrl;

        String encode = WeatherUtils.encodeRequestParam(param);
        DebugLog.loge("URL: " + param);
        return (server("https://weather-proxy.example") + "/api.php?param=" + encode).trim();

    }

    public static String getForecastUrl(double latitude, double longitude) {

        DecimalFormat format = new DecimalFormat("#.00");
        format.format(latitude).replaceAll("\\,", ".");
        format.format(longitude).replaceAll("\\,", ".");

        String param = "version=1&";
        //Service type
        param += "type=2";
        //app_id
        param += "&app_id=" + "YOUR_APP_ID";

        //Service Url
        String serviceUrl = "https://api.forecast.io/forecast/SERVICE_KEY/";
        // The coordinates form the path's last segment, written the same way; 10.5 and 20.25 give
        // .../10.5,20.25.
        serviceUrl += latitude + "," + longitude;
        param += "&request=" + serviceUrl;

        String encode = WeatherUtils.encodeRequestParam(param);
        DebugLog.loge("URL: " + param);
        return (server("https://weather-proxy.example") + "/api.php?param=" + encode).trim();
    }

    public static String getHistoricalWeatherUrl(double latitude, double longitude, long timeStamp) {

        String param = "version=1&";
        //Service type
        param += "type=5";
        //app_id
        param += "&app_id=" + "YOUR_APP_ID";

        //Service Url
        String serviceUrl = "https://api.forecast.io/forecast/SERVICE_KEY/";
        // timeStamp is added as a third comma-separated value; latitude 10.5, longitude 20.25 and
        // timeStamp 1000 give 10.5,20.25,1000.
        serviceUrl += latitude + "," + longitude + "," + timeStamp;
        param += "&request=" + serviceUrl;

        String encode = WeatherUtils.encodeRequestParam(param);
        DebugLog.loge("URL: " + param);
        return (server("https://weather-proxy.example") + "/api.php?param=" + encode).trim();
    }
}
