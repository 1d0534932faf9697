package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.compiere.model.CalloutEngine;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MBankAccount;
import org.compiere.model.MCashBook;
import org.compiere.model.MFactAcct;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPayment;
import org.compiere.model.MPeriod;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MSysConfig;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Callouts for several windows. Returning "" or null means nothing to report; any other text is
 * shown to the user as the callout's message.
 */
public class EKCallout extends CalloutEngine {
	
	/**
	 * Client-level percent for validateMovementQty. "10" allows 10% above the BOM quantity.
	 */
	private static final String SYSCONFIG_TOL_PCT = "EK_LDM_QTY_TOLERANCE_PCT";

	/**
	 * Replaces Description entirely with serial number, lot and name:value pairs, each followed by
	 * "  |  ", e.g. "N°Serie:S9  |  Lote:L1  |  Color:Rojo  |  ". Attributes follow their sequence
	 * in the set, and those without a value are left out.
	 */
	public String orderLineCopyAttributeDesc(Properties ctx, int WindowNo,
			GridTab mTab, GridField mField, Object value) {

		Integer M_AttributeSetInstance_ID = ((Integer) value);

		// Si no hay valor, salir
		if (M_AttributeSetInstance_ID == null
				|| M_AttributeSetInstance_ID == 0) {
			return "";
		}
		// Obtener la instancia
		MAttributeSetInstance masi = new MAttributeSetInstance(ctx,
				M_AttributeSetInstance_ID, null);

		// Query simplificada para obtener todos los atributos en una sola query
		String sql = "select ma.name||':'||mai.value as attribute from m_attributeinstance mai join m_attribute ma on ma.m_attribute_id=mai.m_attribute_id join m_attributeuse mau on (mau.m_attribute_id=ma.m_attribute_id and mau.m_attributeset_id=?) where m_attributesetinstance_id=? and mai.value is not null order by mau.seqno";

		PreparedStatement ps = null;
		ResultSet rs = null;
		String serno = masi.getSerNo() == null ? "" : "N°Serie:".concat(masi
				.getSerNo().concat("  |  "));
		String lot = masi.getLot() == null ? "" : "Lote:".concat(masi.getLot()
				.concat("  |  "));

		String desc = serno + lot;
		try {
			ps = DB.prepareStatement(sql, null);
			ps.setInt(1, masi.getM_AttributeSet_ID());
			ps.setInt(2, masi.getM_AttributeSetInstance_ID());
			rs = ps.executeQuery();
			while (rs.next()) {
				desc = desc.concat(rs.getString("attribute").concat("  |  "));
			}
		} catch (Exception e) {
			// On a query error the message is returned and Description is unchanged.
			return "Error:" + e;
		} finally {
			DB.close(rs, ps);
		}
		mTab.setValue("Description", desc);

		return "";

	}

	public String adjustmentAmt(Properties ctx, int WindowNo, GridTab mTab,
			GridField mField, Object value) {
		// Precision is 2 unless an invoice line or, failing that, an order line supplies its own.
		// The invoice line wins when both are set.
		int decimalPrecision = 2;
		if (mTab.getValue("C_InvoiceLine_ID") != null) {
			MInvoiceLine line = new MInvoiceLine(ctx,
					(Integer) mTab.getValue("C_InvoiceLine_ID"), null);
			decimalPrecision = line.getPrecision();

		} else if (mTab.getValue("C_OrderLine_ID") != null) {
			MOrderLine line = new MOrderLine(ctx,
					(Integer) mTab.getValue("C_OrderLine_ID"), null);
			decimalPrecision = line.getPrecision();
		}

		// LineNetAmt is PriceEntered × QtyEntered plus the adjustment in value (null counts as 0),
		// rounded half-up to the line precision. Example: 9.99 × 3 = 29.97, plus 0.005 gives
		// 29.975, stored as 29.98 at precision 2.
		BigDecimal lineNetAmt = ((BigDecimal) mTab.getValue("PriceEntered")).multiply((BigDecimal) mTab.getValue("QtyEntered"));
		BigDecimal finalTotal = lineNetAmt.add(value == null ? Env.ZERO : (BigDecimal) value).setScale(
				decimalPrecision, RoundingMode.HALF_UP);
		mTab.setValue("LineNetAmt", finalTotal);
		return "";

	}

	/**
	 * Copies the checkbox to the production of the tab's batch. The production is saved at once
	 * with no transaction, whether or not the current record is saved later.
	 */
	public String mustBeStockedReplication(Properties ctx, int WindowNo,
			GridTab mTab, GridField mField, Object value) {

		Integer mpb_id = (Integer) mTab.getValue("M_ProductionBatch_ID");
		if (mpb_id == null || mpb_id <= 0)
			return ""; // no aplica

		// valor del checkbox (soporta Boolean, "Y", etc.)
		Object raw = (value != null) ? value : mTab.getValue(mField
				.getColumnName());
		// Accepts a Boolean or the string "Y". Anything else, including null, means false.
		boolean mustBeStocked = Boolean.TRUE.equals(raw) || "Y".equals(raw);

		// obtener la producción asociada al batch
		int mp_id = DB
				.getSQLValue(
						null,
						"SELECT m_production_id FROM m_production WHERE m_productionbatch_id=?",
						mpb_id);

		// DB.getSQLValue gives -1 when no row matches, so a batch without a production is skipped.
		// When several exist, only the first row returned is updated.
		if (mp_id > 0) {
			MProduction mp = new MProduction(ctx, mp_id, null);
			mp.setMustBeStocked(mustBeStocked);
			mp.saveEx();
		}

		return "";
	}

	/**
	 * Only type "I" turns IsStocked on. Other types leave it as it was.
	 */
	public String productTypeChanged(Properties ctx, int WindowNo,
			GridTab mTab, GridField mField, Object value) {

		if (value == null)
			return "";

		String productType = (String) value;

		// si es producto
		if ("I".equals(productType)) {
			mTab.setValue("IsStocked", "Y");
		}

		return "";
	}

	/**
	 * Unlike mustBeStockedReplication, this updates every production of the batch, and value must
	 * be a Boolean because of the cast.
	 */
	public String MustBeStockedChanged(Properties ctx, int WindowNo,
			GridTab mTab, GridField mField, Object value) {

		if (value == null) {
			return "";
		}

		boolean mustBeStocked = (Boolean) value;
		Integer mpb_id = (Integer) mTab.getValue("M_ProductionBatch_ID");

		// Validación de campo obligatorio
		if (mpb_id == null || mpb_id <= 0) {
			return ""; // no aplica
		}

		// obtener todas las producciones asociadas al batch
		List<MProduction> productions = new ArrayList<>();
		String sql = "SELECT M_Production_ID FROM M_Production WHERE M_ProductionBatch_ID = ?";

		try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
			pstmt.setInt(1, mpb_id); // id de Lote de fabricación
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					MProduction production = new MProduction(ctx,
							rs.getInt("M_Production_ID"), null);
					productions.add(production);
				}
			}
		} catch (Exception e) {
			log.severe("ERROR: " + e.getMessage());
			return "Error al obtener producciones.";
		}
		// All productions are loaded before any save, so the result set is already closed. Only
		// rows whose flag differs are written, each saved immediately.
		for (MProduction production : productions) {
			// si la producción aún no tiene el valor del lote

			if (production.isMustBeStocked() != mustBeStocked) {
				//Definimos el valor en la columna Debe Abastecerse de la producción
				production.set_CustomColumn("MustBeStocked", mustBeStocked);
				//Guardamos la producción

				production.saveEx();

			}

		}

		return "";

	}

	/**
	 * Seeds BeginningBalance from the cash book's EndingBalance. C_CashBook_ID must be set,
	 * because it is unboxed to int.
	 */
	public String beginningCashBalance(Properties ctx, int WindowNo,
			GridTab mTab, GridField mField, Object value) {

		int cb_id = (Integer) mTab.getValue("C_CashBook_ID");
		MCashBook cb = MCashBook.get(ctx, cb_id);
		java.math.BigDecimal amt = (java.math.BigDecimal) cb
				.get_Value("EndingBalance");

		log.warning("SALDO==> " + amt);

		// A null ending balance leaves BeginningBalance untouched.
		if (cb.get_Value("EndingBalance") == null)
			return "";

		mTab.setValue("BeginningBalance", cb.get_Value("EndingBalance"));

		return "";
	}

	/**
	 * Mirrors the changed value into M_AttributeSetInstance_ID, null included.
	 */
	public String setAttributeInstance(Properties ctx, int WindowNo,
			GridTab mTab, GridField mField, Object value) {
		mTab.setValue("M_AttributeSetInstance_ID", value);
		return "";

	}

	/**
	 * Copies the invoice date into DateAcct, for purchase documents that are not completed or
	 * closed.
	 */
	public String setDateAcct(Properties ctx, int WindowNo, GridTab mTab,
			GridField mField, Object value) {
		if (value == null)
			return "";

		// Solo aplica a documentos de compra
		Object trxType = mTab.getValue("IsSOTrx");
		// IsSOTrx may arrive as a Boolean or as "Y"/"N". Any other type, or null, is treated as a
		// purchase.
		boolean isSOTrx = false;
		if (trxType instanceof Boolean) {
			isSOTrx = (Boolean) trxType;
		} else if (trxType instanceof String) {
			isSOTrx = "Y".equals(trxType);
		}
		if (isSOTrx) {
			return "";
		}

		// 1. Obtener estado del documento
		String docStatus = (String) mTab.getValue("DocStatus");

		// 2. No modificar si el documento está Completado o Cerrado
		if ("CO".equals(docStatus) || "CL".equals(docStatus)) {
			return "";
		}

		Timestamp dateInvoiced = (Timestamp) value;

		// 3. Evitar sobreescritura si ya está igual
		Timestamp currentDateAcct = (Timestamp) mTab.getValue("DateAcct");
		// Skipping an equal value avoids a setValue and the callouts it would trigger on DateAcct.
		if (currentDateAcct != null && currentDateAcct.equals(dateInvoiced)) {
			return "";
		}

		// 4. Copiar la fecha de factura a la fecha contable
		mTab.setValue("DateAcct", dateInvoiced);

		return "";
	}

	/**
	 * Without a referenced payment, Amt is set to 0. A payment with no open amount returns a
	 * message and leaves Amt as it was.
	 */
	public String setAmtFromPaymentOpenAmt(Properties ctx, int WindowNo,
			GridTab mTab, GridField mField, Object value) {

		if (mTab.getValue("Ref_Payment_ID") == null) {
			mTab.setValue("Amt", 0);
			return "";
		}

		MPayment pay = new MPayment(ctx,
				(Integer) mTab.getValue("Ref_Payment_ID"), null);

		java.math.BigDecimal openAmt = (java.math.BigDecimal) pay
				.get_Value("OpenAmt");

		if (openAmt.compareTo(Env.ZERO) <= 0) {
			return "Pago no tiene saldo pendiente.";
		}

		mTab.setValue("Amt", openAmt);

		return "";
	}

	/**
	 * For a saved record, rewrites DateAcct and C_Period_ID on all its Fact_Acct lines. Each line
	 * is saved at once, regardless of whether the document itself is saved.
	 */
	public String onChange(Properties ctx, int WindowNo, GridTab mTab,
			GridField mField, Object value) {
		// 1. Obtener el valor del campo que disparó el evento.
		if (value == null) {
			return "";
		}
		Timestamp newDateAcct = (Timestamp) value;

		// 2. Obtener el ID del documento actual (Factura, Asiento, etc.)
		int tableID = mTab.getAD_Table_ID(); // ID de la tabla (ej: C_Invoice)
		int recordID = mTab.getRecord_ID(); // ID del documento (ej: 1000000)

		// Si el registro es nuevo, aún no tiene ID ni asientos.
		if (recordID == 0) {
			return "";
		}

		// 3. Calcular el nuevo período contable
		int periodID = MPeriod.getC_Period_ID(ctx, newDateAcct,
				Env.getContextAsInt(ctx, WindowNo, "AD_Org_ID"));
		// The period is looked up for the organization in the window context. Without a period, no
		// fact line is touched.
		if (periodID <= 0) {
			return "No se encontró un período contable para la nueva fecha.";
		}

		// 4. Buscar y actualizar las líneas en Fact_Acct
		List<MFactAcct> facts = new Query(ctx, "Fact_Acct",
				"AD_Table_ID=? AND Record_ID=?", null).setParameters(tableID,
				recordID).list();

		for (MFactAcct fact : facts) {
			fact.setDateAcct(newDateAcct);
			fact.setC_Period_ID(periodID);
			fact.saveEx();
		}

		// 5. Actualizar el campo C_Period_ID del documento (Cabecera)
		if (mTab.getField("C_Period_ID") != null) {
			mTab.setValue("C_Period_ID", periodID);
		}

		return "";
	}

	/**
	 * Copies value into DateAcct unless another callout is running, value is not a Timestamp, or
	 * TenderType is "K".
	 */
	@Override
	public String dateAcct(Properties ctx, int WindowNo, GridTab mTab,
			GridField mField, Object value) {
		if (isCalloutActive() || value == null || !(value instanceof Timestamp)){
			return "";
		} else {
			Object tender = mTab.getValue("TenderType");
			if ("K".equals(tender)){
				return "";
			} else {
				mTab.setValue("DateAcct", value);
			}
		}
		return "";
	}

	/**
	 * Para pagos con tarjeta (crédito o débito), asigna la cuenta bancaria cuyo
	 * número de cuenta contiene el nombre del medio de pago seleccionado.
	 */
	public String PaymentBankAccount(Properties ctx, int WindowNo,
			GridTab mTab, GridField mField, Object value) {
		if (value == null)
			return "";
		String tenderType = (String) mTab.getValue("TenderType");
		
		if (tenderType != null) {
			tenderType = tenderType.toUpperCase();
		}
		
		boolean isCard = "C".equals(tenderType) || "D".equals(tenderType);
		String medioPago = (String) mTab.getValue("AJ_TenderTypeRef");
		
		// TR, GT and MP are replaced by search text. Any other value is searched as entered.
		if ("TR".equalsIgnoreCase(medioPago)) {
			medioPago = "Transbank";
		} else if ("GT".equalsIgnoreCase(medioPago)) {
			medioPago = "Getnet";
		} else if ("MP".equalsIgnoreCase(medioPago)) {
			medioPago = "Pago";
		}
		
		if (isCard && medioPago != null && !medioPago.isEmpty()) {
			// Matches the text anywhere in the upper-cased account number, within the login
			// client. IsDefault DESC puts 'Y' first, so a default account wins among matches. '%'
			// or '_' in the text act as LIKE wildcards, and no match leaves the bank account
			// unchanged.
			MBankAccount ba = new Query(ctx, "C_BankAccount", "UPPER(AccountNo) LIKE ?", null)
					.setParameters("%" + medioPago.toUpperCase() + "%")
					.setClient_ID()
					.setOrderBy("IsDefault DESC")
					.first();
			if (ba != null) {
				mTab.setValue("C_BankAccount_ID", ba.get_ID());
			}
		}
		
		return null;
	}
	
	/**
	 * Callout: Al seleccionar AJC_ScheduleSlots_ID, agregar el Name del slot
	 * seleccionado a la Description
	 */
	public String setScheduleSlotName(Properties ctx, int WindowNo, GridTab mTab, 
			GridField mField, Object value) {
		
		if (value == null) {
			return "";
		}
		
		// 1. Obtener el ID del horario seleccionado
		int scheduleSlotID = ((Integer) value).intValue();
		
		// 2. Buscar el nombre del horario seleccionado en la base de datos
		String sql = "SELECT Name FROM AJC_ScheduleSlots WHERE AJC_ScheduleSlots_ID = ?";
		String name = DB.getSQLValueString(null, sql, scheduleSlotID);
		
		if (name != null && !name.isEmpty()) {
			// 3. Obtener la descripción actual del Pedido (Description)
			Object currentDescObj = mTab.getValue("Description");
			String currentDescription = (currentDescObj != null) ? (String)currentDescObj : "";
			String newDescription = currentDescription.trim();
			
			// 4. Concatenar el nombre a la descripción
			if (!newDescription.isEmpty()) {
				newDescription += " - ";
			}
			// The name is appended each time and an earlier one is kept: "Notes" becomes "Notes -
			// Slot A", then "Notes - Slot A - Slot B".
			newDescription += name;
			
			// 5. Actualizar el campo Description del Pedido
			mTab.setValue("Description", newDescription);
		}
		
		return "";
	}
	
	/**
	 * Callout: Al cambiar la vía de entrega a "Horario" (H),
	 * establecer AJC_ScheduleSlots_ID desde C_BPartner
	 */
	public String onDeliveryViaChange(Properties ctx, int WindowNo, GridTab mTab, 
			GridField mField, Object value) {
		
		if (value == null) {
			return "";
		}
		
		String newDeliveryVia = value.toString();
		
		// 1. Verificar si la transacción es de Venta (C_Order es una venta)
		boolean isSOTrx = "Y".equals(Env.getContext(ctx, WindowNo, "IsSOTrx"));
		// IsSOTrx is read from the window context, not from the tab.
		if (!isSOTrx) {
			return ""; // No hacer nada si no es venta
		}
		
		// 2. Obtener el Tercero actual del Pedido
		Integer C_BPartner_ID = (Integer) mTab.getValue("C_BPartner_ID");
		if (C_BPartner_ID == null || C_BPartner_ID <= 0) {
			return ""; // No hay tercero seleccionado
		}
		
		// 3. Solo necesitamos buscar el horario si se seleccionó "Horario"
		if ("H".equals(newDeliveryVia)) {
			
			// Obtener el ID del Horario desde el C_BPartner
			String sql = "SELECT AJC_ScheduleSlots_ID FROM C_BPartner WHERE C_BPartner_ID = ?";
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			try {
				pstmt = DB.prepareStatement(sql, null);
				pstmt.setInt(1, C_BPartner_ID);
				rs = pstmt.executeQuery();
				
				if (rs.next()) {
					int scheduleSlotID = rs.getInt("AJC_ScheduleSlots_ID");
					// getInt returns 0 for SQL NULL, so wasNull distinguishes a missing schedule.
					// A partner row that is not found leaves the field unchanged.
					if (!rs.wasNull()) {
						// Asignar el ID del horario al campo AJC_ScheduleSlots_ID del C_Order
						mTab.setValue("AJC_ScheduleSlots_ID", scheduleSlotID);
					} else {
						// Si el BPartner no tiene horario asignado, limpiamos el campo
						mTab.setValue("AJC_ScheduleSlots_ID", null);
					}
				}
			} catch (Exception e) {
				return e.getMessage();
			} finally {
				DB.close(rs, pstmt);
			}
		} else {
			// Si se selecciona cualquier otro valor, limpiamos el campo de Horario.
			mTab.setValue("AJC_ScheduleSlots_ID", null);
		}
		
		return "";
	}
	
	/**
	 * Callout: Al marcar el check, llenar Dateprocessed con fecha actual
	 */
	public String onReadyForApprovalChange(Properties ctx, int WindowNo, 
			GridTab mTab, GridField mField, Object value) {
		
		if (value == null) {
			return "";
		}
		
		// 1. Verificar si el checkbox fue marcado (Y)
		boolean isChecked = false;
		if (value instanceof Boolean) {
			isChecked = ((Boolean) value).booleanValue();
		} else {
			isChecked = "Y".equals(value.toString());
		}
		
		if (!isChecked) {
			return "";
		}
		
		// 2. Solo ejecutar si estamos en un Pedido existente (C_Order_ID)
		Integer C_Order_ID = (Integer) mTab.getValue("C_Order_ID");
		if (C_Order_ID == null || C_Order_ID <= 0) {
			return "";
		}
		
		// 3. Obtener el valor actual de Dateprocessed
		Timestamp existingDate = (Timestamp) mTab.getValue("Dateprocessed");
		
		// The date is set once. Unchecking or checking again never clears or moves it.
		if (existingDate != null) {
			// Si YA tiene fecha, NO sobreescribir
			return "";
		}
		
		// 4. Si NO tiene fecha y se marcó el check, establecer fecha actual
		Timestamp now = new Timestamp(System.currentTimeMillis());
		mTab.setValue("Dateprocessed", now);
		
		return "";
	}
	
	 /**
     * Callout: Calcula automaticamente el Peso (Weight) y el Volumen (Volume) 
     * de la linea, multiplicando los valores del producto 
     * (M_Product.Weight y M_Product.Volume) por la Cantidad (QtyEntered).
     *
     * Se precisaron 4 decimales para mayor exactitud.
     */
    public String lineWeightVolume(Properties ctx, int WindowNo, GridTab mTab,
    		GridField mField, Object value) {
    	
    	// Evitar ejecución anidada de callouts
    	if (isCalloutActive()) {
    		return "";
    	}
    	
    	final int SCALE = 4; // Definimos la precisión de 4 decimales
    	
    	// 1. Obtener el Producto
    	Integer M_Product_ID = (Integer) mTab.getValue("M_Product_ID");
    	// No product clears both fields to null, whereas a zero or negative quantity sets them to
    	// 0.0000.
    	if (M_Product_ID == null || M_Product_ID <= 0) {
    		// Si no hay producto, se limpian los campos.
    		mTab.setValue("Weight", null);
    		mTab.setValue("Volume", null);
    		return "";
    	}
    	
    	// 2. Obtener la Cantidad (QtyEntered)
    	BigDecimal qtyEntered = (BigDecimal) mTab.getValue("QtyEntered");
    	if (qtyEntered == null) {
    		qtyEntered = Env.ZERO; // Cantidad cero si está vacía
    	}
    	
    	// Si la cantidad es cero o negativa, se establece peso y volumen en cero y salimos
    	if (qtyEntered.signum() <= 0) {
    		mTab.setValue("Weight", Env.ZERO.setScale(SCALE, RoundingMode.HALF_UP));
    		mTab.setValue("Volume", Env.ZERO.setScale(SCALE, RoundingMode.HALF_UP));
    		return "";
    	}
    	
    	// 3. Obtener el Producto y sus valores unitarios (M_Product)
    	MProduct product = MProduct.get(ctx, M_Product_ID);
    	
    	// Obtenemos el peso y volumen unitario (M_Product.Weight / M_Product.Volume)
    	BigDecimal unitWeight = (product.getWeight() != null) ? product.getWeight() : Env.ZERO;
    	BigDecimal unitVolume = (product.getVolume() != null) ? product.getVolume() : Env.ZERO;
    	
    	// 4. Calcular el peso y volumen total de la línea
    	// Se usa SCALE = 4 para el cálculo y el redondeo
    	BigDecimal lineWeight = unitWeight.multiply(qtyEntered).setScale(SCALE, RoundingMode.HALF_UP);
    	// Example: unit weight 0.25 and QtyEntered 3 give 0.75, stored as 0.7500.
    	BigDecimal lineVolume = unitVolume.multiply(qtyEntered).setScale(SCALE, RoundingMode.HALF_UP);
    	
    	// 5. Setear los resultados en el Registro Actual (sin guardar)
    	mTab.setValue("Weight", lineWeight);
    	mTab.setValue("Volume", lineVolume);
    	
    	return "";
    }
    
    // ========================================================================
    // Callout: Al cambiar el DISEÑO, agregar/quitar su valor en la descripción.
    // Si el usuario borra el diseño (value == null),
    // se limpia la etiqueta y se restaura la descripción base (sin diseño).
    // ========================================================================
    public String setDesignInDescription(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {
        // 0) Si el usuario deja el campo en blanco => quitar etiqueta y volver a descripción base
        if (value == null) {
            String currentDesc = (String) mTab.getValue("Description");
            if (currentDesc != null) {
                String cleaned = removeDesignTag(currentDesc);
                // Description is rewritten only when a tag was actually removed.
                if (!cleaned.equals(currentDesc)) {
                        mTab.setValue("Description", cleaned.trim());
                }
            }
            return "";
        }

        // 1) Si no es Integer, no hay diseño válido
        if (!(value instanceof Integer)) return "";
        int ajcDesignsId = (Integer) value;
        if (ajcDesignsId <= 0) return "";

        // 2) Resolver el "Name" del lookup
        String designName = null;
        // Lookup failures are ignored. Without a display name, Description is kept.
        try {
            designName = (mField != null && mField.getLookup() != null)
                    ? mField.getLookup().getDisplay(value)
                    : null;
        } catch (Exception ignored) {}

        if (designName == null || designName.trim().isEmpty()) {
            return "";
        }
        designName = designName.trim();

        // 3) Leer descripción actual
        String currentDesc = (String) mTab.getValue("Description");
        if (currentDesc == null) currentDesc = "";

        // 4) Si ya tiene la misma etiqueta, no tocar
        String existingDesign = extractDesignTagValue(currentDesc);
        // Compared, ignoring case, with the first tag found. Re-selecting the same design leaves
        // the text alone.
        if (designName.equalsIgnoreCase(existingDesign)) {
            return "";
        }

        // 5) Construir nueva descripción
        String base = removeDesignTag(currentDesc).trim();
        String newDesc;
        if (base.isEmpty()) {
            newDesc = "Diseño: " + designName;
        } else {
            newDesc = base + " | Diseño: " + designName;
        }

        // 6) Setear en la pestaña
        mTab.setValue("Description", newDesc);
        return "";
    }

    /**
     * Quita cualquier "Diseño: X" de description, por ejemplo:
     *  - "... | Diseño: Guaraná | ..."
     *  - "Diseño: Guaraná | ..."
     *  - "..."  (si no hay diseño)
     */
    private String removeDesignTag(String text) {
        // Examples: "Pedido | Diseño: Azul" becomes "Pedido" through the first pattern, and
        // "Diseño: Azul | Pedido" becomes "Pedido" through the second. A tag value runs up to the
        // next '|', and matching ignores case. The leading pattern runs second, so it only sees a
        // tag with no '|' before it.
        if (text == null || text.isEmpty()) return "";
        // Quitar " | Diseño: X" donde X va hasta el siguiente '|' o fin de string.
        String withoutMiddle = text.replaceAll("(?i)\\s*\\|\\s*Diseño:\\s*[^|]+", "");
        // Si la etiqueta quedó al inicio: "Diseño: X | resto" -> "resto"
        String withoutLeading = withoutMiddle.replaceAll("(?i)^\\s*Diseño:\\s*[^|]+\\s*\\|?\\s*", "");
        // Limpiar dobles separadores residuales
        return withoutLeading.replaceAll("\\s*\\|\\s*(\\|\\s*)+", " | ").trim();
    }

    /**
     * Extrae el valor después de "Diseño:" hasta el siguiente '|' o fin de string.
     * Si no hay, devuelve null.
     */
    private String extractDesignTagValue(String text) {
        if (text == null) return null;
        Matcher m = Pattern.compile("(?i)Diseño:\\s*([^|]+)").matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }
    
    // ========================================================================
    // Callout: Al cambiar el ATRIBUTO (ASI), agregar/actualizar su valor en la descripción.
    // Usa el separador " | " entre la etiqueta ASI y el resto de la descripción.
    // ========================================================================
    public String setASIInDescription(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {
        // 1. Validar que el valor del ASI sea válido
        if (value == null || ((Integer)value).intValue() <= 0) {
            return "";
        }

        int M_AttributeSetInstance_ID = ((Integer) value).intValue();

        // 2. Obtener la instancia ASI
        MAttributeSetInstance masi = new MAttributeSetInstance(ctx, M_AttributeSetInstance_ID, null);

        // 3. Query SQL para obtener los nombres y valores de los atributos
        String sql = "SELECT ma.name || ':' || mai.value FROM m_attributeinstance mai " +
                     "JOIN m_attribute ma ON ma.m_attribute_id=mai.m_attribute_id " +
                     "JOIN m_attributeuse mau ON (mau.m_attribute_id=ma.m_attribute_id AND mau.m_attributeset_id=?) " +
                     "WHERE m_attributesetinstance_id=? AND mai.value IS NOT NULL ORDER BY mau.seqno";

        StringBuilder asiDesc = new StringBuilder();

        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, masi.getM_AttributeSet_ID());
            ps.setInt(2, masi.getM_AttributeSetInstance_ID());

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (asiDesc.length() > 0) {
                        asiDesc.append(" | "); // separador interno
                    }
                    asiDesc.append(rs.getString(1)); // nombre:valor
                }
            }
        } catch (Exception e) {
            // A query failure returns without touching Description.
            return "";
        }

        // 4. Añadir número de serie o lote
        if (masi.getSerNo() != null && !masi.getSerNo().trim().isEmpty()) {
            if (asiDesc.length() > 0) {
                asiDesc.insert(0, " | "); // prepend con separador consistente
            }
            asiDesc.insert(0, "N°Serie:" + masi.getSerNo());
        }

        if (masi.getLot() != null && !masi.getLot().trim().isEmpty()) {
            if (asiDesc.length() > 0) {
                asiDesc.insert(0, " | "); // prepend con separador consistente
            }
            // Lot is inserted in front after the serial number, so the block reads lot, serial,
            // then attributes, e.g. "ASI:[Lote:L1 | N°Serie:S9 | Color:Rojo]". With nothing found
            // it is "ASI:[]".
            asiDesc.insert(0, "Lote:" + masi.getLot());
        }

        // 5. Texto final del bloque ASI
        String newAsiBlock = "ASI:[" + asiDesc.toString() + "]";

        // 6. Obtener la descripción actual
        String currentDesc = (String) mTab.getValue("Description");
        if (currentDesc == null) currentDesc = "";

        // 7. Limpiar cualquier ASI previo
        String cleaned = currentDesc.trim();
        // Every earlier block is removed, each up to its first ']'. (?s) lets a block span lines,
        // and a space replaces it so the surrounding text stays apart.
        cleaned = cleaned.replaceAll("(?s)\\s*ASI:\\[.*?\\]\\s*", " ").trim();

        String finalDesc;
        if (cleaned.isEmpty()) {
            finalDesc = newAsiBlock;
        } else {
            // A description already ending in '|' gets only a space before the block.
            if (cleaned.endsWith("|")) {
                finalDesc = cleaned + " " + newAsiBlock; // ya viene separado
            } else {
                finalDesc = cleaned + " | " + newAsiBlock; // separador consistente
            }
        }

        // 8. Finalmente, asignar el valor al campo Description
        mTab.setValue("Description", finalDesc);

        return "";
    }
    
    public String InvoiceLineApplyPercent(Properties ctx, int WindowNo, GridTab mTab,
            GridField mField, Object value) {
		// Si viene vacío, no hacemos nada
		if (value == null)
			return null;
		
		// Evitar bucle infinito:
		// Si ya estamos en modo "apply percent" (porque venimos de esta misma evaluación),
		// salimos SIN volver a asignar Qty.
		if ("Y".equals(Env.getContext(ctx, WindowNo, "Percent")))
			return null;
		
		// 1) Validar número
		java.math.BigDecimal pct;
		// A value that is not a BigDecimal fails the cast and returns a message without changing
		// quantities.
		try {
		pct = (java.math.BigDecimal) value;
		} catch (Exception ex) {
		return "Valor inválido en 'Aplicar % cantidad'.";
		}
		
		if (pct.compareTo(java.math.BigDecimal.ZERO) < 0)
		return "El porcentaje no puede ser negativo.";
		
		// 2) Necesitamos producto y factura
		Integer M_Product_ID = (Integer) mTab.getValue("M_Product_ID");
		if (M_Product_ID == null || M_Product_ID <= 0)
		return null;
		
		// Evitar que lo apliquen si el comprobante ya está procesado
		Boolean processed = (Boolean) mTab.getValue("Processed");
		// Only an explicit true in Processed stops the recalculation.
		if (processed != null && processed)
		return "La factura ya está procesada; no se puede recalcular la cantidad.";
		
		Integer C_Invoice_ID = (Integer) mTab.getValue("C_Invoice_ID");
		MInvoice invoice = null;
		if (C_Invoice_ID != null && C_Invoice_ID > 0)
		invoice = new MInvoice(ctx, C_Invoice_ID, null);
		
		// 3) Base = SUMA cantidad planificada desde el Proyecto (si existe)
		BigDecimal baseQty = null;
		
		int projectId = 0;
		if (invoice != null)
		projectId = invoice.getC_Project_ID();
		
		if (projectId > 0) {
		// COALESCE makes the sum 0 when the project has no lines for this product. Zero or a
		// negative total falls back to QtyEntered.
		BigDecimal plannedQty = DB.getSQLValueBDEx(null,
		"SELECT COALESCE(SUM(PlannedQty), 0) FROM C_ProjectLine WHERE C_Project_ID=? AND M_Product_ID=?",
		projectId, M_Product_ID);
		
		if (plannedQty != null && plannedQty.compareTo(java.math.BigDecimal.ZERO) > 0)
		baseQty = plannedQty;
		}
		
		// 4) Si no hay proyecto (o no trae planificado), usar QtyEntered actual como base
		if (baseQty == null) {
		// Without planned project quantity the base is the current QtyEntered, so applying 50%
		// twice leaves 25% of the original.
		BigDecimal q = (BigDecimal) mTab.getValue("QtyEntered");
		baseQty = (q != null) ? q : java.math.BigDecimal.ZERO;
		}
		
		// 5) Calcular cantidad final
		BigDecimal newQty = baseQty
		.multiply(pct)
		.divide(Env.ONEHUNDRED);
		
		// Evitar bucle infinito:
		// Marcamos que estamos aplicando el porcentaje y SOLO así seteamos Qty.
		Env.setContext(ctx, WindowNo, "Percent", "Y");
		// Percent is Y while these fields change, so any re-entry into this method returns at the
		// flag check. finally puts N back even if setValue throws, so later edits are not blocked.
		// Example: base 40 at 25% gives 40 × 25 / 100 = 10. Dividing by 100 always terminates, so
		// the unscaled divide cannot fail.
		try {
		// 6) Rellenar campos de cantidad
		mTab.setValue("QtyEntered", newQty);
		mTab.setValue("QtyInvoiced", newQty);
		} finally {
		Env.setContext(ctx, WindowNo, "Percent", "N");
		}
		
		return null;
	}
	
	
	    public String recalcCommissionFromPct(Properties ctx, int WindowNo, GridTab mTab,
            GridField mField, Object value) {

			// Si aún no hay % escrito, no hacemos nada
			if (value == null) {
			return "";
			}
			
			// Convertir value a BigDecimal
			BigDecimal pct;
			try {
			pct = (BigDecimal) value;
			} catch (Exception e) {
			// Si viene algo raro, no rompemos el callout
			return "";
			}
			
			// Normalizar % a 2 decimales
			pct = pct.setScale(2, java.math.RoundingMode.HALF_UP);
			
			// Obtener LineNetAmt actual de la fila
			Object lineNetObj = mTab.getValue("LineNetAmt");
			// Without LineNetAmt the commission field is left as it was.
			if (lineNetObj == null) {
			return "";
			}
			
			BigDecimal lineNet = (BigDecimal) lineNetObj;
			
			// Calcular comision = LineNetAmt * porcentaje / 100
			BigDecimal amt = Env.ZERO;
			// The percent was rounded half-up to two decimals: 12.345 becomes 12.35, and a
			// LineNetAmt of 200 gives 200 × 12.35 / 100 = 24.70. A zero amount or percent writes 0
			// without dividing.
			if (lineNet.signum() != 0 && pct.signum() != 0) {
			amt = lineNet
			.multiply(pct)
			.divide(Env.ONEHUNDRED, 2, java.math.RoundingMode.HALF_UP);
			}
			
			// Setear en el campo destino
			mTab.setValue("comision", amt);
			
			return "";
	}
    
    // =========================================================================
/* Callout: validateMovementQty
 *
 * Objetivo:
 * - NO tocar líneas generadas por BOM (IsEndProduct='Y').
 * - Para líneas de consumo (IsEndProduct='N'), validar que la cantidad ingresada
 *   no exceda el esperado según LDM (PP_Product_BOMLine.QtyBOM * qty producida del producto final),
 *   más una tolerancia configurada en AD_SysConfig.
 *
 * Requisitos UI:
 * - Campo "IsEndProduct" (flag) en el tab Padrón de insumos/producción.
 * - Campo cantidad editable: DEBE llamar este callout en onChange.
 *
 * Regla:
 * expected = QtyBOM_line * produced_qty
 * limit = expected * (1 + tol)
 * si |qty_nueva| > |limit| => error (no seguir)
 */
public String validateMovementQty(Properties ctx, int WindowNo, GridTab mTab, GridField mField, Object value) {

	if (value == null) {
		return "";
	}

	// 1) Si es producto final (IsEndProduct='Y') => NO APLICAR (NO tocar)
	Object endObj = mTab.getValue("IsEndProduct");
	boolean isEndProduct = false;
	if (endObj instanceof Boolean) isEndProduct = ((Boolean) endObj).booleanValue();
	else if (endObj instanceof String) isEndProduct = "Y".equalsIgnoreCase((String) endObj);

	if (isEndProduct) {
		return "";
	}

	// 2) Nueva cantidad
	BigDecimal newQty = (BigDecimal) value;

	// 3) Old value: si no cambió el numérico, no hacemos nada
	Object oldObj = mField.getOldValue();
	// When the old value is not a BigDecimal the check always runs. It is skipped only when the
	// number is really unchanged: 5 to 5.00 counts as unchanged, because compareTo ignores scale.
	BigDecimal oldQty = (oldObj instanceof BigDecimal) ? (BigDecimal) oldObj : null;
	if (oldQty != null && newQty.compareTo(oldQty) == 0) {
		return "";
	}

	// 4) Producto de la línea (insumo)
	Integer lineProductId = (Integer) mTab.getValue("M_Product_ID");
	if (lineProductId == null || lineProductId <= 0) {
		return "";
	}

	/* ===========================
	 * 5) Leer tolerancia % desde AD_SysConfig
	 * =========================== */
	int adClientId = Env.getAD_Client_ID(ctx);

	// The tolerance is read per client with an empty default. An empty, unparseable, zero or
	// negative value turns this check off instead of blocking.
	String cfg = MSysConfig.getValue(SYSCONFIG_TOL_PCT, "", adClientId);
	if (cfg == null || cfg.trim().isEmpty()) {
		// sin config => no bloquear
		return "";
	}

	BigDecimal tolPct = null;
	try {
		tolPct = new BigDecimal(cfg.trim());
	} catch (Exception ex) {
		// config inválida => no bloquear
		return "";
	}

	if (tolPct.signum() <= 0) {
		return "";
	}

	/* ===========================
	 * 6) Obtener producto final esperado y qty producida desde M_ProductionLine (IsEndProduct='Y')
	 * =========================== */
	Integer productionId = (Integer) mTab.getValue("M_Production_ID");
	if (productionId == null || productionId <= 0) {
		return "";
	}

	ProducedInfo produced = getProducedInfoFromLines(productionId, null);
	if (produced == null || produced.producedProductId <= 0) {
		return "";
	}

	BigDecimal productionQty = produced.productionQty;
	// A missing or zero produced quantity counts as 1, so the limit is then based on QtyBOM for
	// one unit of the end product.
	if (productionQty == null || productionQty.signum() == 0) {
		productionQty = BigDecimal.ONE;
	}
	// Only magnitudes are compared throughout, so the sign of MovementQty on the lines does not
	// matter.
	productionQty = productionQty.abs();

	/* ===========================
	 * 7) Obtener QtyBOM desde LDM (PP_Product_BOM / PP_Product_BOMLine) según M_Product_ID = producto final
	 * =========================== */
	BomExpected expected = getExpectedQtyFromBOM(produced.producedProductId, lineProductId, productionQty, null);
	if (expected == null || expected.expectedQty == null) {
		// No hay LDM -> no puedo validar -> no bloqueo
		return "";
	}

	/* ===========================
	 * 8) Comparar
	 * =========================== */
	BigDecimal factor = BigDecimal.ONE.add(tolPct.divide(Env.ONEHUNDRED, 6, RoundingMode.HALF_UP));
	BigDecimal limit = expected.expectedQty.abs().multiply(factor);

	BigDecimal qtyToCompare = newQty.abs();

	if (qtyToCompare.compareTo(limit) > 0) {
		return "La cantidad que quiere modificar es superior al "
		+ tolPct.stripTrailingZeros().toPlainString()
		+ "% definido en su receta (LDM), por favor revise que la cantidad a consumir sea la correcta.";
	}

	return "";
}


/* =========================
 * Helpers
 * ========================= */

private static class ProducedInfo {
	/**
	 * End product and its absolute produced quantity for one production.
	 */
	int producedProductId;
	BigDecimal productionQty;
}

/**
 * Expected consumption: QtyBOM × produced quantity.
 */
private static class BomExpected {
	BigDecimal expectedQty;
}

/*
 * 1) Leer desde M_ProductionLine:
 *    - producto final esperado => pl.M_Product_ID donde pl.IsEndProduct='Y'
 *    - qty producida => ABS(SUM(pl.MovementQty))
 */
private ProducedInfo getProducedInfoFromLines(int mProductionId, String trxName) {

	// Only end-product lines are summed, per product. If a production has several end products,
	// the one with the largest absolute quantity is used, because only the first row is read.
	String sql =
		"SELECT pl.M_Product_ID, ABS(SUM(pl.MovementQty)) AS QtyProduced " +
		"FROM M_ProductionLine pl " +
		"WHERE pl.M_Production_ID=? " +
		"  AND pl.IsEndProduct='Y' " +
		"GROUP BY pl.M_Product_ID " +
		"ORDER BY ABS(SUM(pl.MovementQty)) DESC";

	PreparedStatement pstmt = null;
	ResultSet rs = null;

	try {
		pstmt = DB.prepareStatement(sql, trxName);
		pstmt.setInt(1, mProductionId);

		rs = pstmt.executeQuery();
		if (rs.next()) {
			ProducedInfo out = new ProducedInfo();
			out.producedProductId = rs.getInt("M_Product_ID");
			out.productionQty = rs.getBigDecimal("QtyProduced");
			return out;
		}
		return null;

	} catch (Exception e) {
		// Any SQL failure yields null, which the caller treats as nothing to validate.
		return null;
	} finally {
		DB.close(rs, pstmt);
	}
}

/*
 * 2) Leer QtyBOM desde LDM usando como producto final:
 * - expected = QtyBOM * productionQty
 *
 * Busca el BOM del producto final (M_Product_ID = finalProductId).
 * Si hubiera varios BOM activos, toma el más reciente por Updated.
 */
private BomExpected getExpectedQtyFromBOM(int producedProductId, int componentProductId, BigDecimal productionQty, String trxName) {

	// Only active BOMs and lines count. When several match, the line of the most recently updated
	// BOM comes first and is the one used.
	final String sql =
		"SELECT bl.QtyBOM " +
		"FROM PP_Product_BOM b " +
		"JOIN PP_Product_BOMLine bl ON bl.PP_Product_BOM_ID = b.PP_Product_BOM_ID " +
		"WHERE b.IsActive='Y' AND bl.IsActive='Y' " +
		"  AND b.M_Product_ID=? " +
		"AND bl.M_Product_ID=? " +
		"ORDER BY b.Updated DESC";

	PreparedStatement pstmt = null;
	ResultSet rs = null;

	try {
		pstmt = DB.prepareStatement(sql, trxName);
		pstmt.setInt(1, producedProductId);
		pstmt.setInt(2, componentProductId);

		rs = pstmt.executeQuery();
		if (!rs.next()) {
			return null;
		}

		BigDecimal qtyBomLine = rs.getBigDecimal(1);
		// A zero QtyBOM is treated like a missing BOM line, so the caller does not block.
		if (qtyBomLine == null || qtyBomLine.signum() == 0) {
			return null;
		}

		// Example: QtyBOM 0.5 for 4 produced units gives an expected quantity of 2.0. No rounding
		// is applied here.
		BigDecimal expectedQty = qtyBomLine.multiply(productionQty);
		BomExpected out = new BomExpected();
		out.expectedQty = expectedQty;
		return out;

	} catch (Exception e) {
		return null;
	} finally {
		DB.close(rs, pstmt);
	}
}


    /**
     * Does nothing unless the client's INVLINE_SET_COST_FROM_PRODUCT is true. Copies the product's
     * CurrentCostPrice column to the line, using 0 when it is empty.
     */
    public String CalloutInventoryLineCost(Properties ctx, int WindowNo, GridTab mTab,
            GridField mField, Object value) {

	// Activar/desactivar por config (SysConfig 'Y'/'N')
		boolean enabled = MSysConfig.getBooleanValue("INVLINE_SET_COST_FROM_PRODUCT", false, Env.getAD_Client_ID(ctx));
		if (!enabled)
			return "";
		
		// Evitar loops de callout
		if (isCalloutActive())
		return "";
		
		int M_Product_ID = (value == null) ? 0 : ((Integer) value).intValue();
		if (M_Product_ID <= 0)
		return "";
		
		// Leer costo desde M_Product (campo custom)
		MProduct p = new MProduct(ctx, M_Product_ID, null);
		
		BigDecimal cost = (BigDecimal) p.get_Value("CurrentCostPrice");
		if (cost == null)
		cost = Env.ZERO;
		
		// Setear en la línea
		mTab.setValue("CurrentCostPrice", cost);
		
		return "";
	}

/**
 * Fills C_Project_ID from the chosen user's C_Project_ID, only when the tab has none yet.
 */
public String projectFromSalesRep(Properties ctx, int WindowNo, GridTab mTab,
        GridField mField, Object value) {

		if (value == null)
		return null;
		
		Integer salesRepID = (Integer) value;
		if (salesRepID == null || salesRepID <= 0)
		return null;
		
		// Si ya tiene proyecto, no sobrescribir
		Object currentProject = mTab.getValue("C_Project_ID");
		if (currentProject != null && (Integer) currentProject > 0)
		return null;
		
		// Obtener proyecto del usuario
		int projectID = getProjectFromUser(ctx, salesRepID);
		
		if (projectID > 0) {
		mTab.setValue("C_Project_ID", projectID);
		}
		
		return null;
		}
		
		/**
		* Obtener el ID del proyecto desde el usuario
		*/
		private int getProjectFromUser(Properties ctx, int AD_User_ID) {
		String sql = "SELECT C_Project_ID FROM AD_User WHERE AD_User_ID=?";
		// Stays 0 when the user has no row, the column is null (getInt gives 0) or the query
		// fails, so the caller sets nothing.
		int projectID = 0;
		
		try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
		pstmt.setInt(1, AD_User_ID);
		ResultSet rs = pstmt.executeQuery();
		
		if (rs.next()) {
		projectID = rs.getInt(1);
		}
		rs.close();
		} catch (Exception e) {
		log.severe("Error obteniendo proyecto desde usuario: " + e.getMessage());
		}
		
		return projectID;
	}
}
