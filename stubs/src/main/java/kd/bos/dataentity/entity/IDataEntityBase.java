// Stand-in for the platform's data entity contract (kd.bos host program, not rebuilt).
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
    Object getPkValue();
}
