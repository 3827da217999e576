// Stand-in for the platform's entity metadata cache: entity types read from the metadata files.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = Metadata.entity(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityNumber);
        }
        return type;
    }
}
