-- Stand-in for ADempiere's seed database (not served by any registry): the rows a client
-- needs to run, with ids in ADempiere's usual ranges (client 11, org 11, role 102, user 100,
-- currencies USD 100 and CLP 228, conversion type 114, Chile 152), and stand-ins for the
-- ADempiere database functions that the jobs' SQL calls. Applied after the generated tables.

-- ===================================================================== system
INSERT INTO AD_System (AD_System_ID, AD_Client_ID, Name, Version, ReleaseNo, ReplicationType, SystemStatus, IDRangeStart, IDRangeEnd,
	IsJustMigrated, IsAllowStatistics, IsAutoErrorReport, IsFailOnBuildDiffer, IsFailOnMissingModelValidator, NoProcessors)
	VALUES (0, 0, 'Telnolia', '3.9.4', '3.9.4', 'L', 'E', 1000000, 9999999, 'N', 'N', 'N', 'N', 'Y', 1);
INSERT INTO AD_EntityType (AD_EntityType_ID, EntityType, Name, ModelPackage, Processing) VALUES
	(10, 'D', 'Dictionary', NULL, 'N'), (20, 'U', 'User maintained', NULL, 'N'),
	(30, 'EE01', 'Manufacturing', 'org.eevolution.manufacturing.model', 'N');
INSERT INTO AD_Language (AD_Language_ID, AD_Language, Name, LanguageISO, CountryCode, IsBaseLanguage, IsSystemLanguage, IsDecimalPoint, Processing)
	VALUES (192, 'en_US', 'English (USA)', 'en', 'US', 'Y', 'Y', 'Y', 'N'), (193, 'es_CL', 'Español (Chile)', 'es', 'CL', 'N', 'N', 'N', 'N');
-- Msg caches its messages only when there are at least 100: the message keys that ADempiere's own code asks for
INSERT INTO AD_Message (AD_Message_ID, Value, MsgText, MsgType, EntityType)
	SELECT 100 + ROW_NUMBER() OVER (), v, v, 'I', 'D' FROM unnest(ARRAY['Error', 'SaveError', 'SaveIgnored', 'Saved', 'NotFound',
	'NoValidAcctInfo', 'DeleteError', 'Processing', 'Processed', 'NotApproved', 'Approved', 'Completed', 'Invalid', 'Drafted',
	'Closed', 'Reversed', 'Voided', 'InProgress', 'WaitingPayment', 'WaitingConfirmation', 'NoLines', 'PeriodClosed', 'DocumentNo',
	'NotEnoughStocked', 'InsufficientQtyAvailable', 'CannotDeleteTrx', 'ParentComplete', 'ParentNotCompleted', 'NoDocType',
	'NoCurrencyConversion', 'PriceListVersionNotFound', 'ProductNotOnPriceList', 'UnderLimitPrice', 'BPartnerNoBillTo',
	'BPartnerNoShipTo', 'BPartnerNoAddress', 'BPartnerCreditStop', 'BPartnerCreditHold', 'BPartnerOverOCreditHold',
	'BPartnerOverSCreditHold', 'OrgMismatch', 'NotMatched', 'AlreadyPosted', 'PostingError', 'UnbalancedJornal', 'Amount',
	'Qty', 'Line', 'Date', 'Total', 'Tax', 'Product', 'Charge', 'Warehouse', 'Locator', 'Currency', 'PriceList',
	'PaymentTerm', 'DocType', 'BPartner', 'Order', 'Invoice', 'Shipment', 'Payment', 'Allocation', 'Inventory', 'Movement',
	'Production', 'Project', 'Activity', 'Campaign', 'User', 'Role', 'Client', 'Organization', 'Process', 'Report', 'Window',
	'Table', 'Column', 'Field', 'Tab', 'OK', 'Cancel', 'Yes', 'No', 'New', 'Delete', 'Refresh', 'Search', 'Print', 'Help',
	'Exit', 'Preference', 'Info', 'Warning', 'Summary', 'Description', 'Name', 'Value', 'Created', 'Updated', 'Record_ID',
	'NoRecordID', 'FillMandatory', 'Enter', 'Select', 'Reset', 'Copy', 'Attachment', 'Account', 'Balance', 'Credit', 'Debit',
	'NoQtyAvailable', 'NoOpenPeriod', 'AmtAllocated', 'OpenAmt', 'WarehouseOrgConflict']) v;

-- ===================================================================== clients, orgs, roles, users
INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument, AutoArchive, MMPolicy,
	IsCostImmediate, IsPostImmediate, IsServerEMail, IsUseASP, IsUseBetaFunctions, StoreArchiveOnFileSystem, StoreAttachmentsOnFileSystem)
	VALUES (0, 'SYSTEM', 'System', 'en_US', 'N', 'N', 'F', 'N', 'N', 'N', 'N', 'Y', 'N', 'N'),
	(11, 'TELNOLIA', 'Telnolia', 'en_US', 'N', 'N', 'F', 'Y', 'N', 'N', 'N', 'Y', 'N', 'N');
INSERT INTO AD_Org (AD_Org_ID, AD_Client_ID, Value, Name, IsSummary) VALUES (0, 0, '0', '*', 'N'), (11, 11, 'HQ', 'Telnolia', 'N');
INSERT INTO AD_Role (AD_Role_ID, AD_Client_ID, Name, UserLevel, IsAccessAllOrgs, IsCanApproveOwnDoc, IsCanExport, IsCanReport,
	IsChangeLog, IsManual, IsPersonalAccess, IsPersonalLock, IsShowAcct, IsUseUserOrgAccess, PreferenceType, AmtApproval,
	C_Currency_ID, Allow_Info_Account, Allow_Info_BPartner, Allow_Info_InOut, Allow_Info_Invoice, Allow_Info_Order,
	Allow_Info_Payment, Allow_Info_Product, IsCanLoad, IsDiscountAllowedOnTotal, IsDiscountUptoLimitPrice, OverwritePriceLimit,
	ConfirmQueryRecords, MaxQueryRecords)
	VALUES (0, 0, 'System Administrator', 'S  ', 'Y', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 'Y', 'N', 'C', 0, 100,
	'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 0, 0),
	(102, 11, 'Telnolia Admin', ' CO', 'Y', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 'Y', 'N', 'C', 0, 228,
	'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 0, 0);
INSERT INTO AD_Role_OrgAccess (AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadOnly) VALUES (0, 0, 0, 'N'), (102, 11, 0, 'N'), (102, 11, 11, 'N');
INSERT INTO AD_User (AD_User_ID, AD_Client_ID, Value, Name, Password, EMail, IsFullBPAccess, NotificationType, IsInPayroll,
	IsInternalUser, IsLoginUser, IsSalesLead, IsWebstoreUser, Processing)
	VALUES (0, 0, 'system', 'System', 'System', NULL, 'Y', 'X', 'N', 'Y', 'Y', 'N', 'N', 'N'),
	(100, 0, 'superuser', 'SuperUser', 'System', 'superuser@telnolia.cl', 'Y', 'X', 'N', 'Y', 'Y', 'N', 'N', 'N');
INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID, IsDefault) VALUES (0, 0, 0, 'Y'), (100, 0, 0, 'N'), (100, 102, 11, 'Y');

-- ===================================================================== trees
INSERT INTO AD_Tree (AD_Tree_ID, AD_Client_ID, Name, TreeType, IsAllNodes, IsDefault, Processing, AD_Table_ID)
	SELECT 100 + n, 11, t, t, 'Y', 'Y', 'N', (SELECT AD_Table_ID FROM AD_Table WHERE TableName = tbl)
	FROM (VALUES (1, 'OO', 'AD_Org'), (2, 'BP', 'C_BPartner'), (3, 'PR', 'M_Product'), (4, 'PJ', 'C_Project'), (5, 'SR', 'C_SalesRegion'),
	(6, 'MC', 'C_Campaign'), (7, 'AY', 'C_Activity'), (8, 'EV', 'C_ElementValue'), (9, 'MM', 'AD_Menu'), (10, 'U1', 'C_ElementValue')) AS x(n, t, tbl);

-- ===================================================================== currencies, countries, locations
INSERT INTO C_Currency (C_Currency_ID, AD_Client_ID, ISO_Code, CurSymbol, Description, StdPrecision, CostingPrecision, IsEuro, IsEMUMember, RoundOffFactor)
	VALUES (100, 0, 'USD', '$', 'US Dollar', 2, 4, 'N', 'N', 1), (102, 0, 'EUR', '€', 'Euro', 2, 4, 'Y', 'N', 1),
	(228, 0, 'CLP', '$', 'Peso Chileno', 0, 0, 'N', 'N', 1), (1000001, 0, 'CNY', '¥', 'Renminbi', 2, 4, 'N', 'N', 1);
INSERT INTO C_ConversionType (C_ConversionType_ID, AD_Client_ID, Value, Name, IsDefault) VALUES (114, 0, 'S', 'Spot', 'Y'), (115, 0, 'P', 'Company', 'N');
INSERT INTO C_Country (C_Country_ID, AD_Client_ID, CountryCode, Name, C_Currency_ID, HasRegion, RegionName, AllowCitiesOutOfList,
	DisplaySequence, DisplaySequenceLocal, HasPostal_Add, IsAddressLinesReverse, IsAddressLinesLocalReverse, IsPostcodeLookup, CaptureSequence)
	VALUES (100, 0, 'US', 'United States', 100, 'Y', 'State', 'Y', '@C@, @R@ @P@', '@C@, @R@ @P@', 'N', 'N', 'N', 'N', '@A1@ @A2@ @C@, @R@ @P@'),
	(152, 0, 'CL', 'Chile', 228, 'Y', 'Región', 'Y', '@C@, @R@', '@C@, @R@', 'N', 'N', 'N', 'N', '@A1@ @A2@ @C@, @R@');
INSERT INTO C_Region (C_Region_ID, AD_Client_ID, C_Country_ID, Name, IsDefault) VALUES (1000002, 0, 152, 'Metropolitana de Santiago', 'Y');
INSERT INTO C_City (C_City_ID, AD_Client_ID, C_Country_ID, C_Region_ID, Name) VALUES (1215429, 0, 152, 1000002, 'Santiago');
INSERT INTO C_Location (C_Location_ID, AD_Client_ID, Address1, City, C_City_ID, C_Region_ID, C_Country_ID)
	VALUES (101, 11, 'Av. Providencia 1234', 'Santiago', 1215429, 1000002, 152);

-- ===================================================================== units, taxes, products, warehouse
INSERT INTO C_UOM (C_UOM_ID, AD_Client_ID, X12DE355, UOMSymbol, Name, StdPrecision, CostingPrecision, IsDefault)
	VALUES (100, 0, 'EA', 'Ea', 'Each', 0, 0, 'Y'), (101, 0, 'M2', 'm2', 'Metro cuadrado', 2, 2, 'N');
INSERT INTO C_TaxCategory (C_TaxCategory_ID, AD_Client_ID, Name, IsDefault) VALUES (107, 11, 'Standard', 'Y');
INSERT INTO C_Tax (C_Tax_ID, AD_Client_ID, C_TaxCategory_ID, Name, Rate, ValidFrom, IsDefault, IsDocumentLevel, IsSalesTax, IsSummary,
	IsTaxExempt, RequiresTaxCertificate, SOPOType, TaxIndicator)
	VALUES (104, 11, 107, 'IVA 19%', 19, '2000-01-01', 'Y', 'N', 'N', 'N', 'N', 'N', 'B', 'IVA'),
	(105, 11, 107, 'Exento', 0, '2000-01-01', 'N', 'N', 'N', 'N', 'Y', 'N', 'B', 'EX');
INSERT INTO M_Product_Category (M_Product_Category_ID, AD_Client_ID, Value, Name, IsDefault, IsSelfService, MMPolicy, PlannedMargin)
	VALUES (105, 11, 'Standard', 'Standard', 'Y', 'N', 'F', 0);
INSERT INTO M_Warehouse (M_Warehouse_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_Location_ID, Separator, IsInTransit)
	VALUES (103, 11, 11, 'HQ', 'Bodega', 101, '*', 'N');
INSERT INTO M_Locator (M_Locator_ID, AD_Client_ID, AD_Org_ID, M_Warehouse_ID, Value, X, Y, Z, PriorityNo, IsDefault)
	VALUES (101, 11, 11, 103, 'Default', '0', '0', '0', 50, 'Y');
INSERT INTO AD_OrgInfo (AD_Org_ID, AD_Client_ID, C_Location_ID, M_Warehouse_ID, DUNS, TaxID, Parent_Org_ID, C_Calendar_ID)
	VALUES (0, 0, NULL, NULL, '-', '-', 0, NULL), (11, 11, 101, 103, '-', '76.123.456-7', 0, 102);
INSERT INTO M_Product (M_Product_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_UOM_ID, M_Product_Category_ID, C_TaxCategory_ID, ProductType,
	IsStocked, IsSold, IsPurchased, IsBOM, IsSummary, IsDropShip, IsExcludeAutoDelivery, IsInvoicePrintDetails, IsPickListPrintDetails,
	IsSelfService, IsVerified, IsWebStoreFeatured, Discontinued, IsManufactured, IsPhantom, IsKanban, IsToFormule, LowLevel,
	M_AttributeSetInstance_ID, Weight, Volume, ShelfWidth, ShelfHeight, ShelfDepth, UnitsPerPallet, GuaranteeDays, GuaranteeDaysMin)
	VALUES (120, 11, 0, 'P001', 'Producto Estandar', 100, 105, 107, 'I', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N',
	'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 0, 0, 1, 1, 0, 0, 0, 0, 0, 0);

-- ===================================================================== prices, payment terms, partners
INSERT INTO M_DiscountSchema (M_DiscountSchema_ID, AD_Client_ID, Name, DiscountType, ValidFrom, IsQuantityBased, IsBPartnerFlatDiscount,
	CumulativeLevel, FlatDiscount, Processing) VALUES (100, 11, 'Standard', 'P', '2000-01-01', 'Y', 'N', 'L', 0, 'N');
INSERT INTO M_PriceList (M_PriceList_ID, AD_Client_ID, Name, C_Currency_ID, IsSOPriceList, IsTaxIncluded, EnforcePriceLimit, IsDefault,
	PricePrecision, IsMandatory, IsNetPrice) VALUES (101, 11, 'Ventas Estandar', 228, 'Y', 'N', 'N', 'Y', 0, 'N', 'N'),
	(102, 11, 'Compras Estandar', 228, 'N', 'N', 'N', 'Y', 0, 'N', 'N');
INSERT INTO M_PriceList_Version (M_PriceList_Version_ID, AD_Client_ID, M_PriceList_ID, M_DiscountSchema_ID, Name, ValidFrom, ProcCreate)
	VALUES (101, 11, 101, 100, 'Ventas 2000', '2000-01-01', 'N'), (102, 11, 102, 100, 'Compras 2000', '2000-01-01', 'N');
INSERT INTO M_ProductPrice (M_ProductPrice_ID, AD_Client_ID, M_PriceList_Version_ID, M_Product_ID, PriceList, PriceStd, PriceLimit)
	VALUES (101, 11, 101, 120, 1000, 1000, 0), (102, 11, 102, 120, 600, 600, 0);
INSERT INTO C_PaymentTerm (C_PaymentTerm_ID, AD_Client_ID, Value, Name, NetDays, IsDefault, IsValid, AfterDelivery, IsDueFixed,
	IsNextBusinessDay, Discount, Discount2, DiscountDays, DiscountDays2, GraceDays, FixMonthCutoff, FixMonthDay, FixMonthOffset, Processing)
	VALUES (105, 11, 'Contado', 'Contado', 0, 'Y', 'Y', 'N', 'N', 'N', 0, 0, 0, 0, 0, 0, 0, 0, 'N'),
	(106, 11, '30', '30 días', 30, 'N', 'Y', 'N', 'N', 'N', 0, 0, 0, 0, 0, 0, 0, 0, 'N');
INSERT INTO C_BP_Group (C_BP_Group_ID, AD_Client_ID, Value, Name, IsDefault, IsConfidentialInfo, PriorityBase, CreditWatchPercent)
	VALUES (103, 11, 'Standard', 'Standard', 'Y', 'N', 'S', 90);

-- ===================================================================== calendar, periods
INSERT INTO C_Calendar (C_Calendar_ID, AD_Client_ID, Name) VALUES (102, 11, 'Calendario');
INSERT INTO C_Year (C_Year_ID, AD_Client_ID, C_Calendar_ID, FiscalYear, Processing)
	SELECT 100 + y - 2020, 11, 102, y::varchar, 'N' FROM generate_series(2020, 2030) y;
INSERT INTO C_Period (C_Period_ID, AD_Client_ID, C_Year_ID, PeriodNo, Name, StartDate, EndDate, PeriodType, Processing)
	SELECT 1000 + (y - 2020) * 12 + m, 11, 100 + y - 2020, m, to_char(make_date(y, m, 1), 'YYYY-MM'), make_date(y, m, 1),
	make_date(y, m, 1) + interval '1 month' - interval '1 day', 'S', 'N'
	FROM generate_series(2020, 2030) y, generate_series(1, 12) m;
INSERT INTO C_PeriodControl (C_PeriodControl_ID, AD_Client_ID, C_Period_ID, DocBaseType, PeriodStatus, PeriodAction, Processing)
	SELECT 10000 + ROW_NUMBER() OVER (), 11, p.C_Period_ID, d, 'O', 'N', 'N' FROM C_Period p,
	unnest(ARRAY['ARI', 'ARC', 'ARF', 'API', 'APC', 'SOO', 'POO', 'MMS', 'MMR', 'MMI', 'MMM', 'MMP', 'ARR', 'APP', 'CMB', 'CMC', 'CMA',
	'GLJ', 'GLD', 'MXI', 'MXP', 'PJI', 'MOP', 'MQO', 'MOF', 'MCC', 'POR', 'DOO', 'FAA', 'FAD']) d;

-- ===================================================================== accounting
INSERT INTO M_CostType (M_CostType_ID, AD_Client_ID, Name, CostingMethod) VALUES (100, 11, 'Standard', 'A');
INSERT INTO M_CostElement (M_CostElement_ID, AD_Client_ID, Name, CostElementType, CostingMethod, IsCalculated, IsDefault)
	VALUES (100, 11, 'Average PO', 'M', 'A', 'N', 'Y'), (101, 11, 'Standard Costing', 'M', 'S', 'N', 'N');
INSERT INTO C_Element (C_Element_ID, AD_Client_ID, Name, ElementType, IsBalancing, IsNaturalAccount, AD_Tree_ID) VALUES (105, 11, 'Cuentas', 'A', 'N', 'Y', 108);
INSERT INTO C_ElementValue (C_ElementValue_ID, AD_Client_ID, C_Element_ID, Value, Name, AccountType, AccountSign, IsSummary,
	IsDocControlled, IsBankAccount, IsForeignCurrency, PostActual, PostBudget, PostEncumbrance, PostStatistical)
	VALUES (100, 11, 105, '1', 'Cuenta General', 'A', 'N', 'N', 'N', 'N', 'N', 'Y', 'Y', 'Y', 'Y');
INSERT INTO C_AcctSchema (C_AcctSchema_ID, AD_Client_ID, Name, GAAP, C_Currency_ID, CostingMethod, CostingLevel, M_CostType_ID,
	AutoPeriodControl, Period_OpenHistory, Period_OpenFuture, CommitmentType, HasAlias, HasCombination, IsAccrual, IsAdjustCOGS,
	IsAllowNegativePosting, IsDiscountCorrectsTax, IsExplicitCostAdjustment, IsPostIfClearingEqual, IsPostServices,
	IsTradeDiscountPosted, Separator, TaxCorrectionType, AD_OrgOnly_ID, Processing)
	VALUES (101, 11, 'Telnolia CLP', 'XX', 228, 'A', 'C', 100, 'N', 0, 0, 'N', 'N', 'N', 'Y', 'N', 'Y', 'N', 'N', 'Y', 'N', 'N', '-', 'N', 0, 'N');
INSERT INTO C_AcctSchema_Element (C_AcctSchema_Element_ID, AD_Client_ID, C_AcctSchema_ID, ElementType, Name, SeqNo, IsMandatory,
	IsBalanced, Org_ID, C_Element_ID, C_ElementValue_ID) VALUES (100, 11, 101, 'OO', 'Organization', 10, 'Y', 'N', 11, NULL, NULL),
	(101, 11, 101, 'AC', 'Account', 20, 'Y', 'N', NULL, 105, 100);
INSERT INTO C_ValidCombination (C_ValidCombination_ID, AD_Client_ID, AD_Org_ID, C_AcctSchema_ID, Account_ID, Combination, Description, IsFullyQualified)
	VALUES (100, 11, 0, 101, 100, '*-1', '*-Cuenta General', 'Y');
INSERT INTO C_AcctSchema_Default (C_AcctSchema_ID, AD_Client_ID, Processing) VALUES (101, 11, 'N');
INSERT INTO C_AcctSchema_GL (C_AcctSchema_ID, AD_Client_ID, UseCurrencyBalancing, UseSuspenseBalancing, UseSuspenseError)
	VALUES (101, 11, 'N', 'N', 'N');
INSERT INTO AD_ClientInfo (AD_Client_ID, IsDiscountLineAmt, KeepLogDays, C_AcctSchema1_ID, C_Calendar_ID, AD_Tree_Org_ID, AD_Tree_BPartner_ID,
	AD_Tree_Product_ID, AD_Tree_Project_ID, AD_Tree_SalesRegion_ID, AD_Tree_Campaign_ID, AD_Tree_Activity_ID, AD_Tree_Menu_ID,
	C_UOM_Volume_ID, C_UOM_Weight_ID, C_UOM_Length_ID, C_UOM_Time_ID)
	VALUES (0, 'N', 7, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 109, 100, 100, 100, 100),
	(11, 'Y', 7, 101, 102, 101, 102, 103, 104, 105, 106, 107, 109, 100, 100, 100, 100);
INSERT INTO GL_Category (GL_Category_ID, AD_Client_ID, Name, CategoryType, IsDefault) VALUES (108, 11, 'Standard', 'D', 'Y'), (109, 11, 'Manual', 'M', 'N');

-- every account of the defaults, and of the seed rows' accounting tables, is the one valid combination
DO $$
DECLARE r record;
BEGIN
	FOR r IN SELECT table_name, string_agg(column_name, ',') AS cols FROM information_schema.columns
			WHERE table_schema = 'adempiere' AND column_name LIKE '%\_acct' AND table_name LIKE '%\_acct' GROUP BY table_name LOOP
		IF r.table_name IN ('c_acctschema_default', 'c_acctschema_gl') THEN
			EXECUTE format('UPDATE %I SET (%s) = (SELECT %s)', r.table_name, r.cols, regexp_replace(r.cols, '[a-z_0-9]+', '100', 'g'));
		ELSIF r.table_name IN ('c_bp_group_acct', 'm_product_category_acct', 'm_warehouse_acct', 'c_tax_acct', 'm_product_acct') THEN
			EXECUTE format('INSERT INTO %I (%s_id, c_acctschema_id, ad_client_id, %s) SELECT %s_id, 101, 11, %s FROM %I WHERE ad_client_id = 11',
				r.table_name, substr(r.table_name, 1, length(r.table_name) - 5), r.cols, substr(r.table_name, 1, length(r.table_name) - 5),
				regexp_replace(r.cols, '[a-z_0-9]+', '100', 'g'), substr(r.table_name, 1, length(r.table_name) - 5));
		END IF;
	END LOOP;
END $$;

-- ===================================================================== document types and their sequences
-- one document-number sequence per table with a DocumentNo or Value, for client 11
INSERT INTO AD_Sequence (AD_Sequence_ID, AD_Client_ID, Name, Description, IsTableID, IsAutoSequence, IncrementNo, StartNo, CurrentNext,
	CurrentNextSys, IsAudited, StartNewYear)
	SELECT 5000 + ROW_NUMBER() OVER (), 11, 'DocumentNo_' || t.TableName, 'DocumentNo/Value for ' || t.TableName, 'N', 'Y', 1, 1000, 1000,
	1000, 'N', 'N' FROM AD_Table t WHERE EXISTS (SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID = t.AD_Table_ID AND c.ColumnName IN ('DocumentNo', 'Value'));
INSERT INTO C_DocType (C_DocType_ID, AD_Client_ID, Name, PrintName, DocBaseType, DocSubTypeSO, IsSOTrx, GL_Category_ID, DocNoSequence_ID,
	IsDocNoControlled, IsDefault, DocumentCopies, HasCharges, HasProforma, IsCreateCounter, IsDefaultCounterDoc, IsIndexed, IsInTransit,
	IsPickQAConfirm, IsShipConfirm, IsSplitWhenDifference, IsPrepareSplitDocument, IsOverwriteDateOnComplete, IsOverwriteSeqOnComplete,
	IsCopyDocNoOnReversal, IsReversedWithOriginalAcct, IsAllocateImmediate, IsBankTransfer, IsPayrollPayment, C_DocTypeShipment_ID, C_DocTypeInvoice_ID)
	SELECT id, 11, name, name, base, sub, so, 108, (SELECT AD_Sequence_ID FROM AD_Sequence WHERE Name = 'DocumentNo_' || seq AND AD_Client_ID = 11),
	'Y', 'Y', 1, 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', ship, inv
	FROM (VALUES (120, 'Orden de Venta', 'SOO', 'SO', 'Y', 'C_Order', 130, 140),
		(121, 'Orden de Compra', 'POO', NULL, 'N', 'C_Order', 131, 141),
		(130, 'Despacho', 'MMS', NULL, 'Y', 'M_InOut', NULL, NULL),
		(131, 'Recepción', 'MMR', NULL, 'N', 'M_InOut', NULL, NULL),
		(140, 'Factura', 'ARI', NULL, 'Y', 'C_Invoice', NULL, NULL),
		(141, 'Factura Proveedor', 'API', NULL, 'N', 'C_Invoice', NULL, NULL),
		(142, 'Nota de Crédito', 'ARC', NULL, 'Y', 'C_Invoice', NULL, NULL),
		(143, 'NC Proveedor', 'APC', NULL, 'N', 'C_Invoice', NULL, NULL),
		(150, 'Inventario Físico', 'MMI', NULL, 'N', 'M_Inventory', NULL, NULL),
		(151, 'Movimiento', 'MMM', NULL, 'N', 'M_Movement', NULL, NULL),
		(152, 'Producción', 'MMP', NULL, 'N', 'M_Production', NULL, NULL),
		(160, 'Cobro', 'ARR', NULL, 'Y', 'C_Payment', NULL, NULL),
		(161, 'Pago', 'APP', NULL, 'N', 'C_Payment', NULL, NULL),
		(162, 'Asignación', 'CMA', NULL, 'N', 'C_AllocationHdr', NULL, NULL),
		(163, 'Cartola', 'CMB', NULL, 'N', 'C_BankStatement', NULL, NULL),
		(164, 'Caja', 'CMC', NULL, 'N', 'C_Cash', NULL, NULL),
		(165, 'Asiento', 'GLJ', NULL, 'N', 'GL_Journal', NULL, NULL),
		(166, 'Lote Asientos', 'GLD', NULL, 'N', 'GL_JournalBatch', NULL, NULL),
		(167, 'Calce Factura', 'MXI', NULL, 'N', 'M_MatchInv', NULL, NULL),
		(168, 'Calce OC', 'MXP', NULL, 'N', 'M_MatchPO', NULL, NULL),
		(169, 'Consumo Proyecto', 'PJI', NULL, 'N', 'C_ProjectIssue', NULL, NULL))
		AS d(id, name, base, sub, so, seq, ship, inv);

-- ===================================================================== the shop's data for each area

-- ---------------------------------------------------------------- orders
-- categories the order validators look for by name (KIT*: kits with production or consumption, ETIQUETAS: labels),
-- a group whose partners' sales orders become projects (PriorityBase H), the project status they start in, a charge
INSERT INTO M_Product_Category (M_Product_Category_ID, AD_Client_ID, Value, Name, IsDefault, IsSelfService, MMPolicy, PlannedMargin)
	VALUES (401, 11, 'KIT', 'KIT Raptor', 'N', 'N', 'F', 0), (402, 11, 'ETIQUETAS', 'ETIQUETAS', 'N', 'N', 'F', 0);
INSERT INTO M_Product_Category_Acct SELECT (jsonb_populate_record(NULL::M_Product_Category_Acct, to_jsonb(a) || jsonb_build_object('m_product_category_id', c))).*
	FROM M_Product_Category_Acct a, unnest(ARRAY[401, 402]) c WHERE a.M_Product_Category_ID = 105;
INSERT INTO C_BP_Group (C_BP_Group_ID, AD_Client_ID, Value, Name, IsDefault, IsConfidentialInfo, PriorityBase, CreditWatchPercent)
	VALUES (401, 11, 'Proyectos', 'Clientes con proyecto', 'N', 'N', 'H', 90);
INSERT INTO C_BP_Group_Acct SELECT (jsonb_populate_record(NULL::C_BP_Group_Acct, to_jsonb(a) || '{"c_bp_group_id": 401}')).*
	FROM C_BP_Group_Acct a WHERE a.C_BP_Group_ID = 103;
INSERT INTO C_ProjectStatusCategory (C_ProjectStatusCategory_ID, AD_Client_ID, Value, Name, IsDefault)
	VALUES (401, 11, 'EP', 'En Proceso', 'Y');
-- a project's members are ADempiere's org.eevolution.model.MProjectMember (MProject.afterSave casts to it)
INSERT INTO AD_EntityType (AD_EntityType_ID, EntityType, Name, ModelPackage, Processing) VALUES (40, 'EE02', 'Project members', 'org.eevolution.model', 'N');
UPDATE AD_Table SET EntityType = 'EE02' WHERE TableName = 'C_ProjectMember';
-- M_Production.Created came out Yes/No (its model also has isCreated() for IsCreated): ADempiere's timestamp
ALTER TABLE M_Production ALTER COLUMN Created DROP DEFAULT, ALTER COLUMN Created TYPE timestamp USING now(), ALTER COLUMN Created SET DEFAULT now();
UPDATE AD_Column SET AD_Reference_ID = 16 WHERE ColumnName = 'Created' AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'M_Production');
INSERT INTO C_Charge (C_Charge_ID, AD_Client_ID, Name, C_TaxCategory_ID, ChargeAmt, IsSameCurrency, IsSameTax, IsTaxIncluded)
	VALUES (401, 11, 'Flete', 107, 0, 'N', 'N', 'N');

-- ---------------------------------------------------------------- invoices and credit notes
-- the credit note that returns material, and the customer return receipt it creates (copies of 142 and 131)
INSERT INTO C_DocType SELECT (jsonb_populate_record(d, jsonb_build_object('c_doctype_id', id, 'name', n, 'printname', n, 'issotrx', 'Y',
	'isdefault', 'N'))).* FROM C_DocType d, (VALUES (142, 501, 'Nota De Crédito Devolución'), (131, 502, 'Devolucion de Cliente')) AS x(src, id, n)
	WHERE d.C_DocType_ID = x.src;
-- the charge of the text-correction credit notes (CodRef 2)
INSERT INTO C_Charge (C_Charge_ID, AD_Client_ID, AD_Org_ID, Name, C_TaxCategory_ID, ChargeAmt, IsSameCurrency, IsSameTax, IsTaxIncluded)
	VALUES (501, 11, 0, 'Corrección de texto', 107, 0, 'N', 'N', 'N');
INSERT INTO C_Charge_Acct (C_Charge_ID, C_AcctSchema_ID, AD_Client_ID, AD_Org_ID, Ch_Expense_Acct, Ch_Revenue_Acct) VALUES (501, 101, 11, 0, 100, 100);
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value, ConfigurationLevel, EntityType)
	VALUES (501, 11, 0, 'EK_CORRECTION_TEXT', '501', 'C', 'U');
-- a new invoice line's Processed is No (a Boolean in the window), as in ADempiere's dictionary
UPDATE AD_Column SET DefaultValue = 'N' WHERE ColumnName = 'Processed' AND AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName = 'C_InvoiceLine');
-- a dollar price list, for invoices in USD
INSERT INTO M_PriceList (M_PriceList_ID, AD_Client_ID, Name, C_Currency_ID, IsSOPriceList, IsTaxIncluded, EnforcePriceLimit, IsDefault,
	PricePrecision, IsMandatory, IsNetPrice) VALUES (501, 11, 'Ventas USD', 100, 'Y', 'N', 'N', 'N', 2, 'N', 'N');
INSERT INTO M_PriceList_Version (M_PriceList_Version_ID, AD_Client_ID, M_PriceList_ID, M_DiscountSchema_ID, Name, ValidFrom, ProcCreate)
	VALUES (501, 11, 501, 100, 'Ventas USD 2000', '2000-01-01', 'N');
INSERT INTO M_ProductPrice (M_ProductPrice_ID, AD_Client_ID, M_PriceList_Version_ID, M_Product_ID, PriceList, PriceStd, PriceLimit)
	VALUES (501, 11, 501, 120, 10, 10, 0);

-- ---------------------------------------------------------------- stock and production
-- internal-use, unpacking and DTE shipment document types, the internal-use charge, and the rows the production processes name by id:
-- categories, width / labels-per-roll attributes, cones, boxes and black ink (in kg, per m² printed)
INSERT INTO C_DocType (C_DocType_ID, AD_Client_ID, Name, PrintName, DocBaseType, IsSOTrx, GL_Category_ID, DocNoSequence_ID, IsDocNoControlled,
	IsDefault, DocumentCopies, HasCharges, HasProforma, IsCreateCounter, IsDefaultCounterDoc, IsIndexed, IsInTransit, IsPickQAConfirm,
	IsShipConfirm, IsSplitWhenDifference, IsPrepareSplitDocument, IsOverwriteDateOnComplete, IsOverwriteSeqOnComplete, IsCopyDocNoOnReversal,
	IsReversedWithOriginalAcct, IsAllocateImmediate, IsBankTransfer, IsPayrollPayment)
	SELECT id, 11, name, name, base, so, 108, (SELECT AD_Sequence_ID FROM AD_Sequence WHERE Name = 'DocumentNo_' || seq AND AD_Client_ID = 11),
	'Y', 'N', 1, 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N'
	FROM (VALUES (170, 'Consumo', 'MMI', 'M_Inventory', 'N'), (171, 'Desempaque', 'MMP', 'M_Production', 'N'),
		(172, 'Guía de Despacho Electrónica', 'MMS', 'M_InOut', 'Y')) AS d(id, name, base, seq, so);
INSERT INTO C_Charge (C_Charge_ID, AD_Client_ID, Name, C_TaxCategory_ID, ChargeAmt, IsSameCurrency, IsSameTax, IsTaxIncluded)
	VALUES (110, 11, 'Consumo Interno', 107, 0, 'N', 'N', 'N');
INSERT INTO C_Charge_Acct (C_Charge_ID, C_AcctSchema_ID, AD_Client_ID, Ch_Expense_Acct, Ch_Revenue_Acct) VALUES (110, 101, 11, 100, 100);
INSERT INTO M_Product_Category (M_Product_Category_ID, AD_Client_ID, Value, Name, IsDefault, IsSelfService, MMPolicy, PlannedMargin)
	VALUES (1000685, 11, 'ETIQUETAS', 'ETIQUETAS', 'N', 'N', 'F', 0), (1000664, 11, 'FILM', 'Film Strech', 'N', 'N', 'F', 0),
	(1000696, 11, 'CINTAS', 'Cintas', 'N', 'N', 'F', 0), (1000666, 11, 'CAJAS', 'Cajas', 'N', 'N', 'F', 0);
INSERT INTO M_Attribute (M_Attribute_ID, AD_Client_ID, Name, AttributeValueType, IsInstanceAttribute, IsMandatory)
	VALUES (1000036, 11, 'Ancho (mm)', 'N', 'Y', 'N'), (1000041, 11, 'Etiquetas por rollo', 'N', 'Y', 'N');
INSERT INTO M_Product (M_Product_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_UOM_ID, M_Product_Category_ID, C_TaxCategory_ID, ProductType,
	IsStocked, IsSold, IsPurchased, IsBOM, IsSummary, IsDropShip, IsExcludeAutoDelivery, IsInvoicePrintDetails, IsPickListPrintDetails,
	IsSelfService, IsVerified, IsWebStoreFeatured, Discontinued, IsManufactured, IsPhantom, IsKanban, IsToFormule, LowLevel,
	M_AttributeSetInstance_ID, Weight, Volume, ShelfWidth, ShelfHeight, ShelfDepth, UnitsPerPallet, GuaranteeDays, GuaranteeDaysMin)
	SELECT id, 11, 0, v, n, 100, c, 107, 'I', 'Y', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0 FROM (VALUES (1053240, 'CONO-3', 'Cono 3"', 105), (1053243, 'CONO-15', 'Cono Film -15', 105),
	(1053233, 'CAJA-12C', 'Caja Carton Grande Cintas 12c', 1000666), (1054032, 'CAJA-12C-15', 'Caja Carton Grande Cintas 12c - 15', 1000666),
	(1053205, 'TINTA-N', 'Tinta negra', 105)) AS p(id, v, n, c);
INSERT INTO C_UOM (C_UOM_ID, AD_Client_ID, X12DE355, UOMSymbol, Name, StdPrecision, CostingPrecision, IsDefault) VALUES (102, 0, 'KGM', 'kg', 'Kilogramo', 4, 4, 'N');
UPDATE M_Product SET C_UOM_ID = 102 WHERE M_Product_ID = 1053205;
INSERT INTO C_UOM_Conversion (C_UOM_Conversion_ID, AD_Client_ID, AD_Org_ID, M_Product_ID, C_UOM_ID, C_UOM_To_ID, MultiplyRate, DivideRate)
	VALUES (100, 11, 0, 1053205, 101, 102, 0.004, 250);	-- black ink: 4 g per m² printed

-- ---------------------------------------------------------------- SII electronic documents
-- the shop keeps its SII data in its own columns (the plug-in's schema registers them): the org's RUT, giro and address,
-- the SII code of each document type (SerNo on purchase types, for received documents), the customs country code
ALTER TABLE AD_Org ADD COLUMN IF NOT EXISTS EK_Value varchar, ADD COLUMN IF NOT EXISTS EK_BusinessType varchar,
	ADD COLUMN IF NOT EXISTS EK_EconomicActivityCode varchar, ADD COLUMN IF NOT EXISTS EK_Address varchar,
	ADD COLUMN IF NOT EXISTS EK_Commune varchar, ADD COLUMN IF NOT EXISTS EK_City varchar, ADD COLUMN IF NOT EXISTS AJ_DTEBoxEnvironment varchar;
ALTER TABLE C_DocType ADD COLUMN IF NOT EXISTS EK_SIICode varchar, ADD COLUMN IF NOT EXISTS EK_CreateXML char(1),
	ADD COLUMN IF NOT EXISTS SerNo varchar, ADD COLUMN IF NOT EXISTS IsTaxExempt char(1);
ALTER TABLE C_Country ADD COLUMN IF NOT EXISTS Value varchar;
UPDATE AD_Org SET Description = 'Telnolia SpA', EK_Value = '76.123.456-7', EK_BusinessType = 'Imprenta y artículos publicitarios',
	EK_EconomicActivityCode = '181109', EK_Address = 'Av. Providencia 1234', EK_Commune = 'Providencia', EK_City = 'Santiago',
	AJ_DTEBoxEnvironment = 'P' WHERE AD_Org_ID = 11;
UPDATE C_Country SET Value = CASE C_Country_ID WHEN 100 THEN '225' ELSE '997' END;
INSERT INTO C_Country SELECT (jsonb_populate_record(c, jsonb_build_object('c_country_id', 173, 'countrycode', 'PE', 'name', 'Perú',
	'hasregion', 'N', 'value', NULL))).* FROM C_Country c WHERE C_Country_ID = 100;	-- its SII code not entered yet
INSERT INTO C_DocType SELECT (jsonb_populate_record(d, jsonb_build_object('c_doctype_id', v.id, 'name', v.n, 'printname', v.n,
	'isdefault', 'N', 'ek_siicode', v.sii, 'ek_createxml', v.xml, 'serno', v.serno, 'istaxexempt', v.exempt))).*
	FROM C_DocType d JOIN (VALUES (701, 140, 'Factura Electrónica', '33', 'N', NULL, 'N'),
		(702, 140, 'Factura Exenta Electrónica', '34', 'N', NULL, 'Y'), (703, 140, 'Guía de Despacho Electrónica', '52', 'N', NULL, 'N'),
		(704, 140, 'Nota de Débito Electrónica', '56', 'N', NULL, 'N'), (705, 142, 'Nota de Crédito Electrónica', '61', 'N', NULL, 'N'),
		(706, 140, 'Factura de Exportación Electrónica', '110', 'N', NULL, 'Y'),
		(707, 140, 'Nota de Débito de Exportación Electrónica', '111', 'N', NULL, 'Y'),
		(708, 142, 'Nota de Crédito de Exportación Electrónica', '112', 'N', NULL, 'Y'),
		(709, 140, 'Boleta Electrónica', '39', 'Y', NULL, 'N'), (710, 140, 'Boleta Exenta Electrónica', '41', 'Y', NULL, 'Y'),
		(721, 141, 'Factura Proveedor Electrónica', NULL, 'N', '33', 'N'), (722, 141, 'Factura Exenta Proveedor', NULL, 'N', '34', 'Y'),
		(723, 141, 'Nota de Débito Proveedor', NULL, 'N', '56', 'N'), (724, 143, 'Nota de Crédito Proveedor Electrónica', NULL, 'N', '61', 'N'))
	AS v(id, base, n, sii, xml, serno, exempt) ON d.C_DocType_ID = v.base;
INSERT INTO C_Charge (C_Charge_ID, AD_Client_ID, Name, C_TaxCategory_ID, ChargeAmt, IsSameCurrency, IsSameTax, IsTaxIncluded)
	VALUES (701, 11, 'Descuentos', 107, 0, 'N', 'N', 'N'), (702, 11, 'Flete', 107, 0, 'N', 'N', 'N');
INSERT INTO C_BP_Group SELECT (jsonb_populate_record(g, jsonb_build_object('c_bp_group_id', v.id, 'value', v.n, 'name', v.n, 'isdefault', 'N'))).*
	FROM C_BP_Group g, (VALUES (701, 'Prospecto'), (702, 'Extranjero')) AS v(id, n) WHERE g.C_BP_Group_ID = 103;
-- export sales in US dollars, at the spot rate
INSERT INTO M_PriceList (M_PriceList_ID, AD_Client_ID, Name, C_Currency_ID, IsSOPriceList, IsTaxIncluded, EnforcePriceLimit, IsDefault,
	PricePrecision, IsMandatory, IsNetPrice) VALUES (701, 11, 'Ventas Exportación USD', 100, 'Y', 'N', 'N', 'N', 2, 'N', 'N');
INSERT INTO M_PriceList_Version (M_PriceList_Version_ID, AD_Client_ID, M_PriceList_ID, M_DiscountSchema_ID, Name, ValidFrom, ProcCreate)
	VALUES (701, 11, 701, 100, 'Exportación 2000', '2000-01-01', 'N');
INSERT INTO M_ProductPrice (M_ProductPrice_ID, AD_Client_ID, M_PriceList_Version_ID, M_Product_ID, PriceList, PriceStd, PriceLimit)
	VALUES (701, 11, 701, 120, 12.5, 12.5, 0);
INSERT INTO C_Conversion_Rate (C_Conversion_Rate_ID, AD_Client_ID, AD_Org_ID, C_Currency_ID, C_Currency_ID_To, C_ConversionType_ID,
	ValidFrom, ValidTo, MultiplyRate, DivideRate) VALUES (701, 11, 0, 100, 228, 114, '2020-01-01', '2030-12-31', 950, 1 / 950.0),
	(702, 11, 0, 228, 100, 114, '2020-01-01', '2030-12-31', 1 / 950.0, 950);
-- DTEBox: the stand-in server on 127.0.0.1 (stubs/java/org/telnolia/host/DTEBoxServer.java), on this database server's port + 10000
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value, ConfigurationLevel, EntityType) VALUES
	(701, 0, 0, 'DTEBoxServer', 'http://127.0.0.1:' || (current_setting('port')::int + 10000) || '/api/Core.svc/Core', 'S', 'U'),
	(702, 0, 0, 'DTEBoxPass', 'telnolia-dtebox-key', 'S', 'U');
-- ADempiere's payment rules (reference 195) with their Spanish (es_MX) names, the glosa of a DTE's payment
CREATE TABLE IF NOT EXISTS AD_Ref_List_Trl (AD_Ref_List_ID numeric(10), AD_Language varchar(6), AD_Client_ID numeric(10) DEFAULT 0,
	AD_Org_ID numeric(10) DEFAULT 0, IsActive char(1) DEFAULT 'Y', Name varchar, Description varchar, IsTranslated char(1) DEFAULT 'Y',
	PRIMARY KEY (AD_Ref_List_ID, AD_Language));
INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Reference_ID, Value, Name, EntityType) VALUES (7101, 195, 'B', 'Cash', 'D'),
	(7102, 195, 'K', 'Credit Card', 'D'), (7103, 195, 'T', 'Direct Deposit', 'D'), (7104, 195, 'S', 'Check', 'D'),
	(7105, 195, 'P', 'On Credit', 'D'), (7106, 195, 'D', 'Direct Debit', 'D'), (7107, 195, 'M', 'Mixed', 'D');
INSERT INTO AD_Ref_List_Trl (AD_Ref_List_ID, AD_Language, Name) VALUES (7101, 'es_MX', 'Efectivo'), (7102, 'es_MX', 'Tarjeta de Crédito'),
	(7103, 'es_MX', 'Depósito Directo'), (7104, 'es_MX', 'Cheque'), (7105, 'es_MX', 'A Crédito'), (7106, 'es_MX', 'Débito Directo'),
	(7107, 'es_MX', 'Mixto');
-- ADempiere's date arithmetic operator: timestamp + days (its SQL's ::date becomes ::timestamp)
CREATE FUNCTION timestamp_plus_days(d timestamp, days numeric) RETURNS timestamp AS $$ SELECT d + days * interval '1 day' $$ LANGUAGE sql;
CREATE OPERATOR + (LEFTARG = timestamp, RIGHTARG = numeric, FUNCTION = timestamp_plus_days);
-- ADempiere's C_Invoice_V: the due date of each invoice (its payment schedule, else its payment term's net days); its open item
-- (payments, cash, bank, accounting) signed as ADempiere does: credit notes negative, MultiplierAP -1 on purchase documents
CREATE VIEW C_Invoice_V AS SELECT i.C_Invoice_ID, i.AD_Client_ID, i.AD_Org_ID,
	COALESCE(s.DueDate, i.DateInvoiced + COALESCE(pt.NetDays, 0) * interval '1 day') AS DueDate,
	s.C_InvoicePaySchedule_ID, i.C_BPartner_ID, i.IsSOTrx, i.IsPaid, i.DocStatus, i.C_Currency_ID, i.DateInvoiced,
	COALESCE(s.DueAmt, i.GrandTotal) * CASE WHEN substr(d.DocBaseType, 3) = 'C' THEN -1 ELSE 1 END AS GrandTotal,
	CASE WHEN substr(d.DocBaseType, 2, 1) = 'P' THEN -1 ELSE 1 END AS MultiplierAP
	FROM C_Invoice i INNER JOIN C_DocType d ON (d.C_DocType_ID = i.C_DocType_ID)
	LEFT JOIN C_PaymentTerm pt ON (pt.C_PaymentTerm_ID = i.C_PaymentTerm_ID)
	LEFT JOIN C_InvoicePaySchedule s ON (s.C_Invoice_ID = i.C_Invoice_ID AND s.IsActive = 'Y');

-- ---------------------------------------------------------------- payments, cash, bank, accounting
-- documents are posted on request (document action PO), not when completed
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value, ConfigurationLevel, EntityType)
	VALUES (1080, 0, 0, 'CLIENT_ACCOUNTING', 'Q', 'S', 'D');
-- the shop's bank: a checking account and one account per card acquirer (Transbank, Getnet, Mercado Pago); two petty cash books
INSERT INTO C_Bank (C_Bank_ID, AD_Client_ID, AD_Org_ID, Name, RoutingNo, C_Location_ID, IsOwnBank, BankType)
	VALUES (1080, 11, 0, 'Banco de Chile', '001', 101, 'Y', 'B');
INSERT INTO C_BankAccount (C_BankAccount_ID, AD_Client_ID, AD_Org_ID, C_Bank_ID, AccountNo, Description, BankAccountType, C_Currency_ID,
	CurrentBalance, CreditLimit, IsDefault) VALUES (1080, 11, 11, 1080, '00-123-45678', 'Cuenta Corriente', 'C', 228, 0, 0, 'Y'),
	(1081, 11, 11, 1080, 'TRANSBANK 1001', 'Transbank', 'C', 228, 0, 0, 'N'), (1082, 11, 11, 1080, 'GETNET 1002', 'Getnet', 'C', 228, 0, 0, 'N'),
	(1083, 11, 11, 1080, 'MERCADOPAGO 1003', 'Mercado Pago', 'C', 228, 0, 0, 'N');
INSERT INTO C_CashBook (C_CashBook_ID, AD_Client_ID, AD_Org_ID, Name, C_Currency_ID, IsDefault)
	VALUES (1080, 11, 11, 'Caja Chica', 228, 'Y'), (1081, 11, 11, 'Caja Tienda', 228, 'N');
INSERT INTO C_Charge (C_Charge_ID, AD_Client_ID, AD_Org_ID, Name, C_TaxCategory_ID, ChargeAmt, IsSameCurrency, IsSameTax, IsTaxIncluded)
	VALUES (1080, 11, 0, 'Gastos Bancarios', 107, 0, 'N', 'N', 'N');
-- ADempiere's document status list (reference 131), the values of an open cash journal
INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Reference_ID, Value, Name, EntityType) VALUES (8080, 131, 'DR', 'Drafted', 'D'),
	(8081, 131, 'IP', 'In Progress', 'D');
DO $$
DECLARE r record;
BEGIN
	FOR r IN SELECT table_name, string_agg(column_name, ',') AS cols FROM information_schema.columns WHERE table_schema = 'adempiere'
			AND column_name LIKE '%\_acct' AND table_name IN ('c_bankaccount_acct', 'c_cashbook_acct', 'c_charge_acct') GROUP BY table_name LOOP
		EXECUTE format('INSERT INTO %I (%s_id, c_acctschema_id, ad_client_id, %s) SELECT %s_id, 101, 11, %s FROM %I WHERE ad_client_id = 11',
			r.table_name, substr(r.table_name, 1, length(r.table_name) - 5), r.cols, substr(r.table_name, 1, length(r.table_name) - 5),
			regexp_replace(r.cols, '[a-z_0-9]+', '100', 'g'), substr(r.table_name, 1, length(r.table_name) - 5));
	END LOOP;
END $$;
-- a second client (a branch company) that receives the print formats of the others; client 11's invoice print format
INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument, AutoArchive, MMPolicy, IsCostImmediate, IsPostImmediate,
	IsServerEMail, IsUseASP, IsUseBetaFunctions, StoreArchiveOnFileSystem, StoreAttachmentsOnFileSystem)
	VALUES (1000, 'TELNOLIASUR', 'Telnolia Sur', 'en_US', 'N', 'N', 'F', 'N', 'N', 'N', 'N', 'Y', 'N', 'N');
INSERT INTO AD_ClientInfo (AD_Client_ID, IsDiscountLineAmt, KeepLogDays, AD_Tree_Menu_ID) VALUES (1000, 'N', 7, 109);
-- ADempiere's translation tables that print format items read and update (no translation rows: one language)
CREATE TABLE IF NOT EXISTS AD_Element_Trl (AD_Element_ID numeric(10), AD_Language varchar(6), AD_Client_ID numeric(10) DEFAULT 0,
	Name varchar(60), PrintName varchar(60), IsTranslated char(1) DEFAULT 'N');
CREATE TABLE IF NOT EXISTS AD_PrintFormatItem_Trl (AD_PrintFormatItem_ID numeric(10), AD_Language varchar(6), AD_Client_ID numeric(10)
	DEFAULT 0, PrintName varchar(60), PrintNameSuffix varchar(60), IsTranslated char(1) DEFAULT 'N');
INSERT INTO AD_PrintFormat (AD_PrintFormat_ID, AD_Client_ID, AD_Org_ID, Name, Description, AD_Table_ID, IsTableBased, IsForm, IsDefault,
	IsStandardHeaderFooter, IsPrintParameters, IsSummary, HeaderMargin, FooterMargin)
	SELECT 1080, 11, 0, 'Factura Telnolia', 'Factura Telnolia', AD_Table_ID, 'N', 'Y', 'N', 'Y', 'N', 'N', 0, 0 FROM AD_Table WHERE TableName = 'C_Invoice';
INSERT INTO AD_PrintFormatItem (AD_PrintFormatItem_ID, AD_Client_ID, AD_Org_ID, AD_PrintFormat_ID, AD_Column_ID, Name, PrintName, SeqNo,
	PrintFormatType, PrintAreaType, IsPrinted, IsRelativePosition, IsNextLine, IsActive)
	SELECT 1079 + ROW_NUMBER() OVER (), 11, 0, 1080, c.AD_Column_ID, c.ColumnName, c.ColumnName, 10 * ROW_NUMBER() OVER (), 'F', 'C', 'Y', 'Y', 'Y', 'Y'
	FROM AD_Column c INNER JOIN AD_Table t ON (t.AD_Table_ID = c.AD_Table_ID) WHERE t.TableName = 'C_Invoice'
	AND c.ColumnName IN ('DocumentNo', 'DateInvoiced', 'GrandTotal');
-- ADempiere's open items: invoices (C_Invoice_V) and payments signed as ADempiere does (vendor payments negative), less their
-- active allocations
CREATE VIEW C_Payment_v AS SELECT C_Payment_ID, AD_Client_ID, AD_Org_ID, C_BPartner_ID, C_Charge_ID, IsAllocated, DocStatus, C_Currency_ID,
	DateTrx, PayAmt * CASE WHEN IsReceipt = 'N' THEN -1 ELSE 1 END AS PayAmt FROM C_Payment;
CREATE FUNCTION invoiceOpen(p_invoice numeric, p_schedule numeric) RETURNS numeric AS $$ BEGIN RETURN (
	SELECT i.GrandTotal - COALESCE((SELECT SUM(currencyConvert((al.Amount + al.DiscountAmt + al.WriteOffAmt) * i.MultiplierAP, a.C_Currency_ID,
		i.C_Currency_ID, a.DateTrx, NULL::numeric, a.AD_Client_ID, a.AD_Org_ID)) FROM C_AllocationLine al INNER JOIN C_AllocationHdr a
		ON (a.C_AllocationHdr_ID = al.C_AllocationHdr_ID) WHERE al.C_Invoice_ID = i.C_Invoice_ID AND a.IsActive = 'Y'), 0)
	FROM C_Invoice_V i WHERE i.C_Invoice_ID = p_invoice AND i.C_InvoicePaySchedule_ID IS NOT DISTINCT FROM NULLIF(p_schedule, 0));
	END $$ LANGUAGE plpgsql STABLE;
CREATE FUNCTION paymentAvailable(p_payment numeric) RETURNS numeric AS $$ BEGIN RETURN (
	SELECT p.PayAmt - COALESCE((SELECT SUM(currencyConvert(al.Amount, a.C_Currency_ID, p.C_Currency_ID, a.DateTrx, NULL::numeric, a.AD_Client_ID,
		a.AD_Org_ID)) FROM C_AllocationLine al INNER JOIN C_AllocationHdr a ON (a.C_AllocationHdr_ID = al.C_AllocationHdr_ID)
		WHERE al.C_Payment_ID = p.C_Payment_ID AND a.IsActive = 'Y'), 0)
	FROM C_Payment_v p WHERE p.C_Payment_ID = p_payment); END $$ LANGUAGE plpgsql STABLE;

-- ---------------------------------------------------------------- Shopify
-- the shop's Shopify store: the Admin API stand-in (Services: HTTPS on 127.0.0.1, at PostgreSQL's port + 2000: one per work tree),
-- the products of its shipping and discount lines, a product known by its SKU, and the group of its new customers
INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value, ConfigurationLevel, EntityType) VALUES
	(1090, 11, 0, 'SHOPIFY_SHOP_DOMAIN', '127.0.0.1:' || (current_setting('port')::int + 2000), 'C', 'U'),
	(1091, 11, 0, 'SHOPIFY_ACCESS_TOKEN', 'shpat_telnolia', 'C', 'U'),
	(1092, 11, 0, 'SHOPIFY_SHIPPING_PRODUCT_ID', '1090', 'C', 'U'), (1093, 11, 0, 'SHOPIFY_DISCOUNT_PRODUCT_ID', '1091', 'C', 'U');
INSERT INTO M_Product (M_Product_ID, AD_Client_ID, AD_Org_ID, Value, Name, SKU, C_UOM_ID, M_Product_Category_ID, C_TaxCategory_ID, ProductType,
	IsStocked, IsSold, IsPurchased, IsBOM, IsSummary, IsDropShip, IsExcludeAutoDelivery, IsInvoicePrintDetails, IsPickListPrintDetails,
	IsSelfService, IsVerified, IsWebStoreFeatured, Discontinued, IsManufactured, IsPhantom, IsKanban, IsToFormule, LowLevel,
	M_AttributeSetInstance_ID, Weight, Volume, ShelfWidth, ShelfHeight, ShelfDepth, UnitsPerPallet, GuaranteeDays, GuaranteeDaysMin)
	SELECT id, 11, 0, v, n, sku, 100, 105, 107, t, st, 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 0,
	0, 0, 0, 0, 0, 0, 0, 0, 0 FROM (VALUES (1090, 'DESPACHO', 'Despacho', NULL, 'S', 'N'), (1091, 'DESCUENTO', 'Descuento', NULL, 'S', 'N'),
	(1092, 'E100', 'Etiqueta 100x50', 'ETQ-100', 'I', 'Y')) AS p(id, v, n, sku, t, st);
INSERT INTO M_ProductPrice (M_ProductPrice_ID, AD_Client_ID, M_PriceList_Version_ID, M_Product_ID, PriceList, PriceStd, PriceLimit)
	VALUES (1090, 11, 101, 1090, 0, 0, 0), (1091, 11, 101, 1091, 0, 0, 0), (1092, 11, 101, 1092, 2500, 2500, 0);
INSERT INTO C_BP_Group (C_BP_Group_ID, AD_Client_ID, Value, Name, IsDefault, IsConfidentialInfo, PriorityBase, CreditWatchPercent)
	VALUES (1090, 11, 'Prospecto', 'Prospecto Shopify', 'N', 'N', 'S', 90);

-- ---------------------------------------------------------------- mail
-- client 11 sends through the SMTP stand-in (Services: GreenMail on 127.0.0.1, at PostgreSQL's port + 1000: one per work tree)
INSERT INTO AD_EMailConfig (AD_EMailConfig_ID, AD_Client_ID, AD_Org_ID, Name, SMTPHost, Port, Protocol, EncryptionType, AuthMechanism,
	IsSmtpAuthorization, Timeout, ConnectionTimeout)
	VALUES (1010, 11, 0, 'Correo Telnolia', '127.0.0.1', current_setting('port')::int + 1000, 'S', 'N', 'L', 'Y', 0, 0);
UPDATE AD_Client SET AD_EMailConfig_ID = 1010, RequestEMail = 'erp@telnolia.cl', RequestUser = 'erp@telnolia.cl', RequestUserPW = 'erp'
	WHERE AD_Client_ID = 11;
-- management (job category 'Gerencia') and the weekly summary's mail template, with its recipients
INSERT INTO C_JobCategory (C_JobCategory_ID, AD_Client_ID, AD_Org_ID, Name) VALUES (1010, 11, 0, 'Gerencia'), (1011, 11, 0, 'Ventas');
INSERT INTO C_Job (C_Job_ID, AD_Client_ID, AD_Org_ID, C_JobCategory_ID, Name, IsEmployee) VALUES (1010, 11, 0, 1010, 'Gerente General', 'Y'),
	(1011, 11, 0, 1010, 'Gerente Comercial', 'Y'), (1012, 11, 0, 1011, 'Vendedor', 'Y');
INSERT INTO AD_User (AD_User_ID, AD_Client_ID, AD_Org_ID, Value, Name, EMail, C_Job_ID, IsFullBPAccess, NotificationType, IsInPayroll,
	IsInternalUser, IsLoginUser, IsSalesLead, IsWebstoreUser, Processing)
	VALUES (1011, 11, 0, 'gerente', 'Gerente General', 'gerencia@telnolia.cl', 1010, 'Y', 'E', 'Y', 'Y', 'Y', 'N', 'N', 'N'),
	(1012, 11, 0, 'comercial', 'Gerente Comercial', 'comercial@telnolia.cl', 1011, 'Y', 'E', 'Y', 'Y', 'Y', 'N', 'N', 'N'),
	(1013, 11, 0, 'vendedor', 'Vendedor', 'ventas@telnolia.cl', 1012, 'Y', 'E', 'Y', 'Y', 'Y', 'N', 'N', 'N');
INSERT INTO R_MailText (R_MailText_ID, AD_Client_ID, AD_Org_ID, Name, IsHtml, MailHeader, MailText, MailText2)
	VALUES (1010, 11, 0, 'Resumen semanal', 'Y', 'Resumen semanal de actividad',
	'Estimados [destinatarios]:<br>Resumen de la semana:<br>', '<br>Saludos cordiales,<br>Equipo Telnolia');
INSERT INTO AD_UserMail (AD_UserMail_ID, AD_Client_ID, AD_Org_ID, AD_User_ID, R_MailText_ID, Subject)
	VALUES (1011, 11, 0, 1011, 1010, 'Resumen semanal'), (1012, 11, 0, 1012, 1010, 'Resumen semanal');
-- a record made in a window is created by the user logged in (the generated columns are plain numbers, which default to 0)
UPDATE AD_Column SET DefaultValue = '@#AD_User_ID@' WHERE ColumnName IN ('CreatedBy', 'UpdatedBy');

-- ===================================================================== database functions ADempiere's SQL calls
CREATE FUNCTION getdate() RETURNS timestamp AS $$ SELECT now()::timestamp $$ LANGUAGE sql;
CREATE FUNCTION trunc(d timestamp with time zone) RETURNS timestamp AS $$ SELECT date_trunc('day', d)::timestamp $$ LANGUAGE sql;
CREATE FUNCTION trunc(d timestamp) RETURNS timestamp AS $$ SELECT date_trunc('day', d) $$ LANGUAGE sql;
CREATE FUNCTION trunc(d timestamp, fmt varchar) RETURNS timestamp AS $$
	SELECT date_trunc(CASE upper(fmt) WHEN 'Y' THEN 'year' WHEN 'YY' THEN 'year' WHEN 'YYYY' THEN 'year' WHEN 'Q' THEN 'quarter'
		WHEN 'MM' THEN 'month' WHEN 'MON' THEN 'month' WHEN 'DY' THEN 'week' WHEN 'D' THEN 'week' ELSE 'day' END, d) $$ LANGUAGE sql;
CREATE FUNCTION firstOf(d timestamp, fmt varchar) RETURNS timestamp AS $$ SELECT trunc(d, fmt) $$ LANGUAGE sql;
CREATE FUNCTION addDays(d timestamp, days numeric) RETURNS timestamp AS $$ SELECT d + days * interval '1 day' $$ LANGUAGE sql;
CREATE FUNCTION daysBetween(a timestamp, b timestamp) RETURNS integer AS $$ SELECT (a::date - b::date) $$ LANGUAGE sql;
CREATE FUNCTION nextIDFunc(seq integer, system char) RETURNS integer AS $$
	UPDATE AD_Sequence SET CurrentNext = CurrentNext + IncrementNo WHERE AD_Sequence_ID = seq RETURNING CurrentNext - IncrementNo $$ LANGUAGE sql;

-- currency conversion: the rate valid on the date (direct, or inverted), CLP and USD at their precision
CREATE FUNCTION currencyRate(p_from numeric, p_to numeric, p_date timestamp, p_type numeric, p_client numeric, p_org numeric)
	RETURNS numeric AS $$
	SELECT CASE WHEN p_from = p_to THEN 1 ELSE (SELECT r.MultiplyRate FROM C_Conversion_Rate r
		WHERE r.C_Currency_ID = p_from AND r.C_Currency_ID_To = p_to AND r.IsActive = 'Y'
		AND r.C_ConversionType_ID = COALESCE(NULLIF(p_type, 0), 114) AND r.AD_Client_ID IN (0, p_client)
		AND COALESCE(p_date, now()) BETWEEN r.ValidFrom AND COALESCE(r.ValidTo, '9999-12-31')
		ORDER BY r.AD_Client_ID DESC, r.AD_Org_ID DESC, r.ValidFrom DESC LIMIT 1) END $$ LANGUAGE sql STABLE;
CREATE FUNCTION currencyRound(p_amt numeric, p_currency numeric, p_costing varchar) RETURNS numeric AS $$
	SELECT round(p_amt, (SELECT CASE WHEN p_costing = 'Y' THEN CostingPrecision ELSE StdPrecision END::int FROM C_Currency
		WHERE C_Currency_ID = p_currency)) $$ LANGUAGE sql STABLE;
CREATE FUNCTION currencyConvert(p_amt numeric, p_from numeric, p_to numeric, p_date timestamp, p_type numeric, p_client numeric, p_org numeric)
	RETURNS numeric AS $$
	SELECT currencyRound(p_amt * currencyRate(p_from, p_to, p_date, p_type, p_client, p_org), p_to, 'N') $$ LANGUAGE sql STABLE;
CREATE FUNCTION currencyBase(p_amt numeric, p_from numeric, p_date timestamp, p_client numeric, p_org numeric) RETURNS numeric AS $$
	SELECT currencyConvert(p_amt, p_from, (SELECT a.C_Currency_ID FROM AD_ClientInfo ci INNER JOIN C_AcctSchema a
		ON (a.C_AcctSchema_ID = ci.C_AcctSchema1_ID) WHERE ci.AD_Client_ID = p_client), p_date, NULL, p_client, p_org) $$ LANGUAGE sql STABLE;

-- BOM prices: the product's own price on the list version, plus its BOM components' prices
CREATE FUNCTION bomPriceStd(p_product numeric, p_version numeric) RETURNS numeric AS $$
	SELECT PriceStd FROM M_ProductPrice WHERE M_Product_ID = p_product AND M_PriceList_Version_ID = p_version AND IsActive = 'Y' $$ LANGUAGE sql STABLE;
CREATE FUNCTION bomPriceList(p_product numeric, p_version numeric) RETURNS numeric AS $$
	SELECT PriceList FROM M_ProductPrice WHERE M_Product_ID = p_product AND M_PriceList_Version_ID = p_version AND IsActive = 'Y' $$ LANGUAGE sql STABLE;
CREATE FUNCTION bomPriceLimit(p_product numeric, p_version numeric) RETURNS numeric AS $$
	SELECT PriceLimit FROM M_ProductPrice WHERE M_Product_ID = p_product AND M_PriceList_Version_ID = p_version AND IsActive = 'Y' $$ LANGUAGE sql STABLE;

-- ===================================================================== windows, tabs and fields (after the plug-in's own columns)
CREATE FUNCTION ad_generate_windows() RETURNS void AS $$
BEGIN
	INSERT INTO AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, IsDefault, IsBetaFunctionality, EntityType, Processing, WinHeight, WinWidth)
		SELECT AD_Table_ID, TableName, 'M', 'Y', 'N', 'N', 'D', 'N', 0, 0 FROM AD_Table;
	INSERT INTO AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, IsSingleRow, IsInfoTab, IsTranslationTab, IsReadOnly,
		IsInsertRecord, HasTree, IsSortTab, IsAdvancedTab, EntityType, Processing)
		SELECT AD_Table_ID, AD_Table_ID, AD_Table_ID, TableName, 10, 0, 'Y', 'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'D', 'N' FROM AD_Table;
	INSERT INTO AD_Field (AD_Field_ID, AD_Tab_ID, AD_Column_ID, Name, SeqNo, SeqNoGrid, DisplayLength, IsDisplayed, IsDisplayedGrid, IsReadOnly,
		IsSameLine, IsHeading, IsFieldOnly, IsEncrypted, IsCentrallyMaintained, IsAllowCopy, IsEmbedded, IsQuickEntry, EntityType)
		SELECT AD_Column_ID, AD_Table_ID, AD_Column_ID, ColumnName, 10, 10, 20, 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'Y', 'Y', 'N', 'N', 'D' FROM AD_Column;
	INSERT INTO AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, IsReadWrite) SELECT AD_Window_ID, 102, 11, 'Y' FROM AD_Window;
END $$ LANGUAGE plpgsql;

-- a new record's sales flag follows its window, as in ADempiere's dictionary
UPDATE AD_Column SET DefaultValue = '@IsSOTrx@' WHERE ColumnName = 'IsSOTrx';
