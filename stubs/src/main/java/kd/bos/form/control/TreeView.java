// Stand-in for the platform's TreeView: keeps the nodes it was sent, focused and loaded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Map<String, List<TreeNode>> loaded = new LinkedHashMap<>();
    private BiConsumer<String, String> clickHandler;
    private Consumer<String> childLoader;

    public TreeView(String key) {
        super(key);
    }

    // Host side: what a click does and how children are loaded (set by the tree list view).
    public void setHandlers(BiConsumer<String, String> clickHandler, Consumer<String> childLoader) {
        this.clickHandler = clickHandler;
        this.childLoader = childLoader;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(n -> nodeId.equals(n.getId()));
    }

    public void deleteAllNodes() {
        nodes.clear();
        loaded.clear();
        treeState.clearFocusNode();
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNode(node.getParentid(), node.getId(), node.getText());
    }

    // A click on a node: it takes the focus, then the owner reacts as to a user's click. A node the tree
    // wasn't sent can't be clicked.
    public void treeNodeClick(String parentId, String nodeId) {
        boolean held = nodes.stream().anyMatch(n -> n.getTreeNode(nodeId) != null) || loaded.values().stream()
                .anyMatch(l -> l != null && l.stream().anyMatch(n -> n.getTreeNode(nodeId) != null));
        if (!held) {
            return;
        }
        treeState.setFocusNode(parentId, nodeId, null);
        if (clickHandler != null) {
            clickHandler.accept(parentId, nodeId);
        }
    }

    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (childLoader != null) {
            childLoader.accept(nodeId);
        }
    }

    public void expand(String nodeId) {
        if (childLoader != null) {
            childLoader.accept(nodeId);
        }
    }

    // node id -> the children last sent for it
    public Map<String, List<TreeNode>> getLoaded() {
        return loaded;
    }
}
