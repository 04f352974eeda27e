/*
 * Builds the place data at app start. Each entry of R.array.places is split into a name and two
 * coordinates, and the resulting name-to-Coord map and ordered name list are stored in the
 * AppState singleton. a() is overridden to return Locale.ENGLISH.
 */
package com.bradania.tn.weather;

import com.a.a.b.b_2;
import com.b.a.g;
import com.bradania.tn.weather.Models.Coord;
import com.bradania.tn.weather.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WeatherApp extends b_2 {

    @Override
    public void onCreate() {
        super.onCreate();

        g.a(getApplicationContext())
                .g();

        prepareAppState();
    }

    private void prepareAppState() {

        Logger.log("prepareAppState - START");

        String[] citiesArray = getResources().getStringArray(R.array.places);

        HashMap<String, Coord> cities = new HashMap<>();
        List<String> citiesStrArray = new ArrayList<>();

        AppState appState = AppState.getInstance();

        // Entries have the form name#lat#lon. "A#1.5#2.5" maps "A" to Coord(1.5, 2.5). A repeated
        // name keeps the last coordinates in the map but appears twice in the list. An entry with
        // fewer than three parts or non-numeric coordinates throws during app start.
        for (String cityObj : citiesArray) {
            String[] citySplit = cityObj.split("#");
            cities.put(citySplit[0], new Coord(Double.valueOf(citySplit[1]), Double.valueOf(citySplit[2])));
            citiesStrArray.add(citySplit[0]);
            Logger.log("prepareAppState:: " + citySplit[0] + " -> " + citySplit[1] + " | " + citySplit[2]);
        }

        appState.setPlaces(cities);
        appState.setPlaceNames(citiesStrArray);

        Logger.log("prepareAppState - FINISHED");
    }

    @Override
    public Locale a() {
        return Locale.ENGLISH;
    }
}
