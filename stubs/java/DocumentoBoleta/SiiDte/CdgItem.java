// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

/** Detalle/CdgItem: an item code of a boleta, the same elements as a DTE's. */
public class CdgItem extends DocumentoDTE.SiiDte.CdgItem {
}
