// Stand-in for the platform's tree state: the focused node as a map (id, parentid, text).
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class TreeState {
    private Map<String, Object> focusNode;

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(String parentId, String id, String text) {
        focusNode = new HashMap<>(4);
        focusNode.put("id", id);
        focusNode.put("parentid", parentId);
        focusNode.put("text", text);
    }

    public void clearFocusNode() {
        focusNode = null;
    }
}
