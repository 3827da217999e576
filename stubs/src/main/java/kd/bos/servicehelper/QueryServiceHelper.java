// Stand-in for the platform's query helper: flat rows keyed by the select fields as written.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the in-memory Store rather than a database: each trimmed select field
 * becomes a column keyed by its own text, a dotted path takes the first value found, and
 * queryDataSet ignores orderBys, so rows come back in store order, unsorted.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = fields(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String field : fields) {
            rowType.addProperty(new DynamicProperty(field, "object", field, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Map<String, Object> values : rows(entityName, fields, filters)) {
            DynamicObject row = rows.addNew();
            values.forEach(row::set);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : rows(entityName, fields(selectFields), filters)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    private static String[] fields(String selectFields) {
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }

    private static List<Map<String, Object>> rows(String entityName, String[] fields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : Store.find(entityName, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                List<Object> found = new ArrayList<>();
                QFilter.collect(obj, field.split("\\."), 0, found);
                values.put(field, found.isEmpty() ? null : found.get(0));
            }
            rows.add(values);
        }
        return rows;
    }
}
