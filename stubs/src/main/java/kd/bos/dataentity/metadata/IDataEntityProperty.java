// Stand-in for the platform's entity property interface: a named, typed field of an entity or entry.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    /** text, long, int, decimal, boolean, date, ref, mulref or entry */
    String getKind();

    /** The entity a ref or mulref points to. */
    String getRefEntity();

    /** The row type of an entry or mulref. */
    DynamicObjectType getItemType();

    int getOrdinal();
}
