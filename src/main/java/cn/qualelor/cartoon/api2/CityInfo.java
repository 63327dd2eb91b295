/*
 * Represents one area node in a tree: parse fills its own fields from JSON, while children are
 * linked afterwards with addChild.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * 地区；parent_id 为 0 的是省，子地区挂在 subAreas
 */
public class CityInfo implements Serializable {

    private int id;
    private String name;
    private int parent_id;
    private List<CityInfo> subAreas = new ArrayList<CityInfo>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getParentId() {
        return parent_id;
    }

    public List<CityInfo> getSubAreas() {
        // Returns the live list, so changes made through it alter this node's children.
        return subAreas;
    }

    public void addChild(CityInfo child) {
        subAreas.add(child);
    }

    public void parse(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        // Leaves subAreas untouched, so parsing again keeps children added earlier.
        parent_id = json.optInt("parent_id");
    }
}
