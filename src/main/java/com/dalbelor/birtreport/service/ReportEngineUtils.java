/*
 * Runs a BIRT report design into a temporary report document file and then renders that document
 * in memory. CreateDocument reuses the temporary file for the same design, session and report id
 * unless told to rebuild it, filling the run task's app context with the values the data set reads
 * and taking design parameters from the HTTP request; RenderDocument renders the document it
 * opened and closes it. destroy deletes that file and the stored rows through Csw1relatorioDao.
 * Since the document is held in a field and closed by each render, every RenderDocument must
 * follow its own CreateDocument on the same instance.
 */
package com.dalbelor.birtreport.service;

import com.dalbelor.birtreport.dao.Csw1relatorioDao;
import com.intersys.objects.StatusCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.ReportParameterConverter;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.css.CssStyleSheet;

@Dependent
public class ReportEngineUtils implements Serializable {
	
	private static final long serialVersionUID = -4065975049284191676L;

	/**
	 * Opened by CreateDocument and closed by RenderDocument, so it is usable only between those
	 * two calls.
	 */
	private IReportDocument document;
	
	/**
	 * Receives the rendered bytes; replaced by a new buffer on every render.
	 */
	private ByteArrayOutputStream output;
	
	/**
	 * Page count of the last render; null until RenderDocument completes.
	 */
	private Long totalPages;
	
	/**
	 * Request parameter listing the names of report parameters whose value is explicitly null.
	 */
	private String isNullParameterName = "__isnull";
	
	/**
	 * Holds the app context of the most recent run under the key "context"; created in start after
	 * injection.
	 */
	private HashMap<String,Object> contextMap;
	
	@Inject
	private ReportEngineService reportService;
	
	@EJB
	private Csw1relatorioDao relatorioDao;
	
	public ReportEngineUtils() {
		
	}
	
	@PostConstruct
	private void start() {
		contextMap = new HashMap<String, Object>();
	}
	
	/**
	 * reportFile is the design path; the temporary document name comes from its file name, the
	 * session and the report id, so each combination gets its own file.
	 */
	public void CreateDocument(HttpServletRequest request, String reportFile,String reportId,Boolean createDocument,
			String cswSessionId,String format,String namespace) throws Exception {
		
		IReportRunnable design = null;
		IRunTask task = null;
		FileInputStream report = reportFiletoStream(reportFile);
		
		File file = new File(reportFile);
		String tmpDocument = getTempFileName(file.getName(), cswSessionId, reportId);
		
		try {
			
			IReportEngine engine = reportService.getBirtEngine(request.getServletContext());
			
			
			file = new File(tmpDocument);
			
			// A missing document forces a run even when createDocument is false.
			if(!file.exists()) {
				createDocument = true;
			}
			
			if(createDocument) {
				
				try {
					// The old document is deleted before rerunning; a failed delete is only
					// printed.
					file.delete();
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				
				design = engine.openReportDesign(report);
				ReportDesignHandle reportToBuild = (ReportDesignHandle) design.getDesignHandle();
				// Attaches the shared stylesheet before the run so its styles are part of the
				// generated document.
				buildReport(reportToBuild);
				task = engine.createRunTask(design);
				
				@SuppressWarnings("unchecked")
				HashMap<Object,Object> appContext = (HashMap<Object,Object>) task.getAppContext();
					
				// Besides the parent class loader and the servlet request, the four values below
				// are what ReportDataSet.open reads to fetch the rows.
				appContext.put("PARENT_CLASSLOADER",ReportEngineUtils.class.getClassLoader());		
				appContext.put("BIRT_VIEWER_HTTPSERVLET_REQUEST", request);  
				
				appContext.put("reportId", reportId);
				appContext.put("format", format);
				appContext.put("cswSessionId", cswSessionId);
				appContext.put("namespace", namespace);
				
				task.setAppContext(appContext);
				
				// Parameter values come from the HTTP request, converted to each parameter's type.
				task.setParameterValues(discoverAndSetParameters(design, request));
				// The run writes the report document to the temporary path, from which it is
				// opened below.
				task.run(tmpDocument);
				task.close();
				
				contextMap.put("context", appContext);
			}
			// The document is opened whether it was just created or reused.
			document = engine.openReportDocument(tmpDocument);
			
		}catch(Exception e){
			// On failure the run task is closed and a new Exception is thrown carrying the
			// original message and the original exception's cause; the design stream is closed in
			// every case.
			if(task != null)
				task.close();
			throw new Exception(e.getMessage(), e.getCause());
		}finally {
			report.close();
		}
	}
	
	/**
	 * Adds base_report.css by relative URI as an external stylesheet of the design.
	 */
	private void buildReport(ReportDesignHandle designHandle) throws Exception {
		CssStyleSheet cs = new CssStyleSheet();
		cs.setExternalCssURI("objetos/estilos/base_report.css");
		designHandle.addCss(cs.handle(designHandle.getModule()));
	}
		
	/**
	 * Both the render task and the document are closed afterwards, even when rendering fails.
	 */
	public void RenderDocument(HttpServletRequest request,Long page,String format) throws EngineException {
		output = new ByteArrayOutputStream();
		
		IReportEngine engine = reportService.getBirtEngine(request.getServletContext());
		HTMLRenderOption optionshtml = new HTMLRenderOption();
		// Images are written to a fixed directory and referenced through a fixed base URL, neither
		// derived from the request.
		optionshtml.setImageDirectory("/InterSystems/cache/csp/tmp/imagens");
		optionshtml.setBaseImageURL("http://localhost/csp/tmp/imagens");
		optionshtml.setOutputMasterPageMargins(true);    
		optionshtml.setOutputFormat(format);
		optionshtml.setOutputStream(output);
		optionshtml.setEmbeddable(true);
		// Embeddable output leaves out the html and body wrapper so the result can be placed
		// inside another page.
		optionshtml.setOption(HTMLRenderOption.HTML_PAGINATION, Boolean.TRUE);
		
		optionshtml.setImageHandler(new HTMLServerImageHandler());
		
		IRenderTask rtask = engine.createRenderTask(document);
		rtask.setRenderOption( optionshtml );
		// Numbers and dates are rendered with the Brazilian Portuguese locale.
		rtask.setLocale(new Locale("pt","BR"));
		try {
			// With a null page no page number is set and the task's default page selection is
			// rendered.
			if(page != null)
				rtask.setPageNumber(page);
			
			rtask.render();
			// Read after render so the count comes from the rendered document.
			totalPages = Long.valueOf(rtask.getTotalPage());
		} catch (EngineException e) {
			e.printStackTrace();
			throw e;
		} finally {
			rtask.close();
			document.close();
		}
	}
	
	
	
    /**
     * Builds a name-to-value map for every parameter the design defines; false asks for
     * definitions without group entries, and each one is cast to IScalarParameterDefn. A parameter
     * absent from the request maps to null.
     */
    private Map<String, Object> discoverAndSetParameters( IReportRunnable report, HttpServletRequest request ) {
        Map<String, Object> parms = new HashMap<String, Object>();
        IReportEngine engine = reportService.getBirtEngine(request.getServletContext());
        
        IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask( report );
        @SuppressWarnings("unchecked")
        Collection<IParameterDefnBase> params = task.getParameterDefns( false );

        // Iterate thru the parameter definitions and collect a value for each one
        try {
            for ( IParameterDefnBase param : params ) {
                IScalarParameterDefn scalar = (IScalarParameterDefn) param;
                    // Pull the value from the HttpRequest, converted to the parameter's type
                        parms.put( param.getName(), getParamValueObject( request, scalar ) );
                    }
        } finally {
            task.close();
        }
        
        return parms;
    	}
    
    /**
     * Uses the parameter's display format and the request locale to parse the text value into the
     * parameter's data type; any failure, including a parse error, becomes
     * IllegalArgumentException.
     */
    private Object getParamValueObject( HttpServletRequest request, IScalarParameterDefn parameterObj ) {
        String paramName = parameterObj.getName();
        String format = parameterObj.getDisplayFormat(); // Get the format in which the parameter needs to be displayed.

        try {
            // The user may not have entered a value for an optional parameter
            // In this case, skip it
            if ( !doesReportParameterExist( request, paramName ) ) {
                return null;
            }

            // If the user has entered a value, then we must convert the value to
            // the parameters type, and return the updated parameter...
            ReportParameterConverter converter =
                    new ReportParameterConverter( format, request.getLocale() );

            // Note, we pass in parameterObj.getDataType() which is the type of the
            // parameter, to convert the parameter to the correct type
            String paramValue = getReportParameter( request, paramName, null );
            return converter.parse( paramValue, parameterObj.getDataType() );

	        } catch ( Throwable e ) {
	            throw new IllegalArgumentException( e.getMessage(), e );
	        }
    }
    
    /**
     * A name absent from the parameter map takes defaultValue, and a name listed under __isnull
     * becomes null even if it has a value. Example: ?start=5&__isnull=start gives null for start.
     */
    private String getReportParameter( HttpServletRequest request, String name, String defaultValue )
            throws Throwable {
        String value = getParameter( request, name );

        Map<String, String[]> paramMap = request.getParameterMap( );
        if ( paramMap == null || !paramMap.containsKey( name ) )
            value = defaultValue;

        Set<String> nullParams = getParameterValues( request, isNullParameterName );
        if ( nullParams != null && nullParams.contains( name ) )
            value = null;

        return value;
    	}
    
    /**
     * A parameter counts as present if it is in the request or listed under __isnull;
     * getParameterValues returns an empty set rather than null when that list is absent.
     */
    private boolean doesReportParameterExist( HttpServletRequest request, String name )
            throws Throwable {
        Map<String, String[]> paramMap = request.getParameterMap( );

        Set<String> nullParams = getParameterValues( request, isNullParameterName );

        boolean exists = false;

        if ( paramMap != null ) {
            exists = paramMap.containsKey( name );
        }
        if ( nullParams.contains( name ) ) {
            exists = true;
        }

        return exists;
    	}
    
    /**
     * Collects all values of a possibly repeated parameter into an insertion-ordered set, dropping
     * duplicates.
     */
    private Set<String> getParameterValues( HttpServletRequest request, String parameterName )
            throws Throwable {
        String[] parameterValuesArray = request.getParameterValues( parameterName );
        
        Set<String> parameterValues = new LinkedHashSet<String>( );
        Collections.addAll( parameterValues,
                (null == parameterValuesArray ? new String[]{} : parameterValuesArray) );

        

        return parameterValues;
    	}
    
    private String getParameter( HttpServletRequest request, String parameterName )
            throws Throwable {
        return request.getParameter( parameterName );
    	}
    
	/**
	 * Opens the design file, printing and rethrowing if it does not exist; CreateDocument closes
	 * the stream.
	 */
	private FileInputStream reportFiletoStream(String file) throws FileNotFoundException {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public Long getTotalPages() {
		return this.totalPages;
	}
	
	public void setOutput(ByteArrayOutputStream output) {
		this.output = output;
	}
	
	public ByteArrayOutputStream getOutput() {
		return this.output;
	}

	/**
	 * Derives the same temporary path as CreateDocument; only if that file exists is it deleted
	 * and the stored report removed through the DAO. Returns true only when the DAO reports status
	 * code 0, so false also covers a missing file.
	 */
	public Boolean destroy(String decodedParam,
			String sessionId, String namespace, String idRelatorio) {
		
		File file = new File(decodedParam);
		String tmpDocument = getTempFileName(file.getName(),sessionId,idRelatorio);
		
		file = new File(tmpDocument);
		
		if(file.exists()) {	
			file.delete();
			StatusCode remove = relatorioDao.removeReport(sessionId, namespace, idRelatorio);
			if(null != remove && remove.getCode()==0) {
				System.out.println("Removido relatório temporário na base de dados!");
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Keeps the part of the design's file name before the first dot. Example: "sales.rptdesign",
	 * session "s1" and report "7" give "/sales-s1-7.doc", appended to the jboss.server.temp.dir
	 * property plus "/vfs/temp".
	 */
	private String getTempFileName(String relatorio, String cswSessionId, String reportId) {
		String tmpFileName = "/"+relatorio.split("\\.")[0]+"-"+cswSessionId+"-"+reportId+".doc";
		return System.getProperty("jboss.server.temp.dir") + "/vfs/temp" + tmpFileName;
	}
}
