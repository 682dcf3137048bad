// Stand-in for the host platform's MetadataDao: the stand-in metadata knows a form or entity by
// its number, which is also its id.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
