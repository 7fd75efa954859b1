package com.lanviza.core.format;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class ScrollListEncoder {

    public interface JsonSerializable {
        JSONObject toJson();
    }

    /**
     * One JSON object per item, in list order; a null list gives an empty array.
     */
    public static JSONArray encode(List<? extends JsonSerializable> items) {
        JSONArray array = new JSONArray();
        if (items != null) {
            for (JsonSerializable item : items) {
                array.put(item.toJson());
            }
        }
        return array;
    }
}
