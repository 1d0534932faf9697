-- org.telnolia: the plug-in's own schema, applied on an ADempiere 3.9.4 database (schema adempiere).
-- Custom columns and tables with their dictionary rows (so that get_Value sees them), views,
-- SQL functions, settings, and the registration of validators, processes and callouts.

-- ===================================================================== dictionary helpers
-- a column with its AD_Element / AD_Column rows; an existing column takes the new reference and type
CREATE OR REPLACE FUNCTION telnolia_column(p_table varchar, p_column varchar, p_reference integer, p_reference_value integer DEFAULT NULL)
	RETURNS void AS $$
DECLARE
	v_table numeric;
	v_element numeric;
	v_type varchar := CASE WHEN p_reference IN (10, 14, 17, 28) THEN 'varchar' WHEN p_reference IN (15, 16) THEN 'timestamp'
		WHEN p_reference = 20 THEN 'char(1)' WHEN p_reference IN (11, 13, 18, 19, 30) THEN 'numeric(10)' ELSE 'numeric' END;
BEGIN
	SELECT AD_Table_ID INTO v_table FROM AD_Table WHERE lower(TableName) = lower(p_table);
	EXECUTE format('ALTER TABLE %s ADD COLUMN IF NOT EXISTS %s %s', p_table, p_column, v_type);
	IF EXISTS (SELECT 1 FROM AD_Column WHERE AD_Table_ID = v_table AND lower(ColumnName) = lower(p_column)) THEN
		EXECUTE format('ALTER TABLE %s ALTER COLUMN %s TYPE %s USING %s::%s', p_table, p_column, v_type, p_column, v_type);
		UPDATE AD_Column SET AD_Reference_ID = p_reference, AD_Reference_Value_ID = p_reference_value
			WHERE AD_Table_ID = v_table AND lower(ColumnName) = lower(p_column);
		RETURN;
	END IF;
	SELECT AD_Element_ID INTO v_element FROM AD_Element WHERE lower(ColumnName) = lower(p_column);
	IF v_element IS NULL THEN
		SELECT MAX(AD_Element_ID) + 1 INTO v_element FROM AD_Element;
		INSERT INTO AD_Element (AD_Element_ID, AD_Client_ID, AD_Org_ID, ColumnName, Name, PrintName, EntityType)
			VALUES (v_element, 0, 0, p_column, p_column, p_column, 'U');
	END IF;
	INSERT INTO AD_Column (AD_Column_ID, AD_Client_ID, AD_Org_ID, AD_Table_ID, AD_Element_ID, ColumnName, Name, AD_Reference_ID,
		AD_Reference_Value_ID, FieldLength, IsKey, IsParent, IsMandatory, IsUpdateable, IsIdentifier, SeqNo, IsTranslated, IsEncrypted,
		IsAllowLogging, IsAllowCopy, IsAlwaysUpdateable, IsSelectionColumn, IsSyncDatabase, Version, EntityType)
		SELECT MAX(AD_Column_ID) + 1, 0, 0, v_table, v_element, p_column, p_column, p_reference, p_reference_value,
		CASE WHEN v_type = 'varchar' THEN 4000 WHEN v_type = 'char(1)' THEN 1 ELSE 22 END, CASE WHEN p_reference = 13 THEN 'Y' ELSE 'N' END,
		'N', 'N', CASE WHEN p_reference = 13 THEN 'N' ELSE 'Y' END, CASE WHEN lower(p_column) = 'name' THEN 'Y' ELSE 'N' END,
		CASE WHEN lower(p_column) = 'name' THEN 1 ELSE 0 END, 'N', 'N', 'Y', 'Y', 'N', 'N', 'N', 0, 'U' FROM AD_Column;
END $$ LANGUAGE plpgsql;

-- a table with the standard columns, its key, AD_Table and AD_Sequence rows
CREATE OR REPLACE FUNCTION telnolia_table(p_table varchar) RETURNS void AS $$
BEGIN
	EXECUTE format('CREATE TABLE %s (%s_ID numeric(10) PRIMARY KEY, AD_Client_ID numeric(10) DEFAULT 0, AD_Org_ID numeric(10) DEFAULT 0,'
		' IsActive char(1) DEFAULT ''Y'', Created timestamp DEFAULT now(), CreatedBy numeric(10) DEFAULT 0, Updated timestamp DEFAULT now(),'
		' UpdatedBy numeric(10) DEFAULT 0)', p_table, p_table);
	INSERT INTO AD_Table (AD_Table_ID, AD_Client_ID, AD_Org_ID, TableName, Name, AccessLevel, EntityType, IsView, IsDeleteable,
		IsHighVolume, IsChangeLog, IsSecurityEnabled, ReplicationType, LoadSeq)
		SELECT MAX(AD_Table_ID) + 1, 0, 0, p_table, p_table, '3', 'U', 'N', 'Y', 'N', 'N', 'N', 'L', 0 FROM AD_Table;
	INSERT INTO AD_Sequence (AD_Sequence_ID, AD_Client_ID, AD_Org_ID, Name, Description, IsTableID, IsAutoSequence, IncrementNo, StartNo,
		CurrentNext, CurrentNextSys, IsAudited)
		SELECT MAX(AD_Sequence_ID) + 1, 0, 0, p_table, 'Table ' || p_table, 'Y', 'Y', 1, 1000000, 1000000, 50000, 'N' FROM AD_Sequence;
	PERFORM telnolia_column(p_table, p_table || '_ID', 13);
	PERFORM telnolia_column(p_table, c, r) FROM (VALUES ('AD_Client_ID', 19), ('AD_Org_ID', 19), ('IsActive', 20), ('Created', 16),
		('CreatedBy', 11), ('Updated', 16), ('UpdatedBy', 11)) AS s(c, r);
END $$ LANGUAGE plpgsql;

-- ===================================================================== custom tables
SELECT telnolia_table('AJP_ProjectPlanning');
SELECT telnolia_column('AJP_ProjectPlanning', c, r) FROM (VALUES ('C_Project_ID', 19), ('M_Product_ID', 19), ('Qty', 29), ('Amt', 12),
	('Factor', 22), ('TotalAmt', 12)) AS s(c, r);
SELECT telnolia_table('AJF_PaymentAllocation');
SELECT telnolia_column('AJF_PaymentAllocation', c, r) FROM (VALUES ('C_Payment_ID', 19), ('Ref_Payment_ID', 11), ('Amt', 12)) AS s(c, r);
SELECT telnolia_table('AJC_ScheduleSlots');
SELECT telnolia_column('AJC_ScheduleSlots', 'Name', 10);
SELECT telnolia_table('AJC_VendorInvoiceImport');
SELECT telnolia_column('AJC_VendorInvoiceImport', c, r) FROM (VALUES ('EK_SIICode', 10), ('Value', 10), ('Name', 10), ('Address1', 10),
	('DateInvoiced', 15), ('DateAcct', 15), ('DueDate', 15), ('AJ_GDExpressCode', 10), ('AJ_DocNo', 10), ('TotalLines', 12),
	('ExemptAmt', 12), ('TaxAmt', 12), ('GrandTotal', 12), ('C_DocType_ID', 19), ('C_BPartner_ID', 19), ('C_Invoice_ID', 19),
	('AJ_IsMatched', 20), ('AJ_MatchType', 10), ('IsReconciled', 20)) AS s(c, r);
ALTER TABLE AJC_VendorInvoiceImport ADD CONSTRAINT ajc_vendorinvoiceimport_gdexpress UNIQUE (AJ_GDExpressCode);
SELECT telnolia_table('AJAH_ImportTracking');
SELECT telnolia_column('AJAH_ImportTracking', c, r) FROM (VALUES ('C_Order_ID', 19), ('AJAH_ShipmentType', 11), ('AJ_PackageType', 11),
	('AJ_SalesMode', 11), ('AJ_GrossWeight', 22), ('AJ_TotalPackages', 11)) AS s(c, r);

-- ===================================================================== custom columns on ADempiere's tables
SELECT telnolia_column(t, c, r) FROM (VALUES
	('AD_Org', 'EK_Value', 10), ('AD_Org', 'EK_BusinessType', 10), ('AD_Org', 'EK_EconomicActivityCode', 10), ('AD_Org', 'EK_Address', 10),
	('AD_Org', 'EK_Commune', 10), ('AD_Org', 'EK_City', 10), ('AD_Org', 'AJ_DTEBoxEnvironment', 10),
	('AD_User', 'User1_ID', 11), ('AD_User', 'C_Project_ID', 19),
	('AD_Scheduler', 'AJ_DateNextRun', 16),
	('AD_PrintFormat', 'IsEKCopy', 20),
	('C_BPartner', 'EK_BusinessType', 10), ('C_BPartner', 'AJ_IFRSParent', 11), ('C_BPartner', 'AJ_IFRS', 11),
	('C_BPartner', 'AJC_ScheduleSlots_ID', 19),
	('C_BPartner_Location', 'Address1', 10), ('C_BPartner_Location', 'C_City_ID', 19), ('C_BPartner_Location', 'C_Region_ID', 19),
	('C_BPartner_Location', 'C_Country_ID', 19),
	('C_Country', 'Value', 10),
	('C_DocType', 'EK_SIICode', 10), ('C_DocType', 'EK_CreateXML', 20), ('C_DocType', 'SerNo', 10), ('C_DocType', 'IsTaxExempt', 20),
	('C_DocType', 'C_DocTypeShipmentDTE_ID', 11),
	('C_Order', 'AJC_ShopifyPayment', 10), ('C_Order', 'AJC_ShopifyFinancialStatus', 10), ('C_Order', 'IsReadyforApproval', 20),
	('C_Order', 'DateProcessed', 16), ('C_Order', 'AJC_ScheduleSlots_ID', 19),
	('C_OrderLine', 'AJ_AdjustmentAmt', 12), ('C_OrderLine', 'aj_percentagefrom', 22), ('C_OrderLine', 'comision', 12),
	('C_OrderLine', 'CurrentCostPrice', 37), ('C_OrderLine', 'M_ProductionBatch_ID', 11), ('C_OrderLine', 'M_Inventory_ID', 19),
	('C_OrderLine', 'Weight', 22), ('C_OrderLine', 'Volume', 22),
	('C_Invoice', 'AJ_RefDoc_ID', 11), ('C_Invoice', 'AJ_CodRef', 10), ('C_Invoice', 'AJ_ReasonRef', 10), ('C_Invoice', 'AJ_PDFGDE', 10),
	('C_Invoice', 'EK_DescriptionFEL', 10), ('C_Invoice', 'AJ_RefInOut_ID', 11), ('C_Invoice', 'AJ_ReferenceType', 10),
	('C_Invoice', 'AJ_ReferenceHES', 10), ('C_Invoice', 'C_ProjectLine_ID', 19),
	('C_InvoiceLine', 'AJ_AdjustmentAmt', 12), ('C_InvoiceLine', 'aj_percentagefrom', 22), ('C_InvoiceLine', 'comision', 12),
	('C_InvoiceLine', 'CurrentCostPrice', 37), ('C_InvoiceLine', 'AJ_ApplyPercent', 22),
	('C_Payment', 'OpenAmt', 12), ('C_Payment', 'AJ_IFRSParent', 11), ('C_Payment', 'AJ_IFRS', 11), ('C_Payment', 'AJ_TenderTypeRef', 10),
	('C_Charge', 'AJ_IFRSParent', 11), ('C_Charge', 'AJ_IFRS', 11),
	('C_Project', 'Rate', 22), ('C_Project', 'C_ProjectStatusCategory_ID', 19),
	('C_ProjectLine', 'C_Charge_ID', 19),
	('C_ProjectPhase', 'M_Product_Category_ID', 19), ('C_ProjectPhase', 'InvoicedAmt', 12),
	('C_CashBook', 'EndingBalance', 12),
	('M_Product', 'CurrentCostPrice', 37), ('M_Product', 'ShelfWidth', 22),
	('M_Inventory', 'C_OrderLine_ID', 19), ('M_Inventory', 'C_ProjectLine_ID', 19),
	('M_InventoryLine', 'C_UOM_ID', 19),
	('M_Locator', 'AJ_LocatorType', 10),
	('M_MovementLine', 'M_Production_ID', 19),
	('M_Production', 'PackOutQty', 22), ('M_Production', 'MustBeStocked', 20),
	('M_ProductionBatch', 'MustBeStocked', 20),
	('M_ProductionLine', 'AJ_AttributeSetInstance_ID', 11), ('M_ProductionLine', 'ComponentType', 10),
	('M_ProductionLine', 'IsAutoGenerated', 20)
	) AS s(t, c, r);

-- ===================================================================== model validators
INSERT INTO AD_ModelValidator (AD_ModelValidator_ID, AD_Client_ID, AD_Org_ID, Name, ModelValidationClass, SeqNo, EntityType)
	SELECT 2000000 + ROW_NUMBER() OVER (), 0, 0, c, 'org.telnolia.model.' || c, 10 * ROW_NUMBER() OVER (), 'U' FROM unnest(ARRAY[
	'EKModelAdjustmentAmt', 'EKModelCopyAttributeInvoice', 'EKModelCopyUser1', 'EKModelCrediPaymentTerm', 'EKModelCreditNoteAutoAllocator',
	'EKModelMovementValidator', 'EKModelOrderCreditUsed', 'EKModelProdQtySignValidator', 'EKModelProjectPlanningPriceUpdate',
	'EKModelProyectOrderGenerate', 'EKModelValidBPartner', 'EKModelValidBankStatement', 'EKModelValidFactAcct', 'EKModelValidInOut',
	'EKModelValidInventory', 'EKModelValidInvoice', 'EKModelValidInvoice2', 'EKModelValidInvoiceQtyOrder', 'EKModelValidKitRaptor',
	'EKModelValidLogisASI', 'EKModelValidOrder', 'EKModelValidOrderline', 'EKModelValidPayment', 'EKModelValidProduction',
	'MVProjectBudgetByCategory', 'ModelUpdateCashBookOnCashComplete', 'ModelValidInvoiceNC']) c;

-- ===================================================================== processes and their parameters
INSERT INTO AD_Process (AD_Process_ID, AD_Client_ID, AD_Org_ID, Value, Name, Classname, AccessLevel, EntityType, IsReport,
	IsDirectPrint, IsBetaFunctionality, IsServerProcess, ShowHelp, Statistic_Count, Statistic_Seconds)
	SELECT id, 0, 0, v, v, 'org.telnolia.process.' || c, '3', 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0 FROM (VALUES
	(2000001, 'EKProcessCreateInventoryFromOrderline', 'EKProcessCreateInventoryFromOrderline'),
	(2000002, 'EKProcessCreateProductionBatchFromNV', 'EKProcessCreateProductionBatchFromNV'),
	(2000003, 'EKProcessCreateProductionMovement', 'EKProcessCreateProductionMovement'),
	(2000004, 'EKProcessCreditNoteFromInvoice', 'EKProcessCreditNoteFromInvoice'),
	(2000006, 'EKProcessCurrencyConvertion', 'EKProcessCurrencyConvertion'),
	(2000039, 'EKProcessGDExpressDTEInvoice', 'EKProcessGDExpressDTEInvoice'),
	(2000010, 'EKProcessSendBoletasGDExpressByDate', 'EKProcessSendBoletasGDExpressByDate'),
	(2000011, 'EKProcessGDExpressVendorInvoice', 'gdexpress.EKProcessGDExpressVendorInvoice'),
	(2000012, 'EKProcessSwitchProductionProductByWidth', 'EKProcessSwitchProductionProductByWidth'),
	(2000014, 'EKProcessUpdateSchedulerDateNextRun', 'EKProcessUpdateSchedulerDateNextRun'),
	(2000015, 'EKProcessVoidInvoice', 'EKProcessVoidInvoice'),
	(2000016, 'EKProcess_CopyPrintFormat', 'EKProcess_CopyPrintFormat'),
	(2000017, 'ImportShopifyOrdersPOS', 'commercial.ImportShopifyOrdersPOS'),
	(2000018, 'EKProcessSendGerencialSummaryStatus', 'email.EKProcessSendGerencialSummaryStatus'),
	(2000019, 'ProcessSendMail', 'email.ProcessSendMail'),
	(2000020, 'TestSendMailProcess', 'TestSendMailProcess'),
	(2000021, 'EKProcessBankStatementCorrection', 'financial.EKProcessBankStatementCorrection')) AS p(id, v, c);
INSERT INTO AD_Process_Para (AD_Process_Para_ID, AD_Client_ID, AD_Org_ID, AD_Process_ID, SeqNo, ColumnName, Name, AD_Reference_ID,
	AD_Reference_Value_ID, IsRange, IsMandatory, IsCentrallyMaintained, IsInfoOnly, FieldLength, EntityType)
	SELECT 2000000 + ROW_NUMBER() OVER (), 0, 0, p, 10 * ROW_NUMBER() OVER (PARTITION BY p), c, c, r, NULL, g, 'N', 'N', 'N',
	CASE WHEN r IN (10, 17) THEN 60 ELSE 22 END, 'U' FROM (VALUES
	(2000001, 'C_OrderLine_ID', 19, 'N'),
	(2000002, 'DateFrom', 15, 'N'), (2000002, 'DateTo', 15, 'N'), (2000002, 'MovementDate', 15, 'N'), (2000002, 'M_Warehouse_ID', 19, 'N'),
	(2000002, 'IsComplete', 20, 'N'),
	(2000003, 'AutoComplete', 20, 'N'),
	(2000004, 'AJ_CodRef', 10, 'N'), (2000004, 'AJ_ReasonRef', 10, 'N'), (2000004, 'EK_ReturnMaterial', 20, 'N'),
	(2000006, 'Rate', 22, 'N'),
	(2000010, 'DateFrom', 15, 'N'), (2000010, 'DateTo', 15, 'N'), (2000010, 'AD_Org_ID', 19, 'N'), (2000010, 'OnlyNotSent', 20, 'N'),
	(2000011, 'DateFrom', 15, 'N'), (2000011, 'DateTo', 15, 'N'), (2000011, 'FixedQty', 11, 'N'), (2000011, 'AD_Org_ID', 19, 'N'),
	(2000012, 'TokenDocumentNote', 10, 'N'), (2000012, 'WidthAttribute_ID', 22, 'N'), (2000012, 'ToleranceMM', 22, 'N'),
	(2000012, 'DryRun', 20, 'N'),
	(2000017, 'Date', 15, 'Y'), (2000017, 'C_DocTypeTarget_ID', 19, 'N'), (2000017, 'M_PriceList_ID', 19, 'N'),
	(2000017, 'M_Warehouse_ID', 19, 'N'), (2000017, 'SalesRep_ID', 11, 'N'), (2000017, 'C_Country_ID', 19, 'N'),
	(2000017, 'C_Region_ID', 19, 'N'), (2000017, 'C_City_ID', 19, 'N'), (2000017, 'AutoAddToPriceList', 20, 'N'),
	(2000017, 'IsComplete', 20, 'N'), (2000017, 'C_BP_Segment_ID', 11, 'N'), (2000017, 'C_BP_SalesGroup_ID', 11, 'N'),
	(2000017, 'BP_SalesRep_ID', 11, 'N'),
	(2000018, 'R_MailText_ID', 19, 'N'), (2000018, 'IsTest', 20, 'N'), (2000018, 'AD_User_ID', 19, 'N'), (2000018, 'EMail', 10, 'N'),
	(2000019, 'R_MailText_ID', 19, 'N')) AS x(p, c, r, g);
INSERT INTO AD_Process_Access (AD_Process_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
	SELECT AD_Process_ID, 102, 11, 0, 'Y' FROM AD_Process WHERE EntityType = 'U';

-- ===================================================================== callouts (EKCallout, on the column whose change they handle)
CREATE OR REPLACE FUNCTION telnolia_callout(p_table varchar, p_column varchar, p_method varchar) RETURNS void AS $$
	UPDATE AD_Column c SET Callout = COALESCE(c.Callout || ';', '') || 'org.telnolia.model.EKCallout.' || p_method FROM AD_Table t
	WHERE t.AD_Table_ID = c.AD_Table_ID AND lower(t.TableName) = lower(p_table) AND lower(c.ColumnName) = lower(p_column) $$ LANGUAGE sql;
SELECT telnolia_callout('M_Product', 'ProductType', 'productTypeChanged');

-- ===================================================================== orders
-- cost of a product for an order line (commission and margin): ADempiere's current cost in the client's schema and cost type,
-- the line's org and attribute instance before the general one
CREATE OR REPLACE FUNCTION getcommissioncost_order(p_product numeric, p_orderline numeric) RETURNS numeric AS $$
	SELECT c.CurrentCostPrice FROM C_OrderLine ol JOIN AD_ClientInfo ci ON ci.AD_Client_ID = ol.AD_Client_ID
	JOIN C_AcctSchema a ON a.C_AcctSchema_ID = ci.C_AcctSchema1_ID
	JOIN M_Cost c ON c.C_AcctSchema_ID = a.C_AcctSchema_ID AND c.M_CostType_ID = a.M_CostType_ID
	JOIN M_CostElement ce ON ce.M_CostElement_ID = c.M_CostElement_ID AND ce.CostingMethod = a.CostingMethod
	WHERE ol.C_OrderLine_ID = p_orderline AND c.M_Product_ID = p_product AND c.AD_Org_ID IN (0, ol.AD_Org_ID)
	AND c.M_AttributeSetInstance_ID IN (0, COALESCE(ol.M_AttributeSetInstance_ID, 0))
	ORDER BY c.AD_Org_ID DESC, c.M_AttributeSetInstance_ID DESC LIMIT 1 $$ LANGUAGE sql STABLE;
-- unit cost of a label made to order: its bill of materials (the latest active one) at its components' cost
CREATE OR REPLACE FUNCTION getlabelcostfromorderline(p_orderline numeric) RETURNS numeric AS $$
	SELECT SUM(bl.QtyBOM * COALESCE(getcommissioncost_order(bl.M_Product_ID, ol.C_OrderLine_ID), 0)) FROM C_OrderLine ol
	JOIN PP_Product_BOMLine bl ON bl.IsActive = 'Y' AND bl.PP_Product_BOM_ID = (SELECT b.PP_Product_BOM_ID FROM PP_Product_BOM b
		WHERE b.M_Product_ID = ol.M_Product_ID AND b.IsActive = 'Y' ORDER BY b.Updated DESC LIMIT 1)
	WHERE ol.C_OrderLine_ID = p_orderline $$ LANGUAGE sql STABLE;
-- commission of an order line: the sales rep's commission (ADempiere's C_Commission of the rep's partner), first line by Line
-- that fits the product, its category, the customer and the org; amount = LineNetAmt x % (as the line's callout does)
CREATE OR REPLACE FUNCTION ajc_commission_from_orderline(p_orderline numeric) RETURNS TABLE (comision_pct numeric, comision_monto_total numeric) AS $$
	SELECT x.pct, round(ol.LineNetAmt * x.pct / 100, 2) FROM C_OrderLine ol JOIN C_Order o ON o.C_Order_ID = ol.C_Order_ID
	JOIN AD_User u ON u.AD_User_ID = o.SalesRep_ID LEFT JOIN M_Product p ON p.M_Product_ID = ol.M_Product_ID
	CROSS JOIN LATERAL (SELECT CASE WHEN cl.IsPercentage = 'Y' THEN cl.AmtMultiplier ELSE cl.AmtMultiplier * 100 END AS pct
		FROM C_Commission c JOIN C_CommissionLine cl ON cl.C_Commission_ID = c.C_Commission_ID AND cl.IsActive = 'Y'
		WHERE c.C_BPartner_ID = u.C_BPartner_ID AND c.IsActive = 'Y' AND COALESCE(cl.M_Product_ID, 0) IN (0, ol.M_Product_ID)
		AND COALESCE(cl.M_Product_Category_ID, 0) IN (0, p.M_Product_Category_ID) AND COALESCE(cl.C_BPartner_ID, 0) IN (0, o.C_BPartner_ID)
		AND COALESCE(cl.Org_ID, 0) IN (0, o.AD_Org_ID) ORDER BY cl.Line LIMIT 1) x
	WHERE ol.C_OrderLine_ID = p_orderline $$ LANGUAGE sql STABLE;

-- designs (labels) chosen on an order line, shown in its Description
SELECT telnolia_table('AJC_Designs');
SELECT telnolia_column('AJC_Designs', 'Name', 10);
SELECT telnolia_column('C_OrderLine', 'AJC_Designs_ID', 19);
SELECT telnolia_callout(t, c, m) FROM (VALUES ('C_OrderLine', 'M_AttributeSetInstance_ID', 'setASIInDescription'),
	('M_RequisitionLine', 'M_AttributeSetInstance_ID', 'orderLineCopyAttributeDesc'), ('C_OrderLine', 'AJC_Designs_ID', 'setDesignInDescription'),
	('C_Order', 'DeliveryViaRule', 'onDeliveryViaChange'), ('C_Order', 'AJC_ScheduleSlots_ID', 'setScheduleSlotName'),
	('C_OrderLine', 'AJ_AdjustmentAmt', 'adjustmentAmt'), ('C_InvoiceLine', 'AJ_AdjustmentAmt', 'adjustmentAmt'),
	('C_OrderLine', 'aj_percentagefrom', 'recalcCommissionFromPct'),
	('C_OrderLine', 'M_Product_ID', 'lineWeightVolume'), ('C_OrderLine', 'QtyEntered', 'lineWeightVolume'),
	('C_Order', 'IsReadyforApproval', 'onReadyForApprovalChange'), ('C_Order', 'SalesRep_ID', 'projectFromSalesRep')) AS x(t, c, m);

-- amount of completed allocations of an invoice (with discount and write-off) or of a payment
CREATE OR REPLACE FUNCTION rjc_allocated(p_invoice numeric, p_payment numeric) RETURNS numeric AS $$
	SELECT ABS(COALESCE(SUM(al.Amount + CASE WHEN p_invoice IS NULL THEN 0 ELSE al.DiscountAmt + al.WriteOffAmt END), 0))
	FROM C_AllocationLine al JOIN C_AllocationHdr ah ON ah.C_AllocationHdr_ID = al.C_AllocationHdr_ID AND ah.DocStatus IN ('CO', 'CL')
	WHERE al.C_Invoice_ID = p_invoice OR al.C_Payment_ID = p_payment $$ LANGUAGE sql STABLE;
-- a customer's credit, in the accounting currency: open invoices, uninvoiced orders (with tax), checks and payments
CREATE OR REPLACE VIEW rjc_creditused AS
	SELECT bp.C_BPartner_ID,
	(SELECT COALESCE(SUM(currencyBase(i.GrandTotal - rjc_allocated(i.C_Invoice_ID, NULL), i.C_Currency_ID, i.DateInvoiced, i.AD_Client_ID,
		i.AD_Org_ID)), 0) FROM C_Invoice i JOIN C_DocType d ON d.C_DocType_ID = i.C_DocType_ID WHERE i.C_BPartner_ID = bp.C_BPartner_ID
		AND i.IsSOTrx = 'Y' AND i.IsPaid = 'N' AND i.DocStatus IN ('CO', 'CL') AND d.DocBaseType = 'ARI') AS facturas_pendientes,
	(SELECT COALESCE(SUM(currencyBase((ol.QtyOrdered - ol.QtyInvoiced) * ol.PriceActual * (1 + t.Rate / 100), o.C_Currency_ID, o.DateOrdered,
		o.AD_Client_ID, o.AD_Org_ID)), 0) FROM C_Order o JOIN C_OrderLine ol ON ol.C_Order_ID = o.C_Order_ID JOIN C_Tax t ON t.C_Tax_ID = ol.C_Tax_ID
		WHERE o.C_BPartner_ID = bp.C_BPartner_ID AND o.IsSOTrx = 'Y' AND o.DocStatus IN ('CO', 'CL')) AS ordenes_sin_facturar,
	COALESCE(SUM(currencyBase(p.PayAmt, p.C_Currency_ID, p.DateTrx, p.AD_Client_ID, p.AD_Org_ID))
		FILTER (WHERE p.TenderType = 'K' AND p.IsReconciled = 'N' AND p.IsAllocated = 'Y' AND d.Name NOT ILIKE '%protest%'), 0) AS cheq_no_concil_asignados,
	COALESCE(SUM(currencyBase(p.PayAmt, p.C_Currency_ID, p.DateTrx, p.AD_Client_ID, p.AD_Org_ID))
		FILTER (WHERE p.TenderType = 'K' AND d.Name ILIKE '%protest%'), 0) AS cheques_protestados,
	COALESCE(SUM(currencyBase(p.PayAmt - rjc_allocated(NULL, p.C_Payment_ID), p.C_Currency_ID, p.DateTrx, p.AD_Client_ID, p.AD_Org_ID))
		FILTER (WHERE p.TenderType = 'K' AND p.IsReconciled = 'Y' AND p.IsAllocated = 'N' AND d.Name NOT ILIKE '%protest%'), 0) AS cheq_concil_sin_asignar,
	COALESCE(SUM(currencyBase(p.PayAmt - rjc_allocated(NULL, p.C_Payment_ID), p.C_Currency_ID, p.DateTrx, p.AD_Client_ID, p.AD_Org_ID))
		FILTER (WHERE p.TenderType <> 'K' AND p.IsAllocated = 'N'), 0) AS pagos_no_asignados,
	(SELECT COALESCE(SUM(currencyBase(i.GrandTotal - rjc_allocated(i.C_Invoice_ID, NULL), i.C_Currency_ID, i.DateInvoiced, i.AD_Client_ID,
		i.AD_Org_ID)), 0) FROM C_Invoice i JOIN C_DocType d ON d.C_DocType_ID = i.C_DocType_ID WHERE i.C_BPartner_ID = bp.C_BPartner_ID
		AND i.IsPaid = 'N' AND i.DocStatus IN ('CO', 'CL') AND d.DocBaseType = 'ARC') AS notas_credito_sin_asignar
	FROM C_BPartner bp LEFT JOIN C_Payment p ON p.C_BPartner_ID = bp.C_BPartner_ID AND p.IsReceipt = 'Y' AND p.DocStatus IN ('CO', 'CL')
	LEFT JOIN C_DocType d ON d.C_DocType_ID = p.C_DocType_ID
	GROUP BY bp.C_BPartner_ID;

-- ===================================================================== invoices and credit notes
-- commission of an invoice line without order line: the sales rep's commission line (ADempiere's C_Commission of the rep's
-- partner) that fits the product, its category and the customer; comision_pct in percent, the amount on LineNetAmt
CREATE OR REPLACE FUNCTION adempiere.ajc_commission_from_invoiceline(p_line integer, OUT comision_pct numeric, OUT comision_monto_total numeric)
	AS $$
	SELECT pct, round(il.LineNetAmt * pct / 100, 2) FROM C_InvoiceLine il JOIN C_Invoice i ON i.C_Invoice_ID = il.C_Invoice_ID
		JOIN M_Product p ON p.M_Product_ID = il.M_Product_ID,
		LATERAL (SELECT CASE WHEN cl.IsPercentage = 'Y' THEN cl.AmtMultiplier ELSE cl.AmtMultiplier * 100 END AS pct
		FROM C_CommissionLine cl JOIN C_Commission c ON c.C_Commission_ID = cl.C_Commission_ID
		JOIN AD_User u ON u.C_BPartner_ID = c.C_BPartner_ID AND u.AD_User_ID = i.SalesRep_ID
		WHERE c.IsActive = 'Y' AND cl.IsActive = 'Y' AND COALESCE(cl.M_Product_ID, il.M_Product_ID) = il.M_Product_ID
		AND COALESCE(cl.M_Product_Category_ID, p.M_Product_Category_ID) = p.M_Product_Category_ID
		AND COALESCE(cl.C_BPartner_ID, i.C_BPartner_ID) = i.C_BPartner_ID
		ORDER BY cl.M_Product_ID, cl.M_Product_Category_ID, cl.C_BPartner_ID, cl.Line LIMIT 1) c
	WHERE il.C_InvoiceLine_ID = p_line $$ LANGUAGE sql STABLE;
SELECT telnolia_callout(t, c, m) FROM (VALUES ('C_InvoiceLine', 'AJ_ApplyPercent', 'InvoiceLineApplyPercent'),
	('C_Invoice', 'DateInvoiced', 'setDateAcct'), ('C_Invoice', 'DateAcct', 'onChange')) AS x(t, c, m);
-- the accounting date stays open on a completed (posted) invoice, so that its callout moves the posting
UPDATE AD_Column SET IsAlwaysUpdateable = 'Y' WHERE ColumnName = 'DateAcct' AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'C_Invoice');

-- ===================================================================== stock and production
SELECT telnolia_callout('M_ProductionBatch', 'MustBeStocked', 'mustBeStockedReplication');
SELECT telnolia_callout('M_ProductionBatch', 'MustBeStocked', 'MustBeStockedChanged');
SELECT telnolia_callout('M_ProductionLine', 'MovementQty', 'validateMovementQty');
SELECT telnolia_callout('M_ProductionLine', 'AJ_AttributeSetInstance_ID', 'setAttributeInstance');
SELECT telnolia_callout('M_InventoryLine', 'M_Product_ID', 'CalloutInventoryLineCost');

-- materials of a production's finished line (argument: its M_ProductionLine_ID), 0 when they do not apply:
-- m² printed = finished qty x the product's conversion from its UOM to m² (C_UOM_Conversion)
CREATE OR REPLACE FUNCTION getic_printmaterial_m2(p_line numeric) RETURNS numeric AS $$
	SELECT COALESCE((SELECT abs(pl.MovementQty) * c.MultiplyRate FROM M_ProductionLine pl
		JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID
		JOIN C_UOM_Conversion c ON c.M_Product_ID = p.M_Product_ID AND c.C_UOM_ID = p.C_UOM_ID AND c.IsActive = 'Y'
		JOIN C_UOM u ON u.C_UOM_ID = c.C_UOM_To_ID AND u.X12DE355 = 'M2' WHERE pl.M_ProductionLine_ID = p_line LIMIT 1), 0) $$ LANGUAGE sql STABLE;
-- print material = the component in m² of the printed product's BOM
CREATE OR REPLACE FUNCTION getic_printmaterial(p_line numeric) RETURNS numeric AS $$
	SELECT COALESCE((SELECT bl.M_Product_ID FROM M_ProductionLine pl
		JOIN PP_Product_BOM b ON b.M_Product_ID = pl.M_Product_ID AND b.IsActive = 'Y'
		JOIN PP_Product_BOMLine bl ON bl.PP_Product_BOM_ID = b.PP_Product_BOM_ID AND bl.IsActive = 'Y'
		JOIN M_Product m ON m.M_Product_ID = bl.M_Product_ID JOIN C_UOM u ON u.C_UOM_ID = m.C_UOM_ID AND u.X12DE355 = 'M2'
		WHERE pl.M_ProductionLine_ID = p_line AND getic_printmaterial_m2(p_line) > 0 ORDER BY b.IsDefault DESC, bl.Line LIMIT 1), 0)
	$$ LANGUAGE sql STABLE;
-- black ink (product 1053205) = m² printed x its conversion from m² to its UOM
CREATE OR REPLACE FUNCTION getic_printerink(p_line numeric) RETURNS numeric AS $$
	SELECT getic_printmaterial_m2(p_line) * COALESCE((SELECT c.MultiplyRate FROM C_UOM_Conversion c JOIN M_Product i ON i.M_Product_ID = c.M_Product_ID
		AND c.C_UOM_To_ID = i.C_UOM_ID JOIN C_UOM u ON u.C_UOM_ID = c.C_UOM_ID AND u.X12DE355 = 'M2'
		WHERE c.M_Product_ID = 1053205 AND c.IsActive = 'Y' LIMIT 1), 0) $$ LANGUAGE sql STABLE;
-- boxes = finished qty / the product's UnitsPerPack, rounded up
CREATE OR REPLACE FUNCTION getic_cajk_boxes(p_line numeric) RETURNS numeric AS $$
	SELECT COALESCE((SELECT ceil(abs(pl.MovementQty) / p.UnitsPerPack) FROM M_ProductionLine pl JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID
		WHERE pl.M_ProductionLine_ID = p_line AND p.UnitsPerPack > 0), 0) $$ LANGUAGE sql STABLE;

-- ===================================================================== SII electronic documents
-- invoice line name override (AD_Reference 2000008): the DTE item named from the list; EP lines grouped into one 'Estados de Pago' item
INSERT INTO AD_Reference (AD_Reference_ID, Name, ValidationType, EntityType, IsOrderByValue) VALUES (2000008, 'AJ_NameOverride', 'L', 'U', 'N');
INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Reference_ID, Value, Name, EntityType) VALUES (2000700, 2000008, 'EP', 'Estados de Pago', 'U');
SELECT telnolia_column('C_InvoiceLine', 'AJ_NameOverride', 17, 2000008);
-- the org whose RUT receives a vendor document: the default one among those sharing the RUT
SELECT telnolia_column('AD_Org', 'IsDefault', 20);

-- ===================================================================== payments, cash, bank, accounting
SELECT telnolia_callout(t, c, m) FROM (VALUES ('C_Cash', 'C_CashBook_ID', 'beginningCashBalance'), ('C_Payment', 'DateTrx', 'dateAcct'),
	('AJF_PaymentAllocation', 'Ref_Payment_ID', 'setAmtFromPaymentOpenAmt'), ('C_Payment', 'TenderType', 'PaymentBankAccount'),
	('C_Payment', 'AJ_TenderTypeRef', 'PaymentBankAccount')) AS s(t, c, m);
-- a payment's open amount starts as its amount; the payments that pay it (AJF_PaymentAllocation) lower it on completion
CREATE FUNCTION ajf_payment_openamt() RETURNS trigger AS $$
BEGIN
	IF TG_OP = 'INSERT' OR NEW.PayAmt IS DISTINCT FROM OLD.PayAmt THEN
		NEW.OpenAmt := NEW.PayAmt;
	END IF;
	RETURN NEW;
END $$ LANGUAGE plpgsql;
CREATE TRIGGER c_payment_openamt BEFORE INSERT OR UPDATE ON C_Payment FOR EACH ROW EXECUTE FUNCTION ajf_payment_openamt();

-- ===================================================================== Shopify

-- ===================================================================== mail
-- RJG_MailAP1: weekly activity per user of the last 7 days (sessions, orders, physical inventories), for the management
-- mail; its first row (no client) holds the column titles
CREATE VIEW RJG_MailAP1 AS SELECT ad_client_id, columna1, columna2, columna3, columna4, columna5 FROM (
	SELECT NULL::numeric AS ad_client_id, 'Semana' AS columna1, 'Usuario' AS columna2, 'Sesiones' AS columna3,
		'Documentos' AS columna4, 'Inventarios' AS columna5, 0 AS fila
	UNION ALL
	SELECT a.AD_Client_ID, to_char(a.semana, 'YYYY-MM-DD'), u.Name || COALESCE(' (' || bp.Value || ' ' || bp.Name || ')', ''),
		SUM(a.sesion)::text, SUM(a.documento)::text, SUM(a.inventario)::text, 1
	FROM (SELECT AD_Client_ID, CreatedBy, date_trunc('week', Created) AS semana, 1 AS sesion, 0 AS documento, 0 AS inventario
			FROM AD_Session WHERE Created >= now() - interval '7 days'
		UNION ALL SELECT AD_Client_ID, CreatedBy, date_trunc('week', Created), 0, 1, 0 FROM C_Order WHERE Created >= now() - interval '7 days'
		UNION ALL SELECT AD_Client_ID, CreatedBy, date_trunc('week', Created), 0, 0, 1 FROM M_Inventory WHERE Created >= now() - interval '7 days') a
	INNER JOIN AD_User u ON (u.AD_User_ID = a.CreatedBy) LEFT OUTER JOIN C_BPartner bp ON (bp.C_BPartner_ID = u.C_BPartner_ID)
	GROUP BY a.AD_Client_ID, a.semana, u.AD_User_ID, u.Name, bp.Value, bp.Name) v
	ORDER BY fila, columna1, columna2;

