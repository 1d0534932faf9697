package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Adjusts consumption lines of a production according to the finished product category
 * (labels, film, tapes) and adds print material, black ink and boxes.
 * <p>
 * Method parameters (explicitly passed):
 * - ctx, mProductionId, trxName: production context and document
 * - token: search token ("DocumentNote ILIKE %token%") to filter candidate components
 * - widthAttrId: Attribute ID for "Width"
 * - tol: admitted width tolerance in millimeters (mm)
 * - dryRun: if true, does not persist ProductionLine changes.
 * <p>
 * Notes:
 * • Cones for labels (Category 1000685) and film (Category 1000664); width replacement for tapes (Category 1000696)
 * • Print material (getic_printmaterial / getic_printmaterial_m2)
 * • Black ink (getic_printerink) with product 1053205
 * • Boxes: if no box line exists, 1053233; for film (Cat 1000664) whose value contains "-15" -> 1054032.
 */
public final class ProductionMaterialAdjuster
{
	// ----------------------- Helpers names columns -----------------------
	private static final String COL_SHELF_WIDTH = "ShelfWidth"; // mm

	// ----------------------- IDs/Catálogos externos (ajusta a tu BD) -----------------------
	// Inks
	private static final int INK_PRODUCT_ID = 1053205; // Black printer ink

	// Cones
	private static final int CONE_PRODUCT_ID = 1053240;
	private static final int CAT_ETIQUETAS = 1000685;
	private static final int ATTR_LABELS_PER_ROLL = 1000041; // number of labels per roll (ASI)

	// Film y cintas
	private static final int CAT_FILM_STRECH = 1000664; // stretch film
	private static final int CONE_PRODUCT_ID_FILM_15 = 1053243; // si "-15"

	// Boxes
	private static final int BOX_PRODUCT_ID_NORMAL = 1053233; // normal box
	private static final int BOX_PRODUCT_ID_FILM15 = 1054032; // box for film "-15"

	// Other categories
	private static final int CAT_CINTAS = 1000696; // tapes

	private static final int CAT_CAJAS = 1000666; // boxes

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private ProductionMaterialAdjuster()
	{
	}

	// ======================= LÓGICA DE MATERIALES: CONOS, PRINT, INK =======================

	/**
	 * Applies materials according to the finished product category:
	 * 1) Cones/auxiliaries (cat 1000685 etiquetas, cat 1000664 film, cat 1000696 cintas)
	 * 2) Print material (adempiere.getic_printmaterial + m2)
	 * 3) Black ink (adempiere.getic_printerink, product 1053205)
	 * 4) Boxes (cat 1000664 -> 1053233 / "-15" -> 1054032)
	 */
	public static String apply(java.util.Properties ctx, int mProductionId, String trxName, String token, int widthAttrId,
			BigDecimal tol, boolean dryRun)
	{
		if (mProductionId <= 0)
			throw new AdempiereException("M_Production_ID inválido");

		MProduction prod = new MProduction(ctx, mProductionId, trxName);
		if (prod.get_ID() <= 0)
			throw new AdempiereException("Producción no encontrada: " + mProductionId);

		StringBuilder logSb = new StringBuilder();
		// Counts calculations even when they yield 0. appliedItems counts every upsert request,
		// including dry runs and cases where the quantity already matched.
		int calcItems = 0; // cálculos realizados (aunque queden en 0)
		int appliedItems = 0; // ajustes efectivamente aplicados

		// ===== Etapa previa: CONOS / AUXILIARES según categoría del producto terminado =====
		try
		{
			MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
			if (finished == null)
			{
				logSb.append("No se encontró línea de producto terminado; se omiten conos.\n");
			}
			else
			{
				final int finishedLineID = finished.getM_ProductionLine_ID();
				final int finishedProdId = finished.getM_Product_ID();
				// COALESCE turns a product without a category into 0, which falls through to the
				// final else branch.
				final int catId = DB.getSQLValue(trxName,
						"SELECT COALESCE(M_Product_Category_ID,0) FROM M_Product WHERE M_Product_ID=?",
						finishedProdId);

				if (catId == CAT_ETIQUETAS)
				{
					// Conos para etiquetas
					BigDecimal cones = calcLabelConesFromFinishedLine(trxName, finishedLineID);
					calcItems++;
					if (cones == null)
						cones = Env.ZERO;

					if (cones.signum() == 0)
					{
						logSb.append("Conos calculados = 0; no se agregan conos.\n");
					}
					else
					{
						// En consumo la cantidad va negativa
						final BigDecimal targetQty = cones.negate();
						upsertConsumptionLine(ctx, trxName, prod, finished, CONE_PRODUCT_ID, targetQty, dryRun,
								"AUTO: Conos etiqueta " + targetQty);
						// Counted even in dry run and even if the upsert finds the quantity
						// already equal.
						appliedItems++;
					}
				}
				else if (catId == CAT_FILM_STRECH)
				{
					// Conos para film: cantidad = |qty del PT| invertida
					BigDecimal qty = DB.getSQLValueBD(trxName,
							"SELECT ABS(COALESCE(MovementQty,0)) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
							finishedLineID);
					if (qty != null && qty.signum() != 0)
					{
						// Detectar automáticamente si ya existe un cono para evitar duplicación
						int coneProductId = findExistingConeLineProductId(trxName, prod.getM_Production_ID());
						calcItems++;
						if (coneProductId <= 0)
						{
							// Si no hay existente: valor con "-15" ⇒ 1053243, si no ⇒ 1053240
							String finishedValue = DB.getSQLValueString(trxName,
									"SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?",
									finishedProdId);
							// Plain substring test, so any value containing "-15" anywhere selects
							// the "-15" variant.
							boolean is15 = (finishedValue != null && finishedValue.contains("-15"));
							coneProductId = (is15 ? CONE_PRODUCT_ID_FILM_15 : CONE_PRODUCT_ID);
						}

						// Poner en 0 la línea del otro tipo de cono si ya existe (p.ej. 1053240 vs 1053243)
						final int[] coneCandidates = new int[] { CONE_PRODUCT_ID, CONE_PRODUCT_ID_FILM_15 };
						// Zeroes the latest active line of the other cone product so only one cone
						// product carries quantity. The line stays active with quantity 0. If the
						// detected cone is neither ID, both are zeroed.
						for (int otherId : coneCandidates)
						{
							if (otherId == coneProductId)
								continue;
							int otherLineId = DB.getSQLValue(trxName,
									"SELECT M_ProductionLine_ID FROM M_ProductionLine "
									+ "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
									+ "ORDER BY M_ProductionLine_ID DESC FETCH FIRST 1 ROWS ONLY",
									prod.getM_Production_ID(), otherId);
							// In dry run the other cone line keeps its quantity.
							if (otherLineId > 0 && !dryRun)
							{
								MProductionLine other = new MProductionLine(ctx, otherLineId, trxName);
								other.setMovementQty(Env.ZERO);
								other.setDescription("AUTO: eliminado por cono existente=" + coneProductId);
								other.saveEx();
							}
						}

						final BigDecimal targetQty = qty.negate(); // consumo negativo
						upsertConsumptionLine(ctx, trxName, prod, finished, coneProductId, targetQty, dryRun,
								"AUTO: Conos Film (" + coneProductId + ") = " + targetQty);
						appliedItems++;
					}
					else
					{
						logSb.append("Conos film: cantidad = 0; no se agregan conos.\n");
					}
				}
				else if (catId == CAT_CINTAS)
				{
					// Reemplazo por coincidencia de ancho
					List<MProductionLine> linesToCheck = fetchProductionLinesWithToken(ctx, trxName, prod.get_ID(), token);
					if (linesToCheck.isEmpty())
						logSb.append("No hay líneas para revisar (token=\"").append(token).append("\").append(");

					// Without an order line the ID is 0, so no width is found and every line is
					// skipped.
					Integer orderLineId = (Integer) prod.get_Value("C_OrderLine_ID");
					if (orderLineId == null)
						orderLineId = 0;

					for (MProductionLine pl : linesToCheck)
					{
						try
						{
							final int curProdID = pl.getM_Product_ID();
							MProduct curProd = MProduct.get(ctx, curProdID);

							// The width comes from the production's order line, not from this
							// line, so every line in the loop is compared against the same width
							// and gets the same candidate.
							BigDecimal anchoMM = getWidthFromOrderLineASI(trxName, orderLineId, widthAttrId);
							if (anchoMM == null)
							{
								logSb.append(msg(pl, curProd, "Sin ancho (mm) en ASI; se omite.")).append('\n');
								continue;
							}

							ProductCandidate candidate = findBestCandidateByWidth(ctx, trxName, token, anchoMM, tol);
							if (candidate == null)
							{
								logSb.append(msg(pl, curProd, "Sin candidato con ancho=" + anchoMM + "±" + tol + " mm."))
										.append('\n');
								continue;
							}

							// Already on the matching product, so nothing is written.
							if (candidate.productId == curProdID)
							{
								logSb
										.append(
												msg(pl, curProd,
														"Ya coincide con el producto correcto (ancho=" + candidate.shelfWidth
																+ ")."))
										.append('\n');
								continue;
							}

							// Dry run only logs the replacement it would make.
							if (!dryRun)
							{
								DB.executeUpdateEx(
										"UPDATE M_ProductionLine SET M_Product_ID=?, Updated=now(), UpdatedBy=? "
												+ "WHERE M_ProductionLine_ID=?",
										new Object[]
										{ candidate.productId, Env.getAD_User_ID(ctx), pl.getM_ProductionLine_ID() },
										trxName);

								// The row was changed by a direct UPDATE, so the model is reloaded
								// first. Otherwise saveEx could write the old M_Product_ID back.
								pl.load(trxName);
								String old = pl.getDescription();
								pl.setDescription(old == null || old.isEmpty()
										? "AUTO: reemplazo por Ancho(mm)=" + anchoMM
										: old + " | AUTO: reemplazo por Ancho(mm)=" + anchoMM);
								pl.saveEx();
							}

							logSb
									.append(msg(pl, curProd, "Reemplazado -> M_Product_ID=" + candidate.productId
											+ " (ShelfWidth=" + candidate.shelfWidth + "). DryRun=" + dryRun))
									.append('\n');

						}
						catch (Exception ex)
						{
							logSb.append("Línea ID=").append(pl.getM_ProductionLine_ID()).append(" ERROR: ")
									.append(ex.getMessage()).append('\n');
							// Rethrown after logging, so one failing line aborts the whole loop.
							// The outer handler then wraps it as a cone error.
							throw ex;
						}
					}
				}
				else
				{
					logSb.append("Producto no es etiqueta ni film (cat=").append(catId).append("); se omiten conos.\n");
				}
			}
		}
		catch (Exception ex)
		{
			throw new AdempiereException("Error en conos: " + ex.getMessage(), ex);
		}

		// ===== Etapa previa: MATERIAL DE IMPRESIÓN (adempiere.getic_printmaterial_m2) =====
		try
		{
			// The finished line is looked up again in each stage. Lines added by earlier stages
			// are consumption lines (IsEndProduct false, quantity not positive), so they never
			// match this lookup.
			MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
			if (finished == null)
			{
				logSb.append("No se encontró línea de producto terminado; se omite material de impresión.\n");
			}
			else
			{
				final int finishedLineID = finished.getM_ProductionLine_ID();
				// ¿aplica?
				int matProdID = DB.getSQLValue(trxName,
						"SELECT adempiere.getic_printmaterial(?)", finishedLineID);
				if (matProdID > 0)
				{
					BigDecimal m2 = DB.getSQLValueBD(trxName,
							"SELECT adempiere.getic_printmaterial_m2(?)", finishedLineID);
					calcItems++;
					if (m2 == null)
						m2 = Env.ZERO;

					// Unlike cones, ink and boxes, a zero m2 is not skipped. The line is still
					// upserted, with quantity 0.
					final BigDecimal targetQty = m2.negate();
					upsertConsumptionLine(ctx, trxName, prod, finished, matProdID, targetQty, dryRun,
							"AUTO: material impresión m2=" + m2);
					appliedItems++;
				}
				else
				{
					logSb.append("getic_printmaterial devolvió 0; no se agrega material de impresión.\n");
				}
			}
		}
		catch (Exception ex)
		{
			throw new AdempiereException("Error en material impresión: " + ex.getMessage(), ex);
		}

		// ===== Etapa previa: TINTA NEGRA (adempiere.getic_printerink) =====
		try
		{
			MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
			if (finished == null)
			{
				logSb.append("No se encontró línea de producto terminado; se omite tinta negra.\n");
			}
			else
			{
				final int finishedLineID = finished.getM_ProductionLine_ID();
				// Calculate even if 0
				BigDecimal inkQty = DB.getSQLValueBD(trxName,
						"SELECT adempiere.getic_printerink(?)", finishedLineID);
				calcItems++;
				if (inkQty == null)
					inkQty = Env.ZERO;

				if (inkQty.signum() == 0)
				{
					logSb.append("getic_printerink devolvió 0; no se agrega tinta negra.\n");
				}
				else
				{
					final BigDecimal targetQty = inkQty.negate();
					upsertConsumptionLine(ctx, trxName, prod, finished, INK_PRODUCT_ID, targetQty, dryRun,
							"AUTO: tinta negra = " + targetQty);
					appliedItems++;
				}
			}
		}
		catch (Exception ex)
		{
			throw new AdempiereException("Error en tinta negra: " + ex.getMessage(), ex);
		}

		// ===== Etapa previa: CAJAS según categoría del PT =====
		try
		{
			MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
			if (finished == null)
			{
				logSb.append("No se encontró línea de producto terminado; se omiten cajas.\n");
			}
			else
			{
				final int finishedLineID = finished.getM_ProductionLine_ID();

				// SQL: adempiere.getic_cajk_boxes(M_ProductionLine_ID)
				BigDecimal boxes = DB.getSQLValueBD(trxName,
						"SELECT adempiere.getic_cajk_boxes(?)", finishedLineID);
				calcItems++;
				if (boxes == null)
					boxes = Env.ZERO;

				if (boxes.signum() == 0)
				{
					logSb.append("getic_cajk_boxes devolvió 0; no se agregan cajas.\n");
				}
				else
				{
					// In consumption the quantity goes negative
					final BigDecimal targetQty = boxes.negate();

					// Try to get the *exact* box product that the formula is already using in the
					// order
					int boxProductId = findBoxProductFromBomLines(trxName, prod.getM_Production_ID(), CAT_CAJAS);

					if (boxProductId <= 0)
					{
						// Solo si no hay NINGUNA línea con cajas en la orden,
						// calcular un default. (Esto evita crear duplicados cuando ya existe la caja
						// correcta.)
						final int finishedProdId = finished.getM_Product_ID();
						final int catId = DB.getSQLValue(trxName,
								"SELECT M_Product_Category_ID FROM M_Product WHERE M_Product_ID=?",
								finishedProdId);

						boxProductId = BOX_PRODUCT_ID_NORMAL; // caja normal
						if (catId == CAT_FILM_STRECH)
						{
							String value = DB.getSQLValueString(trxName,
									"SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?",
									finishedProdId);
							if (value != null && value.contains("-15"))
								boxProductId = BOX_PRODUCT_ID_FILM15; // variante -15
						}
					}

					upsertConsumptionLine(
							ctx, trxName, prod, finished,
							boxProductId, targetQty, dryRun,
							"AUTO: Cajas (" + boxProductId + ") = " + targetQty);
					appliedItems++;
				}
			}
		}
		catch (Exception ex)
		{
			throw new AdempiereException("Error en cajas: " + ex.getMessage(), ex);
		}

		// Resultado legible
		final String summary;
		// calcItems is 0 only when every stage skipped before calculating anything.
		if (calcItems == 0)
		{
			summary = "Orden de Producción generada correctamente.\n\n"
					+ "No hubo materiales que calcular para este documento.";
		}
		else if (appliedItems == 0)
		{
			summary = "Orden de Producción generada correctamente.\n\n"
					+ "Materiales calculados: " + calcItems + ".\n"
					+ "No fue necesario aplicar ajustes.";
		}
		else
		{
			summary = "Orden de Producción generada correctamente.\n\n"
					+ "Materiales calculados: " + calcItems + ".\n"
					+ "Ajustes aplicados: " + appliedItems + ".";
		}

		return summary;
	}

	private static String msg(MProductionLine pl, MProduct curProd, String tail)
	{
		return new StringBuilder()
				.append("ProdLineID=").append(pl.getM_ProductionLine_ID())
				.append(" [Prod ").append(curProd.getValue()).append(" - ").append(curProd.getName()).append("] ")
				.append(tail).toString();
	}

	// ======================= Helpers de búsqueda / utilidades =======================

	private static List<MProductionLine> fetchProductionLinesWithToken(java.util.Properties ctx, String trxName,
			int M_Production_ID, String token)
	{
		final String sql = "SELECT pl.M_ProductionLine_ID "
				+ "FROM M_ProductionLine pl JOIN M_Product p ON (p.M_Product_ID = pl.M_Product_ID) "
				+ "WHERE pl.M_Production_ID=? AND pl.IsActive='Y' AND p.DocumentNote ILIKE ?";
		List<MProductionLine> list = new ArrayList<MProductionLine>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = DB.prepareStatement(sql, trxName);
			pstmt.setInt(1, M_Production_ID);
			// Matching is case-insensitive through PostgreSQL ILIKE. '%' or '_' inside the token
			// act as wildcards.
			pstmt.setString(2, "%" + token + "%");
			rs = pstmt.executeQuery();
			while (rs.next())
				list.add(new MProductionLine(ctx, rs.getInt(1), trxName));
		}
		catch (Exception e)
		{
			throw new AdempiereException("Error buscando líneas: " + e.getMessage(), e);
		}
		finally
		{
			// Closes both even when the query fails.
			DB.close(rs, pstmt);
		}
		return list;
	}

	/** Finds the produced line: first IsEndProduct='Y'; if not, the largest MovementQty>0 */
	private static MProductionLine findFinishedProductLine(java.util.Properties ctx, String trxName, MProduction prod)
	{
		// When several end-product lines exist, the lowest ID is used.
		final String sql1 = "SELECT M_ProductionLine_ID FROM M_ProductionLine "
				+ "WHERE M_Production_ID=? AND IsActive='Y' AND IsEndProduct='Y' "
				+ "ORDER BY M_ProductionLine_ID ASC";
		int lineId = DB.getSQLValue(trxName, sql1, prod.getM_Production_ID());
		if (lineId > 0)
			return new MProductionLine(ctx, lineId, trxName);

		// Fallback when no line is flagged as end product: the largest positive quantity, ties
		// broken by the lowest ID.
		final String sql2 = "SELECT M_ProductionLine_ID FROM M_ProductionLine "
				+ "WHERE M_Production_ID=? AND IsActive='Y' AND MovementQty>0 "
				+ "ORDER BY MovementQty DESC, M_ProductionLine_ID ASC FETCH FIRST 1 ROWS ONLY";
		lineId = DB.getSQLValue(trxName, sql2, prod.getM_Production_ID());
		if (lineId > 0)
			return new MProductionLine(ctx, lineId, trxName);

		return null;
	}

	// Reads Width (mm) from the OrderLine ASI
	private static BigDecimal getWidthFromOrderLineASI(String trxName, int C_OrderLine_ID, int widthAttrID)
	{
		if (C_OrderLine_ID <= 0)
			return null;
		int asiID = DB.getSQLValue(trxName,
				"SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM C_OrderLine WHERE C_OrderLine_ID=?", C_OrderLine_ID);
		if (asiID <= 0)
			return null;

		String val = DB.getSQLValueString(trxName,
				"SELECT Value FROM M_AttributeInstance "
						+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?",
				asiID, widthAttrID);
		if (val == null)
			return null;
		try
		{
			// "12,5" becomes 12.5. An unparsable value returns null and the line is skipped like a
			// missing width.
			return new BigDecimal(val.trim().replace(",", "."));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Immutable pair of a product and its ShelfWidth in mm.
	 */
	private static class ProductCandidate
	{
		final int productId;
		final BigDecimal shelfWidth; // mm

		ProductCandidate(int productId, BigDecimal shelfWidth)
		{
			this.productId = productId;
			this.shelfWidth = shelfWidth;
		}
	}

	/** Find the best candidate within width tolerance (filtering by DocumentNote token). */
	private static ProductCandidate findBestCandidateByWidth(java.util.Properties ctx, String trxName,
			String token, BigDecimal anchoMM, BigDecimal tol)
	{
		// A blank token yields no candidate, which is logged for each line.
		if (token == null || token.trim().isEmpty())
			return null;
		if (anchoMM == null)
			return null;

		List<Object> params = new ArrayList<Object>();
		// Products without ShelfWidth are excluded here, but the loop still checks each value for
		// null.
		String where = "IsActive='Y' AND DocumentNote ILIKE ? AND " + COL_SHELF_WIDTH + " IS NOT NULL";
		params.add("%" + token + "%");

		List<MProduct> candidates = new Query(ctx, MProduct.Table_Name, where, trxName)
				.setParameters(params)
				.list();

		if (candidates.isEmpty())
			return null;

		ProductCandidate best = null;
		BigDecimal bestDelta = null;

		for (MProduct p : candidates)
		{
			BigDecimal sw = (BigDecimal) p.get_Value(COL_SHELF_WIDTH);
			if (sw == null)
				continue;

			BigDecimal delta = sw.subtract(anchoMM).abs();
			// A null or zero tolerance demands an exact width match. Otherwise the match is
			// inclusive: with width 50 and tol 2, ShelfWidth 48 to 52 is accepted and 52.5 is
			// rejected.
			boolean within = (tol == null || tol.signum() == 0) ? (delta.compareTo(Env.ZERO) == 0) : (delta.compareTo(tol) <= 0);
			if (!within)
				continue;

			if (best == null)
			{
				best = new ProductCandidate(p.getM_Product_ID(), sw);
				bestDelta = delta;
				continue;
			}

			// Prefers the smallest width difference and breaks ties by the lowest product ID, so
			// the choice does not depend on the order the query returns products.
			if (delta.compareTo(bestDelta) < 0 || (delta.compareTo(bestDelta) == 0 && p.getM_Product_ID() < best.productId))
			{
				best = new ProductCandidate(p.getM_Product_ID(), sw);
				bestDelta = delta;
			}
		}
		return best;
	}

	/**
	 * Crea o actualiza una línea de CONSUMO con cantidad targetQty (ya negativa).
	 * Si ya existe una línea con el mismo product_id:
	 * - si la qty existente ≠ targetQty => actualiza
	 * - si ya es igual => no hace nada
	 * Si no existe => crea línea nueva con IsEndProduct='N' y qty = targetQty.
	 * Se respeta el ASI según MAttributeSet del producto: si el AS es de instancias,
	 * usa el ASI del producto terminado; si no, setea 0.
	 */
	private static void upsertConsumptionLine(
			java.util.Properties ctx, String trxName, MProduction prod, MProductionLine finished,
			int productId, BigDecimal targetQty, boolean dryRun, String descTag)
	{
		// Buscar línea existente para este M_Product en la producción
		Integer existLineId = DB.getSQLValue(trxName,
				"SELECT M_ProductionLine_ID FROM M_ProductionLine "
						+ "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
						+ "ORDER BY M_ProductionLine_ID ASC FETCH FIRST 1 ROWS ONLY",
				prod.getM_Production_ID(), productId);

		// Only the earliest active line for this product is updated. Any later duplicates are left
		// as they are.
		if (existLineId != null && existLineId > 0)
		{
			BigDecimal existQty = DB.getSQLValueBD(trxName,
					"SELECT MovementQty FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
					existLineId);
			if (existQty == null)
				existQty = Env.ZERO;
			// compareTo ignores scale, so 5.0 and 5.00 count as equal and the line is left
			// untouched.
			if (existQty.compareTo(targetQty) == 0)
				return; // ya está igual

			if (!dryRun)
			{
				MProductionLine exLine = new MProductionLine(ctx, existLineId, trxName);
				exLine.setMovementQty(targetQty);
				applyAsiIfNeeded(ctx, exLine, productId, finished.getM_AttributeSetInstance_ID());
				// Guardar/asegurar ComponentType='X' y IsAutoGenerated='N'
				exLine.set_ValueOfColumn("ComponentType", "X");
				exLine.set_ValueOfColumn("IsAutoGenerated", Boolean.FALSE);
				// Locator desde el header; si no lo tiene, desde el PT
				int locatorId = prod.getM_Locator_ID();
				if (locatorId <= 0 && finished.getM_Locator_ID() > 0)
					locatorId = finished.getM_Locator_ID();
				exLine.setM_Locator_ID(locatorId);

				String d = exLine.getDescription();
				// Each change appends the tag, so repeated runs with differing quantities
				// accumulate descriptions.
				exLine.setDescription(d == null || d.isEmpty() ? descTag : (d + " | " + descTag));
				exLine.saveEx();
			}
		}
		else
		{
			if (!dryRun)
			{
				MProductionLine newLine = new MProductionLine(ctx, 0, trxName);
				newLine.setAD_Org_ID(prod.getAD_Org_ID());
				newLine.setM_Production_ID(prod.getM_Production_ID());
				newLine.setM_Product_ID(productId);
				newLine.setIsEndProduct(false); // importante: es consumo
				newLine.setMovementQty(targetQty); // ya viene negativo
				applyAsiIfNeeded(ctx, newLine, productId, finished.getM_AttributeSetInstance_ID());

				// Asegurar ComponentType='X' y IsAutoGenerated='N'
				newLine.set_ValueOfColumn("ComponentType", "X");
				newLine.set_ValueOfColumn("IsAutoGenerated", Boolean.FALSE);

				int locatorId = prod.getM_Locator_ID();
				if (locatorId <= 0 && finished.getM_Locator_ID() > 0)
					locatorId = finished.getM_Locator_ID();
				newLine.setM_Locator_ID(locatorId);

				newLine.setDescription(descTag);
				newLine.saveEx();
			}
		}
	}

	// ======================= Cálculos base =======================

	/** Cones for labels from finished line: qty = ABS(MovementQty) / labels_per_roll (ceil). */
	private static BigDecimal calcLabelConesFromFinishedLine(String trxName, int finishedLineID)
	{
		BigDecimal qtyLabels = DB.getSQLValueBD(trxName,
				"SELECT ABS(COALESCE(MovementQty,0)) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
				finishedLineID);
		if (qtyLabels == null || qtyLabels.signum() <= 0)
			return Env.ZERO;

		int asiId = DB.getSQLValue(trxName,
				"SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
				finishedLineID);
		if (asiId <= 0)
			return Env.ZERO;

		// Accepts a comma as the decimal separator and treats an empty value as missing. If
		// several instances exist, MAX picks the largest. With none, the result is 0 and no cones
		// are calculated.
		BigDecimal labelsPerRoll = DB.getSQLValueBD(trxName,
				"SELECT COALESCE(MAX(NULLIF(REPLACE(Value,',','.'),'')::numeric),0) "
						+ "FROM M_AttributeInstance WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?",
				asiId, ATTR_LABELS_PER_ROLL);
		if (labelsPerRoll == null || labelsPerRoll.signum() <= 0)
			return Env.ZERO;

		// Rounds up so a partial roll still gets a cone. For example, 1050 labels at 500 per roll
		// gives quotient 2 and remainder 50, so 3 cones.
		BigDecimal[] divRem = qtyLabels.divideAndRemainder(labelsPerRoll);
		BigDecimal cones = divRem[0];
		if (divRem[1].signum() != 0)
			cones = cones.add(Env.ONE); // ceil

		return cones;
	}

	/**
	 * Sets ASI on the line following the MAttributeSet of the product:
	 * - If AS is instance-based => use ASI of the finished line.
	 * - If not => ASI = 0.
	 */
	private static void applyAsiIfNeeded(java.util.Properties ctx, MProductionLine line, int productId, int asiId)
	{
		MProduct p = MProduct.get(ctx, productId);
		int asId = p.getM_AttributeSet_ID();
		if (asId <= 0)
		{
			line.setM_AttributeSetInstance_ID(0);
			return;
		}
		MAttributeSet mas = MAttributeSet.get(ctx, asId);
		// Only instance-based attribute sets carry the finished line's ASI. Everything else gets
		// ASI 0.
		if (mas != null && mas.isInstanceAttribute())
			line.setM_AttributeSetInstance_ID(asiId > 0 ? asiId : 0);
		else
			line.setM_AttributeSetInstance_ID(0);
	}

	private static int findBoxProductFromBomLines(String trxName, int mProductionId, int catCajasId)
	{
		// Busca una línea NO-PT (consumo) cuyo producto sea de categoría "Cajas".
		// No depende de Name, usa la categoría catCajasId.
		final String sql = ""
				+ "SELECT pl.M_Product_ID "
				+ "FROM M_ProductionLine pl "
				+ "JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID "
				+ "WHERE pl.M_Production_ID=? "
				+ "  AND pl.IsActive='Y' "
				+ "  AND pl.IsEndProduct='N' "
				+ "  AND p.M_Product_Category_ID=? "
				+ "  AND pl.MovementQty <= 0 "
				+ // consumo
				"ORDER BY COALESCE(pl.Line, 999999) ASC, pl.M_ProductionLine_ID ASC " + "FETCH FIRST 1 ROWS ONLY";
		return DB.getSQLValue(trxName, sql, mProductionId, catCajasId);
	}

	private static int findExistingConeLineProductId(String trxName, int mProductionId)
	{
		// Busca cualquier línea NO-PT (consumo) cuyo nombre o valor contenga "CONF"
		final String sql = ""
				+ "SELECT pl.M_Product_ID "
				+ "FROM M_ProductionLine pl "
				+ "JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID "
				+ "WHERE pl.M_Production_ID=? AND pl.IsActive='Y' AND pl.IsEndProduct='N' "
				+ "  AND pl.MovementQty <= 0 "
				+ "  AND (UPPER(p.Value) LIKE '%CONF%' OR UPPER(p.Name) LIKE '%CONF%') "
				+ "ORDER BY COALESCE(pl.Line, 999999) ASC, pl.M_ProductionLine_ID ASC FETCH FIRST 1 ROWS ONLY";
		return DB.getSQLValue(trxName, sql, mProductionId);
	}
}
