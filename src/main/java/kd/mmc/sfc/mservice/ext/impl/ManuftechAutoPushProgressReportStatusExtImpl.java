/*
 * Default of the report status extension: the generated process report bills are audited.
 */
package kd.mmc.sfc.mservice.ext.impl;

import kd.mmc.sfc.mservice.ext.ManuftechAutoPushProgressReportStatusExt;

public class ManuftechAutoPushProgressReportStatusExtImpl implements ManuftechAutoPushProgressReportStatusExt {

    @Override
    public String setStatus() {
        return "C";
    }
}
