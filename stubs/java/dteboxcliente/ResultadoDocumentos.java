// Stand-in for the DTEBox client (dteboxcliente), not served by any registry: only the members org.telnolia calls.
package dteboxcliente;

import java.util.List;

/** One page of a document search. */
public class ResultadoDocumentos {
	private final ResultadoServicio resultadoServicio;
	private final int totalDocumentos, totalPages;
	private final List<ResumenDTE> documentos;

	ResultadoDocumentos(ResultadoServicio resultadoServicio, int totalDocumentos, int totalPages, List<ResumenDTE> documentos) {
		this.resultadoServicio = resultadoServicio; this.totalDocumentos = totalDocumentos; this.totalPages = totalPages; this.documentos = documentos;
	}

	public ResultadoServicio getResultadoServicio() { return resultadoServicio; }
	public int getTotalDocumentos() { return totalDocumentos; }
	public int getTotalPages() { return totalPages; }
	public List<ResumenDTE> getDocumentos() { return documentos; }
}
