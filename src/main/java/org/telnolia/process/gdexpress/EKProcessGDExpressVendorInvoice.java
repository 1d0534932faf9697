/*
 * Pulls received tax documents from the DTEBox service for a date window and stages each new one
 * as an AJC_VendorInvoiceImport row. prepare fills the window, page size and optional organization
 * from process parameters and keeps the defaults for any not given. doIt builds a search query,
 * walks the result pages and passes each document whose built code is not yet staged to
 * saveDocument. saveDocument stores the header and amounts, resolves client, document type and
 * organization from the receiver's RUT by SQL, reloads the row and lets setOrCreateBP link or
 * create the vendor partner.
 */
package org.telnolia.process.gdexpress;

import dteboxcliente.GrupoBusqueda;
import dteboxcliente.ResultadoDocumentos;
import dteboxcliente.ResumenDTE;
import dteboxcliente.Servicio;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MLocation;
import org.compiere.model.MOrg;
import org.compiere.model.MSysConfig;
import org.compiere.model.X_AJC_VendorInvoiceImport;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class EKProcessGDExpressVendorInvoice extends SvrProcess
{
	// Parámetros
	private static final String PARAM_DATE_FROM = "DateFrom";
	private static final String PARAM_DATE_TO = "DateTo";
	private static final String PARAM_FIXED_QTY = "FixedQty";
	
	// Valores de parámetros
	private Timestamp dateFrom = Timestamp.from(Instant.now().minus(7, ChronoUnit.DAYS));
	/**
	 * Defaults cover the last seven days up to now; a parameter that arrives as null is replaced
	 * again in doIt.
	 */
	private Timestamp dateTo = Timestamp.from(Instant.now());
	/**
	 * Number of documents per service call, set by the FixedQty parameter.
	 */
	private int pageSize = 10;
	/**
	 * Zero means no filter on the receiver RUT.
	 */
	private int p_AD_Org_ID = 0;
	
	@Override
	/**	EK_GDExpress Sync. Integración con GDExpress. **/
	protected void prepare()
	{
		ProcessInfoParameter[] parameters = getParameter();
			
		for ( ProcessInfoParameter para : parameters )
		{
			String name = para.getParameterName();
			if (PARAM_DATE_FROM.equals(name)) {
				dateFrom = para.getParameterAsTimestamp();
			} else if (PARAM_DATE_TO.equals(name)) {
				dateTo = para.getParameterAsTimestamp();
			} else if (PARAM_FIXED_QTY.equals(name)) {
				pageSize = para.getParameterAsInt();
			} else if ( name.equals("AD_Org_ID") ) {
				p_AD_Org_ID = para.getParameterAsInt();
			} else {				
				log.warning("No se encuentra parámetro: " + name);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected String doIt() throws Exception
	{
		// Server address and key come from system configuration, and these literal values are used
		// when the keys are absent.
		String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");
	    String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");
	    
	    Servicio servicio = new Servicio(apiURL, apiAuth); // Instanciar servicio DTEBox.
	    
	    String ambiente = "P";
		GrupoBusqueda grupo = GrupoBusqueda.Recibidos;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		// Null dates fall back to the same seven-day window as the field defaults; only the day
		// part is sent.
		String fecha_desde = sdf.format(dateFrom == null ? Timestamp.from(Instant.now().minus(7, ChronoUnit.DAYS)) : dateFrom);
	    String fecha_hasta = sdf.format(dateTo == null ? Timestamp.from(Instant.now()) : dateTo);
	   
	    // Ventana de fecha.
	    String consulta = "(FchEmis:[" + fecha_desde + " TO 9999-12-31] AND FchEmis:[1000-01-01 TO " + fecha_hasta + "] AND NOT(TipoDTE:52)";
	    if (p_AD_Org_ID > 0) // Permite bajar información de un RUT específico. Si no se ingresa se bajará toda la recepción.
	    {
	    	MOrg org = MOrg.get(getCtx(), p_AD_Org_ID);
	    	String rutRecep = org.get_ValueAsString("EK_Value");
	    	// Values of seven characters or fewer stop the process with a message before any
	    	// service call.
	    	if (rutRecep.length() > 7){
	    		consulta += " AND RUTRecep:" + rutRecep;
	    	} else {
	    		return "RUT " + rutRecep + " no es válido.";
	    	}
	    }
	    consulta += ")";
	    
		int page = 1;
			
	    // The first page is fetched before the loop so its status and total page count decide
	    // whether paging runs at all.
	    ResultadoDocumentos resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, page, pageSize);
	    int docCount = 0;
	    if (resultado.getResultadoServicio().getEstado() == 0) { // Verificación del estado de servicio sea correcto...
	    	if (resultado.getTotalDocumentos() > 0) {
		    	int pages = resultado.getTotalPages();
		    	do {
		    		log.info("Procesando página: " + page);
		    		for (ResumenDTE doc : resultado.getDocumentos()) {
		    			if (doc != null) {
		    				// Example: type 33, folio 1234 and issuer 76123456-7 give
		    				// T33F1234E76123456-7; this code is the duplicate key for staged rows.
		    				String gde_id = "T" + doc.TipoDTE + "F" + doc.Folio + "E" + doc.RUTEmisor;
		    				// LIKE with no wildcard in the code acts as an exact match; a result
		    				// of zero or less means no staged row has it.
		    				int invoiceAlreadyExists = DB.getSQLValue(get_TrxName(), "SELECT MAX(AJC_VendorInvoiceImport_ID) FROM AJC_VendorInvoiceImport WHERE AJ_GDExpressCode LIKE ?", gde_id);
		    				if (invoiceAlreadyExists <= 0) { // AJ_GDExpressCode no encontrado.
		    					// Only documents that save count toward the returned total.
		    					if (saveDocument(doc, gde_id)){
		    						docCount++;
		    					}
		    				}
		    			} else {
		    				log.warning("Documento inválido (null)");
		    			}
		    	    }
		    		page++;
		    		// The next page is fetched only while pages remain; with 3 pages the loop
		    		// handles pages 1, 2 and 3 and exits once page reaches 4.
		    		if (page <= pages) {
		    			resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, page, pageSize);
		    		}
		    	} while ((page <= pages) && resultado.getResultadoServicio().getEstado() == 0);
		    	// A failed page status ends the loop early and is reported as an error; rows
		    	// already staged stay in the transaction.
		    	if (resultado.getResultadoServicio().getEstado() != 0)
		    		throw new AdempiereException(resultado.getResultadoServicio().getDescripcion());
		    	
		    	if (docCount == 1) {
		    		return "Se rescata " + docCount + " documento";
		    	} else {
		    		return "Se rescatan " + docCount + " documentos.";
		    	}
	    	} else {
	    		return "No se encontraron documentos.";
	    	}
	    } else {
	    	String error = resultado.getResultadoServicio().getDescripcion();
	    	resultado.getResultadoServicio().getExcepcionOriginal().printStackTrace();
	    	throw new AdempiereException(error);
	    }
	}
	
	private boolean saveDocument(ResumenDTE doc, String gde_id) {
		X_AJC_VendorInvoiceImport invoice = new X_AJC_VendorInvoiceImport(getCtx(), 0, get_TrxName());
	    invoice.setEK_SIICode(String.valueOf(doc.TipoDTE));
	    invoice.setValue(doc.RUTEmisor);
	    invoice.setName(doc.RznSoc);
	    invoice.setAddress1(doc.CmnaOrigen);
	    invoice.setDateInvoiced(new Timestamp(doc.FchEmis.getTime()));
	    invoice.setDateAcct(new Timestamp(doc.FchRecepSII.getTime()));
	    // Without a due date the emission date is used.
	    invoice.setDueDate(doc.FchVenc != null ?new Timestamp(doc.FchVenc.getTime()):new Timestamp(doc.FchEmis.getTime()));
	    invoice.setAJ_GDExpressCode(gde_id);
	    invoice.setAJ_DocNo(String.valueOf(doc.Folio));
	    
	    // Montos.
	    if (doc.MntNeto.length() > 0) {
	    	invoice.setTotalLines(new BigDecimal(doc.MntNeto));
	    }
	    
	    if (doc.MntExe.length() > 0) {
	    	invoice.setExemptAmt(new BigDecimal(doc.MntExe));
	    }
	    
	    if (doc.IVA.length() > 0) {
	    	invoice.setTaxAmt(new BigDecimal(doc.IVA));
	    }
	    
	    invoice.setGrandTotal(new BigDecimal(doc.MntTotal));
	    
	    // A failed save returns false, so the document is not counted and no client or partner
	    // lookup runs.
	    if (invoice.save()) {
	    	// The client comes from the organization whose upper-cased EK_Value matches the
	    	// receiver RUT.
	    	int client_id = DB.getSQLValue(get_TrxName(), "SELECT MAX(AD_Client_ID) FROM AD_Org WHERE UPPER(EK_Value) LIKE ?", doc.RUTRecep);
	    	// Document type is matched by SerNo against the SII code within that client; the
	    	// organization prefers a default one with that RUT and falls back to the lowest ID.
	    	String sql = "UPDATE AJC_VendorInvoiceImport i SET AD_Client_ID = ?, "
	    			+ "C_DocType_ID = (SELECT MAX(cdt.C_DocType_ID) FROM C_DocType cdt WHERE cdt.SerNo LIKE ? AND AD_Client_ID=?), "
	    			+ "AD_Org_ID = COALESCE((SELECT MIN(AD_Org_ID) FROM AD_Org WHERE UPPER(EK_Value) LIKE ? AND IsDefault='Y'),(SELECT MIN(AD_Org_ID) FROM AD_Org WHERE UPPER(EK_Value) LIKE ?)) WHERE AJC_VendorInvoiceImport_ID=?";
			Object[] params = new Object[] {
	    			client_id, invoice.getEK_SIICode(), client_id, doc.RUTRecep, doc.RUTRecep, invoice.getAJC_VendorInvoiceImport_ID()
	    	};
			DB.executeUpdate(sql, params, true, get_TrxName());
			// Reload is needed so setOrCreateBP reads the client and organization written by the
			// direct UPDATE rather than the values held before it.
			invoice.load(get_TrxName());
	    	
	    	setOrCreateBP(invoice);
	    	return true;
	    } 
		return false;
	}
	
	private void setOrCreateBP(X_AJC_VendorInvoiceImport invoice) {
		// Partner Value is matched against the issuer RUT inside the invoice's client.
		String sql = "SELECT MAX(C_BPartner_ID) FROM C_BPartner WHERE Value LIKE TRIM(?) AND AD_CLient_ID=?";
		int bp_id = DB.getSQLValue(get_TrxName(), sql, invoice.getValue(), invoice.getAD_Client_ID());
		if (bp_id > 0) {
			invoice.setC_BPartner_ID(bp_id);
			invoice.save();
			return;
		} else {
			MBPartner newBP = new MBPartner(getCtx(), 0, get_TrxName());
			newBP.set_ValueOfColumn("AD_Client_ID", invoice.getAD_Client_ID());
			newBP.setAD_Org_ID(invoice.getAD_Org_ID());
			newBP.setValue(invoice.getValue());
			newBP.setName(invoice.getName());
			newBP.setName2("Comercializadora");
			newBP.setIsVendor(true);
			// The group is the highest-ID active group of that client.
			int bpGroupID = DB.getSQLValue(get_TrxName(), "SELECT MAX(C_BP_Group_ID) FROM C_BP_Group WHERE IsActive='Y' AND AD_Client_ID=? ", invoice.getAD_Client_ID());
			newBP.setC_BP_Group_ID(bpGroupID);
			try {
				newBP.saveEx();
				invoice.setC_BPartner_ID(newBP.getC_BPartner_ID());
				invoice.save();
			} catch (Exception e) {
				// Failure is wrapped with its cause; the location steps below run only after the
				// partner and its invoice link are saved.
				throw new AdempiereException("Error al crear Socio de Negocio.", e);
			}
			
			// Dirección ejemplo.
			MBPartnerLocation bpLoc = new MBPartnerLocation(newBP);
			bpLoc.set_ValueOfColumn("C_Country_ID", 152); // Chile.
			bpLoc.set_ValueOfColumn("C_Region_ID", 1000002); // Santiago. 
			bpLoc.set_ValueOfColumn("C_City_ID", 1215429); // Comuna por defecto.
			bpLoc.set_ValueOfColumn("Address1", (invoice.getAddress1() != null && invoice.getAddress1().trim().length() >= 1) ? invoice.getAddress1():"Santiago");
			// The location takes country, region and city name directly, and its address line is
			// copied from the partner location's value.
			MLocation loc = new MLocation(getCtx(), 152, 1000002, "Santiago", get_TrxName()); // ADempiere exige C_Location
			loc.setAddress1(bpLoc.get_ValueAsString("Address1"));
			loc.saveEx();
			bpLoc.setC_Location_ID(loc.getC_Location_ID());
			bpLoc.saveEx();
		}
	}
}
