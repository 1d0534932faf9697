/** Generated Model - AJP_ProjectPlanning (org.telnolia) */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;
import org.compiere.util.Env;

/** Generated Model for AJP_ProjectPlanning
 *  @version Release 3.9.4 */
public class X_AJP_ProjectPlanning extends PO
{
	private static final long serialVersionUID = 20240101L;

	/** TableName=AJP_ProjectPlanning */
	public static final String Table_Name = "AJP_ProjectPlanning";

	/** AD_Table_ID */
	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	/** AccessLevel = 3 - Client - Org */
	protected static final BigDecimal accessLevel = BigDecimal.valueOf(3);

	public static final String COLUMNNAME_Amt = "Amt";
	public static final String COLUMNNAME_Qty = "Qty";
	public static final String COLUMNNAME_Factor = "Factor";
	public static final String COLUMNNAME_TotalAmt = "TotalAmt";

    /** Standard Constructor */
    public X_AJP_ProjectPlanning (Properties ctx, int AJP_ProjectPlanning_ID, String trxName)
    {
      super (ctx, AJP_ProjectPlanning_ID, trxName);
    }

    /** Load Constructor */
    public X_AJP_ProjectPlanning (Properties ctx, ResultSet rs, String trxName)
    {
      super (ctx, rs, trxName);
    }

    /** AccessLevel
      * @return 3 - Client - Org 
      */
    protected int get_AccessLevel()
    {
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

	/** Get Amount.
		@return Amount
	  */
	public BigDecimal getAmt () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Amt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	/** Get Quantity.
		@return Quantity
	  */
	public BigDecimal getQty () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Qty);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	/** Get Factor.
		@return Factor
	  */
	public BigDecimal getFactor () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Factor);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	/** Set Total Amount.
		@param TotalAmt Total Amount
	  */
	public void setTotalAmt (BigDecimal TotalAmt)
	{
		set_Value (COLUMNNAME_TotalAmt, TotalAmt);
	}
}
