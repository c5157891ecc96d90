/*
 * Searches the city lists bundled as app assets for names that contain a query, and turns each
 * matching JSON entry into a City. queryByName reads two asset files through loadAssetFile, first
 * a China list and then a world list, and scans each whole array. Matches from the first file come
 * before those from the second, and a city matched in both files is added twice.
 */
package com.brinoto.weather;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityManager {
	
    /**
     * An entry matches on a case-insensitive substring test of its English name or a
     * case-sensitive one of its Chinese name, so "bei" matches "Beijing". An empty query matches
     * every entry, and a null query throws an uncaught NullPointerException.
     */
    public static List<City> queryByName(Context mContext, String query){
        List<City> result = new ArrayList<City>();
        try {
            String json = loadAssetFile(mContext,"china-city-list.json");

            JSONArray allCitiesArray = new JSONArray(json);
            for (int i = 0; i < allCitiesArray.length(); i++) {
                JSONObject cityObj = allCitiesArray.getJSONObject(i);
                String cityId = cityObj.getString("id");
                String cityEnName = cityObj.getString("cityEn");
                String cityZhName = cityObj.getString("cityZh");
                String countryName = cityObj.getString("countryZh");

                if (cityEnName.toLowerCase().contains(query.toLowerCase()) || cityZhName.contains(query)) {
                    City city = new City();
                    city.setId(cityId);
                    city.setCityEn(cityEnName);
                    city.setCityZh(cityZhName);
                    city.setCountry(countryName);

                    result.add(city);
                }
            }
        } catch (JSONException e) {
            // A malformed entry or a missing key ends the scan of this file only: matches already
            // added stay, and the second file is still read. An unreadable asset comes back as an
            // empty string, which the JSONArray constructor rejects here.
            e.printStackTrace();
        }

        try {
            String json = loadAssetFile(mContext,"world-top-city-list.json");

            JSONArray allCitiesArray = new JSONArray(json);
            for (int i = 0; i < allCitiesArray.length(); i++) {
                JSONObject cityObj = allCitiesArray.getJSONObject(i);
                String cityId = cityObj.getString("id");
                String cityEnName = cityObj.getString("cityEn");
                String cityZhName = cityObj.getString("cityZh");
                // The China list fills the country from countryZh, but this list fills it from
                // countryEn.
                String countryName = cityObj.getString("countryEn");

                if (cityEnName.toLowerCase().contains(query.toLowerCase()) || cityZhName.contains(query)) {
                    City city = new City();
                    city.setId(cityId);
                    city.setCityEn(cityEnName);
                    city.setCityZh(cityZhName);
                    city.setCountry(countryName);

                    result.add(city);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
	
            /**
             * Reads a whole asset into a string decoded as UTF-8, with the buffer sized from
             * available(). Any failure while opening or reading returns the empty string, and
             * errors on close are ignored.
             */
            public static String loadAssetFile(Context mContext, String filePath) {
                String result = "";
                InputStream in = null;
                try {
                    in = mContext.getAssets().open(filePath);
                    int length = in.available();
                    byte[] buffer = new byte[length];
                    int read = 0;
                    int count;
                    // One read may return fewer bytes than asked, so it reads on to the end.
                    while (read < length && (count = in.read(buffer, read, length - read)) > 0) {
                        read = read + count;
                    }
                    result = new String(buffer, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {

                        }
                    }
                }

                return result;
            }
}
