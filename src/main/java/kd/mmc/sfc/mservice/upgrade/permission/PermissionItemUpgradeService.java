/*
 * Migrates permission items for one app by passing a fixed old-to-new mapping table to
 * AppendPermBySureAppEntPermItemUtil.upgrade. The returned PermResult decides success, and the
 * text the util appends to a StringBuilder becomes the error info when it is not OK. Any exception
 * is caught, logged with its stack trace and turned into a failed result, so it does not propagate
 * out of the upgrade step.
 */
package kd.mmc.sfc.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class PermissionItemUpgradeService implements IUpgradeService {
    private final static Log logger = LogFactory.getLog(PermissionItemUpgradeService.class);
    /**
     * Used as both the source and target app in every mapping row, so items stay within this app.
     */
    private static String APP_SFC = "0MBBHXN52LR4";
    //将原权限项和转换到的权限项依次放入此list，每个成员是一个长度为7的数组
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbkey, String sqlFileName) {
        // Each row holds source app, entity and item, then target app, entity and item, then null;
        // the entity is the same on both sides. The last two rows share a source item but differ
        // in target, so one old item maps to two new ones.
        List<Object[]> old2NewPermMapList =
                Arrays.asList(
                        new Object[][]{{APP_SFC, "sfc_processreportbill", "14+CWUFOKFV4", APP_SFC,"sfc_processreportbill", "517NZPCKS1M0", null},
                                {APP_SFC, "sfc_manftech", "14+CYGHJI37K", APP_SFC,"sfc_manftech", "5179S654=X4L", null},
                                {APP_SFC, "sfc_manftech", "14+CWUFOKFV4", APP_SFC,"sfc_manftech", "517=3F7I2YTK", null},
                                {APP_SFC, "sfc_manftech", "47150e89000000ac", APP_SFC,"sfc_manftech", "517GD85N2LCL", null},
                                {APP_SFC, "sfc_outpurex", "47150e89000000ac", APP_SFC,"sfc_outpurex", "4730fc9f000004ae", null},
                                {APP_SFC, "sfc_outmanftechissue", "47150e89000000ac", APP_SFC,"sfc_outmanftechissue", "4730fc9f000004ae", null},
                                {APP_SFC, "sfc_outmanftechissue", "47150e89000000ac", APP_SFC,"sfc_outmanftechissue", "4730fc9f000003ae", null}
                        });

        final UpgradeResult result = new UpgradeResult();
        // Set before the try, so success, failure and the exception path all carry this level.
        result.setEl("warning");
        try {
            result.setLog("Permission item upgrade service starts.");
            StringBuilder pProcessInfo = new StringBuilder();
            // pProcessInfo is read back only when the result is not OK, as the error info.
            PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("Permission item upgrade service finish.");
        } catch (Exception e) {
            // The stack trace goes only to the log; the result carries just the exception message.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);

            String errorInfo = "An exception occurred in the permission item upgrade service.";
            logger.error(errorInfo + ExceptionUtils.getExceptionStackTraceMessage(e), e);
        }

        return result;
    }
}
