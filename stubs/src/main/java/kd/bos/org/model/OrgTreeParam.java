// Stand-in for the platform's org tree parameters: which node, which view, and the org range shown.
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {
    private long id;
    private final String orgViewType = "01";
    private List<Long> orgRangeList;
    private boolean buildRootNodeInRange;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrgViewType() {
        return orgViewType;
    }

    // null: every org; otherwise only these orgs and the orgs above them.
    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    // true: the root node is built only when it lies in the range (or above an org in it).
    public boolean isBuildRootNodeInRange() {
        return buildRootNodeInRange;
    }

    public void setBuildRootNodeInRange(boolean buildRootNodeInRange) {
        this.buildRootNodeInRange = buildRootNodeInRange;
    }
}
