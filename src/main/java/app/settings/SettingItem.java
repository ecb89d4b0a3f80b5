/*
 * Holds one setting read from a JSON object and keeps both the current value and the last saved
 * value, so edits can be detected, reverted or committed. The type string decides which kind of
 * editor the item fits, and toJson sends back only the name and the current value.
 */
package app.settings;

import org.json.JSONObject;

import com.google.gson.JsonObject;

public class SettingItem {

    /**
     * The source object given to fromJson, stored as it was passed.
     */
    public JSONObject json;
    public String name = "";
    public String value = "";
    /**
     * Baseline for isChanged: fromJson sets it equal to value, and saveValue or revertValue bring
     * the two back in line.
     */
    public String savedValue = "";
    public String section = "";
    public String type = "";
    public String description = "";
    public String title = "";
    public String defaultValue = "";
    public String options = "";
    public int min = 0;
    public int max = 100;
    public int step = 1;
    public int zen = 0;
    public String regex = "";

    /**
     * Protected, so instances come from fromJson or from a subclass.
     */
    protected SettingItem() {
    }

    public boolean isAvatar() {
        return "avatar".equals(type);
    }

    public boolean isBool() {
        return "bool".equals(type);
    }

    public boolean isDelete() {
        return "delete".equals(type);
    }

    public boolean isChanged() {
        return !savedValue.equals(value);
    }

    public boolean isChoice() {
        // A list or radio item counts as a choice only when it also has a non-empty options
        // string.
        return !options.isEmpty() && ("list".equals(type) || "radio".equals(type));
    }

    public boolean isRange() {
        return "range".equals(type);
    }

    public boolean isText() {
        // 'url' also counts as text, so a url item answers true to both isText and isUrl.
        return "text".equals(type) || "url".equals(type);
    }

    public boolean isUrl() {
        return "url".equals(type);
    }

    public boolean isValid() {
        return !name.isEmpty() && !type.isEmpty();
    }

    public void revertValue() {
        value = savedValue;
    }

    public void saveValue() {
        savedValue = value;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("Name", name);
        json.addProperty("Value", value);
        return json;
    }

    /**
     * Only the exact string 'true' gives true; 'TRUE', '1' or any other value gives false.
     */
    public boolean asBoolean() {
        if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        }
        return false;
    }

    public int asInt() {
        try {
            // Any parse failure gives 0, so both '' and '12a' read as 0.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * optString and optInt fill absent keys with an empty string and 0, so a missing Max key gives
     * max 0 rather than the field default of 100.
     */
    public static SettingItem fromJson(JSONObject json) {
        SettingItem item = new SettingItem();
        item.json = json;
        item.name = json.optString("Name");
        item.value = json.optString("Value");
        item.savedValue = item.value;
        item.section = json.optString("Section");
        item.type = json.optString("Type");
        item.description = json.optString("Description");
        item.title = json.optString("Title");
        item.defaultValue = json.optString("DefValue");
        item.options = json.optString("Options");
        item.min = json.optInt("Min");
        item.max = json.optInt("Max");
        item.step = json.optInt("Step");
        item.zen = json.optInt("Zen");
        item.regex = json.optString("Regex");
        return item;
    }

}
