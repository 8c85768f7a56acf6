/*
 * Exposes an injected BIRT report helper to the view layer. Each create call has the helper build
 * a report document, render it in the requested format, and then reads the rendered bytes back,
 * either as UTF-8 HTML text or as a raw stream. The steps must run in that order, since getOutput
 * reads whatever the last render produced. getTotalPaginas and remove act on that same helper
 * state.
 */
package com.dalbelor.birtreport.view;

import com.dalbelor.birtreport.service.ReportEngineUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.birt.report.engine.api.EngineException;

@Dependent
public class ReportBean implements Serializable {

	private static final long serialVersionUID = -7024380845457906468L;

	private String htmlReport;
	
	@Inject
	private ReportEngineUtils birtReportStandalone;

	/**
	 * Returns null when the helper has no output yet. Otherwise it decodes the bytes as UTF-8,
	 * trims surrounding whitespace and caches the text in htmlReport.
	 */
	public String getHtmlReport() throws EngineException, UnsupportedEncodingException {
		ByteArrayOutputStream output = this.birtReportStandalone.getOutput();
		
		if (output == null) {
			return null;
		}
		
		this.htmlReport = output.toString( "utf8" ).trim();
		return this.htmlReport;
	}
	
	public Map<String, String> createHtmlReport(HttpServletRequest request, String reportFile, Long page, String format,
			Boolean createDocument, String cswSessionId, String namespace, String idRelatorio) throws Exception {
		
		birtReportStandalone.CreateDocument(request, reportFile, idRelatorio, createDocument, cswSessionId,
				format, namespace);
		
		birtReportStandalone.RenderDocument(request, page, format);
		
		// LinkedHashMap keeps insertion order, and its single "html" key carries the decoded,
		// untrimmed page.
		Map<String, String> storeResult = new LinkedHashMap<String, String>();
		
		ByteArrayOutputStream output = birtReportStandalone.getOutput();
		
		storeResult.put("html", output.toString( "utf8" ) );
		
		return storeResult;
	}

	public ByteArrayOutputStream createPdfReport(HttpServletRequest request, String reportFile, String format,
			Boolean createDocument, String cswSessionId, String namespace, String idRelatorio) throws Exception {
		birtReportStandalone.CreateDocument(request, reportFile, idRelatorio, createDocument, cswSessionId,
				format, namespace);
		
		// A null page is passed here, whereas createHtmlReport forwards the caller's page number.
		birtReportStandalone.RenderDocument(request, null, format);

		return birtReportStandalone.getOutput();
	}
	
	public Long getTotalPaginas() throws EngineException{
		return birtReportStandalone.getTotalPages();
	}
	
	/**
	 * Returns the helper's result for the report identified by session, namespace and report id.
	 */
	public Boolean remove(String decodedParam,String sessionId, String namespace, String idRelatorio) {
		return birtReportStandalone.destroy(decodedParam, sessionId, namespace, idRelatorio);
	}
}
