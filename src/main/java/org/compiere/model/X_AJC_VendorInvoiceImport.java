/** Generated Model - AJC_VendorInvoiceImport (org.telnolia) */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

/** Generated Model for AJC_VendorInvoiceImport
 *  @version Release 3.9.4 */
public class X_AJC_VendorInvoiceImport extends PO
{
	private static final long serialVersionUID = 20240101L;

	/** TableName=AJC_VendorInvoiceImport */
	public static final String Table_Name = "AJC_VendorInvoiceImport";

	/** AD_Table_ID */
	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	/** AccessLevel = 3 - Client - Org */
	protected static final BigDecimal accessLevel = BigDecimal.valueOf(3);

    /** Standard Constructor */
    public X_AJC_VendorInvoiceImport (Properties ctx, int AJC_VendorInvoiceImport_ID, String trxName)
    {
      super (ctx, AJC_VendorInvoiceImport_ID, trxName);
    }

    /** Load Constructor */
    public X_AJC_VendorInvoiceImport (Properties ctx, ResultSet rs, String trxName)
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

	/** Get Vendor Invoice Import.
		@return AJC_VendorInvoiceImport_ID
	  */
	public int getAJC_VendorInvoiceImport_ID () 
	{
		Integer ii = (Integer)get_Value("AJC_VendorInvoiceImport_ID");
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	/** Set Business Partner.
		@param C_BPartner_ID Business Partner
	  */
	public void setC_BPartner_ID (int C_BPartner_ID)
	{
		if (C_BPartner_ID < 1) 
			set_Value ("C_BPartner_ID", null);
		else 
			set_Value ("C_BPartner_ID", Integer.valueOf(C_BPartner_ID));
	}

	/** Set SII Code.
		@param EK_SIICode SII Code
	  */
	public void setEK_SIICode (String EK_SIICode)
	{
		set_Value ("EK_SIICode", EK_SIICode);
	}

	/** Get SII Code.
		@return SII Code
	  */
	public String getEK_SIICode () 
	{
		return (String)get_Value("EK_SIICode");
	}

	/** Set Search Key.
		@param Value Search Key
	  */
	public void setValue (String Value)
	{
		set_Value ("Value", Value);
	}

	/** Get Search Key.
		@return Search Key
	  */
	public String getValue () 
	{
		return (String)get_Value("Value");
	}

	/** Set Name.
		@param Name Name
	  */
	public void setName (String Name)
	{
		set_Value ("Name", Name);
	}

	/** Get Name.
		@return Name
	  */
	public String getName () 
	{
		return (String)get_Value("Name");
	}

	/** Set Address 1.
		@param Address1 Address 1
	  */
	public void setAddress1 (String Address1)
	{
		set_Value ("Address1", Address1);
	}

	/** Get Address 1.
		@return Address 1
	  */
	public String getAddress1 () 
	{
		return (String)get_Value("Address1");
	}

	/** Set Date Invoiced.
		@param DateInvoiced Date Invoiced
	  */
	public void setDateInvoiced (Timestamp DateInvoiced)
	{
		set_Value ("DateInvoiced", DateInvoiced);
	}

	/** Set Account Date.
		@param DateAcct Account Date
	  */
	public void setDateAcct (Timestamp DateAcct)
	{
		set_Value ("DateAcct", DateAcct);
	}

	/** Set Due Date.
		@param DueDate Due Date
	  */
	public void setDueDate (Timestamp DueDate)
	{
		set_Value ("DueDate", DueDate);
	}

	/** Set GDExpress Code.
		@param AJ_GDExpressCode GDExpress Code
	  */
	public void setAJ_GDExpressCode (String AJ_GDExpressCode)
	{
		set_Value ("AJ_GDExpressCode", AJ_GDExpressCode);
	}

	/** Set Document No.
		@param AJ_DocNo Document No
	  */
	public void setAJ_DocNo (String AJ_DocNo)
	{
		set_Value ("AJ_DocNo", AJ_DocNo);
	}

	/** Set Total Lines.
		@param TotalLines Total Lines
	  */
	public void setTotalLines (BigDecimal TotalLines)
	{
		set_Value ("TotalLines", TotalLines);
	}

	/** Set Exempt Amount.
		@param ExemptAmt Exempt Amount
	  */
	public void setExemptAmt (BigDecimal ExemptAmt)
	{
		set_Value ("ExemptAmt", ExemptAmt);
	}

	/** Set Tax Amount.
		@param TaxAmt Tax Amount
	  */
	public void setTaxAmt (BigDecimal TaxAmt)
	{
		set_Value ("TaxAmt", TaxAmt);
	}

	/** Set Grand Total.
		@param GrandTotal Grand Total
	  */
	public void setGrandTotal (BigDecimal GrandTotal)
	{
		set_Value ("GrandTotal", GrandTotal);
	}
}
