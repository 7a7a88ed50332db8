// Stand-in for the platform's entity type contract (kd.bos host program, not rebuilt).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
