// Stand-in for ADempiere's manufacturing module class (not served by any registry):
// the BOM line model that MTable hands back for PP_Product_BOMLine (entity type EE01),
// with the one member org.telnolia calls beyond the generated model.
package org.eevolution.manufacturing.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.X_PP_Product_BOMLine;
import org.compiere.util.Env;

public class MPPProductBOMLine extends X_PP_Product_BOMLine {

	private static final long serialVersionUID = 1L;

	public MPPProductBOMLine(Properties ctx, int PP_Product_BOMLine_ID, String trxName) {
		super(ctx, PP_Product_BOMLine_ID, trxName);
	}

	public MPPProductBOMLine(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}

	/** Component quantity per unit of the parent: QtyBatch % when the line is a percentage, else QtyBOM */
	public BigDecimal getQty() {
		if (isQtyPercentage())
			return getQtyBatch().divide(Env.ONEHUNDRED, 8, RoundingMode.HALF_UP);
		return getQtyBOM();
	}
}
