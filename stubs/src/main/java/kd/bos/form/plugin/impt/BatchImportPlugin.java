// Stand-in for the platform's BatchImportPlugin: sees each batch of imported bills before they are saved.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    // The base keeps every row; subclasses drop rows from billdatas and log why.
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    // Host side: hands one batch to the plug-in.
    public final void importBatch(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
    }
}
