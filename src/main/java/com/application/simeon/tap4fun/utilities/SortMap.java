package com.application.simeon.tap4fun.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class SortMap - orders the entries of a map by their values
 */
public class SortMap {

    /**
     * Method sortByValue gives the same entries in a map that iterates by ascending value
     *
     * @param map this is the map to sort, null for a database node with no data
     * @return Map - the sorted entries, empty when map is null
     */
    public static Map<String, Long> sortByValue(Map<String, Long> map) {
        Map<String, Long> sortedMap = new LinkedHashMap<>();
        if (map == null) {
            return sortedMap;
        }

        List<Map.Entry<String, Long>> entries = new ArrayList<>(map.entrySet());
        entries.sort(Map.Entry.comparingByValue());
        for (Map.Entry<String, Long> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }
}
