/*
 * A plain holder for one city from a search: an id, English and Chinese names, and a country, set
 * and read without checks, so any field may be null.
 */
package com.brinoto.weather;

/**
 * One city of a search.
 */
public class City {
    private String id;
    private String cityEn;
    private String cityZh;
    private String country;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCityEn() {
        return cityEn;
    }

    public void setCityEn(String cityEn) {
        this.cityEn = cityEn;
    }

    public String getCityZh() {
        return cityZh;
    }

    public void setCityZh(String cityZh) {
        this.cityZh = cityZh;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
