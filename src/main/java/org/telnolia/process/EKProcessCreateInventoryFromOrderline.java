package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MLocator;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 * Creates an internal-use inventory document from an order line, with one line per active
 * bill-of-materials component of the ordered product.
 */
public class EKProcessCreateInventoryFromOrderline extends SvrProcess {

	private int p_Orderline_ID = 0;

	@Override
	protected void prepare() {

		ProcessInfoParameter[] para = getParameter();

		for (int i = 0; i < para.length; i++) {

			String name = para[i].getParameterName();
			// The parameter is expected as a BigDecimal. Any other type fails the cast.
			if (name.equals("C_OrderLine_ID"))
				p_Orderline_ID = ((BigDecimal) para[i].getParameter()).intValue();
			else
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
		}
	}

	@Override
	protected String doIt() throws Exception {

		// Without an order line nothing is created and no message is returned.
		if (p_Orderline_ID == 0)
			return null;

		// EVITAR DUPLICADOS
		String sqlCheck = "SELECT M_Inventory_ID FROM C_OrderLine WHERE C_OrderLine_ID=?";
		// Duplicate guard. It reads the M_Inventory_ID that is written onto the order line at the
		// end of this process.
		int inventoryID = DB.getSQLValue(get_TrxName(), sqlCheck, p_Orderline_ID);
		if (inventoryID > 0){
			throw new AdempiereUserError("Ya existe un consumo interno para esta linea.");
		}

		MOrderLine orderline = new MOrderLine(getCtx(), p_Orderline_ID, get_TrxName());
		MOrder order = orderline.getParent();

		// CREAR INVENTARIO

		MInventory inventory = new MInventory(getCtx(), 0, get_TrxName());

		// The document type is matched by exact name within the order line's client.
		String sql = "SELECT C_DocType_ID FROM C_DocType WHERE Name='Consumo' and ad_client_id= ?;";

		int doctype_id = DB.getSQLValue(get_TrxName(), sql, orderline.getAD_Client_ID());

		inventory.setAD_Org_ID(orderline.getAD_Org_ID());
		inventory.setC_DocType_ID(doctype_id);
		// The warehouse comes from the order header, and the locator below is looked up in that
		// same warehouse.
		inventory.setM_Warehouse_ID(orderline.getC_Order().getM_Warehouse_ID());
		inventory.set_CustomColumn("C_OrderLine_ID",orderline.getC_OrderLine_ID());
		inventory.setDescription("Creado de NV " + orderline.getC_Order().getDocumentNo() 
								+ " - Producto: " + orderline.getM_Product().getName());

		// The header is saved first because the lines need its M_Inventory_ID.
		if (!inventory.save())
			throw new IllegalArgumentException("Cannot save Inventory");


		//BUSCAR LOCATOR DE ALMACEN
		int warehouseID = order.getM_Warehouse_ID();
		
		// Obtener locator activo del almacen, priorizando el predeterminado.
		MLocator locator = (MLocator) new Query(getCtx(), "M_Locator",
				"M_Warehouse_ID=? AND IsActive='Y'", get_TrxName())
				.setParameters(warehouseID)
				.setOrderBy("IsDefault DESC")
				.first();

		// An active default locator is preferred; otherwise the first active one is used.
		if (locator == null) {
			throw new AdempiereUserError("No se encontró una ubicación activa para el almacén ID: " + warehouseID);
		}

		int locatorID = locator.get_ID();

		//BUSCAR CARGO " CONSUMO INTERNO "

		int chargeID = DB.getSQLValue(get_TrxName(),
				"SELECT C_Charge_ID FROM C_Charge " + "WHERE LOWER(Name) = 'consumo interno' " + "AND AD_Client_ID=?",
				orderline.getAD_Client_ID());

		// The charge is matched by name without regard to case.
		if (chargeID <= 0) {
			throw new AdempiereUserError("No se encontró el Cargo 'Consumo Interno'");
		}

		//DETERMINA SI EL PRODUCTO TIENE UNA LISTA DE MATERIALES

		String sqlBOM = "SELECT pp_product_bom_id FROM pp_product_bom WHERE m_product_id = ? AND IsActive='Y'";
		// If the product has no active BOM, the inventory header is still created and the order
		// line is still marked, but no lines are added.
		int ppBOM_ID = DB.getSQLValue(get_TrxName(), sqlBOM, orderline.getM_Product_ID());

		if (ppBOM_ID > 0){ // si tiene lista de materiales se realiza lo siguiente:

			BigDecimal qtyPedido = orderline.getQtyEntered(); // se obtiene la cantidad del pedido que el cliente solicito.
			// Se obtiene el producto, cantidad, y unidad de medida de la lista de materiales relacionada al producto.
		
			
			String sqlLines = "SELECT m_product_id, qtybom, c_uom_id FROM pp_product_bomline WHERE pp_product_bom_id = ? AND IsActive='Y' ";

			PreparedStatement pstmt = null;
			ResultSet rs = null;

			try {
				pstmt = DB.prepareStatement(sqlLines, get_TrxName());
				pstmt.setInt(1, ppBOM_ID); // primer '?'

				rs = pstmt.executeQuery();

				// Crea linea para cada producto listado en la lista de materiales y asigna la cantidad correspondiente
				while (rs.next()) {
					int componenteID = rs.getInt(1); // obtiene el producto
					BigDecimal bomQty = rs.getBigDecimal(2); // obtiene la cantidad de la lista de material
					// The component quantity is the ordered quantity times the BOM quantity. For
					// example, 4 × 2.5 = 10 units.
					BigDecimal qtyComponente = qtyPedido.multiply(bomQty); // obtiene la cantidad total de material multiplicando por la cantidad solicitada.
					int uomID = rs.getInt(3); // obtiene la unidad de medida del componente/producto del material 

					MInventoryLine line = new MInventoryLine(getCtx(), 0, get_TrxName());
					line.setAD_Org_ID(orderline.getAD_Org_ID());
					line.setM_Inventory_ID(inventory.getM_Inventory_ID());
					line.setM_Locator_ID(locatorID);
					line.setM_Product_ID(componenteID);
					line.setQtyInternalUse(qtyComponente);
					line.setC_Charge_ID(chargeID); //add charge ID
					line.setDescription("Componente");
					// Each line takes its unit of measure from the BOM line, not from the product.
					line.set_ValueOfColumn("c_uom_id", uomID);

					line.saveEx();

				}

			} 
			finally {
				DB.close(rs, pstmt);
			}

		}

		// Marking the order line is what makes later runs for the same line fail at the duplicate
		// check.
		orderline.set_CustomColumn("M_Inventory_ID", inventory.getM_Inventory_ID());
		orderline.saveEx();

		return "Se creo consumo: "+inventory.getDocumentNo();
	}
}
