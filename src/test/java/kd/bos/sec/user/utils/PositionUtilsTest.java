/*
 * Tests PositionUtils over report relations saved in the Store, where each relation links a
 * position to its superior position under one report type. The test builds a chain of three
 * positions and a two-position loop. It expects getSubPositionIdIncludeGrand to list the start
 * position and all of its descendants, and to stop when the chain comes back round. It also
 * expects getAllNodes to give one tree node per position.
 */
package kd.bos.sec.user.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PositionUtilsTest {
    /**
     * The report type all relations in the test use; another type id such as 1L matches none of
     * them.
     */
    public static final long TYPE = 1690596074244322304L;

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** A stored position with a relation of the type to its superior (0: a root); returns the relation. */
    public static DynamicObject relation(String name, long typeId, long superior) {
        DynamicObject position = BusinessDataServiceHelper.newDynamicObject("bos_position");
        position.set("name", name);
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_reportrelation");
        relation.set("reporttype", typeId);
        relation.set("position", Store.save(position));
        relation.set("superiorposition", superior);
        return Store.save(relation);
    }

    static long id(DynamicObject relation) {
        // Reads the referenced position's id from the relation without needing the position record
        // itself.
        return relation.getLong("position.id");
    }

    @Test
    void subPositionsIncludeGrandchildrenAndEndOnCycles() {
        long top = id(relation("总经理", TYPE, 0));
        long middle = id(relation("经理", TYPE, top));
        long low = id(relation("专员", TYPE, middle));
        DynamicObject cycle = relation("甲", TYPE, low);
        long cycleB = id(relation("乙", TYPE, id(cycle)));
        // Re-pointing 甲 under 乙 makes 甲 and 乙 each other's superior, which both removes 甲 from
        // under 专员 and closes the loop.
        cycle.set("superiorposition", cycleB);
        Store.save(cycle);

        // The start position comes first, so top gives [top, middle, low]; 甲 and 乙 are no longer
        // below low.
        assertEquals(List.of(top, middle, low), PositionUtils.getSubPositionIdIncludeGrand(TYPE, top));
        // Starting inside the loop gives each of the two positions once and then stops.
        assertEquals(List.of(id(cycle), cycleB), PositionUtils.getSubPositionIdIncludeGrand(TYPE, id(cycle)));
        assertEquals(List.of(), PositionUtils.getSubPositionIdIncludeGrand(1L, top));
        Map<String, TreeNode> nodes = PositionUtils.getAllNodes(TYPE);
        // Five nodes, one per position, keyed by the position id as text.
        assertEquals(5, nodes.size());
        assertEquals(top + " 经理", nodes.get(middle + "").getParentid() + " " + nodes.get(middle + "").getText());
    }
}
