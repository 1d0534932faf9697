/*
 * Server process that adjusts the production lines of one production document in five steps, all
 * inside the process transaction. First, each active line whose product's DocumentNote contains
 * the token is switched to the active product, also carrying the token, whose ShelfWidth is
 * nearest to the width read from the header's order line. Then the finished-product line is
 * located once and shared by the later steps. From it the process adds or adjusts cone, print
 * material, ink and box consumption lines, stored as negative MovementQty and sized by SQL
 * functions or attribute values. With DryRun set, no line is written, but counts and log messages
 * are produced as if it were.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * SvrProcess runs prepare before doIt, so the context, transaction and parameters cached there are
 * available to every helper below.
 */
public class EKProcessSwitchProductionProductByWidth extends SvrProcess {

	/**
	 * Matched with ILIKE and wrapped in %, so the match is case-insensitive and any % or _ in the
	 * token acts as a wildcard; used both to pick lines to check and to pick replacement
	 * candidates.
	 */
	private String p_Token = "Cambiar Cono";
	/**
	 * Attribute whose instance value on the order line's attribute set instance supplies the width
	 * in mm; the WidthAttribute_ID parameter overrides it.
	 */
	private int p_WidthAttribute_ID = 1000036; // (mm)
	/**
	 * Zero (or null) means a candidate's ShelfWidth must equal the width exactly; see
	 * findBestCandidateByWidth.
	 */
	private BigDecimal p_Tolerance = Env.ZERO;
	/**
	 * When true, every write is skipped, but counters, result text and log lines still report what
	 * would have been done.
	 */
	private boolean p_DryRun = false;

	/**
	 * Finished-product category for which cones are counted from the labels-per-roll attribute
	 * ATTR_LABELS_PER_ROLL and stored under PRODUCT_CONE_ID.
	 */
	private static final int CAT_ETIQUETAS = 1000685;
	private static final int ATTR_LABELS_PER_ROLL = 1000041;
	private static final int PRODUCT_CONE_ID = 1053240;

	/**
	 * Finished-product category for which the cone and box products depend on whether the finished
	 * product's Value contains "-15".
	 */
	private static final int CAT_FILM_STRECH = 1000664;
	private static final int PRODUCT_CONE_ID_FILM15 = 1053243;

	/**
	 * BOX_PRODUCT_ID_FILM15 is used only for CAT_FILM_STRECH finished products whose Value
	 * contains "-15"; every other case uses BOX_PRODUCT_ID_NORMAL.
	 */
	private static final int BOX_PRODUCT_ID_NORMAL = 1053233; // Caja Carton Grande Cintas 12c
	private static final int BOX_PRODUCT_ID_FILM15 = 1054032; // Caja Carton Grande Cintas 12c - 15

	/**
	 * Cached in prepare; every query passes trxName, so later steps read the lines written by
	 * earlier steps in the same transaction.
	 */
	private Properties ctx;
	private String trxName;
	private int p_M_Production_ID = 0;

	@Override
	protected void prepare() {
		ctx = getCtx();
		trxName = get_TrxName();

		// Id of the record the process was launched on; validated only after the parameters are
		// read.
		p_M_Production_ID = getRecord_ID();

		ProcessInfoParameter[] params = getParameter();
		if (params != null) {
			for (ProcessInfoParameter para : params) {
				String name = para.getParameterName();
				if (name == null)
					continue;

				// Parameters with unknown names, or a null value, leave the field defaults in
				// place.
				switch (name) {
				case "TokenDocumentNote":
					if (para.getParameter() != null)
						p_Token = para.getParameterAsString();
					break;
				case "WidthAttribute_ID":
					if (para.getParameter() != null)
						p_WidthAttribute_ID = ((java.math.BigDecimal) para.getParameter()).intValue();
					break;
				case "ToleranceMM":
					if (para.getParameter() != null)
						p_Tolerance = (BigDecimal) para.getParameter();
					break;
				case "DryRun":
					// Only the exact string "Y" turns dry run on; null or any other value turns it
					// off.
					p_DryRun = "Y".equals(para.getParameterAsString());
					break;
				default:
					break;
				}
			}
		}

		// Checked in prepare so the process stops before doIt touches any data.
		if (p_M_Production_ID <= 0)
			throw new AdempiereException("No hay M_Production seleccionada.");
	}

	@Override
	protected String doIt() throws Exception {
		MProduction prod = new MProduction(ctx, p_M_Production_ID, trxName);
		// A missing record loads with id 0, which is rejected here.
		if (prod.get_ID() <= 0)
			throw new AdempiereException("M_Production no encontrada: " + p_M_Production_ID);
		
		/* No permitir realizar cambios ni procesos si el documento ya ha sido COMPLETADO */
		if (MProduction.DOCSTATUS_Completed.equals(prod.getDocStatus())) {
			// Thrown before any change, so a completed production is never modified.
			throw new AdempiereUserError("No se realizan cambios ya que la Produccion esta COMPLETA");
		}

		// SQL errors here are wrapped in AdempiereException and end the whole process, since this
		// call is outside any try block; an empty list only skips step 1.
		List<MProductionLine> linesToCheck = fetchProductionLinesWithToken(prod.get_ID(), p_Token);
		if (linesToCheck.isEmpty()) {
			addLog("No hay líneas para revisar (token: \"" + p_Token + "\").");
		}

		// Skipped counts lines without width, without candidate or with an exception; a line
		// already on the right product counts only in total. Example: three lines, one already
		// matching, one replaced, one without width gives 3, 1 and 1.
		int total = 0, replaced = 0, skipped = 0;
		StringBuilder sbInfo = new StringBuilder();

		// === 1) Reemplazos por ancho (ShelfWidth) ===
		for (MProductionLine pl : linesToCheck) {
			total++;
			try {
				int curProdID = pl.getM_Product_ID();
				MProduct curProd = MProduct.get(ctx, curProdID);

				// The width comes from the header's order line, so every line in the loop is
				// compared against the same value.
				BigDecimal anchoMM = getWidthFromOrderLineASI(prod.get_ValueAsInt("C_OrderLine_ID"),
						p_WidthAttribute_ID);
				if (anchoMM == null) {
					skipped++;
					sbInfo.append(msg(pl, curProd, "Sin ancho (mm) en ASI de la Nota de Venta; se omite.")).append('\n');
					continue;
				}

				// The current product's DocumentNote only has to be non-empty; the candidate
				// search itself filters on p_Token.
				ProductCandidate candidate = findBestCandidateByWidth(curProd.getDocumentNote(), anchoMM, p_Tolerance);
				if (candidate == null) {
					skipped++;
					sbInfo.append(msg(pl, curProd, "Sin candidato con ancho=" + anchoMM + "±" + p_Tolerance + " mm."))
							.append('\n');
					continue;
				}

				// Counted in neither replaced nor skipped, and nothing is written.
				if (candidate.productId == curProdID) {
					sbInfo.append(msg(pl, curProd, "Ya coincide con el producto correcto (ancho=" + candidate.shelfWidth
							+ ").")).append('\n');
					continue;
				}

				String note = "AUTO: reemplazado por match Ancho(mm)=" + anchoMM;

				if (!p_DryRun) {
					replaceProductionLineProduct(pl, candidate.productId, note);
				}

				// Incremented in dry run too, so the summary shows how many lines would change.
				replaced++;
				sbInfo.append(msg(pl, curProd, "Reemplazado -> M_Product_ID=" + candidate.productId + " (ShelfWidth="
						+ candidate.shelfWidth + "). DryRun=" + p_DryRun)).append('\n');

			} catch (Exception ex) {
				// Catching per line lets the remaining lines still be processed; this includes the
				// mismatch check thrown by replaceProductionLineProduct.
				skipped++;
				sbInfo.append("Línea ID=").append(pl.getM_ProductionLine_ID()).append(" ERROR: ").append(ex.getMessage())
						.append('\n');
				log.warning(ex.getMessage());
			}
		}

		// === 2) Lógica de Conos por categoría ===
		int productionId = p_M_Production_ID;
		// Step 2 is not wrapped in a try block, so a failure in calcLabelCones or upsertConeLine
		// ends the process, unlike steps 3 to 5.
		MProductionLine finished = findFinishedProductLine(prod);
		final int finishedLineID = finished != null ? finished.getM_ProductionLine_ID() : 0;
		final int finishedProdId = finished != null ? finished.getM_Product_ID() : 0;

		// With no finished line the id is 0, and the guard below skips the cone logic whatever
		// this returns.
		int catId = DB.getSQLValue(trxName, "SELECT COALESCE(M_Product_Category_ID,0) FROM M_Product WHERE M_Product_ID=?",
				finishedProdId);

		if (finished != null) {
			if (catId == CAT_ETIQUETAS) {
				// Cones are the labels quantity divided by labels per roll, rounded up; zero means
				// data was missing and no line is touched.
				BigDecimal conesQty = calcLabelCones(finishedLineID, trxName);
				if (conesQty.signum() > 0)
					upsertConeLine(productionId, conesQty, trxName, PRODUCT_CONE_ID, "Auto: Conos etiqueta");

			} else if (catId == CAT_FILM_STRECH) {
				// Leer cantidad del cono desde la línea finished
				BigDecimal qty = DB.getSQLValueBD(trxName,
						"SELECT ABS(COALESCE(MovementQty,0)) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
						finishedLineID);
				// The film cone quantity equals the absolute MovementQty of the finished line.
				if (qty == null)
					qty = Env.ZERO;

				if (qty.signum() > 0) {
					// Detectar si el finished es Film -15
					String finishedValue = DB.getSQLValueString(trxName,
							"SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?", finishedProdId);
					// The "-15" marker in the product's Value selects the cone type; an empty
					// Value selects the normal cone.
					boolean is15 = finishedValue != null && finishedValue.contains("-15");
					// The cone of the other type, which must not stay consumed after the finished
					// product changes between normal and -15.
					int otherConeId = is15 ? PRODUCT_CONE_ID : PRODUCT_CONE_ID_FILM15;

					// Poner cantidad 0 al cono del otro tipo
					int otherLineId = DB.getSQLValue(trxName,
							"SELECT M_ProductionLine_ID FROM M_ProductionLine "
									+ "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
									+ "ORDER BY M_ProductionLine_ID DESC FETCH FIRST 1 ROWS ONLY",
							productionId, otherConeId);

					// The newest active line of the other cone is set to 0 rather than deleted, so
					// it stays on the document with an explanatory description.
					if (otherLineId > 0 && !p_DryRun) {
						MProductionLine other = new MProductionLine(getCtx(), otherLineId, trxName);
						other.setMovementQty(Env.ZERO);
						other.setDescription("AUTO: cono reemplazado por cambio Film " + (is15 ? "-15" : "normal"));
						other.saveEx();
					}

					// Elegir el cono correcto según -15
					int coneProductId = is15 ? PRODUCT_CONE_ID_FILM15 : PRODUCT_CONE_ID;
					// upsertConeLine reuses the newest active line for this cone, so rerunning the
					// process overwrites the quantity instead of adding lines.
					upsertConeLine(productionId, qty, trxName, coneProductId, "Auto: Conos film " + (is15 ? "(-15)" : ""));
				}
			}
		}

		// === 3) Agregar/mantener línea especial: adempiere.getic_printmaterial ===
		try {
			if (finished == null) {
				addLog("No se encontró línea de producto terminado; se omite material de cinta/etiqueta.");
			} else {
				final int finishedLineIDLocal = finished.getM_ProductionLine_ID();

				// The function returns the print material product for the finished line; a value
				// of 0 or less means none applies.
				int matProdID = DB.getSQLValue(trxName, "SELECT adempiere.getic_printmaterial(?)", finishedLineIDLocal);
				if (matProdID > 0) {

					BigDecimal qtyFinished = finished.getMovementQty();
					if (qtyFinished == null)
						qtyFinished = Env.ZERO;

					// A zero finished quantity skips the material entirely, including any
					// adjustment of an existing line.
					if (qtyFinished.signum() == 0) {
						addLog("Cantidad del terminado es 0; no se inserta línea de material de impresión.");
					} else {
						// 1) Verificar si ya existe una línea con ese producto en esta
						// producción
						Integer existLineId = DB.getSQLValue(trxName,
								"SELECT M_ProductionLine_ID " + "FROM M_ProductionLine "
										+ "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
										+ "ORDER BY M_ProductionLine_ID ASC FETCH FIRST 1 ROWS ONLY",
								prod.getM_Production_ID(), matProdID);

						// Target quantity is the function's area value negated, e.g. 12.5 gives
						// -12.5; a null result becomes 0.
						BigDecimal m2 = DB.getSQLValueBD(trxName, "SELECT adempiere.getic_printmaterial_m2(?)",
								finishedLineIDLocal);
						if (m2 == null)
							m2 = Env.ZERO;

						// SIEMPRE usar ese valor como cantidad objetivo (negativo)
						BigDecimal targetQty = m2.negate();

						if (existLineId != null && existLineId > 0) {
							// Ya existe la línea, revisamos su cantidad actual
							BigDecimal existQty = DB.getSQLValueBD(trxName,
									"SELECT MovementQty FROM M_ProductionLine WHERE M_ProductionLine_ID=?", existLineId);

							if (existQty == null)
								existQty = Env.ZERO;

							// compareTo ignores scale, so an existing -12.50 counts as equal to
							// -12.5 and the line is left alone.
							if (existQty.compareTo(targetQty) == 0) {
								// Ya tiene exactamente esa cantidad; no tocar nada
								addLog("Material de impresión ya existe con la cantidad correcta (" + existQty
										+ "); no se modifica.");
							} else {
								// Ajustamos su cantidad a targetQty
								if (!p_DryRun) {
									MProductionLine exLine = new MProductionLine(getCtx(), existLineId, trxName);
									exLine.setMovementQty(targetQty);

									String d = exLine.getDescription();
									String noteUpd = "AUTO: ajustar cantidad material impresión a " + targetQty;
									// The note is appended after " | " so earlier descriptions are
									// kept.
									exLine.setDescription(d != null && !d.isEmpty() ? (d + " | " + noteUpd) : noteUpd);
									exLine.saveEx();
								}
								addLog("Material de impresión ya existía con cantidad ="
										+ existQty + "; actualizado a " + targetQty);
							}

						} else {
							// No existe, se crea la línea de material con targetQty
							if (!p_DryRun) {
								// The helper calls getic_printmaterial_m2 again itself to size the
								// new line.
								createNegativeLineForPrintMaterial(prod, finished, matProdID, qtyFinished);
							}
							// Reports targetQty even in dry run, when no line exists afterwards.
							addLog("Material de impresión: agregado producto " + matProdID + " con Cant=" + (targetQty));
						}
					}
				} else {
					addLog("Se devolvió 0; no se agrega material de impresión.");
				}
			}
		} catch (Exception ex) {
			// Errors here are logged and the process continues with ink and boxes.
			addLog("Error agregando material de impresión: " + ex.getMessage());
			log.warning(ex.getMessage());
		}
		
		// === 4) Agregar/mantener línea especial: adempiere.getic_printerink ===
		try {
		    if (finished == null) {
		        addLog("No se encontró línea de producto terminado; se omite tinta negra.");
		    } else {
		        final int finishedLineIDLocal = finished.getM_ProductionLine_ID();
		        
		        // Ink quantity for the finished line; null or 0 means no ink line is added or
		        // changed.
		        BigDecimal inkQty = DB.getSQLValueBD(
		        	    trxName,
		        	    "SELECT adempiere.getic_printerink(?)",
		        	    finishedLineIDLocal
		        	);
		        if (inkQty == null)
		            inkQty = Env.ZERO;

		        if (inkQty.signum() == 0) {
		            addLog("Se Devolvió 0; no se agrega tinta negra.");
		        } else {
		            final int inkProductID = 1053205; // Tinta negra

		            // Cantidad objetivo negativa
		            BigDecimal targetQty = inkQty.negate();

		            // 1) Ver si ya existe una línea con ese producto
		            Integer existLineId = DB.getSQLValue(trxName,
		                    "SELECT M_ProductionLine_ID FROM M_ProductionLine "
		                  + "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
		                  + "ORDER BY M_ProductionLine_ID ASC FETCH FIRST 1 ROWS ONLY",
		                    prod.getM_Production_ID(), inkProductID);

		            // The earliest active ink line is the one checked.
		            if (existLineId != null && existLineId > 0) {
		                // Ya existe, revisar cantidad
		                BigDecimal existQty = DB.getSQLValueBD(trxName,
		                    "SELECT MovementQty FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
		                    existLineId);

		                if (existQty == null)
		                    existQty = Env.ZERO;

		                // Unlike material and boxes, an existing ink line is only updated while
		                // its quantity is 0; any other quantity, including a manual one, is kept.
		                if (existQty.signum() == 0) {
		                    if (!p_DryRun) {
		                        MProductionLine exLine = new MProductionLine(getCtx(), existLineId, trxName);
		                        exLine.setMovementQty(targetQty);

		                        String d = exLine.getDescription();
		                        String noteUpd = "AUTO: set tinta negra a " + targetQty + " (getic_printerink)";
		                        exLine.setDescription(d != null && !d.isEmpty() ? (d + " | " + noteUpd) : noteUpd);
		                        exLine.saveEx();
		                    }
		                    addLog("Línea tinta negra existente con Cantidad=0; actualizada a " + targetQty);

		                } else {
		                    addLog("Línea tinta negra ya existe con Cantidad=" + existQty + "; no se modifica.");
		                }

		            } else {
		                // No existe línea: crear una nueva
		                if (!p_DryRun) {
		                    // Crear línea
		                    MProductionLine newLine = new MProductionLine(getCtx(), 0, trxName);
		                    newLine.setAD_Org_ID(prod.getAD_Org_ID());
		                    newLine.setM_Production_ID(prod.getM_Production_ID());
		                    newLine.setM_Product_ID(inkProductID);

		                    // Marcar: Producto (NO fin de producción)
		                    newLine.setIsEndProduct(false);

		                    // Locator del cabezal o, si no hay, de la línea terminada
		                    int locatorId = prod.getM_Locator_ID();
		                    // Header locator first; the finished line's locator is used only when
		                    // the header has none and the finished line has one.
		                    if (locatorId <= 0 && finished.getM_Locator_ID() > 0)
		                        locatorId = finished.getM_Locator_ID();
		                    newLine.setM_Locator_ID(locatorId);

		                    // Cantidad negativa
		                    newLine.setMovementQty(targetQty);

		                    // Marca identificativa
		                    newLine.setDescription("AUTO: agregado tinta negra ");

		                    // saveEx throws on failure, which the surrounding catch logs.
		                    newLine.saveEx();
		                }
		                addLog("Tinta negra agregada: producto="
		                        + inkProductID + ", Cantidad=" + (targetQty));
		            }
		        }
		    }

		} catch (Exception ex) {
		    addLog("Error agregando línea de tinta negra: " + ex.getMessage());
		    log.warning(ex.getMessage());
		}

		// === 5) Añadir "Caja Carton Grande Cintas 12c" / "- 15" según la cantidad de cajas ===
		// "adempiere.getic_cajk_boxes(?)"

		try {
		    if (finished == null) {
		        addLog("No se encontró línea de producto terminado; se omiten Caja Carton Grande Cintas 12c.");
		    } else {
		        final int finishedLineIDLocal = finished.getM_ProductionLine_ID();

		        // Number of boxes for the finished line; null or 0 skips the box step.
		        BigDecimal boxes = DB.getSQLValueBD(
		            trxName,
		            "SELECT adempiere.getic_cajk_boxes(?)",
		            finishedLineIDLocal
		        );
		        if (boxes == null)
		            boxes = Env.ZERO;

		        if (boxes.signum() == 0) {
		            addLog("getic_cajk_boxes devolvió 0; no se agrega línea de cajas.");
		        } else {
		            // Decidir producto según la categoría y Film -15
		            int boxProdID = BOX_PRODUCT_ID_NORMAL;

		            // Solo para categoría CAT_FILM_STRECH decidimos entre normal y -15.
		            int finishedCatId = DB.getSQLValue(trxName,
		                    "SELECT COALESCE(M_Product_Category_ID,0) FROM M_Product WHERE M_Product_ID=?",
		                    finishedProdId);

		            // Only this category chooses between box types; every other category keeps the
		            // normal box.
		            if (finishedCatId == CAT_FILM_STRECH) {
		                String finishedValue = DB.getSQLValueString(trxName,
		                        "SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?",
		                        finishedProdId);
		                if (finishedValue != null && finishedValue.contains("-15")) {
		                    boxProdID = BOX_PRODUCT_ID_FILM15;
		                }
		            }

		            // Validaciones básicas del producto destino
		            if (boxProdID == 0 || boxProdID <= 0) {
		                addLog("Producto Caja Carton Grande Cintas 12c no encontrado o inactivo; no se agrega línea de cajas.");
		            } else {
		                // Cantidad objetivo negativa (coherente con las líneas de material/ink)
		                BigDecimal targetQty = boxes.negate();

		                // 0.5) Si ya existe una línea con el OTRO tipo, ponerla a 0
		                int otherBoxId = (boxProdID == BOX_PRODUCT_ID_FILM15) ? BOX_PRODUCT_ID_NORMAL
		                                                                     : BOX_PRODUCT_ID_FILM15;
		                // The newest active line of the opposite box type is zeroed, so a switch
		                // between normal and -15 leaves no double consumption; for non-film
		                // categories this zeroes any -15 box line.
		                int otherLineId = DB.getSQLValue(trxName,
		                        "SELECT M_ProductionLine_ID FROM M_ProductionLine "
		                      + "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
		                      + "ORDER BY M_ProductionLine_ID DESC FETCH FIRST 1 ROWS ONLY",
		                        prod.getM_Production_ID(), otherBoxId);

		                if (otherLineId > 0 && !p_DryRun) {
		                    MProductionLine other = new MProductionLine(getCtx(), otherLineId, trxName);
		                    other.setMovementQty(Env.ZERO);
		                    String d = other.getDescription();
		                    other.setDescription(d != null && !d.isEmpty()
		                            ? d + " | AUTO: caja reemplazada por cambio Film -15"
		                            : "AUTO: caja reemplazada por cambio Film -15");
		                    other.saveEx();
		                }
		                // 1) Verificar si ya existe una línea con ese producto en esta producción
		                Integer existLineId = DB.getSQLValue(trxName,
		                        "SELECT M_ProductionLine_ID FROM M_ProductionLine "
		                      + "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
		                      + "ORDER BY M_ProductionLine_ID ASC FETCH FIRST 1 ROWS ONLY",
		                        prod.getM_Production_ID(), boxProdID);

		                // The earliest active line of the chosen box is adjusted only when its
		                // quantity differs from the target, using scale-insensitive compareTo.
		                if (existLineId != null && existLineId > 0) {
		                    // Ya existe: revisar cantidad actual
		                    BigDecimal existQty = DB.getSQLValueBD(trxName,
		                            "SELECT MovementQty FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
		                            existLineId);
		                    if (existQty == null)
		                        existQty = Env.ZERO;

		                    if (existQty.compareTo(targetQty) == 0) {
		                        addLog("Línea Caja Carton Grande Cintas 12c ya existe con cantidad correcta ("
		                                + existQty + "); no se modifica.");
		                    } else {
		                        if (!p_DryRun) {
		                            MProductionLine exLine = new MProductionLine(getCtx(), existLineId, trxName);
		                            exLine.setMovementQty(targetQty);
		                            String d = exLine.getDescription();
		                            String noteUpd = "AUTO: set Caja Carton Grande Cintas 12c = " + targetQty;
		                            exLine.setDescription(d != null && !d.isEmpty() ? (d + " | " + noteUpd) : noteUpd);
		                            exLine.saveEx();
		                        }
		                        addLog("Línea Caja Carton Grande Cintas 12c actualizada a " + targetQty);
		                    }
		                } else {
		                    // No existe: crear línea
		                    if (!p_DryRun) {
		                        MProductionLine newLine = new MProductionLine(getCtx(), 0, trxName);
		                        newLine.setAD_Org_ID(prod.getAD_Org_ID());
		                        newLine.setM_Production_ID(prod.getM_Production_ID());
		                        newLine.setM_Product_ID(boxProdID);
		                        // Producto (NO fin de producción)
		                        newLine.setIsEndProduct(false);
		                        // Cantidad negativa (consumo)
		                        newLine.setMovementQty(targetQty);
		                        // Locator heredado
		                        int locatorId = prod.getM_Locator_ID();
		                        // Same locator fallback as for ink: header first, then the
		                        // finished line.
		                        if (locatorId <= 0 && finished.getM_Locator_ID() > 0)
		                            locatorId = finished.getM_Locator_ID();
		                        newLine.setM_Locator_ID(locatorId);

		                        newLine.setDescription("AUTO: Caja Carton Grande Cintas 12c = " + targetQty);
		                        newLine.saveEx();
		                    }
		                    addLog("Caja Carton Grande Cintas 12c agregadas: Cant=" + targetQty);
		                }
		            }
		        }
		    }
		} catch (Exception ex) {
		    addLog("Error agregando Caja Carton Grande Cintas 12c: " + ex.getMessage());
		    log.warning(ex.getMessage());
		}

		// Counts cover only the width replacement step; steps 2 to 5 report through addLog.
		String summary = "Líneas revisadas=" + total + ", reemplazadas=" + replaced + ", omitidas=" + skipped + ".";
		return summary + "\n" + sbInfo.toString();
	}

	private static String msg(MProductionLine pl, MProduct curProd, String tail) {
		// curProd is the product before any replacement, so messages name the line's old product.
		return "ProdLineID=" + pl.getM_ProductionLine_ID() + " [Prod " + curProd.getValue() + " - " + curProd.getName()
				+ "] " + tail;
	}

	/**
	 * Trae MProductionLine donde: pl.M_Production_ID = p_M_Production_ID AND
	 * p.DocumentNote ILIKE '%{token}%' AND pl.IsActive='Y'
	 */
	private List<MProductionLine> fetchProductionLinesWithToken(int M_Production_ID, String token) {
		// Only active lines of this production whose product's DocumentNote contains the token;
		// each row is loaded as a model in the process transaction.
		final String sql = "SELECT pl.M_ProductionLine_ID " + "FROM M_ProductionLine pl "
				+ "JOIN M_Product p ON (p.M_Product_ID = pl.M_Product_ID) " + "WHERE pl.M_Production_ID=? "
				+ "  AND p.DocumentNote ILIKE ? " + "  AND pl.IsActive='Y'";
		List<MProductionLine> list = new ArrayList<>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setInt(1, M_Production_ID);
			pstmt.setString(2, "%" + token + "%");
			rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add(new MProductionLine(getCtx(), rs.getInt(1), get_TrxName()));
			}
		} catch (Exception e) {
			throw new AdempiereException("Error buscando líneas: " + e.getMessage(), e);
		} finally {
			// Closing in finally releases the statement and result set on both success and error.
			DB.close(rs, pstmt);
		}
		return list;
	}

	/**
	 * Intenta localizar la línea de producto terminado. 1) Primero por IsEndProduct
	 * = 'Y' 2) Si no hay, la línea con MovementQty > 0 de mayor cantidad.
	 */
	private MProductionLine findFinishedProductLine(MProduction prod) {
		// DB.getSQLValue takes the first row, so with several end-product lines the lowest id
		// wins.
		String sql1 = "SELECT M_ProductionLine_ID FROM M_ProductionLine "
				+ "WHERE M_Production_ID=? AND IsActive='Y' AND IsEndProduct='Y' " + "ORDER BY M_ProductionLine_ID ASC";
		int lineId = DB.getSQLValue(trxName, sql1, prod.getM_Production_ID());
		if (lineId > 0)
			return new MProductionLine(getCtx(), lineId, trxName);

		// Fallback when no line is flagged: the active line with the largest positive MovementQty,
		// ties broken by lowest id; e.g. lines of +10 and +4 give the +10 line. Null is returned
		// when neither query finds a line.
		String sql2 = "SELECT M_ProductionLine_ID FROM M_ProductionLine "
				+ "WHERE M_Production_ID=? AND IsActive='Y' AND MovementQty > 0 "
				+ "ORDER BY MovementQty DESC, M_ProductionLine_ID ASC FETCH FIRST 1 ROWS ONLY";
		lineId = DB.getSQLValue(trxName, sql2, prod.getM_Production_ID());
		if (lineId > 0)
			return new MProductionLine(getCtx(), lineId, trxName);
		return null;
	}

	/** Obtiene el valor de ancho (mm) desde el ASI de la Nota de Venta. */
	private BigDecimal getWidthFromOrderLineASI(int C_OrderLine_ID, int widthAttrID) {
		if (C_OrderLine_ID <= 0)
			return null;
		// A missing order line or attribute set instance yields null, which makes the caller skip
		// the line.
		int asiID = DB.getSQLValue(trxName,
				"SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM C_OrderLine WHERE C_OrderLine_ID=?", C_OrderLine_ID);
		if (asiID <= 0)
			return null;

		// Text Value wins with comma turned to dot, an empty string counts as missing, then
		// ValueNumber as text; e.g. "120,5" becomes "120.5".
		final String valSql = "SELECT COALESCE(" + "  NULLIF(REPLACE(Value,',','.'),''), "
				+ "  CASE WHEN ValueNumber IS NOT NULL THEN ValueNumber::text END" + ") "
				+ "FROM M_AttributeInstance " + "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?";
		String val = DB.getSQLValueString(trxName, valSql, asiID, widthAttrID);
		if (val == null)
			return null;
		try {
			// Non-numeric text returns null instead of throwing, so the line is reported as
			// without width.
			return new BigDecimal(val.trim());
		} catch (Exception e) {
			return null;
		}
	}

	// ====== Matching por ancho ======
	private static class ProductCandidate {
		final int productId;
		final BigDecimal shelfWidth;

		ProductCandidate(int productId, BigDecimal shelfWidth) {
			this.productId = productId;
			this.shelfWidth = shelfWidth;
		}
	}

	private ProductCandidate findBestCandidateByWidth(String documentNoteRef, BigDecimal anchoMM, BigDecimal tol) {
		if (documentNoteRef == null || documentNoteRef.trim().isEmpty())
			return null;

		final String token = p_Token;

		// Traer productos activos, con DocumentNote que CONTENGA token (en cualquier
		// posición)
		// que además tengan ShelfWidth poblado.
		StringBuilder where = new StringBuilder();
		// Candidates are all active products whose DocumentNote contains the token and whose
		// ShelfWidth is set; the selection below runs in Java over that list.
		List<Object> params = new ArrayList<>();

		where.append("IsActive='Y'")
				.append(" AND DocumentNote ILIKE ?") // contiene el token
				.append(" AND ShelfWidth IS NOT NULL"); // necesitamos el ancho

		// Parámetro para DocumentNote (usar % a ambos lados)
		params.add("%" + token + "%");

		// Ejecutar
		List<MProduct> candidates = new Query(ctx, MProduct.Table_Name, where.toString(), trxName)
				.setParameters(params).list();

		if (candidates.isEmpty())
			return null;

		// Seleccionar mejor por ancho (y desempate por ProductID menor)
		ProductCandidate best = null;
		BigDecimal bestDelta = null;

		for (MProduct p : candidates) {
			BigDecimal sw = (BigDecimal) p.get_Value("ShelfWidth");
			if (sw == null)
				continue;
			// Distance ignores direction. Example: width 100, tolerance 2, ShelfWidths 99 (id 50),
			// 101 (id 40) and 103: 103 is excluded, 99 and 101 tie at 1, and id 40 wins.
			BigDecimal delta = sw.subtract(anchoMM).abs();
			// Zero or null tolerance requires exact equality, compared with compareTo so 100.0
			// matches 100.
			boolean within = (tol == null || tol.signum() == 0) ? (delta.compareTo(Env.ZERO) == 0) // si tolerancia =
																									// 0 → igual
																									// exacto
					: (delta.compareTo(tol) <= 0); // dentro de tolerancia

			if (!within)
				continue;

			// Smaller delta wins; on equal delta the lower product id wins, so the result does not
			// depend on query order.
			if (best == null || delta.compareTo(bestDelta) < 0
					|| (delta.compareTo(bestDelta) == 0 && p.getM_Product_ID() < best.productId)) {
				best = new ProductCandidate(p.getM_Product_ID(), sw);
				bestDelta = delta;
			}
		}

		return best;
	}

	/**
	 * Crea una nueva línea NEGATIVA con la cantidad de getic_printmaterial_m2 y
	 * Ubicación (locator) heredada del cabezal; marca Description para auditoría.
	 */
	private void createNegativeLineForPrintMaterial(MProduction prod, MProductionLine finishedLine, int matProdID,
			BigDecimal qtyFinished) {
		MProductionLine newLine = new MProductionLine(getCtx(), 0, trxName);
		newLine.setAD_Org_ID(prod.getAD_Org_ID());
		newLine.setM_Production_ID(prod.getM_Production_ID());
		newLine.setM_Product_ID(matProdID);

		// === Ubicación (locator): del cabezal o, si no hay, de la línea terminada ===
		int locatorId = prod.getM_Locator_ID();
		// Falls back to the finished line's locator whenever the header has none.
		if (locatorId <= 0) {
			locatorId = finishedLine.getM_Locator_ID();
		}
		newLine.setM_Locator_ID(locatorId);

		// === Cantidad negativa: usar getic_printmaterial_m2 ===
		// Calcula la cantidad desde el SQL
		BigDecimal m2 = DB.getSQLValueBD(trxName, "SELECT adempiere.getic_printmaterial_m2(?)",
				finishedLine.getM_ProductionLine_ID());
		if (m2 == null)
			m2 = Env.ZERO;

		// Siempre negativo, sin importar el valor original
		BigDecimal targetQty = m2.negate();
		newLine.setMovementQty(targetQty);

		// No es producto final
		newLine.setIsEndProduct(false);

		// Descripción clara de trazabilidad
		String note = "AUTO: material para cinta/etiqueta desde getic_printmaterial(Line="
				+ finishedLine.getM_ProductionLine_ID() + ")";
		String old = newLine.getDescription();
		// A new line normally has no description, so this usually stores just the note.
		newLine.setDescription(old != null && !old.isEmpty() ? (old + " | " + note) : note);

		// saveEx throws on failure, which the caller's catch in step 3 logs.
		newLine.saveEx();
	}

	/** Reemplaza el producto en una línea de producción. */
	private void replaceProductionLineProduct(MProductionLine pl, int newProductID, String note) {
		final int lineId = pl.getM_ProductionLine_ID();
		final int oldProdID = pl.getM_Product_ID();

		// Update directo en base de datos
		DB.executeUpdateEx("UPDATE M_ProductionLine " + "   SET M_Product_ID=?, "
				+ "     Description = CASE " + "         WHEN COALESCE(Description,'')='' THEN ? "
				+ "         ELSE Description || ' | ' || ? " + "     END, " + "     Updated=now(), UpdatedBy=? "
				+ " WHERE M_ProductionLine_ID=?",
				new Object[] { newProductID, note, note, Env.getAD_User_ID(ctx), lineId }, trxName);

		// Recargar objeto en memoria
		pl.load(trxName);

		// Verificar que el cambio quedó en base de datos
		int dbProd = DB.getSQLValue(trxName, "SELECT M_Product_ID FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
				lineId);
		// Reread from the database; a different product means the update did not stick, and the
		// thrown exception makes the caller count the line as skipped.
		if (dbProd != newProductID) {
			throw new AdempiereException("El sistema revirtió el cambio de producto en línea " + lineId + ". expected="
					+ newProductID + " db=" + dbProd + " old=" + oldProdID);
		}

		log.info("Línea " + lineId + ": " + oldProdID + " -> " + newProductID);
	}

	// === HELPERS ===
	private int getHeaderCategoryId(int productionId, String trxName) {
		// Category of the product on the production header; a null category reads as 0.
		return DB.getSQLValue(trxName, "SELECT COALESCE(p.M_Product_Category_ID,0) "
				+ "FROM M_Production pr JOIN M_Product p ON p.M_Product_ID = pr.M_Product_ID " + "WHERE pr.M_Production_ID=?",
				productionId);
	}

	/**
	 * calcLabelCones: divide la cantidad de etiquetas por etiquetas por rollo,
	 * redondeando hacia arriba, a partir de la línea de producto finished ya
	 * identificada (finishedLineID).
	 */
	private BigDecimal calcLabelCones(int finishedLineID, String trxName) {
		// Absolute value, so a negative finished quantity counts the same as a positive one; zero
		// or missing returns 0.
		BigDecimal qtyLabels = DB.getSQLValueBD(trxName,
				"SELECT ABS(COALESCE(MovementQty,0)) FROM M_ProductionLine WHERE M_ProductionLine_ID=?", finishedLineID);
		if (qtyLabels == null || qtyLabels.signum() <= 0)
			return Env.ZERO;

		int asiId = DB.getSQLValue(trxName,
				"SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
				finishedLineID);
		if (asiId <= 0)
			return Env.ZERO;

		// Takes the largest numeric value of the attribute after comma-to-dot conversion, with
		// empty strings ignored; no value yields 0, which returns zero cones.
		BigDecimal labelsPerRoll = DB.getSQLValueBD(trxName,
				"SELECT COALESCE(MAX(NULLIF(REPLACE(Value,',','.'),'')::numeric),0) "
						+ "FROM M_AttributeInstance WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?",
				asiId, ATTR_LABELS_PER_ROLL);

		if (labelsPerRoll == null || labelsPerRoll.signum() <= 0)
			return Env.ZERO;

		// Rounds up: 1050 labels at 100 per roll gives quotient 10 and remainder 50, so 11 cones.
		BigDecimal[] divRem = qtyLabels.divideAndRemainder(labelsPerRoll);
		BigDecimal cones = divRem[0];
		if (divRem[1].signum() != 0)
			cones = cones.add(Env.ONE);
		return cones;
	}

	/**
	 * upsertConeLine: inserta o actualiza una línea de consumo para el producto
	 * cono indicado.
	 */
	private void upsertConeLine(int productionId, BigDecimal conesQty, String trxName, int coneProductId, String desc) {
		// Returns before any query in dry run, so nothing about cones is logged either.
		if (p_DryRun)
			return;
		// The newest active line for the cone is reused; otherwise a new line takes the header's
		// locator.
		int existingLineId = DB.getSQLValue(trxName, "SELECT pl.M_ProductionLine_ID FROM M_ProductionLine pl "
				+ "WHERE pl.M_Production_ID=? " + "  AND pl.M_Product_ID=? " + "  AND pl.IsActive='Y' "
				+ "ORDER BY pl.M_ProductionLine_ID DESC FETCH FIRST 1 ROWS ONLY", productionId, coneProductId);

		MProductionLine line;
		if (existingLineId > 0) {
			line = new MProductionLine(getCtx(), existingLineId, trxName);
		} else {
			line = new MProductionLine(getCtx(), 0, trxName);
			line.setM_Production_ID(productionId);
			line.setM_Product_ID(coneProductId);
			line.setM_Locator_ID(new MProduction(getCtx(), productionId, trxName).getM_Locator_ID());
		}

		// Stored negated as consumption, and the description is replaced, not appended, on every
		// run.
		line.setMovementQty(conesQty.negate());
		line.setDescription(desc);
		// save returns false instead of throwing, so the failure is turned into an exception here.
		if (!line.save())
			throw new AdempiereException("No se pudo guardar línea de Conos (M_Product_ID=" + coneProductId + ")");
	}
}
