/*
 * REST resource under "report" that hands form posts to ReportBean: html returns one rendered
 * result plus the total page count as a JSON message, pdf returns the rendered bytes as a
 * download, and remove deletes a stored report and returns whether it succeeded. Each path
 * URL-decodes the reportFile field as UTF-8 before use, so that field is required.
 */
package com.dalbelor.birtreport.rest;

import com.dalbelor.birtreport.view.ReportBean;
import com.dalbelor.messages.MessageBuilderDefault;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path ("report")
@Stateless
public class ReportEndpoint {
	
	@Inject
	private ReportBean reportBean;
	
	@Context
	private HttpServletRequest request;
	
	@POST
	@Path("html")
	@Produces("text/json;charset=utf-8")
	public Response getHtmlReport(
			@FormParam("reportFile")String report,
			@FormParam("page")Long page,
			@FormParam("createDocument")Boolean createDocument,
			@FormParam("sessionId")String sessionId,
			@FormParam("dbNameSpace")String namespace,
			@FormParam("idRelatorio")String idRelatorio) throws Exception {
		
		// Read from the bean only after createHtmlReport, so the count reflects that call's
		// render.
		Long totalPaginas = 0l;
		Map<String, String> storeDto = null;
		try {
			String decodedParam = URLDecoder.decode(report, "UTF-8");
			storeDto = reportBean.createHtmlReport(request,decodedParam,page,"html",createDocument,sessionId,namespace,idRelatorio);
			totalPaginas = reportBean.getTotalPaginas();
			
		} catch (Exception ex) {
			// Errors are printed and rethrown unchanged, leaving the response to the container's
			// exception handling.
			ex.printStackTrace();
			throw ex;
		}

		
		return MessageBuilderDefault.ok().totalPaginas(totalPaginas).root(storeDto).build();
	}
	
	@POST
	@Path("pdf")
	@Produces("application/json;charset=UTF-8")
	public Response getPdfReport(@FormParam("reportFile")String report,
			@FormParam("page")Long page,@FormParam("createDocument")Boolean createDocument,
			@FormParam("sessionId")String sessionId,
			@FormParam("dbNameSpace")String namespace,
			@FormParam("idRelatorio")String idRelatorio) throws Exception {
				
		String decodedParam = URLDecoder.decode(report, "UTF-8");
		
		ByteArrayOutputStream output = reportBean.createPdfReport(request, decodedParam, "pdf",createDocument,sessionId,namespace,idRelatorio);
		
		// The PDF bytes go out as an attachment named Relatorio.pdf with a generic binary media
		// type.
		return Response.ok(output.toByteArray(),"application/octet-stream").header("content-disposition","attachment; filename =Relatorio.pdf").build(); 
	}
	
 @POST
	@Path("remove")
	@Produces("application/json;charset=UTF-8")
	public Response removeReport(@FormParam("reportFile")String report,
			@FormParam("sessionId")String sessionId,
			@FormParam("dbNameSpace")String namespace,
			@FormParam("idRelatorio")String idRelatorio) throws Exception {
				
		String decodedParam = URLDecoder.decode(report, "UTF-8");
		
		// The Boolean from ReportBean is sent directly as the response body.
		Boolean remove = reportBean.remove(decodedParam,sessionId,namespace,idRelatorio);
		
		return Response.ok(remove).build(); 
	}
	
}
