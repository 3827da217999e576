/*
 * Checks that PositionServiceHelper builds its tree from the stored position relations of TYPE.
 * The tree has two nodes, and the sub-position points at the root as its parent. getRootId reports
 * the root found by the latest isHasRoot call and is null after a type with no root.
 */
package kd.bos.sec.user.service;

import static kd.bos.sec.user.utils.PositionUtilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;

@SuppressWarnings("deprecation")
class PositionServiceHelperTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void nodesAndRootComeFromTheStoredRelations() {
        String root = relation("总经理", TYPE, 0).getString("position.id");
        String sub = relation("经理", TYPE, Long.parseLong(root)).getString("position.id");
        PositionServiceHelper helper = new PositionServiceHelper();
        List<TreeNode> nodes = helper.getAllNodes(TYPE);
        assertEquals(List.of(root + "<-" + sub), nodes.stream().filter(n -> n.getId().equals(sub))
                .map(n -> n.getParentid() + "<-" + n.getId()).toList());
        assertEquals(2, nodes.size());

        // Order matters: getRootId is read right after each isHasRoot call.
        assertFalse(helper.isHasRoot(2L));
        assertNull(helper.getRootId());
        assertTrue(helper.isHasRoot(TYPE));
        assertEquals(root, helper.getRootId());
    }
}
