/*
 * Serializable search response made of a key string and a list of SearchAddressEntity results,
 * which stays null until assigned.
 */
package com.talletra.weather.free.app.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
   public String key = "";
   public List<SearchAddressEntity> results;
}
