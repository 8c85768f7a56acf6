/*
 * Lazily starts the BIRT platform and creates one report engine, then hands that same engine to
 * every caller; shutDown destroys it and stops the platform when the bean is discarded.
 */
package com.dalbelor.birtreport.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Level;

import javax.annotation.PreDestroy;
import javax.ejb.Startup;
import javax.enterprise.context.ApplicationScoped;
import javax.servlet.ServletContext;

import org.eclipse.birt.core.framework.IPlatformContext;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformServletContext;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

@ApplicationScoped
@Startup
public class ReportEngineService implements Serializable {

	private static final long serialVersionUID = -8332989582186542401L;
	
	/**
	 * Static, so the engine is shared by every instance of this class.
	 */
	private static IReportEngine reportEngine = null;
		
	public ReportEngineService() {
		
	}
		
	/**
	 * Synchronized so concurrent first calls create a single engine; the ServletContext is used
	 * only on the call that creates it.
	 */
	public synchronized IReportEngine getBirtEngine(ServletContext sc) {
		if (reportEngine == null) {
			EngineConfig config = new EngineConfig();
			IPlatformContext context = new PlatformServletContext(sc);
			config.setPlatformContext(context);
			HashMap<Object,Object> appContext = config.getAppContext();
			// BIRT uses this application's class loader as parent when loading classes referenced
			// by reports.
			appContext.put("PARENT_CLASSLOADER",ReportEngineUtils.class.getClassLoader());	
			config.setAppContext(appContext);
			config.setEngineHome("");
			// Engine logs go to the directory in the jboss.server.log.dir system property at
			// WARNING, though the level is raised to FINEST right after creation.
			config.setLogConfig(System.getProperty("jboss.server.log.dir"), Level.WARNING);
			
			try {
				Platform.startup(config);
				IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
				reportEngine = factory.createReportEngine(config);
				reportEngine.changeLogLevel(Level.FINEST);
			} catch (Exception e) {
				e.printStackTrace();
				// Startup failures surface as IllegalStateException; reportEngine stays null, so
				// the next call tries again.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
        return reportEngine;
    }
	
	@PreDestroy
	public void shutDown() {
		reportEngine.destroy();
		Platform.shutdown();
	}
}
