/*
 * Fetches weather for one city id from a remote weather service and turns the reply into Forecast
 * objects for the first two days. parseWeather builds the request through requestWeather and hands
 * it to HttpManager.getRequest, then reads the first element of the HeWeather5 array. Air quality
 * readings come from that element's aqi.city object and are copied onto both days. Conditions,
 * temperatures, UV and date come from daily_forecast entries 0 and 1.
 */
package com.brinoto.weather;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastManager {

    /**
     * Returns an empty list when the response is null or empty. On a JSONException the list keeps
     * whatever was added before it, so a reply with only one daily_forecast entry yields just the
     * first day's Forecast.
     */
    public static List<Forecast> parseWeather(Context mContext, String cityId){
        List<Forecast> result = new ArrayList<Forecast>();

        String weatherJsonStr = requestWeather(cityId,"zh-cn");
        if(!TextUtils.isEmpty(weatherJsonStr)){
            Log.e("SLK","---> weatherJsonStr :"+weatherJsonStr);

            try {
                JSONArray weatherArray = new JSONObject(weatherJsonStr).getJSONArray("HeWeather5");
                JSONObject weatherInfo = weatherArray.getJSONObject(0);

                // These defaults stay when the reply has no aqi object; Forecast parses "0" to 0
                // for pm25 and aqi, and getQlty maps it to 0.
                String pm25 = "0";
                String qlty = "0";
                String aqi = "0";

            	// Only the presence of aqi is checked. If aqi lacks the city object or one of its
            	// three keys, the lookup throws before any Forecast is added, and the result is
            	// empty.
            	if(weatherInfo.has("aqi")){
                    pm25 = weatherInfo.getJSONObject("aqi").getJSONObject("city").getString("pm25");
                    qlty = weatherInfo.getJSONObject("aqi").getJSONObject("city").getString("qlty");
                    aqi = weatherInfo.getJSONObject("aqi").getJSONObject("city").getString("aqi");
            	}

                JSONArray forecast_array = weatherInfo.getJSONArray("daily_forecast");
                JSONObject forecast0 = forecast_array.getJSONObject(0);

                Forecast forecast_today = new Forecast();
                forecast_today.setPm25(pm25);
                forecast_today.setQlty(qlty);
                forecast_today.setAqi(aqi);

                forecast_today.setDay(0);
                forecast_today.setCode_d(forecast0.getJSONObject("cond").getString("code_d"));
                forecast_today.setCode_n(forecast0.getJSONObject("cond").getString("code_n"));
                forecast_today.setDate(forecast0.getString("date"));
                forecast_today.setMin(forecast0.getJSONObject("tmp").getString("min"));
                forecast_today.setMax(forecast0.getJSONObject("tmp").getString("max"));
                forecast_today.setUv(forecast0.getString("uv"));

                result.add(forecast_today);

                JSONObject forecast1 = forecast_array.getJSONObject(1);

                Forecast forecast_tomorrow = new Forecast();
                forecast_tomorrow.setPm25(pm25);
                forecast_tomorrow.setQlty(qlty);
                forecast_tomorrow.setAqi(aqi);

                forecast_tomorrow.setDay(1);
                forecast_tomorrow.setCode_d(forecast1.getJSONObject("cond").getString("code_d"));
                forecast_tomorrow.setCode_n(forecast1.getJSONObject("cond").getString("code_n"));
                forecast_tomorrow.setDate(forecast1.getString("date"));
                forecast_tomorrow.setMin(forecast1.getJSONObject("tmp").getString("min"));
                forecast_tomorrow.setMax(forecast1.getJSONObject("tmp").getString("max"));
                forecast_tomorrow.setUv(forecast1.getString("uv"));

                result.add(forecast_tomorrow);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private static String requestNowWeather(String city, String lang) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.heweather.com/v5/now?");
        sb.append("key=").append("YOUR_HEWEATHER_KEY");
        sb.append("&city=").append(city);
        sb.append("&lang=").append(lang);

        return HttpManager.getRequest(sb.toString());
    }

    private static String requestForecastWeather(String city, String lang) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.heweather.com/v5/forecast?");
        sb.append("key=").append("YOUR_HEWEATHER_KEY");
        sb.append("&city=").append(city);
        sb.append("&lang=").append(lang);

        return HttpManager.getRequest(sb.toString());
    }

    /**
     * Builds the query string for the combined weather endpoint from the key, the city id and the
     * language, appending each value as given, and returns whatever HttpManager.getRequest
     * returns.
     */
    private static String requestWeather(String city, String lang) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.heweather.com/v5/weather?");
        sb.append("key=").append("YOUR_HEWEATHER_KEY");
        sb.append("&city=").append(city);
        sb.append("&lang=").append(lang);

        return HttpManager.getRequest(sb.toString());
    }
}
