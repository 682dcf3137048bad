// Stand-in for the host platform's EntityMetadata: an entity's design-time metadata.
package kd.bos.metadata.entity;

public class EntityMetadata {

    public EntityMetadata(String key) {
    }
}
