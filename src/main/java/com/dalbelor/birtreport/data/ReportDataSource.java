/*
 * Serializable bean holding one positioned fragment of a report: report id, page, line, column,
 * font, plain text and an HTML form of it. ReportDataSet hands out one of these on each call to
 * next, until next returns null.
 */
package com.dalbelor.birtreport.data;

import java.io.Serializable;

public class ReportDataSource implements Serializable {

	private static final long serialVersionUID = 1L;

	private String relatorio;
	
	/**
	 * Boxed Integer, so page, line and column stay null until they are set, rather than defaulting
	 * to 0.
	 */
	private Integer pagina;
	
	private Integer linha;
	
	private Integer coluna;
	
	private String fonte;
	
	/**
	 * The only field with an initial value, so getHtml gives a non-null value until setHtml is
	 * called, which may still store null.
	 */
	private String html = "";
	
	private String texto;

	public String getRelatorio() {
		return relatorio;
	}

	public void setRelatorio(String relatorio) {
		this.relatorio = relatorio;
	}

	public Integer getPagina() {
		return pagina;
	}

	public void setPagina(Integer pagina) {
		this.pagina = pagina;
	}

	public Integer getLinha() {
		return linha;
	}

	public void setLinha(Integer linha) {
		this.linha = linha;
	}

	public Integer getColuna() {
		return coluna;
	}

	public void setColuna(Integer coluna) {
		this.coluna = coluna;
	}

	public String getFonte() {
		return fonte;
	}

	public void setFonte(String fonte) {
		this.fonte = fonte;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}
}
