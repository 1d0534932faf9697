/*
 * Resets the clock time of DateNextRun and DateLastRun on each AD_Scheduler row that has
 * AJ_DateNextRun set, keeping their dates, and reports how many rows changed.
 */
package org.telnolia.process;

import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class EKProcessUpdateSchedulerDateNextRun extends SvrProcess {

    @Override
    protected void prepare() {
        // Sin parámetros
    }

    @Override
    protected String doIt() throws Exception {

        // DATE_TRUNC drops the time and the ::time cast adds AJ_DateNextRun's clock time, so a run
        // at 03:15 on some day becomes 22:00 that day when AJ_DateNextRun holds 22:00.
        String sql = "UPDATE AD_Scheduler " +
                "SET DateNextRun = DATE_TRUNC('day', DateNextRun) + (AJ_DateNextRun::time), " +
                "    DateLastRun = DATE_TRUNC('day', DateLastRun) + (AJ_DateNextRun::time) " +
                "WHERE AJ_DateNextRun IS NOT NULL";

        int updated = DB.executeUpdate(sql, get_TrxName());

        return "Se actualizó la hora de " + updated + " registros en AD_Scheduler.";
    }
}
