// Stand-in for the DTEBox client (dteboxcliente), not served by any registry: only the members org.telnolia calls.
package dteboxcliente;

/** Which documents a search looks in. */
public enum GrupoBusqueda { Emitidos, Recibidos }
