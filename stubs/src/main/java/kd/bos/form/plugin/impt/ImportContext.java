// Stand-in for the platform's import context: the form imported into and the options of the batch.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {
    private final String formId;
    private final Map<String, Object> options = new HashMap<>();

    public ImportContext(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void addOption(String key, Object value) {
        options.put(key, value);
    }

    public Object getOption(String key) {
        return options.get(key);
    }
}
