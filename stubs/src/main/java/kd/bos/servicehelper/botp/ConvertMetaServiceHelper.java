// Stand-in for the platform's conversion metadata: table ids of entities and entries.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {
    public static TableDefine loadTableDefine(String entity, String entryKey) {
        return TableDefine.of(entity, entryKey);
    }
}
