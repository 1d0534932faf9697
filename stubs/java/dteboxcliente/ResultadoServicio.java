// Stand-in for the DTEBox client (dteboxcliente), not served by any registry: only the members org.telnolia calls.
package dteboxcliente;

/** Outcome of a DTEBox call: estado 0 is OK; otherwise descripcion and excepcionOriginal (never null then) say why. */
public class ResultadoServicio {
	private final int estado;
	private final String descripcion;
	private final Throwable excepcionOriginal;

	ResultadoServicio(int estado, String descripcion, Throwable excepcion) {
		this.estado = estado;
		this.descripcion = descripcion;
		this.excepcionOriginal = excepcion != null || estado == 0 ? excepcion : new IllegalStateException("DTEBox estado " + estado + ": " + descripcion);
	}

	public int getEstado() { return estado; }
	public String getDescripcion() { return descripcion; }
	public Throwable getExcepcionOriginal() { return excepcionOriginal; }
}
