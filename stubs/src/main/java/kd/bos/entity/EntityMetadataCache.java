// Stand-in for the platform's metadata cache: named entity types and stable table ids.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return TableDefine.of(entity, null);
    }
}
