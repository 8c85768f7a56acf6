/*
 * Stateless bean that forwards report calls to the server-side class Utils.CSW1JavaProxy through
 * two injected CacheExecute helpers: one fetches the row list for a report, the other runs its
 * removal and returns the resulting status code.
 */
package com.dalbelor.birtreport.dao;

import com.dalbelor.birtreport.data.ReportDataSource;
import com.dalbelor.utils.CacheExecute;
import com.intersys.objects.StatusCode;

import java.io.Serializable;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class Csw1relatorioDao implements Serializable {

	
	private static final long serialVersionUID = 8498743292075192158L;
	
	@EJB
	private CacheExecute<ReportDataSource> execute;
	
	@EJB
	private CacheExecute<StatusCode> executeStatus;
	
	public List<?> getReport(String sessionId,String reportId, String namespace){
		
		// The proxy result is returned as an untyped list; ReportDataSet casts it to a list of
		// ReportDataSource rows.
		return (List<?>) execute.call(ReportDataSource.class,"Utils.CSW1JavaProxy", 
				"getReport", sessionId,reportId, namespace);
	}
	
	public StatusCode removeReport(String sessionId,String namespace,  String reportId) {
		
		// The proxy receives session, report id, then namespace, the same order getReport uses,
		// although this method's own parameters put namespace second.
		return (StatusCode) executeStatus.invoque("Utils.CSW1JavaProxy","removerRelatorio",sessionId,reportId,namespace);

	}
}
