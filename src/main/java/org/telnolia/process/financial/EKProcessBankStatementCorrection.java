/*
 * Realigns the opening balances of a bank account's completed statements, starting at a chosen
 * completed statement, and then sets the account's current balance. doIt turns away a statement
 * that is not completed. correctBankStatement queries the account's completed statements in date
 * order and streams the rows through processBankStatements. That method chains each beginning
 * balance to the ending balance carried from the row before, saving only rows that differ, and
 * hands the last carried value to updateBankAccountBalance; all work shares the statement's
 * transaction.
 */
package org.telnolia.process.financial;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBankAccount;
import org.compiere.model.MBankStatement;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Msg;

public class EKProcessBankStatementCorrection extends SvrProcess {
    private int p_C_BankStatement_ID;
    private static final CLogger log = CLogger.getCLogger(EKProcessBankStatementCorrection.class);

    @Override
    protected void prepare() {
        p_C_BankStatement_ID = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {
        MBankStatement bs = new MBankStatement(getCtx(), p_C_BankStatement_ID, get_TrxName());
        if (!MBankStatement.DOCSTATUS_Completed.equals(bs.getDocStatus())) {
            return Msg.translate(getCtx(), "RelatedDocumentnotcompleted");
        }
        return correctBankStatement(getCtx(), bs);
    }

    public static String correctBankStatement(Properties ctx, MBankStatement bs) {
        // Ordering by StatementDate with the ID as tie-breaker fixes the chain order, so two
        // statements on the same date chain in ID order.
        String sql = "SELECT bs.C_BankStatement_ID, bs.StatementDate, bs.BeginningBalance, bs.StatementDifference, bs.EndingBalance "
                + "FROM C_BankStatement bs " + "WHERE bs.C_BankAccount_ID = ? AND bs.DocStatus = 'CO' "
                + "ORDER BY bs.StatementDate, bs.C_BankStatement_ID";
        try (PreparedStatement ps = DB.prepareStatement(sql, bs.get_TrxName())) {
            ps.setInt(1, bs.getC_BankAccount_ID());
            try (ResultSet rs = ps.executeQuery()) {
                processBankStatements(ctx, bs, rs);
            }
        } catch (SQLException e) {
            log.severe("Error ejecutando consulta SQL: " + e.getMessage());
            // SQLException maps to DBExecuteError; any other failure, including a failed saveEx,
            // is wrapped as ProcessFailed, so callers see an AdempiereException either way.
            throw new AdempiereException(Msg.translate(ctx, "DBExecuteError") + ":" + e);
        } catch (Exception e) {
            log.severe("Error inesperado: " + e.getMessage());
            throw new AdempiereException(Msg.translate(ctx, "ProcessFailed") + " : " + e);
        }
        return Msg.translate(ctx, "ProcessOK");
    }

    private static void processBankStatements(Properties ctx, MBankStatement currentBS, ResultSet rs) throws SQLException {
        // Starts as the current statement's own beginning balance, so with no earlier completed
        // statement the current one is left unchanged.
        BigDecimal firstBeginningBalance = currentBS.getBeginningBalance();
        BigDecimal previousEndingBalance = null;
        boolean processingCurrent = true;
        while(rs.next()) {
            int bankStatementId = rs.getInt("C_BankStatement_ID");
            MBankStatement bs = new MBankStatement(ctx, bankStatementId, currentBS.get_TrxName());
            // Example: an earlier statement ends at 100 and the current one begins at 90 and ends
            // at 150. The earlier row sets firstBeginningBalance to 100, the current statement is
            // saved with 100, and 150 is carried to the next row.
            if (bankStatementId == currentBS.getC_BankStatement_ID()) {
                processingCurrent = false;
                // The comparison uses the balance read by the query, while the write goes through
                // the loaded model object.
                if (rs.getBigDecimal("BeginningBalance").compareTo(firstBeginningBalance) != 0) {
                    currentBS.setBeginningBalance(firstBeginningBalance);
                    currentBS.saveEx();
                    log.info("Saldo inicial corregido para el estado de cuenta actual: " + currentBS.get_ID());
                }
                previousEndingBalance = currentBS.getEndingBalance();
            } else if (processingCurrent) {
                // Overwritten on every earlier row, so only the statement just before the current
                // one decides its beginning balance.
                firstBeginningBalance = rs.getBigDecimal("EndingBalance");
            } else {
                if (rs.getBigDecimal("BeginningBalance").compareTo(previousEndingBalance) != 0) {
                    bs.setBeginningBalance(previousEndingBalance);
                    bs.saveEx();
                    log.info("Saldo inicial corregido para estado de cuenta posterior: " + bs.get_ID());
                }
                // Carries the loaded record's ending balance forward, chaining each later
                // statement to the one before it.
                previousEndingBalance = bs.getEndingBalance();
            }
        }
        // After the loop the carried value is the ending balance of the last completed statement.
        updateBankAccountBalance(ctx, currentBS, previousEndingBalance);
    }

    private static void updateBankAccountBalance(Properties ctx, MBankStatement bs, BigDecimal newBalance) {
        MBankAccount bankAccount = new MBankAccount(ctx, bs.getC_BankAccount_ID(), bs.get_TrxName());
        bankAccount.setCurrentBalance(newBalance);
        bankAccount.saveEx();
        log.info("Saldo actual del banco actualizado: " + newBalance);
    }
}
