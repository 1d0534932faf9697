// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** Detalle/CdgItem: an item code of an export DTE: the same elements as the national one. */
public class CdgItemB extends CdgItem {
}
