/*
 * Subclass of the org.json JSONArray class that adds no members of its own.
 */
package com.lanviza.json;

import org.json.JSONArray;

public class JsonArray extends JSONArray {
}
