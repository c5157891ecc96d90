/*
 * Holds one day of weather as the raw strings received and converts them to numbers on each read.
 * Setters store the text unchanged, and each numeric getter parses it again. A getter returns 0
 * when the text is null or not a plain integer, so a failed parse cannot be told apart from a real
 * zero reading. getDate turns the date into epoch seconds, and getQlty maps a fixed set of quality
 * labels to a level.
 */
package com.brinoto.weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Forecast{
    /**
     * Offset from the first forecast day: ForecastManager sets 0 for the first entry and 1 for the
     * second.
     */
    private int day;
    private String date;
    private String code_d;
    private String code_n;
    private String min;
    private String max;
    private String qlty;
    private String pm25;
    private String aqi;

    private String uv;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Parses the yyyy-MM-dd text as midnight GMT and divides the milliseconds by 1000, so
     * consecutive dates come out exactly 86400 seconds apart. A null or badly formed date returns
     * 0.
     */
    public long getDate() {
        long result = 0L;
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date disDate = sdf.parse(date);
            result = disDate.getTime()/1000;
        }catch (Exception e){

        }
        return result;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCode_d() {
        int result=0;
        try{
            result = Integer.parseInt(code_d);
        } catch (NumberFormatException  e) {

        }
        return result;
    }

    public void setCode_d(String code_d) {
        this.code_d = code_d;
    }

    public int getCode_n() {
        int result=0;
        try{
            result = Integer.parseInt(code_n);
        } catch (NumberFormatException  e) {

        }
        return result;
    }

    public void setCode_n(String code_n) {
        this.code_n = code_n;
    }

    /**
     * Integer.parseInt takes the whole text, so "-3" gives -3 but "12.5" or " 12" gives 0.
     */
    public int getMin() {
        int result=0;
        try{
            result = Integer.parseInt(min);
        } catch (NumberFormatException  e) {

        }
        return result;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public int getMax() {
        int result=0;
        try{
            result = Integer.parseInt(max);
        } catch (NumberFormatException  e) {

        }
        return result;
    }

    public void setMax(String max) {
        this.max = max;
    }

    /**
     * Compares the text against six exact labels and returns 1 to 6 in the order they are checked.
     * Any other text, null included, returns 0, as does the "0" that ForecastManager stores when
     * the reply has no air data.
     */
    public int getQlty() {
        int result=0;
        if("优".equals(qlty)){
            result = 1;
        }else if("良".equals(qlty)){
            result = 2;
        }else if("轻度污染".equals(qlty)){
            result = 3;
        }else if("中度污染".equals(qlty)){
            result = 4;
        }else if("重度污染".equals(qlty)){
            result = 5;
        }else if("严重污染".equals(qlty)){
            result = 6;
        }
        return result;
    }

    public void setQlty(String qlty) {
        this.qlty = qlty;
    }

    public int getPm25() {
        int result=0;
        try{
            result = Integer.parseInt(pm25);
        } catch (NumberFormatException  e) {

        }
        return result;
    }

    public void setPm25(String pm25) {
        this.pm25 = pm25;
    }

    public int getUv() {
        int result=0;
        try{
            result = Integer.parseInt(uv);
        } catch (NumberFormatException  e) {

        }
        return result;
    }

    public void setUv(String uv) {
        this.uv = uv;
    }

    public int getAqi() {
        int result=0;
        try{
            result = Integer.parseInt(aqi);
        } catch (NumberFormatException  e) {

        }
        return result;
    }

    public void setAqi(String aqi) {
        this.aqi = aqi;
    }

    @Override
    public String toString() {
        return "Forecast{" +
                "day=" + day +
                ", date='" + date + '\'' +
                ", code_d='" + code_d + '\'' +
                ", code_n='" + code_n + '\'' +
                ", min='" + min + '\'' +
                ", max='" + max + '\'' +
                ", qlty='" + qlty + '\'' +
                ", pm25='" + pm25 + '\'' +
                ", aqi='" + aqi + '\'' +
                ", uv='" + uv + '\'' +
                '}';
    }
}
