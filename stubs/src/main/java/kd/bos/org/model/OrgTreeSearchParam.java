// Stand-in for the platform's org tree search parameters.
package kd.bos.org.model;

import kd.bos.mvc.list.ListView;

public class OrgTreeSearchParam {
    private final String searchText;
    private final ListView view;
    private final String orgViewType;
    private boolean clickNode;
    private boolean searchById;

    public OrgTreeSearchParam(String searchText, ListView view, String orgViewType) {
        this.searchText = searchText;
        this.view = view;
        this.orgViewType = orgViewType;
    }

    public String getSearchText() {
        return searchText;
    }

    public ListView getView() {
        return view;
    }

    public String getOrgViewType() {
        return orgViewType;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    // true: the found node is also clicked, so the list follows it.
    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    public boolean isSearchById() {
        return searchById;
    }

    // true: the text is an org id; otherwise it is matched against org names and numbers.
    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }
}
