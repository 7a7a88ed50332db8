// Stand-in for the platform's upgrade step contract: the upgrade tool calls afterExecuteSqlWithResult.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
