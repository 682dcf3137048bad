// Stand-in for the host platform's MetaCategory.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
