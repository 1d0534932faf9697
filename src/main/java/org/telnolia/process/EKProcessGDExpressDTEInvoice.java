/*
 * Builds an electronic tax document from one invoice, sends it through the Servicio client and
 * writes the service's status text back to the invoice. prepare takes the invoice id and context;
 * doIt optionally checks the invoice dates, reads the endpoint, credential and environment into
 * fields, then picks a builder by the target document type's EK_SIICode: 39 and 41 go to
 * sendDTEBoleta, 110 to 112 go to sendDTEExport, and every other code goes to sendDTE. Each
 * builder fills the header, detail lines, discounts and references from the invoice, its lines,
 * business partner, organization, order and shipments, using the shared date, digit and rounding
 * helpers. Exceptions raised inside a builder's main try block are caught and returned as part of
 * the process message.
 */
package org.telnolia.process;

import DocumentoBoleta.SiiDte.BOLETADefType;
import DocumentoBoleta.SiiDte.DscRcgGlobal_TpoValor;
import DocumentoBoleta.SiiDte.IdDoc_IndServicio;

import DocumentoDTE.SiiDte.AduanaA;
import DocumentoDTE.SiiDte.CampoStringA;
import DocumentoDTE.SiiDte.CdgItem;
import DocumentoDTE.SiiDte.CdgItemB;
import DocumentoDTE.SiiDte.DTEDefType;
import DocumentoDTE.SiiDte.DTEType;
import DocumentoDTE.SiiDte.DTE_Choice;
import DocumentoDTE.SiiDte.Detalle;
import DocumentoDTE.SiiDte.DetalleB;
import DocumentoDTE.SiiDte.DineroPorcentajeType;
import DocumentoDTE.SiiDte.DocPersonalizadoA;
import DocumentoDTE.SiiDte.Documento;
import DocumentoDTE.SiiDte.DscRcgGlobal;
import DocumentoDTE.SiiDte.DscRcgGlobalA;
import DocumentoDTE.SiiDte.DscRcgGlobalA_TpoMov;
import DocumentoDTE.SiiDte.DscRcgGlobalA_TpoValor;
import DocumentoDTE.SiiDte.DscRcgGlobal_TpoMov;
import DocumentoDTE.SiiDte.EXPType;
import DocumentoDTE.SiiDte.Emisor;
import DocumentoDTE.SiiDte.EmisorB;
import DocumentoDTE.SiiDte.Encabezado;
import DocumentoDTE.SiiDte.EncabezadoB;
import DocumentoDTE.SiiDte.Exportaciones;
import DocumentoDTE.SiiDte.IdDoc;
import DocumentoDTE.SiiDte.IdDocB;
import DocumentoDTE.SiiDte.IdDocB_FmaPago;
import DocumentoDTE.SiiDte.IdDoc_FmaPago;
import DocumentoDTE.SiiDte.ImpresionA;
import DocumentoDTE.SiiDte.MntPagos;
import DocumentoDTE.SiiDte.MntPagosB;
import DocumentoDTE.SiiDte.OtraMonedaA;
import DocumentoDTE.SiiDte.PersonalizadosA;
import DocumentoDTE.SiiDte.Receptor;
import DocumentoDTE.SiiDte.ReceptorB;
import DocumentoDTE.SiiDte.Referencia;
import DocumentoDTE.SiiDte.ReferenciaB;
import DocumentoDTE.SiiDte.ReferenciaB_CodRef;
import DocumentoDTE.SiiDte.Referencia_CodRef;
import DocumentoDTE.SiiDte.TipMonType;
import DocumentoDTE.SiiDte.TipoBultosA;
import DocumentoDTE.SiiDte.TipoTransVENTA;
import DocumentoDTE.SiiDte.Totales;
import DocumentoDTE.SiiDte.TotalesB;
import DocumentoDTE.SiiDte.TransporteA;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.DateTimeType;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;

import dteboxcliente.ResultadoEnvioDocumento;
import dteboxcliente.Servicio;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCity;
import org.compiere.model.MConversionRate;
import org.compiere.model.MConversionType;
import org.compiere.model.MCountry;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrg;
import org.compiere.model.MPaymentTerm;
import org.compiere.model.MRefList;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/**
 * Runs as a server process, so the framework calls prepare before doIt; the send methods depend on
 * fields that only doIt fills (apiURL, apiAuth, ambiente), so calling them without doIt would
 * construct Servicio with empty strings and pass a null environment.
 */
public class EKProcessGDExpressDTEInvoice extends SvrProcess {

        
	/**
	 * Context taken from Env.getCtx in prepare; used for reference list names, countries and
	 * conversion rates instead of the invoice's own context.
	 */
	private Properties m_ctx;
    /**
     * Invoice id taken from the process record; it stays 0 until prepare runs, and doIt loads the
     * invoice with it.
     */
    private int             p_C_Invoice_ID 	= 0;
    public String  urlPdf = "";
    /**
     * Service endpoint and credential, read from MSysConfig in doIt and handed to every Servicio
     * the send methods create.
     */
    private String apiURL = "";
    private String apiAuth = "";
    /**
     * Environment value from the invoice organization's AJ_DTEBoxEnvironment column, passed
     * unchanged as the second argument of every EnviarDocumento call.
     */
    private String ambiente;

    @Override
    protected void prepare() 
    {
	// The process runs on an invoice record, so the record id is the C_Invoice_ID.
	p_C_Invoice_ID = getRecord_ID();
	m_ctx = Env.getCtx();		
    }//prepare

    @Override
    protected String doIt () throws Exception 
    {
        // Loaded in the process transaction so the saveEx calls in the send methods commit or roll
        // back together with the process.
        MInvoice inv = new MInvoice(m_ctx, p_C_Invoice_ID, get_TrxName());

        // The date check runs only when the client-level key EK_GDEXPRESS_VALIDATE_DATES is "Y" in
        // any letter case; the default "N" skips it.
        String valConfig = MSysConfig.getValue("EK_GDEXPRESS_VALIDATE_DATES", "N", inv.getAD_Client_ID());
        if ("Y".equalsIgnoreCase(valConfig)) {
            String err = validateInvoiceDates(inv);
            // A non-blank message from validateInvoiceDates stops the process before any document
            // is built; the invoice is saved first and the message becomes the process error.
            if (err != null && err.trim().length() > 0) {
                inv.saveEx();
                throw new AdempiereException(err);
            }
        }
        // Both keys are read without a client or organization id; the second argument is returned
        // when a key is absent.
        apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");
        apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");
        MOrg org1 = MOrg.get(inv.getCtx(), inv.getAD_Org_ID());
        // The environment is read per organization, so invoices of different organizations can be
        // sent to different environments.
        ambiente = org1.get_ValueAsString("AJ_DTEBoxEnvironment");

        String msg = "";
        // Routing uses the target document type (C_DocTypeTarget_ID), the same type each builder
        // reads again to set TipoDTE.
        MDocType docTypeCab = new MDocType(inv.getCtx(), inv.getC_DocTypeTarget_ID(), inv.get_TrxName());

        // Example: "39" or "41" takes the boleta branch; "111" goes to sendDTEExport; "33", "61"
        // or an empty code reach sendDTE, which rejects codes it does not map and returns that
        // error as text.
        if ((docTypeCab.get_ValueAsString("EK_SIICode").compareTo("39") != 0) &&
                (docTypeCab.get_ValueAsString("EK_SIICode").compareTo("41") != 0)) {
            if (docTypeCab.get_ValueAsString("EK_SIICode").equals("110") ||
               docTypeCab.get_ValueAsString("EK_SIICode").equals("111") ||
               docTypeCab.get_ValueAsString("EK_SIICode").equals("112")) {
                msg = sendDTEExport(inv);
            }
            else {
                msg = sendDTE(inv);
            }
        } else {
            msg = sendDTEBoleta(inv);
        }

           // Whatever text the chosen builder returns, including exception text or the empty
           // string from sendDTEBoleta, becomes the process result message.
           return msg;
    }

    /**
     * Formats a Timestamp as yyyy-MM-dd text for the XML date fields using the deprecated Date
     * getters, so the parts come from the JVM default time zone. getYear counts from 1900 and
     * getMonth from 0, hence the +1900 and +1. A null argument throws NullPointerException at the
     * first log call, so callers must pass a set date.
     */
    public String ConverDateToString(Timestamp fecha)
	{
	    String dateReturn ="";
	    log.config("month" + (fecha.getMonth()+1));
	    log.config("day" + fecha.getDate());
	    
	    

	    // The four branches pad month and day independently: a value below 10 gets a leading "0".
	    // Example: month index 2 and day 7 give "-03-07"; month index 10 and day 15 give "-11-15".
	    if(fecha.getMonth()+1 < 10 && fecha.getDate() < 10){
	    	
	        dateReturn = (fecha.getYear()+1900) + "-0" + (fecha.getMonth()+1) +"-0"+fecha.getDate(); 
	    } 
	    else if(fecha.getMonth()+1 < 10 && fecha.getDate() >= 10){
	        dateReturn = (fecha.getYear()+1900) + "-0" + (fecha.getMonth()+1) +"-"+fecha.getDate();
	    }
	    
	    else if(fecha.getMonth()+1 >= 10 && fecha.getDate() < 10){
	        dateReturn = (fecha.getYear()+1900) + "-" + (fecha.getMonth()+1) +"-0"+fecha.getDate();
	    }
	    else{
	    	dateReturn = (fecha.getYear()+1900) + "-" + (fecha.getMonth()+1) +"-"+fecha.getDate();	
	    }
	    
	    return dateReturn;
	}
    
	
 /**
  * Builds and sends the Documento choice of DTEDefType for the EK_SIICode values mapped below. The
  * result is "Procesado " + TED + " - " + PDF417 + " - " + status; TED and PDF417 stay empty
  * unless the service answers with state 0, and any exception in the block becomes the status text
  * instead of propagating.
  */
 public String sendDTE(MInvoice invoice){
	 
	   // Holds the final status: the success text, the service's description, or the exception
	   // text; the first two are also stored in EK_DescriptionFEL.
	   String error = "";
        String ted = "";
        String pdf417 = "";
        try {

            MOrg org1 = MOrg.get(invoice.getCtx(), invoice.getAD_Org_ID());
            // Loaded from the target document type, as in doIt, so TipoDTE matches the routing
            // decision.
            MDocType docType = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName());
		
            /********************  Datos del Documento *********************/
            DTEDefType dte = new DTEDefType();
            dte.setDTE_Choice(new DTE_Choice());
    	    dte.getDTE_Choice().setDocumento(new Documento());
    	  
    	    // doc is the node that every header part, detail, global discount and reference below
    	    // is added to.
    	    Documento doc = dte.getDTE_Choice().getDocumento();
    	    doc.setEncabezado( new Encabezado());
    	 
    	    /*****************************  Documento ************************/
    	    IdDoc idDoc =  new IdDoc();
            // Only codes 33, 34, 56, 61 and 52 are accepted; any other value throws here, the
            // catch at the end returns the message, and nothing is sent.
            if (docType.get_ValueAsString("EK_SIICode").compareTo("33")==0){
                idDoc.setTipoDTE(DTEType.n33);
            } else if (docType.get_ValueAsString("EK_SIICode").compareTo("34")==0){
                idDoc.setTipoDTE(DTEType.n34);
            } else if (docType.get_ValueAsString("EK_SIICode").compareTo("56")==0){
                idDoc.setTipoDTE(DTEType.n56);
            } else if (docType.get_ValueAsString("EK_SIICode").compareTo("61")==0){
                idDoc.setTipoDTE(DTEType.n61);
            }
            else if (docType.get_ValueAsString("EK_SIICode").compareTo("52")==0){
                idDoc.setTipoDTE(DTEType.n52);
            } else {
                throw new AdempiereException("Codigo SII no presente en tipo de documento");
            }

            // The folio is the invoice DocumentNo parsed as an int, so a number with letters or
            // beyond int range throws NumberFormatException and the document is not sent.
            idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(invoice.getDocumentNo())));  
            // The emission date is the accounting date, not DateInvoiced; validateInvoiceDates,
            // when enabled, keeps the two equal for sales invoices with codes 33 and 34.
            idDoc.setFchEmis(new DateTime(DateTimeType.date,ConverDateToString(invoice.getDateAcct()))); 
           
           // Payment rule "M" in any letter case maps to FmaPago n1; every other rule maps to n2.
           if (invoice.getPaymentRule().compareToIgnoreCase("M")==0)
        	    idDoc.setFmaPago(IdDoc_FmaPago.n1);
           else 
        	   idDoc.setFmaPago(IdDoc_FmaPago.n2);
           
           // The transaction type is set to n2 only when the document type name contains "activo
           // fijo" ignoring case; otherwise the tag is left unset.
           if (docType.getName().toLowerCase().contains("activo fijo")){
               idDoc.setTpoTranVenta(TipoTransVENTA.n2);
           }

            doc.getEncabezado().setIdDoc(idDoc);
            int cantdias=0;

            // The due date comes first from the largest duedate the C_Invoice_V view holds for
            // this invoice; it stays null when the view has none.
            Timestamp fchVencCal = DB.getSQLValueTS(invoice.get_TrxName(), "SELECT MAX(duedate) FROM C_Invoice_V WHERE C_Invoice_ID = ?", invoice.get_ID());

            // Sin vencimiento en la vista: se calcula desde el término de pago
            if (fchVencCal==null && invoice.getC_PaymentTerm_ID()>0)
            {
                MPaymentTerm tpago = new MPaymentTerm(invoice.getCtx(), invoice.getC_PaymentTerm_ID(), invoice.get_TrxName());

                // Fallback days: the payment term's own NetDays when positive, otherwise the
                // smallest NetDays of its C_PaySchedule rows when positive, otherwise 0, which
                // leaves no due date. Example: term NetDays 0 with schedules of 30 and 60 days
                // gives 30.
                int cantDet =DB.getSQLValue(invoice.get_TrxName(),"SELECT MIN(NetDays) FROM C_PaySchedule WHERE C_PaymentTerm_ID = "+invoice.getC_PaymentTerm_ID());
                if(tpago.getNetDays()>0)
                    cantdias = tpago.getNetDays();
                else if(cantDet>0)
                    cantdias =  cantDet;
                else
                    cantdias =0;


                if (cantdias>0)
                {
                    // The days are added to DateInvoiced in the default calendar, so 30 days from
                    // the 10th of a 31-day month lands on the 9th of the next month.
                    Calendar calFchVenc = Calendar.getInstance();
                    calFchVenc.setTimeInMillis(invoice.getDateInvoiced().getTime());
                    calFchVenc.add(Calendar.DATE, cantdias);
                    fchVencCal = new Timestamp(calFchVenc.getTimeInMillis());
                }
            }
            // When neither the view nor the payment term yields a date, FchVenc is omitted.
            if (fchVencCal!=null) idDoc.setFchVenc(new DateTime(DateTimeType.date,ConverDateToString(fchVencCal)));
            doc.getEncabezado().setIdDoc(idDoc);
            
            // One payment entry covers the whole grand total, dated with DateAcct. toBigInteger
            // drops the fraction without rounding, so 1000.7 becomes 1000.
            MntPagos mntPago =  new MntPagos();
            mntPago.setFchPago(new DateTime(DateTimeType.date,ConverDateToString(invoice.getDateAcct())));
            mntPago.setMntPago(invoice.getGrandTotal().toBigInteger());
	       
            // Looks up the es_MX translated name of the entry in reference 195 whose value equals
            // PaymentRule; MAX yields null when no translation row matches.
            String GlosaP = DB.getSQLValueString(invoice.get_TrxName(),
            		"SELECT MAX(rlt.name) "
            		  +" FROM AD_Ref_List rl "
            		  +" INNER JOIN AD_Ref_List_Trl rlt ON (rl.AD_Ref_List_ID = rlt.AD_Ref_List_ID) "
            		  +" WHERE AD_Reference_ID=195 "
            		  +" AND rlt.AD_Language='es_MX' AND rl.value = '" 
            		  + invoice.getPaymentRule()+"'");
            // The gloss is the payment term name, with "-" and the translated label appended when
            // one was found. Example: term "30 dias" and label "Cheque" give "30 dias-Cheque"; the
            // same text goes to both the payment entry and TermPagoGlosa.
            String GlosaPFull = invoice.getC_PaymentTerm().getName();
            if (GlosaP!=null && GlosaP.trim().length() > 0)
            	GlosaPFull = GlosaPFull + "-" + GlosaP;
            
            mntPago.setGlosaPagos(GlosaPFull);
            idDoc.setTermPagoGlosa(GlosaPFull);
		
          
            idDoc.getMntPagos().add(mntPago);
            doc.getEncabezado().setIdDoc(idDoc);
  
 
           
            /*****************************  Emisor ************************/
	        Emisor emisor = new Emisor(); 
	        // EK_Value is cast to String, so a column holding another type throws
	        // ClassCastException and the send ends with that text.
	        emisor.setRUTEmisor((String) org1.get_Value("EK_Value"));						
	        
	        // The legal name is the organization description trimmed; when it is null or shorter
	        // than two characters the organization name is used. Example: description " X " trims
	        // to "X", length 1, so the name is used.
	        String nameRzn =  org1.getDescription();
	        if (nameRzn==null)
	           nameRzn=" ";
	         nameRzn = nameRzn.trim();
	         if (nameRzn.length()<2)
	               nameRzn = org1.getName();
	        emisor.setRznSoc(nameRzn);
            
            // Single and double quotes are removed from the business line; a null EK_BusinessType
            // throws at replace and ends the build with that exception text.
            String giroEmisStr = (String) org1.get_Value("EK_BusinessType");
            giroEmisStr = giroEmisStr.replace("'" ,"");
            giroEmisStr = giroEmisStr.replace("\"" ,"");
            
            emisor.setGiroEmis(giroEmisStr);				    
	        // The activity code is stored as text and parsed to int; non-numeric text throws
	        // NumberFormatException.
	        emisor.getActeco().add(BigInteger.valueOf(Integer.parseInt((String) org1.get_Value("EK_EconomicActivityCode"))));	        
	        
	        emisor.setDirOrigen((String) org1.get_Value("EK_Address"));	
            emisor.setCmnaOrigen((String) org1.get_Value("EK_Commune"));
	        emisor.setCiudadOrigen((String) org1.get_Value("EK_City"));
	        // The seller code is the sales representative's user name, set only when a sales rep
	        // is assigned.
	        if (invoice.getSalesRep_ID()>0){
	        	 emisor.setCdgVendedor(invoice.getSalesRep().getName());
	        }

	        doc.getEncabezado().setEmisor( emisor);
	       
	        
            /*****************************  Receptor ************************/
            MBPartner BP = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());
            MBPartnerLocation bloc = new MBPartnerLocation(invoice.getCtx(), invoice.getC_BPartner_Location_ID(), invoice.get_TrxName());

            Receptor receptor = new Receptor();
            // Determinar el RUT del receptor según el tipo de documento
            String rutRecep = BP.getValue();
            // The receptor RUT defaults to the business partner's search key (Value); only the
            // credit-note case below can replace it.
            String siiCode = docType.get_ValueAsString("EK_SIICode");
            // Caso especial: Nota de Crédito (61) que corrige una Boleta
            if ("61".equals(siiCode)) {
                // For code 61 with AJ_RefDoc_ID set, the referenced invoice's own C_DocType_ID,
                // not its target type, decides: if that type's code is 39 or 41 the fixed RUT
                // replaces the partner's; any other referenced type keeps BP.getValue().
                int refId = invoice.get_ValueAsInt("AJ_RefDoc_ID");
                if (refId > 0) {
                    MInvoice ref = new MInvoice(invoice.getCtx(), refId, invoice.get_TrxName());
                    MDocType refDT = new MDocType(ref.getCtx(), ref.getC_DocType_ID(), ref.get_TrxName());
                    String refSii = refDT.get_ValueAsString("EK_SIICode");
                    if ("39".equals(refSii) || "41".equals(refSii)) {
                        // El receptor de la nota de crédito debe ser consumidor final
                        rutRecep = "66666666-6";
                    }
                } else {
                    // Si no hay referencia, usar el valor del BPartner por defecto
                    rutRecep = BP.getValue();
                }
            }
            receptor.setRUTRecep(rutRecep);
            // Quotes are stripped from the partner name and address; a null name throws at
            // replace. Address1 comes through get_ValueAsString, which yields empty text instead
            // of null.
            String RznSocRecepStr = BP.getName();
            RznSocRecepStr = RznSocRecepStr.replace("'" ,"");
            RznSocRecepStr = RznSocRecepStr.replace("\"" ,"");
            receptor.setRznSocRecep( RznSocRecepStr );
            String dirRecepStr = bloc.get_ValueAsString("Address1");
            dirRecepStr = dirRecepStr.replace("'" ,"");
            dirRecepStr = dirRecepStr.replace("\"" ,"");
            receptor.setDirRecep(dirRecepStr);
            
            
            String CmnaRecepStr = null;
            // The commune is the name of the location's C_City; without a city it is sent as null.
            if (bloc.get_ValueAsInt("C_City_ID")>0){
	            MCity dCity = new MCity(invoice.getCtx(), bloc.get_ValueAsInt("C_City_ID"), invoice.get_TrxName());
	            CmnaRecepStr = dCity.getName();
            }
            
            receptor.setCmnaRecep(CmnaRecepStr);

            // ciudadTxt starts as empty text, so every location outside the one region below sends
            // an empty city rather than the default in the next statement.
            String ciudadTxt = "";
            if (bloc.get_ValueAsInt("C_Region_ID") == 1000002) ciudadTxt = "Santiago"; // Region Metropolitana
            receptor.setCiudadRecep( ciudadTxt!=null?ciudadTxt:"Santiago");
            
            
            // The receptor's business line is the partner's EK_BusinessType as stored, with no
            // quote stripping, unlike the issuer's.
            receptor.setGiroRecep((String) BP.get_Value("EK_BusinessType"));
            
            
            // Contacto is the location's Phone column.
            String strContacto = bloc.get_ValueAsString("Phone");            
            dirRecepStr = dirRecepStr.replace("'" ,"");
            dirRecepStr = dirRecepStr.replace("\"" ,"");
            receptor.setContacto(strContacto);
            
            
            doc.getEncabezado().setReceptor( receptor);
          
            /*****************************  Totales ************************/
            
            BigDecimal amountex = DB.getSQLValueBD(invoice.get_TrxName(), 
            		new StringBuilder()
            		 .append("select Round(COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0),0)")
            		 .append(" from C_InvoiceLine il ") 
            		 .append(" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) and t.istaxexempt='Y'") 
            		 .append(" and il.C_Invoice_ID=").append(invoice.getC_Invoice_ID()).toString());

            // Exempt (query above, istaxexempt='Y') and taxable (istaxexempt='N') nets are each
            // SUM(LineTotalAmt) minus SUM(TaxAmt) over this invoice's lines, rounded to whole
            // units in SQL; COALESCE gives 0 when no line matches. Example: taxable lines of
            // 119000 gross with 19000 tax give 100000.
            BigDecimal amountNeto = DB.getSQLValueBD(invoice.get_TrxName(), 
                    		 new StringBuilder()
                    		 .append("select Round(COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0),0)")
                    		 .append(" from C_InvoiceLine il ") 
                    		 .append(" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) and t.istaxexempt='N'") 
                    		 .append(" and il.C_Invoice_ID=").append(invoice.getC_Invoice_ID()).toString());
            
            Totales totales = new Totales();
            // MntTotal is the grand total truncated to an integer, independent of the two SQL
            // sums.
            totales.setMntTotal(invoice.getGrandTotal().toBigInteger()); 
            // MntNeto and MntExe are written only when positive, so an invoice with no exempt
            // lines carries no MntExe tag.
            if (amountNeto.compareTo(Env.ZERO) > 0){
                  totales.setMntNeto(amountNeto.toBigInteger());
            }


            if (amountex.compareTo(Env.ZERO) > 0){
            	  totales.setMntExe(amountex.toBigInteger());
            }
	        
            BigDecimal ivaamt = Env.ZERO;
            // IVA is the rounded tax of the non-exempt lines and is written even when it is 0.
            ivaamt = DB.getSQLValueBD(invoice.get_TrxName(), 
            		 new StringBuilder()
            		 .append("select Round(COALESCE(sum(il.taxamt),0),0)")
            		 .append(" from C_InvoiceLine il ") 
            		 .append(" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) and t.istaxexempt='N'") 
            		 .append(" and il.C_Invoice_ID=").append(invoice.getC_Invoice_ID()).toString());
            
            // The fixed rate of 19 is declared only when there is a positive taxable net.
            if (amountNeto.signum() > 0){
    	         totales.setTasaIVA(BigDecimal.valueOf(19));
            }

	        
            totales.setIVA(ivaamt.toBigInteger());
	        
            doc.getEncabezado().setTotales(totales);
            
          
    	    /******************************** Detalles  **************************/
            
            MInvoiceLine[] iLines = invoice.getLines(false);
            // Lines with neither product nor charge are dropped; lines whose AJ_NameOverride is
            // "EP" are grouped into one detail, and all others are emitted one by one below.
            List<MInvoiceLine> epLines = new ArrayList<>();
            List<MInvoiceLine> otherLines = new ArrayList<>();
            for (MInvoiceLine il : iLines) {
                if (il.getM_Product_ID() == 0 && il.getC_Charge_ID() == 0) continue;
                if ("EP".equals(il.get_ValueAsString("AJ_NameOverride"))) {
                    epLines.add(il);
                } else {
                    otherLines.add(il);
                }
            }
            int lineDiscount = 0;
            int ID_Ship = 0;
            int lineNo = 0; // contador ascendente de N°LINDET

            if (!epLines.isEmpty()) {
                // The label for the grouped detail is the name of value "EP" in list 2000008,
                // falling back to the Spanish text below when that name is null or blank.
                String epName = MRefList.getListName(this.m_ctx, 2000008, "EP");
                if (epName == null || epName.trim().isEmpty()) {
                    epName = "Estados de Pago";
                }
                BigDecimal epNetSum = Env.ZERO;
                for (MInvoiceLine il : epLines) {
                    // Positive EP lines contribute their total minus tax; zero or negative ones
                    // are added unchanged. Example: EP lines of 119 (tax 19) and 238 (tax 38) give
                    // epNetSum 300.
                    BigDecimal lineNet = il.getLineTotalAmt();
                    if (lineNet.signum() > 0) {
                        lineNet = lineNet.subtract(il.getTaxAmt());
                    }
                    epNetSum = epNetSum.add(lineNet);
                    // The first EP line linked to a shipment line supplies ID_Ship, which later
                    // becomes the dispatch reference.
                    if (ID_Ship == 0 && il.getM_InOutLine() != null) {
                        ID_Ship = il.getM_InOutLine().getM_InOut_ID();
                    }
                }

                // Una sola línea con el total neto acumulado de las líneas marca EP
                Detalle epDet = new Detalle();
                // Because lineNo starts at 0 and this block runs before the loop, the grouped EP
                // detail is NroLinDet 1 and the other details follow from 2. Its price is the sum
                // rounded to four decimals and its amount the sum rounded half up to an integer,
                // so 300.5 gives MontoItem 301.
                lineNo++;
                epDet.setNroLinDet(BigInteger.valueOf(lineNo));
                epDet.setNmbItem(epName);
                epDet.setQtyItem(BigDecimal.ONE);
                epDet.setUnmdItem("UN");
                epDet.setPrcItem(roundToFourDecimal(epNetSum));
                epDet.setMontoItem(epNetSum.setScale(0, RoundingMode.HALF_UP).toBigInteger());
                CdgItem epCdg = new CdgItem();
                epCdg.setTpoCodigo("INT");
                epCdg.setVlrCodigo("EP");
                epDet.getCdgItem().add(epCdg);
                doc.getDetalle().add(epDet);
            }


            String valuecod="";
    	    String namecod="";
    	    String upccod="";
    	    String uomcod="";
            
    	    // Each remaining line becomes either a global discount (a charge named with
    	    // "descuentos") or one Detalle with the next NroLinDet.
    	    for (MInvoiceLine iLine: otherLines)
    	    {

    	    	if(iLine.getM_Product_ID()==0 && iLine.getC_Charge_ID()==0)
          	    {
          		continue;

          	    }
    	    	
       		    Detalle det =  new Detalle();               
     		
                String descr = "";
                if (iLine.getDescription()!=null)
                   descr = iLine.getDescription();

                    if (iLine.getM_Product_ID()>0 )
                    {

                        // The item code prefers the vendor product number stored for this product
                        // and the invoice's partner in an active c_bpartner_product row; with no
                        // row, or a null value that COALESCE turns into "-", the product's search
                        // key is used. The item name follows the same rule with the row's
                        // description and the product name.
                        String sql = "SELECT coalesce(vendorproductno,'-') from c_bpartner_product " 
                        +" WHERE m_product_Id = ? and c_bpartner_id = ? and isactive='Y'";
                        String result = DB.getSQLValueString(get_TrxName(),sql, iLine.getM_Product_ID(), iLine.getC_Invoice().getC_BPartner_ID());
                        log.config("sql = "+sql);
                        log.config("product "+iLine.getM_Product_ID());
                        log.config(" partner = " +iLine.getC_Invoice().getC_BPartner_ID());
                        if(result != null && result.compareTo("-")  !=0) 
                        {
                            valuecod = result;
                        }
                        else
                        {
                           valuecod = iLine.getM_Product().getValue();
                        }

                        sql = "SELECT coalesce(description,'-') from c_bpartner_product " +
                            " WHERE m_product_Id = ? and c_bpartner_id = ? and isactive='Y'";
                        result = DB.getSQLValueString(get_TrxName(),sql, iLine.getM_Product_ID(), iLine.getC_Invoice().getC_BPartner_ID());
                        if(result != null && result.compareTo("-")  !=0) 
                        {
                             namecod = result;
                        }
                        else
                        {
                            namecod = iLine.getM_Product().getName();
                        }
                        // The unit symbol comes from the product's unit of measure when it has
                        // one.
                        if(iLine.getM_Product().getC_UOM().getUOMSymbol() != null) 
                        {
                             uomcod = iLine.getM_Product().getC_UOM().getUOMSymbol();
                        }

                        if(iLine.getM_Product().getUPC() != null)
                        {
                            upccod = "-"+iLine.getM_Product().getUPC();
                        }
                    }
                    else
                    {
                        //** cargo
                        //** check if is discount line
                        if(iLine.getC_Charge().getName().toLowerCase().contains("descuentos")){
                            // A charge whose name contains "descuentos" in any case becomes a
                            // global discount instead of a detail: the amount is line total minus
                            // tax, taken as absolute, numbered 1, 2, ... in its own sequence, with
                            // the line description as gloss. Example: total -11900 with tax -1900
                            // gives ValorDR 10000. The continue skips lineNo, so discounts leave
                            // no gap in detail numbering.
                            BigDecimal dctoAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt());
            	    		DscRcgGlobal dscRcgGlobal =  new DscRcgGlobal();
                            dscRcgGlobal.setNroLinDR(BigInteger.valueOf(++lineDiscount));
                            dscRcgGlobal.setTpoMov( DscRcgGlobal_TpoMov.D);
                            dscRcgGlobal.setTpoValor(DineroPorcentajeType.Dollar);
                            dscRcgGlobal.setValorDR(dctoAmt.abs());
                            dscRcgGlobal.setGlosaDR(descr);
                            doc.getDscRcgGlobal().add(dscRcgGlobal);
        	    		 
                            continue;
        	    		 
                        }
                        else{
                            // Any other charge is a detail coded "CARGO" with the charge name and
                            // unit "UN".
                            valuecod = "CARGO";
                            namecod = iLine.getC_Charge().getName();
                            upccod = "- ";
                            uomcod = "UN";
                        }
                        
            	
                    }

                String refList = "";

                //** The value and name can be set manually through AJ_NameOverride
                if(iLine.get_ValueAsString("AJ_NameOverride").length() > 0)
                {
                   // When AJ_NameOverride holds a value and list 2000008 has a non-empty name for
                   // it, that name replaces the item name and the override value replaces the item
                   // code.
                   refList = MRefList.getListName(this.m_ctx, 2000008, iLine.get_ValueAsString("AJ_NameOverride"));
                   if(refList.length() > 0)
                   {
                      namecod = refList;
                      valuecod = iLine.get_ValueAsString("AJ_NameOverride");
                   }
                }

                BigDecimal netAmt = Env.ZERO;
                // A positive line's net is total minus tax plus AJ_AdjustmentAmt, with null
                // counting as 0; zero or negative lines get net 0 and the adjustment is ignored.
                // Example: total 1190, tax 190, adjustment 5 gives 1005.
                BigDecimal adjustAmt = (BigDecimal) iLine.get_Value("AJ_AdjustmentAmt");
                if (adjustAmt==null) adjustAmt = Env.ZERO;

                if (iLine.getLineTotalAmt().compareTo(Env.ZERO)>0){
                    netAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt()).add(adjustAmt);
                }
	    		 
                // When no EP line provided a shipment, the first detail line's shipment is used.
                if(ID_Ship == 0) ID_Ship = iLine.getM_InOutLine().getM_InOut_ID();
	    		 
                lineNo++;
                det.setNroLinDet(BigInteger.valueOf(lineNo));
        	    
                det.setNmbItem(namecod);
        	    
                det.setQtyItem(iLine.getQtyInvoiced());
	    		
                // The unit price is PriceEntered, except on tax-included price lists, where it is
                // the net divided by the invoiced quantity to four decimals. Example: net 1000 and
                // quantity 3 give 333.3333; a zero quantity throws ArithmeticException and stops
                // the send.
                BigDecimal prcItem = iLine.getPriceEntered();
                if (invoice.getM_PriceList().isTaxIncluded()) {
                    prcItem = netAmt.divide(iLine.getQtyInvoiced(), 4, RoundingMode.HALF_UP);
                }
                det.setPrcItem(roundToFourDecimal(prcItem));
        	   
                // The line amount is the net rounded half up to an integer, so 1000.5 gives 1001.
                det.setMontoItem(netAmt.setScale(0, RoundingMode.HALF_UP).toBigInteger());
	    		 
                det.setDscItem(descr);
                det.setUnmdItem(uomcod);

                CdgItem cdgItem = new CdgItem();
                cdgItem.setTpoCodigo("INT");
                cdgItem.setVlrCodigo(valuecod);

                det.getCdgItem().add(cdgItem);
	    		
                doc.getDetalle().add(det);

	    }
	    
	    
            /*********** Referencia **************/
            String tiporeferencia = new String();
            String folioreferencia = new String();
            String fechareferencia = new String();
            // The three sources below write the same variables in the order AJ_RefDoc_ID,
            // POReference, AJ_RefInOut_ID, and tipo_Ref records which wrote last. codRef is set
            // only by the first source and stays in force even when a later source replaces type,
            // folio and date.
            int tipo_Ref = 0;
            String codRef = "";
            // Documento referenciado (AJ_RefDoc_ID)
            if (invoice.get_ValueAsInt("AJ_RefDoc_ID") > 0) {
                // The referenced invoice's type comes from its C_DocType_ID's EK_SIICode, its
                // folio is its DocumentNo and its date DateInvoiced.
                MInvoice refdoc = new MInvoice(invoice.getCtx(), ((Integer)invoice.get_Value("AJ_RefDoc_ID")).intValue(), invoice.get_TrxName());
                MDocType Refdoctype = new MDocType(invoice.getCtx(), refdoc.getC_DocType_ID(), invoice.get_TrxName());
                tiporeferencia = (String) Refdoctype.get_Value("EK_SIICode");
                folioreferencia = refdoc.getDocumentNo();
                fechareferencia = ConverDateToString(refdoc.getDateInvoiced());
                codRef = invoice.get_ValueAsString("AJ_CodRef");
                tipo_Ref = 1;
            }
            // Orden de compra del cliente (POReference); reemplaza la referencia anterior
            if ((invoice.getPOReference()!=null && invoice.getPOReference().length()>0)
                    && invoice.getC_DocType().getDocBaseType().compareTo("ARC")!=0
                    && invoice.getPOReference().compareTo("0")!=0 ){
                // The POReference source needs a non-empty value other than "0" and an invoice
                // whose document base type is not ARC; its date is DateOrdered when set, otherwise
                // DateInvoiced.
                tiporeferencia = "801";
                folioreferencia = invoice.getPOReference();
                if(invoice.getDateOrdered()!=null)
                    fechareferencia = ConverDateToString(invoice.getDateOrdered());
                else
                    fechareferencia = ConverDateToString(invoice.getDateInvoiced());
                tipo_Ref = 2;
            }
	    
            // Guía de despacho (AJ_RefInOut_ID); reemplaza las anteriores
            if (invoice.get_Value("AJ_RefInOut_ID")!=null && ((Integer)invoice.get_Value("AJ_RefInOut_ID")).intValue()>0) {
                    // The shipment's movement date is used as the reference date.
                    MInOut refdoc = new MInOut(invoice.getCtx(), ((Integer)invoice.get_Value("AJ_RefInOut_ID")).intValue(), invoice.get_TrxName());
                    tiporeferencia = "52";
                    folioreferencia = refdoc.getDocumentNo();
                    fechareferencia = ConverDateToString(refdoc.getMovementDate());
                    tipo_Ref = 3;
            }

            int indice = 0;
            // At most one reference comes from the three sources above, and it is numbered 1.
            if (tipo_Ref > 0) {
                indice++;
                Referencia reference = new Referencia();
                try {
                    reference.setNroLinRef(BigInteger.valueOf(indice));
                    reference.setTpoDocRef(tiporeferencia);
                    reference.setFolioRef(folioreferencia);
                    reference.setFchRef(new DateTime(DateTimeType.date, fechareferencia));
                    // AJ_CodRef "1", "2" or "3" maps to the matching code; any other text,
                    // including empty, gives n1.
                    if (codRef.equals("1"))
                        reference.setCodRef(Referencia_CodRef.n1);
                    else if (codRef.equals("2"))
                        reference.setCodRef(Referencia_CodRef.n2);
                    else if (codRef.equals("3"))
                        reference.setCodRef(Referencia_CodRef.n3);
                    else
                        reference.setCodRef(Referencia_CodRef.n1);
                    // Razón de referencia (opcional) desde campo personalizado AJ_ReasonRef
                    String razonRefTxt = invoice.get_ValueAsString("AJ_ReasonRef");
                    // The reason is added only when its trimmed text is longer than one character.
                    if (razonRefTxt != null && razonRefTxt.trim().length() > 1) {
                         reference.setRazonRef(razonRefTxt);
                    }
                    doc.getReferencia().add(reference);
                } catch (LtException e) {
                    // A library error on this reference stores its message in EK_DescriptionFEL
                    // and saves the invoice before rethrowing; the outer catch then returns the
                    // text and nothing is sent.
                    invoice.set_CustomColumn("EK_DescriptionFEL", e.getMessage());
                    invoice.saveEx();
                    throw new AdempiereException(e.getMessage());
                }
            }
            // Orden de venta
            if(invoice.getC_Order_ID()>0) {
                // When the invoice has a sales order, a reference with type 802, the order's
                // DocumentNo and DateOrdered is added with the next number and code n1; a library
                // error here only prints the trace and leaves the reference out.
                MOrder refdoc = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(), invoice.get_TrxName());
                tiporeferencia = "802";
                folioreferencia = refdoc.getDocumentNo();
                fechareferencia = ConverDateToString(refdoc.getDateOrdered());
                tipo_Ref = 4;
                indice++;
                Referencia reference = new Referencia();
                try {
                    reference.setNroLinRef(BigInteger.valueOf(indice));
                    reference.setTpoDocRef(tiporeferencia);
                    reference.setFolioRef(folioreferencia);
                    reference.setFchRef(new DateTime(DateTimeType.date, fechareferencia));
                    reference.setCodRef(Referencia_CodRef.n1);
                    doc.getReferencia().add(reference);
                } catch (LtException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Without a shipment from the lines, the highest M_InOut_ID among the order's
                // shipments in status CO, CL or VO is taken; COALESCE gives 0 when there is none,
                // and a query error is logged and leaves 0.
                if (ID_Ship == 0) {
                    if(invoice.getC_Order_ID()>0) {
                        ID_Ship = DB.getSQLValue(invoice.get_TrxName(), "SELECT COALESCE((MAX(M_InOut_ID)),0) FROM M_InOut mi INNER JOIN C_Order co ON (mi.C_Order_ID = co.C_Order_ID) "
                            + "WHERE mi.docstatus IN ('CO','CL','VO') AND mi.C_Order_ID = "+invoice.getC_Order_ID());
                    }
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                ID_Ship = 0;
            }

                if(ID_Ship>0){
                    indice++;
        	    
                    String docRef = "52";
                    MInOut inOutref = new MInOut(invoice.getCtx(),ID_Ship, invoice.get_TrxName());
                    MDocType docTShip = new MDocType(invoice.getCtx(),inOutref.getC_DocType_ID(), invoice.get_TrxName());
                    // The shipment reference type is the shipment document type's EK_SIICode when
                    // that type has EK_CreateXML set, otherwise "52".
                    if (docTShip.get_ValueAsBoolean("EK_CreateXML")){
                        docRef =docTShip.get_ValueAsString("EK_SIICode");
                    } else
                        docRef = "52";
	    	 
                    Referencia reference2 = new Referencia();
                    try {
                        reference2.setNroLinRef(BigInteger.valueOf(indice));
                        reference2.setTpoDocRef(docRef);
                        // The folio keeps only the first digit run of the shipment number, e.g.
                        // "GD-00123" gives "00123"; a number with no digits gives null.
                        folioreferencia = onlyNumber(inOutref.getDocumentNo());
                        reference2.setFolioRef(folioreferencia);
                        reference2.setFchRef(new DateTime(DateTimeType.date,ConverDateToString(inOutref.getMovementDate())));
                        doc.getReferencia().add(reference2);
                    } catch (LtException e) {
                        e.printStackTrace();
                    }   
                }
            // Referencia HES (AJ_ReferenceType y AJ_ReferenceHES)
            String docRef = invoice.get_ValueAsString("AJ_ReferenceType");
            // A value in AJ_ReferenceType requires a folio in AJ_ReferenceHES that is non-blank
            // and not "0"; otherwise the exception ends the build and its text is returned. The
            // reference is dated with DateInvoiced.
            if (docRef!=null && docRef.trim().length()>0){
    	    	String DocNoHES = invoice.get_ValueAsString("AJ_ReferenceHES");
        	   
                if (DocNoHES==null || (DocNoHES.trim().length()==0 || DocNoHES.compareTo("0")==0))
                    throw new AdempiereException("Debe especificar dato válido en campo Folio de Referencia");

                indice++;
                Referencia reference3 = new Referencia();
                try {
                    reference3.setNroLinRef(BigInteger.valueOf(indice));
                    reference3.setTpoDocRef(docRef);
                    reference3.setFolioRef(DocNoHES);
                    Timestamp dateHES = invoice.getDateInvoiced();
                    if (dateHES==null)
                        dateHES = invoice.getDateInvoiced();
                    reference3.setFchRef(new DateTime(DateTimeType.date,ConverDateToString(dateHES)));
                    doc.getReferencia().add(reference3);
                } catch (LtException e) {
                    e.printStackTrace();
                }
            }

            
	    /****************** Personalizado  *************************************************/
	    PersonalizadosA personalizados = new PersonalizadosA();
	    // The custom block is always attached; a Notas field carrying the invoice description is
	    // added only when the description is non-blank.
	    dte.setPersonalizados(personalizados);

	    personalizados.setDocPersonalizado(new DocPersonalizadoA());

        if (invoice.getDescription()!=null && invoice.getDescription().trim().length()>0) {
            CampoStringA campoString = new CampoStringA();
            campoString.setName("Notas");
            campoString.setPrimitiveValue(invoice.getDescription());
            personalizados.getDocPersonalizado().getCampoString().add(campoString);
        }

        // El tag Impresion se agrega aunque sus campos queden vacíos
        ImpresionA impresion = new ImpresionA();
        personalizados.getDocPersonalizado().setImpresion(impresion);

        // Personalizado_02 holds the sales representative's business partner name, or the user
        // name when that partner name is null, and is set only with a sales rep; Personalizado_03
        // always carries the payment term name.
        if(invoice.getSalesRep_ID()>0)
        impresion.setPersonalizado_02(invoice.getSalesRep().getC_BPartner().getName()==null? invoice.getSalesRep().getName():invoice.getSalesRep().getC_BPartner().getName());
        impresion.setPersonalizado_03(invoice.getC_PaymentTerm().getName());	        
        	    
            // Fixed resolution date, resolution number and PDF417 type passed unchanged to the
            // send; sendDTEBoleta and sendDTEExport use the same three values.
            String fechaResolucion = "2014-08-22";
            int numeroResolucion = 80;
            int tipoPdf417 = 1;
	    
            Servicio servicio = new Servicio(apiURL, apiAuth);
                   
            // Servicio is created per send with the endpoint and credential from doIt; the built
            // dte goes out with the organization's environment.
            ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(dte,ambiente, fechaResolucion, numeroResolucion,tipoPdf417);

            // The XML is logged at config level after the send has returned.
            log.config("dte " + dte.toXml());

            log.config("resultado "+ resultado.getResultadoServicio().getEstado() );
            // State 0 counts as accepted: the returned TED and PDF417 are kept and the status
            // becomes "DTE Enviado OK"; any other state stores the service's description.
            if (resultado.getResultadoServicio().getEstado()==0){
                ted =resultado.getTED();
                pdf417 =resultado.getPDF417() ;
                error = "DTE Enviado OK";
            }else{
                error = resultado.getResultadoServicio().getDescripcion();
            } 
            // The status is saved to EK_DescriptionFEL in the process transaction whether the
            // service accepted or rejected the document.
            invoice.set_CustomColumn("EK_DescriptionFEL",error);
            invoice.saveEx(invoice.get_TrxName());

        
        } catch (Exception e) {
            // Exceptions are logged at config level only; the text goes back in the return value
            // and this catch writes nothing to the invoice.
            log.config(e.toString());
            error = e.toString();
        }
            return "Procesado "+ted +" - " + pdf417 + " - "+error;  
         
  }
 
 	
 
 
 /**
  * Builds and sends the BOLETADefType layout for codes 39 and 41, but only when the target
  * document type has EK_CreateXML set; otherwise it returns "" without sending or saving. Unlike
  * the other builders, the result is "Procesado " plus the status, without TED or PDF417.
  */
 public String sendDTEBoleta(MInvoice invoice){

     MDocType docType = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName());

     MOrg org1 = new MOrg(invoice.getCtx(), invoice.getAD_Org_ID(), invoice.get_TrxName());
     // A null EK_CreateXML counts as not set.
     if (docType.get_Value("EK_CreateXML")!=null && (Boolean)docType.get_Value("EK_CreateXML"))
     {
        String error = "";
        String ted = "";
        String pdf417 = "";
        try {
         
            /********************  Datos del Documento *********************/
            BOLETADefType boleta = new BOLETADefType(); 
    	     
    	    DocumentoBoleta.SiiDte.Documento doc = new DocumentoBoleta.SiiDte.Documento();
    	    boleta.setDocumento(doc);
    	    doc.setEncabezado( new DocumentoBoleta.SiiDte.Encabezado());
            DocumentoBoleta.SiiDte.IdDoc idDoc = new DocumentoBoleta.SiiDte.IdDoc();
            doc.getEncabezado().setIdDoc(idDoc);
       
            // Only 39 and 41 are mapped; doIt routes only those codes here.
            if (docType.get_ValueAsString("EK_SIICode").equals("39")){
                idDoc.setTipoDTE(DocumentoBoleta.SiiDte.DTEType.n39);
            } else if (docType.get_ValueAsString("EK_SIICode").equals("41")){
                idDoc.setTipoDTE(DocumentoBoleta.SiiDte.DTEType.n41);
            } 

            // Folio and emission date follow the same rules as sendDTE: DocumentNo parsed as int
            // and DateAcct formatted.
            idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(invoice.getDocumentNo())));       
            idDoc.setFchEmis(new DateTime(DateTimeType.date,ConverDateToString(invoice.getDateAcct())));
            // IndServicio is fixed at n1 for every document built here.
            idDoc.setIndServicio(IdDoc_IndServicio.n1);

            /*****************************  Emisor ************************/
	        DocumentoBoleta.SiiDte.Emisor emisor = new DocumentoBoleta.SiiDte.Emisor();  
	        doc.getEncabezado().setEmisor( emisor); 
	        // Issuer columns are read with get_ValueAsString, so missing values become empty text
	        // instead of failing; this layout carries no activity code or seller code and strips
	        // no quotes.
	        emisor.setRUTEmisor(org1.get_ValueAsString("EK_Value"));
	        String nameRzn =  org1.getDescription();
	        if (nameRzn==null)
	             nameRzn=" ";
	        nameRzn = nameRzn.trim();
	        if (nameRzn.length()<2)
	            nameRzn = org1.getName();
	        
	        emisor.setRznSocEmisor(nameRzn);	        
            emisor.setGiroEmisor(org1.get_ValueAsString("EK_BusinessType"));               
	                                
	        emisor.setDirOrigen(org1.get_ValueAsString("EK_Address"));	
	        emisor.setCmnaOrigen(org1.get_ValueAsString("EK_Commune"));
	        emisor.setCiudadOrigen(org1.get_ValueAsString("EK_City"));	     
            /*****************************  Receptor ************************/	       
            MBPartner BP = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());
            MBPartnerLocation bloc = new MBPartnerLocation(invoice.getCtx(), invoice.getC_BPartner_Location_ID(), invoice.get_TrxName());

            DocumentoBoleta.SiiDte.Receptor receptor = new DocumentoBoleta.SiiDte.Receptor();
            doc.getEncabezado().setReceptor( receptor);

            // The receptor RUT is the partner's search key unless the partner group's search key
            // contains "extranjero" or "prospecto" in any case, each of which substitutes a fixed
            // RUT; "extranjero" is tested first.
            String rut = BP.getValue() + "";
            String bpGroupType = BP.getC_BP_Group().getValue().toLowerCase();
            if (bpGroupType.contains("extranjero")) {
                rut = "55555555-5";
            } else if (bpGroupType.contains("prospecto")) {
                rut = "66666666-6";
            }
            receptor.setRUTRecep(rut);
            String RznSocRecepStr = BP.getName();
            RznSocRecepStr = RznSocRecepStr.replace("'" ,"");
            RznSocRecepStr = RznSocRecepStr.replace("\"" ,"");
            receptor.setRznSocRecep(RznSocRecepStr);
            String dirRecepStr = bloc.get_ValueAsString("Address1");

            dirRecepStr = dirRecepStr.replace("'" ,"");
            dirRecepStr = dirRecepStr.replace("\"" ,"");
            receptor.setDirRecep(dirRecepStr);
                       
            String CmnaRecepStr = null;
            if (bloc.get_ValueAsInt("C_City_ID")>0){
	            MCity dCity = new MCity(invoice.getCtx(), bloc.get_ValueAsInt("C_City_ID"), invoice.get_TrxName());
	            CmnaRecepStr = dCity.getName();
            }	                  
            
            
            receptor.setCmnaRecep(CmnaRecepStr);

            // As in sendDTE, only the region below produces a city name; other locations send
            // empty text.
            String ciudadTxt = "";
            // Santiago (región 1000002)
            if (bloc.get_ValueAsInt("C_Region_ID") == 1000002) ciudadTxt = "Santiago";
            receptor.setCiudadRecep( ciudadTxt!=null?ciudadTxt:"Santiago");

            // Completar campo Contacto con email si existe (desde usuario contacto o fallback a BP.Value)
            String email = null;
            // Contacto prefers the e-mail of the invoice's contact user when non-blank, otherwise
            // the partner's Value column; quotes are stripped, and the tag is left out when
            // neither yields text.
            if(invoice.getAD_User_ID()>0) {
                MUser u = MUser.get(invoice.getCtx(), invoice.getAD_User_ID());
                if(u != null && u.getEMail() != null && !u.getEMail().trim().isEmpty()) {
                    email = u.getEMail().trim();
                }
            }
            // Fallback: usar el Value del socio de negocio
            if((email == null || email.isEmpty()) && invoice.getC_BPartner_ID()>0) {
                MBPartner bp = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());

                String bpEmail = bp.get_ValueAsString("Value");
                if(bpEmail != null && !bpEmail.trim().isEmpty()) {
                    email = bpEmail.trim();
                }
            }

            if(email != null && !email.isEmpty()) {
                String emailSafe = email.replace("'", "").replace("\"", "");
                doc.getEncabezado().getReceptor().setContacto(emailSafe);
            }
            
            /*****************************  Totales ************************/                  
           DocumentoBoleta.SiiDte.Totales totales = new DocumentoBoleta.SiiDte.Totales();
            doc.getEncabezado().setTotales(totales);
            // Totals here are MntTotal as the truncated grand total, MntNeto written even when 0,
            // and IVA; no exempt amount or rate is sent in this layout.
            totales.setMntTotal(invoice.getGrandTotal().toBigInteger());  
	        

            BigDecimal amountNeto = DB.getSQLValueBD(invoice.get_TrxName(), 
            		 new StringBuilder()
            		 .append("select Round(COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0),0)")
            		 .append(" from C_InvoiceLine il ") 
            		 .append(" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) and t.istaxexempt='N'") 
            		 .append(" and il.C_Invoice_ID=").append(invoice.getC_Invoice_ID()).toString());
            totales.setMntNeto(amountNeto.toBigInteger());

            BigDecimal ivaamt = Env.ZERO;
            ivaamt = DB.getSQLValueBD(invoice.get_TrxName(), 
            		 new StringBuilder()
            		 .append("select Round(COALESCE(sum(il.taxamt),0),0)")
            		 .append(" from C_InvoiceLine il ") 
            		 .append(" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) and t.istaxexempt='N'") 
            		 .append(" and il.C_Invoice_ID=").append(invoice.getC_Invoice_ID()).toString());
                   
            totales.setIVA(ivaamt.toBigInteger());
	        
    	    /******************************** Detalles  **************************/	
            MInvoiceLine[] iLines = invoice.getLines(false);
            // Detail numbers start at 1 and advance only after a detail is added; discount numbers
            // have their own counter, also from 1.
            int lineNo = 1;
    	    String valuecod="";
    	    String namecod="";
    	    String upccod="";
    	    String uomcod="";  	    
    	    int discountLine = 1; 
    	    
    	    for (MInvoiceLine iLine: iLines){
  	    	
          	 if(iLine.getM_Product_ID()!=0 || iLine.getC_Charge_ID()!=0)
          	 {
           	  // A line is a discount when its product is of type "S" and the product description
           	  // contains "descuento" in any case; the amount is the absolute LineTotalAmt with tax
           	  // included, e.g. -5950 gives 5950, and the line description is the gloss.
           	  if (iLine.getM_Product().getProductType().equals("S") && iLine.getM_Product().getDescription()!=null 
                		  && iLine.getM_Product().getDescription().toLowerCase().contains("descuento")){                   
                       DocumentoBoleta.SiiDte.DscRcgGlobal dscRcgGlobal =  new DocumentoBoleta.SiiDte.DscRcgGlobal();  
                       dscRcgGlobal.setNroLinDR(BigInteger.valueOf(discountLine++));  
                       dscRcgGlobal.setTpoMov( DocumentoBoleta.SiiDte.DscRcgGlobal_TpoMov.D);  
                       dscRcgGlobal.setTpoValor(DscRcgGlobal_TpoValor.Dollar);  
            	           dscRcgGlobal.setValorDR(iLine.getLineTotalAmt().abs());  
                       dscRcgGlobal.setGlosaDR(iLine.getDescription());
           	           doc.getDscRcgGlobal().add(dscRcgGlobal);
   	    		}else {
   	    			
   	    		  DocumentoBoleta.SiiDte.Detalle det =  new DocumentoBoleta.SiiDte.Detalle();               
   			
                   String descr = "";
                   if (iLine.getDescription()!=null)
                      descr = iLine.getDescription();
           
                  
                   if (iLine.getM_Product_ID()>0 )
                   {
                       String sql = "SELECT coalesce(vendorproductno,'-') from c_bpartner_product " 
                       +" WHERE m_product_Id = ? and c_bpartner_id = ? and isactive='Y'";
                       String result = DB.getSQLValueString(get_TrxName(),sql, iLine.getM_Product_ID(), iLine.getC_Invoice().getC_BPartner_ID());
                       if(result != null && result.compareTo("-")  !=0) 
                       {
                           valuecod = result;
                       }
                       else
                       {
                          valuecod = iLine.getM_Product().getValue();
                       }

                       sql = "SELECT coalesce(description,'-') from c_bpartner_product " +
                           " WHERE m_product_Id = ? and c_bpartner_id = ? and isactive='Y'";
                       result = DB.getSQLValueString(get_TrxName(),sql, iLine.getM_Product_ID(), iLine.getC_Invoice().getC_BPartner_ID());
                       if(result != null && result.compareTo("-")  !=0) 
                       {
                            namecod = result;
                       }
                       else
                       {
                           namecod = iLine.getM_Product().getName();
                       }
                       if(iLine.getM_Product().getC_UOM().getUOMSymbol() != null) 
                       {
                            uomcod = iLine.getM_Product().getC_UOM().getUOMSymbol();
                       }

                       if(iLine.getM_Product().getUPC() != null)
                       {
                           upccod = "-"+iLine.getM_Product().getUPC();
                       }
                   }
                   else
                   {
                       //** cargo
                       valuecod = "CARGO";
                       // Charge lines are always details here; this layout has no charge-name
                       // discount check.
                       namecod = iLine.getC_Charge().getName();
                       upccod = "- ";
                       uomcod = "UN";
               	
                   }

                   String refList = "";


                   if(iLine.get_ValueAsString("AJ_NameOverride").length() > 0)
                   {
                      refList = MRefList.getListName(this.m_ctx, 2000008, iLine.get_ValueAsString("AJ_NameOverride"));
                      if(refList.length() > 0)
                      {
                         namecod = refList;
                         valuecod = iLine.get_ValueAsString("AJ_NameOverride");
                      }
                   }

                   BigDecimal netAmt = Env.ZERO;
                   // Net is total minus tax for positive lines and 0 otherwise; no adjustment
                   // amount applies here.
                   if (iLine.getLineTotalAmt().compareTo(Env.ZERO)>0)
                      netAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt());               
		   	     
                   det.setNroLinDet(BigInteger.valueOf(lineNo));           	    
                   det.setNmbItem(namecod);           	         	   
                   // The amount is scaled to the currency's standard precision, then toBigInteger
                   // drops any fraction. Example with precision 2: 1234.567 becomes 1234.57 and
                   // then 1234.
                   det.setMontoItem(netAmt.setScale(iLine.getC_Invoice().getC_Currency().getStdPrecision(),RoundingMode.HALF_UP).toBigInteger());
                   det.setDscItem(descr);		    		
                   det.setQtyItem(iLine.getQtyInvoiced());
                   det.setUnmdItem(uomcod);

                   // Same price rule as sendDTE, with the same failure on a zero quantity.
                   BigDecimal prcItem = iLine.getPriceEntered();
                   if (invoice.getM_PriceList().isTaxIncluded()) {
                       prcItem = netAmt.divide(iLine.getQtyInvoiced(), 4, RoundingMode.HALF_UP);
                   }
                   det.setPrcItem(roundToFourDecimal(prcItem));
	               
	               DocumentoBoleta.SiiDte.CdgItem cdgItem = new DocumentoBoleta.SiiDte.CdgItem();		  	            
	               cdgItem.setTpoCodigo("INT");		  	            
	               cdgItem.setVlrCodigo(valuecod);		  	            
    		     
	               det.getCdgItem().add(cdgItem);		  	        
    		       doc.getDetalle().add(det);	
    		       lineNo++;
    		}
    	    }
    	    }	 
    	    
            /*********** Referencia **************/
            // Referencia DTE (AJ_RefDoc_ID) solo si el documento es válido
            int refSeq = 0;
            // The document reference is added only when the loaded invoice exists, its type code
            // is non-null and its folio is non-blank; this layout sets no reference date.
            int refDocID = invoice.get_ValueAsInt("AJ_RefDoc_ID");
            if (refDocID > 0) {
                MInvoice refdoc = new MInvoice(invoice.getCtx(), refDocID, invoice.get_TrxName());
                if (refdoc.getC_Invoice_ID() > 0) {
                    MDocType refDoctype = new MDocType(invoice.getCtx(), refdoc.getC_DocType_ID(), invoice.get_TrxName());
                    String tpoDocRef = (String) refDoctype.get_Value("EK_SIICode");
                    String folioRef = refdoc.getDocumentNo();
                    ConverDateToString(refdoc.getDateInvoiced());
                    String codRef = invoice.get_ValueAsString("AJ_CodRef");
                    if (tpoDocRef != null && folioRef != null && !folioRef.trim().isEmpty()) {
                        refSeq++;
                        DocumentoBoleta.SiiDte.Referencia reference = new DocumentoBoleta.SiiDte.Referencia();
                        try {
                            reference.setNroLinRef(BigInteger.valueOf(refSeq));
                            reference.setTpoDocRef(tpoDocRef);
                            reference.setFolioRef(folioRef);

                            // AJ_CodRef is passed as raw text; anything the setter rejects is
                            // swallowed, so the reference is still added without a code.
                            if (codRef != null && !codRef.trim().isEmpty()) {
                                try {
                                    reference.setCodRef(codRef);
                                } catch (Throwable ignore) {
                                    // un CodRef inválido se omite
                                }
                            }
                            doc.getReferencia().add(reference);
                        } catch (LtException e) {
                            log.log(Level.SEVERE, "Error seteando Referencia DTE (AJ_RefDoc_ID)", e);
                        }
                    }
                }
            }
            // The order reference has type 802 and the order's DocumentNo with no date, numbered
            // after the document reference when that one exists.
            int orderId = invoice.getC_Order_ID();
            if (orderId > 0) {
                MOrder order = new MOrder(invoice.getCtx(), orderId, invoice.get_TrxName());
                String folioRefOC = order.getDocumentNo();
                if (folioRefOC != null && !folioRefOC.trim().isEmpty()) {
                    refSeq++;
                    DocumentoBoleta.SiiDte.Referencia referenceOC = new DocumentoBoleta.SiiDte.Referencia();
                    try {
                        referenceOC.setNroLinRef(BigInteger.valueOf(refSeq));
                        referenceOC.setTpoDocRef("802");
                        referenceOC.setFolioRef(folioRefOC);
                        doc.getReferencia().add(referenceOC);
                    } catch (LtException e) {
                        log.log(Level.SEVERE, "Error seteando Referencia DTE (Orden de Compra)", e);
                    }
                }
            }
            String fechaResolucion = "2014-08-22";
            int numeroResolucion = 80;
            int tipoPdf417 = 1;
            Servicio servicio = new Servicio(apiURL, apiAuth);

            ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(boleta,ambiente, fechaResolucion, numeroResolucion,tipoPdf417);
            // The XML is built into a string and logged only after the service has answered.
            String boletaLog = boleta.toXml();
            log.config("BOLETA==> " + boletaLog);

            if (resultado.getResultadoServicio().getEstado()==0){
                 ted =resultado.getTED();
                 pdf417 =resultado.getPDF417();
                 error = "DTE Enviado OK";
            }else{
                 error = resultado.getResultadoServicio().getDescripcion();
            } 

            // Same state handling as sendDTE: the status is saved in EK_DescriptionFEL in the
            // process transaction.
            invoice.set_CustomColumn("EK_DescriptionFEL",error);
            invoice.saveEx(invoice.get_TrxName());
        
         } catch (Exception e) {
            log.config(e.toString());
            error = e.toString();
         }
            return "Procesado "+error;  
    	 
     }
     // Reached when the document type does not have EK_CreateXML set; nothing is built, sent or
     // saved.
     return "";
   }
 
 /**
  * Builds and sends the Exportaciones choice of DTEDefType, with B-suffixed header types, customs
  * data, a second-currency block and decimal line amounts. Header, references and the send mostly
  * mirror sendDTE; the differences are noted where they occur. The return value has the same
  * "Procesado TED - PDF417 - status" form.
  */
 public String sendDTEExport(MInvoice invoice){

    String error = "";
        String ted = "";
        String pdf417 = "";
        try {

            MOrg org1 = MOrg.get(invoice.getCtx(), invoice.getAD_Org_ID());
            MDocType docType = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName());
    
            /********************  Datos del Documento *********************/
            DTEDefType dte = new DTEDefType();
            dte.setDTE_Choice(new DTE_Choice());
            dte.getDTE_Choice().setExportaciones(new Exportaciones());
          
            Exportaciones exportaciones = dte.getDTE_Choice().getExportaciones();
            exportaciones.setEncabezado( new EncabezadoB());
         
            /*****************************  Documento ************************/
            IdDocB idDocB =  new IdDocB();
            // Only 110, 111 and 112 are mapped; doIt routes only those codes here.
            if (docType.get_ValueAsString("EK_SIICode").compareTo("110")==0){
                idDocB.setTipoDTE(EXPType.n110);
            } else if (docType.get_ValueAsString("EK_SIICode").compareTo("111")==0){
                idDocB.setTipoDTE(EXPType.n111);
            } else if (docType.get_ValueAsString("EK_SIICode").compareTo("112")==0){
                idDocB.setTipoDTE(EXPType.n112);
            } 

            // Folio, emission date, payment form, due date and payment gloss follow the same rules
            // as in sendDTE.
            idDocB.setFolio(BigInteger.valueOf(Integer.parseInt(invoice.getDocumentNo())));  
            idDocB.setFchEmis(new DateTime(DateTimeType.date,ConverDateToString(invoice.getDateAcct()))); 
           if (invoice.getPaymentRule().compareToIgnoreCase("M")==0)
                idDocB.setFmaPago(IdDocB_FmaPago.n1);
           else 
               idDocB.setFmaPago(IdDocB_FmaPago.n2);


            exportaciones.getEncabezado().setIdDoc(idDocB);
            int cantdias=0;

            Timestamp fchVencCal = DB.getSQLValueTS(invoice.get_TrxName(), "SELECT MAX(duedate) FROM C_Invoice_V WHERE C_Invoice_ID = ?", invoice.get_ID());

            // Sin vencimiento en la vista: se calcula desde el término de pago
            if (fchVencCal==null && invoice.getC_PaymentTerm_ID()>0)
            {
                MPaymentTerm tpago = new MPaymentTerm(invoice.getCtx(), invoice.getC_PaymentTerm_ID(), invoice.get_TrxName());

                int cantDet =DB.getSQLValue(invoice.get_TrxName(),"SELECT MIN(NetDays) FROM C_PaySchedule WHERE C_PaymentTerm_ID = "+invoice.getC_PaymentTerm_ID());
                if(tpago.getNetDays()>0)
                    cantdias = tpago.getNetDays();
                else if(cantDet>0)
                    cantdias =  cantDet;
                else
                    cantdias =0;


                if (cantdias>0)
                {
                    Calendar calFchVenc = Calendar.getInstance();
                    calFchVenc.setTimeInMillis(invoice.getDateInvoiced().getTime());
                    calFchVenc.add(Calendar.DATE, cantdias);
                    fchVencCal = new Timestamp(calFchVenc.getTimeInMillis());
                }
            }
            if (fchVencCal!=null) idDocB.setFchVenc(new DateTime(DateTimeType.date,ConverDateToString(fchVencCal)));
            exportaciones.getEncabezado().setIdDoc(idDocB);

            MntPagosB mntPagoB =  new MntPagosB();
            mntPagoB.setFchPago(new DateTime(DateTimeType.date,ConverDateToString(invoice.getDateAcct())));
            mntPagoB.setMntPago(invoice.getGrandTotal().toBigInteger());

            String GlosaP = DB.getSQLValueString(invoice.get_TrxName(),
                    "SELECT MAX(rlt.name) "
                      +" FROM AD_Ref_List rl "
                      +" INNER JOIN AD_Ref_List_Trl rlt ON (rl.AD_Ref_List_ID = rlt.AD_Ref_List_ID) "
                      +" WHERE AD_Reference_ID=195 "
                      +" AND rlt.AD_Language='es_MX' AND rl.value = '"
                      + invoice.getPaymentRule()+"'");
            String GlosaPFull = invoice.getC_PaymentTerm().getName();
            if (GlosaP!=null && GlosaP.trim().length() > 0)
                GlosaPFull = GlosaPFull + "-" + GlosaP;

            mntPagoB.setGlosaPagos(GlosaPFull);
            idDocB.setTermPagoGlosa(GlosaPFull);


            idDocB.getMntPagos().add(mntPagoB);
            exportaciones.getEncabezado().setIdDoc(idDocB);

            /*****************************  Emisor ************************/
            EmisorB emisorB = new EmisorB();
            // Issuer data follows the same rules as sendDTE, including quote stripping and the
            // int-parsed activity code.
            emisorB.setRUTEmisor((String) org1.get_Value("EK_Value"));						

            String nameRzn =  org1.getDescription();
            if (nameRzn==null)
               nameRzn=" ";
             nameRzn = nameRzn.trim();
             if (nameRzn.length()<2)
                   nameRzn = org1.getName();
            emisorB.setRznSoc(nameRzn);

            String giroEmisStr = (String) org1.get_Value("EK_BusinessType");
            giroEmisStr = giroEmisStr.replace("'" ,"");
            giroEmisStr = giroEmisStr.replace("\"" ,"");

            emisorB.setGiroEmis(giroEmisStr);				    
            emisorB.getActeco().add(BigInteger.valueOf(Integer.parseInt((String) org1.get_Value("EK_EconomicActivityCode"))));	        

            emisorB.setDirOrigen((String) org1.get_Value("EK_Address"));	
            emisorB.setCmnaOrigen((String) org1.get_Value("EK_Commune"));
            emisorB.setCiudadOrigen((String) org1.get_Value("EK_City"));
            if (invoice.getSalesRep_ID()>0){
                 emisorB.setCdgVendedor(invoice.getSalesRep().getName());
            }

            exportaciones.getEncabezado().setEmisor( emisorB);


            /*****************************  Receptor ************************/
            MBPartner BP = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());
            MBPartnerLocation bloc = new MBPartnerLocation(invoice.getCtx(), invoice.getC_BPartner_Location_ID(), invoice.get_TrxName());

            ReceptorB receptorB = new ReceptorB();
            // The receptor RUT is always this fixed value here, regardless of the business
            // partner.
            String rut = "55555555-5";
            receptorB.setRUTRecep(rut);
            String RznSocRecepStr = BP.getName();
            RznSocRecepStr = RznSocRecepStr.replace("'" ,"");
            RznSocRecepStr = RznSocRecepStr.replace("\"" ,"");
            receptorB.setRznSocRecep( RznSocRecepStr );
            String dirRecepStr = bloc.get_ValueAsString("Address1");
            dirRecepStr = dirRecepStr.replace("'" ,"");
            dirRecepStr = dirRecepStr.replace("\"" ,"");
            receptorB.setDirRecep(dirRecepStr);


            String CmnaRecepStr = null;
            if (bloc.get_ValueAsInt("C_City_ID")>0){
                MCity dCity = new MCity(invoice.getCtx(), bloc.get_ValueAsInt("C_City_ID"), invoice.get_TrxName());
                CmnaRecepStr = dCity.getName();
            }

            receptorB.setCmnaRecep(CmnaRecepStr);

            // The receptor city repeats the commune, so both are null when the location has no
            // C_City.
            receptorB.setCiudadRecep( CmnaRecepStr);

            receptorB.setGiroRecep((String) BP.get_Value("EK_BusinessType"));


            String strContacto = bloc.get_ValueAsString("Phone");            
            dirRecepStr = dirRecepStr.replace("'" ,"");
            dirRecepStr = dirRecepStr.replace("\"" ,"");
            receptorB.setContacto(strContacto);

            exportaciones.getEncabezado().setReceptor( receptorB);
            /*****************************  Transporte / Aduana ************************/
            TransporteA transporteA = new TransporteA();
            AduanaA aduanaA = new AduanaA();

            // Datos de logística desde AJAH_ImportTracking.
            // Si no hay tracking o el campo es 0/null, el tag no se incluye en el XML.
            Integer vShipmentType  = null;
            Integer vPackageType   = null;
            BigDecimal vGrossWeight = null;
            Integer vTotalPackages  = null;

            // Logistics data is read only for invoices with a sales order, from the newest active
            // AJAH_ImportTracking row of that order; a read error is logged as a warning and the
            // build continues with the values still null.
            Integer orderId = invoice.getC_Order_ID() > 0 ? invoice.getC_Order_ID() : null;

            if (orderId != null) {
                String sql = "SELECT AJAH_ShipmentType, AJ_PackageType, AJ_SalesMode, AJ_GrossWeight, AJ_TotalPackages"
                           + " FROM AJAH_ImportTracking"
                           + " WHERE C_Order_ID=? AND IsActive='Y'"
                           + " ORDER BY Created DESC";
                try (PreparedStatement ps = DB.prepareStatement(sql, invoice.get_TrxName())) {
                    ps.setInt(1, orderId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            int tmpI = rs.getInt(1);
                            // getInt returns 0 for SQL NULL, so wasNull turns NULL back into a
                            // Java null before the positivity checks below.
                            vShipmentType = rs.wasNull() ? null : tmpI;
                            tmpI = rs.getInt(2);
                            vPackageType  = rs.wasNull() ? null : tmpI;
                            vGrossWeight  = rs.getBigDecimal(4);
                            tmpI = rs.getInt(5);
                            vTotalPackages = rs.wasNull() ? null : tmpI;
                        }
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "Error leyendo AJAH_ImportTracking: " + e.getMessage(), e);
                }
            }

            // CodModVenta fijo en 1
            aduanaA.setCodModVenta(BigInteger.valueOf(1));

            // CodViaTransp — AJAH_ShipmentType
            if (vShipmentType != null && vShipmentType > 0) {
                aduanaA.setCodViaTransp(BigInteger.valueOf(vShipmentType));
            }

            // PesoBruto — AJ_GrossWeight
            if (vGrossWeight != null && vGrossWeight.compareTo(Env.ZERO) > 0) {
                aduanaA.setPesoBruto(vGrossWeight);
            }

            // TotBultos — AJ_TotalPackages
            if (vTotalPackages != null && vTotalPackages > 0) {
                aduanaA.setTotBultos(BigInteger.valueOf(vTotalPackages));
            }

            // TipoBultos → CodTpoBultos — AJ_PackageType
            if (vPackageType != null && vPackageType > 0) {
                try {
                    TipoBultosA tipoB = new TipoBultosA();
                    tipoB.setCodTpoBultos(BigInteger.valueOf(vPackageType));
                    aduanaA.getTipoBultos().add(tipoB);
                } catch (LtException e) {
                    // No interrumpir el flujo si falla TipoBultos
                    log.log(Level.WARNING, "No se pudo agregar TipoBultos al XML: " + e.getMessage(), e);
                }
            }
            // The receptor country code is the Value of the location's C_Country, parsed as an
            // int; a missing code aborts with a message naming the country, and non-numeric text
            // throws NumberFormatException.
            MCountry country = MCountry.get(m_ctx, bloc.get_ValueAsInt("C_Country_ID"));
            String codPais = DB.getSQLValueString(get_TrxName(), "SELECT Value FROM C_Country WHERE C_Country_ID=?",
                bloc.get_ValueAsInt("C_Country_ID"));
            if (codPais==null || codPais.length()<1) {
                throw new AdempiereException("Pais receptor "+country.getName()+" no tiene codigo asignado.");
            }
            aduanaA.setCodPaisRecep(BigInteger.valueOf(Integer.parseInt(codPais)));
            transporteA.setAduana(aduanaA);
            exportaciones.getEncabezado().setTransporte(transporteA);

            /*****************************  Totales ************************/
            
            BigDecimal amountex = DB.getSQLValueBD(invoice.get_TrxName(), 
            new StringBuilder()
            .append("select COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0)" )
            .append(" from C_InvoiceLine il ") 
            .append(" inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) and t.istaxexempt='Y'") 
            .append(" and il.C_Invoice_ID=").append(invoice.getC_Invoice_ID()).toString());


           // The exempt sum above is not rounded in SQL here, unlike sendDTE, so its decimals
           // reach the foreign-currency totals.
           TotalesB totalesB = new TotalesB();

           // The currency type defaults to PESOSpaceCL; only ISO codes USD, EUR and CNY switch it.
           TipMonType tpoMoneda = TipMonType.PESOSpaceCL;

           if (invoice.getC_Currency().getISO_Code().equals("USD")){
                tpoMoneda = TipMonType.DOLARSpaceUSA;
           }
           else if (invoice.getC_Currency().getISO_Code().equals("EUR")){
                tpoMoneda = TipMonType.EURO;
           }
           else if (invoice.getC_Currency().getISO_Code().equals("CNY")){
                tpoMoneda = TipMonType.RENMINBI;
           }

            totalesB.setTpoMoneda(tpoMoneda);
            // Total and exempt amount are rounded half up to four decimals and trailing zeros
            // removed, e.g. 1500.50 becomes 1500.5.
            totalesB.setMntTotal(invoice.getGrandTotal().setScale(4,RoundingMode.HALF_UP).stripTrailingZeros());

            totalesB.setMntExe(amountex.setScale(4,RoundingMode.HALF_UP).stripTrailingZeros());

            exportaciones.getEncabezado().setTotales(totalesB);

            /*****************************  Otra Moneda ************************/
            OtraMonedaA otraMonedaA = new OtraMonedaA();
            // The second-currency block always reports PESOSpaceCL.
            otraMonedaA.setTpoMoneda(TipMonType.PESOSpaceCL);

             // 228: moneda peso chileno
             if(invoice.getC_Currency_ID() != 228) {
                 // For other currencies the spot rate to currency 228 on DateAcct for this client
                 // and organization is required; without it the build aborts. Totals are
                 // multiplied by the rate and rounded half up to integers: 100.00 at rate 950
                 // gives 95000.
                 int conversionRateId = MConversionRate.getConversionRateId(invoice.getC_Currency_ID(), 228, invoice.getDateAcct(), MConversionType.TYPE_SPOT, invoice.getAD_Client_ID(), invoice.getAD_Org_ID());
                 MConversionRate rate = MConversionRate.get(m_ctx, conversionRateId);
                  if(rate==null) {
                        throw new AdempiereException("Error de Conversión de moneda. (No se encuentra conversión)");
                    }
                    otraMonedaA.setTpoCambio(rate.getMultiplyRate());
                   otraMonedaA.setMntTotOtrMnda(invoice.getGrandTotal().multiply(rate.getMultiplyRate()).setScale(0,RoundingMode.HALF_UP));
                   otraMonedaA.setMntExeOtrMnda(amountex.multiply(rate.getMultiplyRate()).setScale(0,RoundingMode.HALF_UP));
                   exportaciones.getEncabezado().setOtraMoneda(otraMonedaA);
             } else {
                   // For invoices already in currency 228 the rate is 1 and the amounts are copied
                   // unrounded.
                   otraMonedaA.setTpoCambio(Env.ONE);
                   otraMonedaA.setMntTotOtrMnda(invoice.getGrandTotal());
                   otraMonedaA.setMntExeOtrMnda(amountex);
                   
                   exportaciones.getEncabezado().setOtraMoneda(otraMonedaA);
             }


           /******************************** Detalles  **************************/
            MInvoiceLine[] iLines = invoice.getLines(false);
            // Detail and discount counters both start at 0 and are incremented before use, so
            // numbering starts at 1.
            int lineInvoice = 0;
            int lineDiscount = 0;
            int ID_Ship = 0;

            String valuecod="";
            String namecod="";
            String upccod="";
            String uomcod="";

            for (MInvoiceLine iLine: iLines)
            {

                 if(iLine.getM_Product_ID()==0 && iLine.getC_Charge_ID()==0)
                 {
                    continue;

                 }

                  DetalleB detB =  new DetalleB();               

                String descr = "";
                if (iLine.getDescription()!=null)
                   descr = iLine.getDescription();


                if (iLine.getM_Product_ID()>0 )
                {

                    String sql = "SELECT coalesce(vendorproductno,'-') from c_bpartner_product " 
                    +" WHERE m_product_Id = ? and c_bpartner_id = ? and isactive='Y'";
                    String result = DB.getSQLValueString(get_TrxName(),sql, iLine.getM_Product_ID(), iLine.getC_Invoice().getC_BPartner_ID());
                    log.config("sql = "+sql);
                    log.config("product "+iLine.getM_Product_ID());
                    log.config(" partner = " +iLine.getC_Invoice().getC_BPartner_ID());
                    if(result != null && result.compareTo("-")  !=0) 
                    {
                        valuecod = result;
                    }
                    else
                    {
                       valuecod = iLine.getM_Product().getValue();
                    }

                    sql = "SELECT coalesce(description,'-') from c_bpartner_product " +
                        " WHERE m_product_Id = ? and c_bpartner_id = ? and isactive='Y'";
                    result = DB.getSQLValueString(get_TrxName(),sql, iLine.getM_Product_ID(), iLine.getC_Invoice().getC_BPartner_ID());
                    if(result != null && result.compareTo("-")  !=0) 
                    {
                         namecod = result;
                    }
                    else
                    {
                        namecod = iLine.getM_Product().getName();
                    }
                    if(iLine.getM_Product().getC_UOM().getUOMSymbol() != null) 
                    {
                         uomcod = iLine.getM_Product().getC_UOM().getUOMSymbol();
                    }

                    if(iLine.getM_Product().getUPC() != null)
                    {
                        upccod = "-"+iLine.getM_Product().getUPC();
                    }
                }
                else
                {
                    //** cargo
                    //** check if is discount line
                    if(iLine.getC_Charge().getName().toLowerCase().contains("descuentos")){
                        // Discount charges are detected as in sendDTE, but here the amount is the
                        // absolute LineTotalAmt with tax included.
                        BigDecimal dctoAmt = iLine.getLineTotalAmt();
            		DscRcgGlobalA dscRcgGlobalA =  new DscRcgGlobalA();
                        dscRcgGlobalA.setNroLinDR(BigInteger.valueOf(++lineDiscount));
                        dscRcgGlobalA.setTpoMov( DscRcgGlobalA_TpoMov.D);
                        dscRcgGlobalA.setTpoValor(DscRcgGlobalA_TpoValor.Dollar);
                        dscRcgGlobalA.setValorDR(dctoAmt.abs());
                        dscRcgGlobalA.setGlosaDR(descr);
                        exportaciones.getDscRcgGlobal().add(dscRcgGlobalA);
        	    		 
                        continue;
        	    		 
            }
                    else{
                        valuecod = "CARGO";
                        namecod = iLine.getC_Charge().getName();
                        upccod = "- ";
                        uomcod = "UN";
            }

                }

                String refList = "";



                if(iLine.get_ValueAsString("AJ_NameOverride").length() > 0)
                {
                   refList = MRefList.getListName(this.m_ctx, 2000008, iLine.get_ValueAsString("AJ_NameOverride"));
                   if(refList.length() > 0)
                   {
                      namecod = refList;
                      valuecod = iLine.get_ValueAsString("AJ_NameOverride");
                   }
                }

                // Net is total minus tax for positive lines and 0 otherwise, with no adjustment
                // amount.
                BigDecimal netAmt = Env.ZERO;
                if (iLine.getLineTotalAmt().compareTo(Env.ZERO)>0)
                   netAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt());
            
                // The first detail line's shipment supplies ID_Ship for the dispatch reference.
                if(ID_Ship == 0)ID_Ship = iLine.getM_InOutLine().getM_InOut_ID();

                lineInvoice++;

                detB.setNroLinDet(BigInteger.valueOf(lineInvoice));

                detB.setNmbItem(namecod);

                detB.setQtyItem(iLine.getQtyInvoiced());

                BigDecimal prcItem = iLine.getPriceEntered();
                if (invoice.getM_PriceList().isTaxIncluded()) {
                    prcItem = netAmt.divide(iLine.getQtyInvoiced(), 4, RoundingMode.HALF_UP);
                }
                detB.setPrcItem(roundToFourDecimal(prcItem));

                // Unlike the other layouts, MontoItem keeps decimals: the net is rounded half up
                // to the currency's standard precision, e.g. precision 2 turns 10.005 into 10.01.
                detB.setMontoItem(netAmt.setScale(iLine.getC_Invoice().getC_Currency().getStdPrecision(),RoundingMode.HALF_UP));

                detB.setDscItem(descr);
                detB.setUnmdItem(uomcod);


                CdgItemB cdgItemB = new CdgItemB();
                cdgItemB.setTpoCodigo("INT");
                cdgItemB.setVlrCodigo(valuecod);

                detB.getCdgItem().add(cdgItemB);

                exportaciones.getDetalle().add(detB);

            }

            

            /*********** Referencia **************/
            String tiporeferencia = new String();
            String folioreferencia = new String();
            String fechareferencia = new String();
            int tipo_Ref = 0;
            String codRef = "";
            // The reference sources, their order and the way later ones overwrite earlier ones
            // follow sendDTE.
            if (invoice.get_ValueAsInt("AJ_RefDoc_ID")>0) {
               MInvoice refdoc =new MInvoice(invoice.getCtx(), ((Integer)invoice.get_Value("AJ_RefDoc_ID")).intValue(), invoice.get_TrxName());
               MDocType Refdoctype = new MDocType(invoice.getCtx(), refdoc.getC_DocType_ID(), invoice.get_TrxName());
               tiporeferencia = (String) Refdoctype.get_Value("EK_SIICode");
               folioreferencia = refdoc.getDocumentNo();
               fechareferencia = ConverDateToString(refdoc.getDateInvoiced());
               codRef = invoice.get_ValueAsString("AJ_CodRef");
               tipo_Ref = 1;
                
            }
            if((invoice.getPOReference()!=null && invoice.getPOReference().length()>0)
              && invoice.getC_DocType().getDocBaseType().compareTo("ARC")!=0
              && invoice.getPOReference().compareTo("0")!=0 ){
                        
                 tiporeferencia = "801";
                 folioreferencia = invoice.getPOReference();
	                if(invoice.getDateOrdered()!=null)
	                   fechareferencia = ConverDateToString(invoice.getDateOrdered());
	                else
	                   fechareferencia = ConverDateToString(invoice.getDateInvoiced());
	                
                tipo_Ref = 2;
                             
            }
            if (invoice.get_Value("AJ_RefInOut_ID")!=null && ((Integer)invoice.get_Value("AJ_RefInOut_ID")).intValue()>0) {
	                MInOut refdoc = new MInOut(invoice.getCtx(), ((Integer)invoice.get_Value("AJ_RefInOut_ID")).intValue(), invoice.get_TrxName());
	                tiporeferencia = "52";	                
	                folioreferencia = refdoc.getDocumentNo();
	                fechareferencia = ConverDateToString(refdoc.getMovementDate());
	                tipo_Ref = 3;
	                
            }

	    int indice = 0;
	    if(tipo_Ref > 0)
	    {
		    indice ++;
		    ReferenciaB referenceB =  new ReferenciaB();
		    try {
		    	    referenceB.setNroLinRef(BigInteger.valueOf(indice));
		    	    referenceB.setTpoDocRef(tiporeferencia);
		    	    referenceB.setFolioRef(folioreferencia );	
		    	    referenceB.setFchRef(new DateTime(DateTimeType.date,fechareferencia));	
		    	    if (codRef.equals("1"))
		    	    	   referenceB.setCodRef(ReferenciaB_CodRef.n1);
		    	    else if (codRef.equals("2"))
		    	    		referenceB.setCodRef(ReferenciaB_CodRef.n2);
		    	    else if (codRef.equals("3"))
		    	    		referenceB.setCodRef(ReferenciaB_CodRef.n3);
	                else
	                	   referenceB.setCodRef(ReferenciaB_CodRef.n1);
		    	    // Razón de referencia (opcional) desde AJ_ReasonRef
		    	    String razonRefTxt = invoice.get_ValueAsString("AJ_ReasonRef");
		    	    if (razonRefTxt != null && razonRefTxt.trim().length() > 1) {
		    	         referenceB.setRazonRef(razonRefTxt);
		    	    }
		    	    exportaciones.getReferencia().add(referenceB);		    		
		    } catch (LtException e) {
		              // A library error on this reference is rethrown without first writing
		              // EK_DescriptionFEL, unlike sendDTE; the outer catch still returns the text.
		              throw new AdempiereException(e.getMessage());
		          } 
		    
		    
		    
	    }
		  if(invoice.getC_Order_ID()>0)
		  {
	                	MOrder refdoc = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(), invoice.get_TrxName());
	                    tiporeferencia = "802";
	                    folioreferencia = refdoc.getDocumentNo();
	                    fechareferencia = ConverDateToString(refdoc.getDateOrdered());
		                tipo_Ref = 4;
		                
		                indice ++;
	        		    ReferenciaB referenceB =  new ReferenciaB();
	        		    try {
	        		    	    referenceB.setNroLinRef(BigInteger.valueOf(indice));
	        		    	    referenceB.setTpoDocRef(tiporeferencia);
	        		    	    referenceB.setFolioRef(folioreferencia );	
	        		    	    referenceB.setFchRef(new DateTime(DateTimeType.date,fechareferencia));	
	        		    	    referenceB.setCodRef(ReferenciaB_CodRef.n1);
	        		    	    exportaciones.getReferencia().add(referenceB);		    		
	        		    } 
	        		    catch (LtException e) {
	        		              e.printStackTrace();
	        		          }   		    
	        		}
		// Shipment fallback, reference type and digit-only folio follow the same rules as sendDTE.
		try {
			if(ID_Ship == 0){
				if(invoice.getC_Order_ID()>0) {
					ID_Ship = DB.getSQLValue(invoice.get_TrxName(), "SELECT COALESCE((MAX(M_InOut_ID)),0) FROM M_InOut mi INNER JOIN C_Order co ON (mi.C_Order_ID = co.C_Order_ID) "
							+ "WHERE mi.docstatus IN ('CO','CL','VO') AND mi.C_Order_ID = "+invoice.getC_Order_ID());
				}
			}

		}catch (Exception e) {

            log.log(Level.SEVERE, e.getMessage(), e);
            
            ID_Ship=0;

        }

		     	  if(ID_Ship>0){
		     	    indice ++;
		     	    ReferenciaB referenceB2 =  new ReferenciaB();
		     	    String docRef = "52";
		     	    MInOut inOutref = new MInOut(invoice.getCtx(),ID_Ship, invoice.get_TrxName());
		     	    MDocType docTShip = new MDocType(invoice.getCtx(),inOutref.getC_DocType_ID(), invoice.get_TrxName());
		     	 	 if (docTShip.get_ValueAsBoolean("EK_CreateXML")){
		        		 docRef =docTShip.get_ValueAsString("EK_SIICode");
		        	 } else
		        		 docRef = "52";
		     	 	 
		     	    
		     	    try {
		     	    	    referenceB2.setNroLinRef(BigInteger.valueOf(indice));
		     	    	    referenceB2.setTpoDocRef(docRef);
		     	    	    referenceB2.setFolioRef(onlyNumber(inOutref.getDocumentNo()));	
		     	    	    referenceB2.setFchRef(new DateTime(DateTimeType.date,ConverDateToString(inOutref.getMovementDate())));	
		     	    	    exportaciones.getReferencia().add(referenceB2);	
		     	          } catch (LtException e) {
		     	              e.printStackTrace();
		     	          }   
					 }
			    // Same AJ_ReferenceType and AJ_ReferenceHES rule as sendDTE: a blank or "0" folio
			    // ends the build.
			    String docRef = invoice.get_ValueAsString("AJ_ReferenceType");
				      if (docRef!=null && docRef.trim().length()>0){
					    indice ++;
					    
					    String DocNoHES = invoice.get_ValueAsString("AJ_ReferenceHES");
				   		   
				   		   if (DocNoHES==null || (DocNoHES.trim().length()==0 || DocNoHES.compareTo("0")==0))
				   			   throw new AdempiereException("Debe especificar dato válido en campo Folio de Referencia");


					    ReferenciaB referenceB3 =  new ReferenciaB();
					    try {
					    	    referenceB3.setNroLinRef(BigInteger.valueOf(indice));
					    	    referenceB3.setTpoDocRef(docRef);
					    	    referenceB3.setFolioRef(DocNoHES);
					    	    Timestamp dateHES = invoice.getDateInvoiced();
					    	    if (dateHES==null)
					    	    	dateHES = invoice.getDateInvoiced();
					    	    referenceB3.setFchRef(new DateTime(DateTimeType.date,ConverDateToString(dateHES)));	
					    	    exportaciones.getReferencia().add(referenceB3);		    		
					    } catch (LtException e) {
					              e.printStackTrace();
					          }		    
					    
					    
					    
				}
	    /****************** Personalizado  *************************************************/
	    PersonalizadosA personalizados = new PersonalizadosA();
        dte.setPersonalizados(personalizados);
	    personalizados.setDocPersonalizado(new DocPersonalizadoA());
        // Custom fields are filled as in sendDTE.
        if (invoice.getDescription()!=null && invoice.getDescription().trim().length()>0) {
            CampoStringA campoString = new CampoStringA();
            campoString.setName("Notas");
            campoString.setPrimitiveValue(invoice.getDescription());
            personalizados.getDocPersonalizado().getCampoString().add(campoString);
        }
        // El tag Impresion se agrega aunque sus campos queden vacíos
        ImpresionA impresion = new ImpresionA();
        personalizados.getDocPersonalizado().setImpresion(impresion);

        if(invoice.getSalesRep_ID()>0)
        impresion.setPersonalizado_02(invoice.getSalesRep().getC_BPartner().getName()==null? invoice.getSalesRep().getName():invoice.getSalesRep().getC_BPartner().getName());
        impresion.setPersonalizado_03(invoice.getC_PaymentTerm().getName());	        
        	    
        String fechaResolucion = "2014-08-22";
            int numeroResolucion = 80;
            int tipoPdf417 = 1;
	    
            Servicio servicio = new Servicio(apiURL, apiAuth);
      
            // Same fixed resolution values, Servicio construction and state handling as sendDTE.
            ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(dte,ambiente, fechaResolucion, numeroResolucion,tipoPdf417);


            log.config("dte " + dte.toXml());


           log.config("resultado "+ resultado.getResultadoServicio().getEstado() );
           if (resultado.getResultadoServicio().getEstado()==0){
                ted =resultado.getTED();
                pdf417 =resultado.getPDF417() ;
                error = "DTE Enviado OK";
           }else{
               error = resultado.getResultadoServicio().getDescripcion();
           } 
           invoice.set_CustomColumn("EK_DescriptionFEL",error);
           invoice.saveEx(invoice.get_TrxName());
    } catch (Exception e) {
        log.config(e.toString());
        error = e.toString();
    }
    return "Procesado "+ted +" - " + pdf417 + " - "+error;  

}
 
 	
   /**
    * Returns the first run of digits in documentNo, or null when there is none. Example:
    * "GD-0045-2" gives "0045", keeping leading zeros; a null argument throws NullPointerException.
    */
   private String onlyNumber(String documentNo) {
	   
	   Pattern patron = Pattern. compile("\\d+");
	   
	   Matcher matcher  = patron.matcher(documentNo);
	   
	   if (matcher.find()) {
		   return matcher .group();
	   }
	   
	return null;
}

/**
 * Rounds half up to four decimals and drops trailing zeros for price fields; null passes through.
 * stripTrailingZeros turns whole numbers into negative-scale values such as 1.2E+3 for 1200.0000,
 * so the scale is reset to 0 to keep plain 1200. Example: 12.345650 gives 12.3457 and 2.5000 gives
 * 2.5.
 */
private BigDecimal roundToFourDecimal(BigDecimal value) {
    if (value == null) {
        return null;
    }
    BigDecimal rounded = value.setScale(4, RoundingMode.HALF_UP);
    rounded = rounded.stripTrailingZeros();
    if (rounded.scale() < 0) {
        rounded = rounded.setScale(0);
    }
    return rounded;
}

    /**
     * Returns an error message when a sales invoice breaks the date rules, or null when it passes
     * or is not subject to them. Only sales transactions with base type ARI and code 33 or 34 are
     * checked. All three dates are truncated to the day first, so times of day do not matter.
     */
    private String validateInvoiceDates(MInvoice inv) {
   	 				Timestamp dateInv = TimeUtil.getDay(inv.getDateInvoiced());
        Timestamp dateAcct = TimeUtil.getDay(inv.getDateAcct());
        Timestamp today = TimeUtil.getDay(new Timestamp(System.currentTimeMillis()));

        MDocType dt = new MDocType(inv.getCtx(), inv.getC_DocTypeTarget_ID(), inv.get_TrxName());
        String docBaseType = dt.getDocBaseType();
        String siiCode = dt.get_ValueAsString("EK_SIICode");

        boolean esFacturaVenta = inv.isSOTrx()
                && "ARI".equals(docBaseType)
                && ("33".equals(siiCode) || "34".equals(siiCode));

        if (!esFacturaVenta) {
            return null;
        }

        // Fecha contabilizada idéntica a fecha de facturación
        if (!dateInv.equals(dateAcct)) {
            return "No se puede enviar a GDExpress: la Fecha de Facturación debe ser igual a la Fecha Contable.";
        }
        // Fecha de facturación a lo más 5 días de la fecha actual
        int diffDays = TimeUtil.getDaysBetween(dateInv, today); // positivo si 'today' > 'dateInv'
        // The gap is taken in absolute days, so the invoice date may be up to five days before or
        // after today. Example: an invoice dated six days ago gives 6 and is rejected; one dated
        // three days ahead gives 3 and passes.
        int diffAbs = Math.abs(diffDays);
        if (diffAbs > 5) {
            return "No se puede enviar a GDExpress: la fecha de facturación puede ser como máximo 5 días anterior o posterior a la fecha actual.";
        }
        return null;
    }

}
