/*
 * Builds entity type trees from JSON metadata. parseType picks the type class from _Type_ and then
 * adds one property per Properties element. For entry properties it recurses into ItemType, so
 * entries inherit the parent's route key. Field property names are normalized along the way, and
 * DisplayName becomes a locale value.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * 由 JSON 构建实体类型：_Type_、Name、Alias（表或列）、DisplayName、DBRouteKey、Properties，
 * 分录属性的 ItemType 为分录类型；查询实体另有 MainEntity 与预置条件 Filters（Property、Compare、Value）。
 * 未命名的 LongProp 为主键 id（主表列默认 fid）；名为 X 的 BasedataProp 以属性 X_id 存于其 Alias 列。
 */
public class EntityItemTypes {

    private EntityItemTypes() {
    }

    public static IDataEntityType fromJsonString(String json) {
        // The top level has no parent route, so a missing DBRouteKey makes EntityType fall back to
        // DBRoute.meta.
        return parseType(JSON.parseObject(json), null);
    }

    private static EntityType parseType(JSONObject json, String parentRouteKey) {
        String name = json.getString("Name");
        String alias = json.getString("Alias");
        // An explicit DBRouteKey overrides the inherited one; an entry without one reuses its
        // parent's key.
        String routeKey = json.containsKey("DBRouteKey") ? json.getString("DBRouteKey") : parentRouteKey;
        EntityType type;
        switch (json.getString("_Type_")) {
            case "EntryType":
                type = new EntryType(name, alias, routeKey);
                break;
            case "QueryEntityType":
                List<QFilter> filters = new ArrayList<>();
                JSONArray presets = json.getJSONArray("Filters");
                // A missing Filters array gives an empty list.
                for (int i = 0; presets != null && i < presets.size(); i++) {
                    JSONObject filter = presets.getJSONObject(i);
                    filters.add(new QFilter(filter.getString("Property"), filter.getString("Compare"), filter.get("Value")));
                }
                // Query types take no alias or route key; they read through the main entity named
                // by MainEntity.
                type = new QueryEntityType(name, json.getString("MainEntity"), filters);
                break;
            case "BasedataEntityType":
                type = new BasedataEntityType(name, alias, routeKey);
                ((BasedataEntityType) type).setNumberProperty(json.getString("NumberProperty"));
                break;
            // Any _Type_ other than the three named ones builds a plain MainEntityType.
            default:
                type = new MainEntityType(name, alias, routeKey);
        }
        // A missing DisplayName gives an empty locale value, not null.
        type.setDisplayName(parseLocale(json.getJSONObject("DisplayName")));
        JSONArray props = json.getJSONArray("Properties");
        for (int i = 0; props != null && i < props.size(); i++) {
            JSONObject prop = props.getJSONObject(i);
            String propType = prop.getString("_Type_");
            String propName = prop.getString("Name");
            String propAlias = prop.getString("Alias");
            if ("EntryProp".equals(propType)) {
                // ItemType must parse to an EntryType, or the cast fails.
                type.addProperty(new EntryProp(propName, (EntryType) parseType(prop.getJSONObject("ItemType"), routeKey)));
                continue;
            }
            // Example: {_Type_: LongProp} with no Name or Alias becomes property id in column fid;
            // with Alias fpk it keeps fpk.
            if (propName == null && "LongProp".equals(propType)) {
                propName = "id";
                propAlias = propAlias == null ? "fid" : propAlias;
            } else if ("BasedataProp".equals(propType)) {
                // Example: a BasedataProp named material becomes property material_id, and its
                // Alias column is kept as given.
                propName = propName + "_id";
            }
            // DefValue is passed in raw; FieldProp converts it when it creates a default.
            type.addProperty(new FieldProp(propName, propAlias, propType, prop.get("DefValue")));
        }
        return type;
    }

    private static OrmLocaleValue parseLocale(JSONObject json) {
        OrmLocaleValue value = new OrmLocaleValue();
        if (json != null) {
            for (Map.Entry<String, Object> item : json.entrySet()) {
                // Each locale key maps to the string form of its value, so non-string JSON values
                // are turned into text.
                value.setItem(item.getKey(), String.valueOf(item.getValue()));
            }
        }
        return value;
    }
}
