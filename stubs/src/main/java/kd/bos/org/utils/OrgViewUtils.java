// Stand-in for the platform's org view helpers: the org tree of a view, read from the stored bos_org_structure records.
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class OrgViewUtils {
    public static final String STRUCTURE = "bos_org_structure";

    private OrgViewUtils() {
    }

    // org id -> parent org id (0 for a root) of the structures in the view, ordered by org id.
    public static Map<Long, Long> parents(String view) {
        MainEntityType type = Metadata.entity(STRUCTURE);
        boolean hasView = type != null && type.getProperty("view") != null;
        boolean hasParent = type != null && type.getProperty("parent") != null;
        Map<Long, Long> parents = new LinkedHashMap<>();
        DynamicObject[] rows = hasView && view != null ? Store.find(STRUCTURE, new QFilter("view", "=", view)) : Store.find(STRUCTURE);
        for (DynamicObject row : rows) {
            long org = refId(row, "org");
            if (org != 0L) {
                parents.put(org, hasParent ? refId(row, "parent") : 0L);
            }
        }
        List<Long> ids = new ArrayList<>(parents.keySet());
        ids.sort(null);
        Map<Long, Long> sorted = new LinkedHashMap<>();
        ids.forEach(id -> sorted.put(id, parents.get(id)));
        return sorted;
    }

    // The id a field holds: a reference's id, or the number itself.
    public static long refId(DynamicObject row, String field) {
        return row.getDataEntityType().getProperty(field) != null && "ref".equals(row.getDataEntityType().getProperty(field).getKind())
                ? DynamicObject.toLong(row.get(field + "_id")) : DynamicObject.toLong(row.get(field));
    }

    // The direct children of the org in the view.
    public static List<Long> children(Map<Long, Long> parents, long orgId) {
        List<Long> kids = new ArrayList<>();
        parents.forEach((org, parent) -> {
            if (parent == orgId && org != orgId) {
                kids.add(org);
            }
        });
        return kids;
    }

    // The orgs and all their lower orgs in the view (themselves only if includeSelf), kept if orgFilter holds on the bos_org record.
    public static List<Long> getSubOrgIdIncludeGrand(String view, List<Long> orgIds, boolean includeSelf, QFilter orgFilter) {
        Map<Long, Long> parents = parents(view);
        Set<Long> found = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (includeSelf) {
                found.add(orgId);
            }
            List<Long> todo = new ArrayList<>(children(parents, orgId));
            while (!todo.isEmpty()) {
                Long next = todo.remove(0);
                if (found.add(next)) {
                    todo.addAll(children(parents, next));
                }
            }
        }
        List<Long> result = new ArrayList<>();
        for (Long id : found) {
            DynamicObject org = orgFilter == null ? null : Store.get("bos_org", id);
            if (orgFilter == null || (org != null && orgFilter.test(org))) {
                result.add(id);
            }
        }
        return result;
    }
}
