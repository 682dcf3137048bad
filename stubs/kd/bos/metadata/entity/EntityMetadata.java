// Stand-in for the host platform's EntityMetadata: an entity's design-time metadata, by key.
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final String key;

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
