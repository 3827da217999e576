// Stand-in for the platform's PropertyChangedArgs: a field's value changed (row -1 for a head field).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private final IDataEntityProperty property;
    private final Object oldValue;
    private final Object newValue;
    private final int rowIndex;

    public PropertyChangedArgs(Object source, IDataEntityProperty property, Object oldValue, Object newValue, int rowIndex) {
        super(source);
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
