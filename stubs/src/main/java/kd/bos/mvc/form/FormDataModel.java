// Stand-in for the platform's form data model: one DynamicObject; a value change (outside init) tells the view.
package kd.bos.mvc.form;

import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel implements IDataModel {
    private final DynamicObject data;
    private Consumer<PropertyChangedArgs> changeListener;
    private int initDepth;
    private boolean dataChanged;

    public FormDataModel(DynamicObject data) {
        this.data = data;
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        set(data, name, value);
    }

    // A field of an entry row when an entry has it, else a head field.
    @Override
    public void setValue(String name, Object value, int rowIndex) {
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getKind()) && p.getItemType().getProperty(name) != null) {
                set(getEntryEntity(p.getName()).get(rowIndex), name, value);
                return;
            }
        }
        set(data, name, value);
    }

    private void set(DynamicObject target, String name, Object value) {
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (initDepth > 0 || same(old, now)) {
            return;
        }
        dataChanged = true;
        if (changeListener != null) {
            IDataEntityProperty p = target.getDynamicObjectType().getProperty(name);
            changeListener.accept(new PropertyChangedArgs(this, p));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /**
     * Rows are only appended here; unlike the platform, no row-added events reach the plug-ins.
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    /**
     * Deleting fires no row events to the plug-ins here, unlike the platform.
     */
    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
