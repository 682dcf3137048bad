// Stand-in for the host platform's EntityMetadataCache: an entity's type from the metadata.
package kd.bos.entity;

import standin.Meta;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber, Meta.entity(entityNumber));
    }
}
