// Stand-in for the platform's data entity base class (kd.bos host program, not rebuilt).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements IDataEntityBase {
    @Override
    public abstract Object getPkValue();
}
