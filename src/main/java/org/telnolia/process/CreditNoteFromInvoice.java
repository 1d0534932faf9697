package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MCurrency;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.MTax;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

/**
 * Builds a credit note from a completed invoice. A reference code of "2" produces a single
 * one-unit charge line; any other code copies all lines or the selected lines with their own
 * quantity and price.
 */
public class CreditNoteFromInvoice {
    private static final CLogger log = CLogger.getCLogger(CreditNoteFromInvoice.class);

    /**
     * Crea una NOTA DE CREDITO relacionada a la factura origen, permitiendo
     * líneas completas o seleccionadas con una cantidad específica.
     *
     * @param ctx             contexto
     * @param inv             factura origen (Invoice)
     * @param refCod          código de referencia (CodRef)
     * @param reasonRef       razón de referencia (ReasonRef)
     * @param p_ReturnMaterial si es true, busca DocType de "Nota de Credito Devolucion"
     * @param trxName         nombre de transacción
     * @param adClientId      cliente
     * @param selectedLines   líneas seleccionadas (si es null, copia todas)
     * @return factura (nota de crédito) creada
     * @throws Exception en caso de error
     */
    public static MInvoice createCreditNoteWithLines(
            Properties ctx,
            MInvoice inv,
            String refCod,
            String reasonRef,
            boolean p_ReturnMaterial,
            String trxName,
            int adClientId,
            List<SelectedLine> selectedLines) throws Exception {

        // Preconditions: the source invoice must already exist and be completed. Otherwise nothing
        // is created.
        if (inv == null || inv.get_ID() <= 0)
            throw new org.adempiere.exceptions.AdempiereException("La factura origen no existe");
        if (!MInvoice.DOCSTATUS_Completed.equals(inv.getDocStatus()))
            throw new org.adempiere.exceptions.AdempiereException("Documento debe estar completo para crear NC");

        // --- CALCULAR DOCTYPE_ID UNA SOLA VEZ ---
        int docTypeId = findDocTypeForNC(ctx, p_ReturnMaterial, adClientId, inv.getAD_Org_ID(), trxName);
        // The document type is resolved once and used by both branches. A missing type fails
        // before anything is written.
        if (docTypeId <= 0) {
            throw new org.adempiere.exceptions.AdempiereException(
                p_ReturnMaterial
                    ? "No existe Tipo de Documento 'Nota de Crédito Devolución'"
                    : "No existe Tipo de Documento 'Nota de Credito'"
            );
        }

        // The same instant is used as both document date and accounting date of the copy.
        Timestamp hoy = new Timestamp(System.currentTimeMillis());

        // --- CASO ESPECIAL: refCod == "2" ---
        if ("2".equals(refCod)) {
            // 1. Copiar la factura (encabezado y líneas; las líneas serán luego eliminadas)
            MInvoice nc = MInvoice.copyFrom(inv, hoy, hoy, docTypeId, inv.isSOTrx(),
                                             false, false, trxName, true);

            nc.setPOReference(null);
            nc.setC_Order_ID(0);

            // --- Campos personalizados igual que en el caso normal ---
            nc.set_CustomColumn("AJ_RefDoc_ID", inv.getC_Invoice_ID());
            nc.set_CustomColumn("AJ_CodRef", refCod);
            nc.set_CustomColumn("AJ_ReasonRef", reasonRef);
            nc.set_CustomColumn("AJ_PDFGDE", null);
            nc.set_CustomColumn("EK_DescriptionFEL", null);

            // The custom columns are saved with the header before the copied lines are touched.
            nc.saveEx();

            // --- Eliminar todas las líneas de la copia ---
            MInvoiceLine[] copied = nc.getLines(true);
            for (MInvoiceLine line : copied)
                line.deleteEx(true);

            // --- Crear una sola línea con CHARGE_ID configurado ---
            int chargeID = org.compiere.model.MSysConfig.getIntValue("EK_CORRECTION_TEXT", 0, adClientId);
            // This check runs after the header was saved and its lines deleted. Undoing that work
            // depends on rolling back trxName.
            if (chargeID <= 0)
                throw new org.adempiere.exceptions.AdempiereException(
                        "No está configurado EK_CORRECTION_TEXT"
                );

            MInvoiceLine newLine = new MInvoiceLine(nc);
            newLine.setM_Product_ID(0);
            newLine.setC_OrderLine_ID(0);
            newLine.setM_InOutLine_ID(0);
            newLine.setM_AttributeSetInstance_ID(0);
            newLine.setC_Charge_ID(chargeID);

            // Quantity 1 at price 1 gives a line net of 1 × 1 = 1. Only the charge identifies this
            // line.
            BigDecimal precio = BigDecimal.ONE;
            newLine.setPriceActual(precio);
            newLine.setPriceEntered(precio);
            newLine.setQty(BigDecimal.ONE);
            newLine.setLineNetAmt(precio);
            newLine.saveEx();

            // Eliminar cualquier otra línea que no sea esta (por seguridad)
            for (MInvoiceLine line : nc.getLines(true)) {
                // Any line whose charge differs from the configured one is removed, so only charge
                // lines remain.
                if (line.getC_Charge_ID() != chargeID)
                    line.deleteEx(true);
            }

            // Relación de referencia hacia la original
            inv.set_CustomColumn("AJ_RefDoc_ID", nc.getC_Invoice_ID());
            // The original invoice is saved pointing back to the credit note, so the AJ_RefDoc_ID
            // link runs both ways.
            inv.saveEx();

            return nc;
        }

        // --- CASO NORMAL: copiar líneas, manteniendo lógica original ---
        MInvoice nc = MInvoice.copyFrom(inv, hoy, hoy, docTypeId, inv.isSOTrx(),
                                         false, false, trxName, true);

        // --- Eliminar todas las líneas copiadas automáticamente ---
        MInvoiceLine[] copied = nc.getLines(true);
        // The lines copyFrom created are removed so that only the lines built below end up on the
        // credit note.
        for (MInvoiceLine line : copied)
            line.deleteEx(true);

        nc.setPOReference(null);
        nc.setC_Order_ID(0);

        // --- Campos personalizados ---
        nc.set_CustomColumn("AJ_RefDoc_ID", inv.getC_Invoice_ID());
        nc.set_CustomColumn("AJ_CodRef", refCod);
        nc.set_CustomColumn("AJ_ReasonRef", reasonRef);
        nc.set_CustomColumn("AJ_PDFGDE", null);
        nc.set_CustomColumn("EK_DescriptionFEL", null);

        nc.saveEx();

        // --- CREAR LINEAS NUEVAS ---
        if (selectedLines == null) {
            // copiar todas las líneas originales (con su propia cantidad y precio)
            for (MInvoiceLine src : inv.getLines(false)) {
                // With no selection, every original line is copied at its invoiced quantity and
                // actual price.
                copyLineWithASI(src, nc, src.getQtyInvoiced(), src.getPriceActual());
            }
        } else {
            // usar solo las líneas seleccionadas
            for (SelectedLine sl : selectedLines) {
                // Lines with a null or zero quantity are skipped. A negative quantity passes
                // through as given.
                if (sl.getQty() == null || sl.getQty().signum() == 0)
                    continue;

                MInvoiceLine src = new MInvoiceLine(ctx, sl.getC_InvoiceLine_ID(), trxName);
                BigDecimal qty = sl.getQty() != null ? sl.getQty() : src.getQtyInvoiced();
                // A null price falls back to the source line's actual price.
                BigDecimal price = sl.getPrice() != null ? sl.getPrice() : src.getPriceActual();

                MInvoiceLine nl = new MInvoiceLine(nc);
                // copiar valores base
                org.compiere.model.PO.copyValues(src, nl);

                // asignar referencia a nueva cabecera
                nl.setC_Invoice_ID(nc.getC_Invoice_ID());
                // copyValues also copies the source's parent link, so the new header is set again
                // afterwards.
                nl.setInvoice(nc);

                // limpiar valores que hacen referencia a nivel inout/order
                nl.setM_InOutLine_ID(0);
                // The source line comes from a completed invoice, so the copied processed flag is
                // cleared.
                nl.setProcessed(false);

                // calcular importes con la cantidad proporcionada
                nl.setQtyInvoiced(qty);
                nl.setQtyEntered(qty);
                nl.setPriceActual(price);
                nl.setPriceEntered(price);
                // The net amount is not rounded here. For example, 12.50 × 3 = 37.50.
                nl.setLineNetAmt(price.multiply(qty));

                // manejar ASI:
                int asiId = src.getM_AttributeSetInstance_ID();
                // When the invoice line has no attribute set instance, the one from its shipment
                // line is used. The source's link is read because the new line's link was cleared
                // above.
                if (asiId <= 0 && src.getM_InOutLine_ID() > 0) {
                    // intentar obtener asi desde la M_InOutLine si el invoiceline la tenía vacía
                    org.compiere.model.MInOutLine iol = new org.compiere.model.MInOutLine(src.getCtx(), src.getM_InOutLine_ID(), src.get_TrxName());
                    asiId = iol.getM_AttributeSetInstance_ID();
                }
                if (asiId > 0) {
                    nl.setM_AttributeSetInstance_ID(asiId);
                }

                // recalcular impuestos para la nueva línea
                nl.setTaxAmt(org.compiere.util.Env.ZERO);
                // setTax picks the tax. The amount is then computed from the line net, using the
                // header's tax-included flag and the currency's standard precision. For example,
                // 37.50 at 12% gives 4.50 when tax is excluded and 4.02 when it is included.
                nl.setTax();
                org.compiere.model.MTax tax = org.compiere.model.MTax.get(nl.getCtx(), nl.getC_Tax_ID());
                int precision = org.compiere.model.MCurrency.getStdPrecision(nc.getCtx(), nc.getC_Currency_ID());
                BigDecimal taxAmt = tax.calculateTax(nl.getLineNetAmt(), nc.isTaxIncluded(), precision);
                nl.setTaxAmt(taxAmt);

                nl.saveEx();

                System.out.println("   -> LINEA NC CREADA: NCLineID=" + nl.getC_InvoiceLine_ID());
            }

        }

        // --- RECALCULAR TOTALES ---
        // esto asegura que getTotalLines() de la cabecera quede consistente
        nc.calculateTaxTotal();
        nc.saveEx();

        // --- Relación de referencia hacia la original ---
        inv.set_CustomColumn("AJ_RefDoc_ID", nc.getC_Invoice_ID());
        inv.saveEx();

        return nc;
    }


    /**
     * Same line-building steps as the selected-line path. A null quantity or price falls back to
     * the source line's values.
     */
    private static void copyLineWithASI(MInvoiceLine src, MInvoice nc, BigDecimal qty, BigDecimal price) {
        MInvoiceLine nl = new MInvoiceLine(nc);
        // copiar valores base
        org.compiere.model.PO.copyValues(src, nl);

        // asignar referencia a nueva cabecera
        nl.setC_Invoice_ID(nc.getC_Invoice_ID());
        nl.setInvoice(nc);

        // limpiar valores que hacen referencia a nivel inout/order
        nl.setM_InOutLine_ID(0);
        nl.setProcessed(false);

        // calcular importes con la cantidad proporcionada
        if (qty == null) qty = src.getQtyInvoiced();
        if (price == null) price = src.getPriceActual();

        nl.setQtyInvoiced(qty);
        nl.setQtyEntered(qty);
        nl.setPriceActual(price);
        nl.setPriceEntered(price);
        nl.setLineNetAmt(price.multiply(qty));

        // manejar ASI:
        int asiId = src.getM_AttributeSetInstance_ID();
        if (asiId <= 0 && src.getM_InOutLine_ID() > 0) {
            org.compiere.model.MInOutLine iol = new org.compiere.model.MInOutLine(src.getCtx(), src.getM_InOutLine_ID(), src.get_TrxName());
            asiId = iol.getM_AttributeSetInstance_ID();
        }
        if (asiId > 0) {
            nl.setM_AttributeSetInstance_ID(asiId);
        }

        // recalcular impuestos para la nueva línea
        nl.setTaxAmt(org.compiere.util.Env.ZERO);
        nl.setTax();
        org.compiere.model.MTax tax = org.compiere.model.MTax.get(nl.getCtx(), nl.getC_Tax_ID());
        int precision = org.compiere.model.MCurrency.getStdPrecision(nc.getCtx(), nc.getC_Currency_ID());
        BigDecimal taxAmt = tax.calculateTax(nl.getLineNetAmt(), nc.isTaxIncluded(), precision);
        nl.setTaxAmt(taxAmt);

        nl.saveEx();
    }


    /**
     * Finds an active document type whose name starts with "NOTA DE CREDITO" after uppercasing and
     * stripping accents, so "Nota de Crédito" also matches. The return variant must contain
     * DEVOLUCION and the plain variant must not. Sorting by AD_Org_ID DESC prefers the
     * organization's own type over one defined at org 0.
     */
    private static int findDocTypeForNC(Properties ctx, boolean isReturnMaterial, int adClientId, int adOrgId, String trxName) {
        String baseName = "NOTA DE CREDITO"; 
        String where = "AD_Client_ID=? AND IsActive='Y' "
                + "AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') LIKE ? "
                + "AND (AD_Org_ID=? OR AD_Org_ID=0)";

        if (isReturnMaterial) {
            where += " AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') LIKE '%DEVOLUCION%'";
        } else {
            where += " AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') NOT LIKE '%DEVOLUCION%'";
        }

        Integer id = new org.compiere.model.Query(ctx, "C_DocType", where, trxName)
                .setParameters(adClientId, baseName + "%", adOrgId)
                .setOrderBy("AD_Org_ID DESC")
                .firstId();
        // Returns 0 when nothing matches. The caller treats that as an error.
        return id == null ? 0 : id;
    }


    /**
     * representa una línea seleccionada para convertir en NC.
     */
    public static class SelectedLine {
        /**
         * Holds one line to credit. A null or zero quantity means the line is skipped. A null
         * price means the source line's price is used.
         */
        private int C_InvoiceLine_ID;
        private BigDecimal qty;
        private BigDecimal price;

        public SelectedLine(int id, BigDecimal qty, BigDecimal price) {
            this.C_InvoiceLine_ID = id;
            this.qty = qty;
            this.price = price;
        }

        public int getC_InvoiceLine_ID() {
            return C_InvoiceLine_ID;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public BigDecimal getPrice() {
            return price;
        }
    }
}
