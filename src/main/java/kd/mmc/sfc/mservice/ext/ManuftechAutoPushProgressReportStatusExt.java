/*
 * Extension point that decides how far the generated process report bills are taken.
 */
package kd.mmc.sfc.mservice.ext;

/**
 * 工序汇报单自动生成后的目标状态扩展
 */
public interface ManuftechAutoPushProgressReportStatusExt {

    /** The bill status to reach: "A" saved, "B" submitted, "C" audited. */
    String setStatus();
}
