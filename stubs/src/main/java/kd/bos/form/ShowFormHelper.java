// Stand-in for the platform's ShowFormHelper: builds the parameter of an entity's list picker.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, false);
    }

    // Multi-select, the picker style and the approved-only flag change only how the page looks here.
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
            boolean isShowApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setLookUp(true);
        return p;
    }
}
