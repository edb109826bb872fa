/*
 * Address component with a long and a short name and a list of type strings that starts empty.
 */
package com.talletra.weather.free.app.models.address;

import java.util.ArrayList;

public class Components
{
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
