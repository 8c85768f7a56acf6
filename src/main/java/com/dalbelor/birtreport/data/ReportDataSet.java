/*
 * Turns the rows returned by Csw1relatorioDao.getReport into one ReportDataSource per printed
 * line, which a report engine reads through open, next and close. open reads the session, report
 * id, format and namespace from a context map, builds the merged list and keeps an iterator over
 * it in data; next hands out one row per call and close drops the iterator. Rows sharing a page
 * and line are merged by padding text out to each fragment's column, except in xls format.
 */
package com.dalbelor.birtreport.data;

import com.dalbelor.birtreport.dao.Csw1relatorioDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;

public class ReportDataSet {
	
	public Iterator<ReportDataSource> data;
	
	public List<ReportDataSource> getReportDataSource(String cswSessionId,String reportId, String format, String namespace) throws Exception	 {
		Csw1relatorioDao ejbProxy=null;
		List<ReportDataSource> obj = new ArrayList<ReportDataSource>();
		try {
			InitialContext ic = new InitialContext();
			ejbProxy = (Csw1relatorioDao)ic.lookup("java:app/dalbelor_webapp/Csw1relatorioDao");
			
		} catch (NamingException e) {
			e.printStackTrace();
			// With no DAO to call, the five placeholder rows from createDesingData are returned so
			// the report still renders.
			return this.createDesingData(reportId);
		}
		
		List<ReportDataSource> all =  (List<ReportDataSource>) ejbProxy.getReport(cswSessionId,reportId,namespace);
		ReportDataSource  repo = null;
		Integer linhaant = 0;
		// The font code starts at "10" and keeps the last non-null fonte seen, so a row without
		// one inherits the font of earlier rows.
		String font = "10";
		for (ReportDataSource report : all) {
			
			if(report.getFonte()!=null)
				font=report.getFonte();
			
			// A new output row begins whenever the line number or page differs from the previous
			// row; a finished row is only added here or after the loop, so rows must arrive
			// grouped by page and line to merge.
			if(!report.getLinha().equals(linhaant) || !report.getPagina().equals(repo.getPagina())){
				if(repo != null)
					obj.add(repo);
				repo = new ReportDataSource();
				linhaant = report.getLinha();
				repo.setRelatorio(reportId);
				repo.setPagina(report.getPagina());
				repo.setLinha(report.getLinha());
				repo.setColuna(0);
				repo.setFonte(font);
			}	
		
			// For xls each source row overwrites the html and column, so a merged row holds only
			// the last fragment of its line with that fragment's own column.
			if(format.equals("xls")){
				repo.setHtml(report.getTexto());
				repo.setColuna(report.getColuna());
				
			}else{
				// Other formats append the fragment as plain text padded with spaces to its
				// column, all inside one row per line.
				repo.setHtml(this.stringConcatenate(repo.getHtml(),report.getTexto(),report.getColuna(),font));
			}
		}
		
		if(repo != null)
			obj.add(repo); 
		
		return obj;		
		
	}
	
	
	public void close() {
		data=null;
    }
	
	/**
	 * Returns null once the iterator is exhausted, which ends the data; open must have run first
	 * because data starts out null.
	 */
	public Object next() {
		if(data.hasNext())
			return data.next();
        else
			return null;
		
	}
	
	public void open(Object obj, Map<String,Object> map) throws Exception {
		
		// The keys read below match those ReportEngineUtils.CreateDocument puts into the run
		// task's app context.
		@SuppressWarnings("unchecked")
		HashMap<Object,String> appContext =(HashMap<Object,String>) obj;
		String reportId = appContext.get("reportId");
		String cswSessionId = appContext.get("cswSessionId");
		String format = appContext.get("format");
		String namespace = appContext.get("namespace");
		
		// Without a report id the fixed id "teste1" is used.
		if (reportId== null)
			reportId="teste1";

		data = this.getReportDataSource(cswSessionId,reportId,format,namespace).iterator();
	}
	
	/***
	 * Concatena texto com espaco até a coluna solicitada.
	 * 
	 * @param text - recebe o texto atual
	 * @param newText - recebe o texto a concatenar
	 * @param col - recebe a coluna onde deverá ser concatenado
	 * 
	 * @return string com o texto concatenado
	 */
	private String textConcatenate(String text, String newText,Integer col,String font) {
		// Pads with &nbsp; inside a font-sized span from the visible width measured by getSize up
		// to col, then appends newText in its own span with spaces turned into &nbsp;; an empty
		// fragment becomes a single &nbsp;. Any exception is printed and null is returned.
		if(newText==null)
			newText = "";
		String finalString = "";
		try {
			if(text==null)
				text = "";
			
			int size = this.getSize(text);
			
			text+="<span style='font-size:"+this.getFont(font)+";'>";
			for (int i = size; i < col; i++) {
				text += "&nbsp;";
			}
			
			text += "</span>";
		
			if(newText != "") {
				finalString = text + "<span style='font-size:"+this.getFont(font)+";'>"+StringUtils.replace(newText, " ", "&nbsp;") + "</span>";
			} else {
				finalString = text + "<span style='font-size:"+this.getFont(font)+";'>&nbsp;</span>";
			}
			return finalString;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Pads text with spaces from its current length up to col and appends newText; if text is
	 * already at or past col nothing is padded. Example: "A" receiving "B" at column 4 becomes "A
	 * B". text must be non-null because its length is read.
	 */
	private String stringConcatenate(String text, String newText,Integer col,String font) {
		if(newText==null)
			newText = "";
		int size = this.getSizeString(text);
		
		for (int i = size ; i < col; i++) {
			text += " ";
		}
		text+=newText;
		return text;
	}
	
	private int getSizeString(String text) {
		return text.length();
	}
	
	public List<ReportDataSource> createDesingData(String reportId){
		List<ReportDataSource> obj = new ArrayList<ReportDataSource>();
		ReportDataSource  repo = new ReportDataSource();
		
		repo.setRelatorio(reportId);
		repo.setPagina(1);
		repo.setLinha(1);
		repo.setColuna(0);
		repo.setHtml("teste1");
		obj.add(repo);
		
		
		
		
		repo = new ReportDataSource();
		repo.setRelatorio(reportId);
		repo.setPagina(1);
		repo.setLinha(10);
		repo.setColuna(40);
		repo.setHtml("linha 10, col40");
		obj.add(repo);
		
		
		
		repo = new ReportDataSource();
		repo.setRelatorio(reportId);
		repo.setPagina(1);
		repo.setLinha(20);
		repo.setColuna(10);
		repo.setHtml("linha 20, col10");
		obj.add(repo);
		
		
		repo = new ReportDataSource();
		repo.setRelatorio(reportId);
		repo.setPagina(1);
		repo.setLinha(9);
		repo.setColuna(10);
		repo.setHtml("linha 09");
		obj.add(repo);
		
		
		repo = new ReportDataSource();
		repo.setRelatorio(reportId);
		repo.setPagina(1);
		repo.setLinha(8);
		repo.setColuna(10);
		repo.setHtml("20.00");
		obj.add(repo);
		
		return obj;		
	}
	
	
	/**
	 * Estimates visible width: each "<span" stands for 40 characters of markup, the length of one
	 * opening tag plus "</span>" as textConcatenate writes them with a seven-character size such
	 * as "0.160in", and each "&nbsp;" counts as one character. Example: one span holding three
	 * &nbsp; is 40+18=58 characters, giving 58-(40+15)=3.
	 */
	private Integer getSize(String html) {
		int occuranceSpan = StringUtils.countMatches(html, "<span");
		int occuranceNbsp = StringUtils.countMatches(html, "&nbsp;");
		int lenght = html.length();
		
		return lenght-(occuranceSpan*40+occuranceNbsp*5);
		
	}
	

	
	
	/**
	 * Same estimate, but with 29 characters subtracted per "<span".
	 */
	private Integer getSizePdf(String html) {
		int occuranceSpan = StringUtils.countMatches(html, "<span");
		int occuranceNbsp = StringUtils.countMatches(html, "&nbsp;");
		int lenght = html.length();
		
		return lenght-(occuranceSpan*29+occuranceNbsp*5);
		
	}
	
	/**
	 * Maps compaction codes 5, 10, 17 and 20 to class names; any other code gives "", and a null
	 * code throws.
	 */
	private String getCls(String compactacao) {
			if (compactacao.equals("5")) {
				return "comp05";
			}else if(compactacao.equals("10")){
				return "comp10";
			}else if(compactacao.equals("17")) {
				return "comp17";
			}else if(compactacao.equals("20")) {
				return "comp20";
			}
		
			return "";
		}

	/**
	 * Maps the same compaction codes to font sizes in inches; other codes give "", which leaves an
	 * empty font-size in the span style.
	 */
	private String getFont(String compactacao) {
		if (compactacao.equals("5")) {
			return "0.245in";
		}else if(compactacao.equals("10")){
			return "0.160in";
		}else if(compactacao.equals("17")) {
			return "0.090in";
		}else if(compactacao.equals("20")) {
			return "0.037in";
		}
	
		return "";
	}
		
}
