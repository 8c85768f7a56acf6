/*
 * Runs a Cache class method through the procedure named className_method on the CacheDS data
 * source, with one placeholder per argument, bound in order. call maps each result row onto a new
 * T by matching column labels to one-argument setters, ignoring case. invoque reads the method's
 * integer return value into a StatusCode. Any failure, reflection errors included, is rethrown as
 * EJBException, and both methods close the connection and statement on exit.
 */
package com.dalbelor.utils;

import com.intersys.objects.StatusCode;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.sql.DataSource;

/***
 * Executa metodos de classe do Cache pela procedure SQL <classe>_<metodo>.
 */
@Stateless
public class CacheExecute<T> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@Resource(lookup = "java:jboss/datasources/CacheDS")
	private DataSource dataSource;
	
	/***
	 * Executa o metodo e devolve uma lista de T, uma linha do resultado por objeto.
	 */
	public Object call(Class<T> type, String className, String method, Object... args) {
		List<T> lista = new ArrayList<T>();
		try (Connection con = dataSource.getConnection();
				CallableStatement cs = con.prepareCall("{call " + className + "_" + method + parametros(args) + "}")) {
			for (int i = 0; i < args.length; i++) {
				cs.setObject(i + 1, args[i]);
			}
			
			ResultSet rs = cs.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			// Indexed by 1-based column number, so slot 0 stays unused; a null slot means no
			// setter matched, and that column is skipped.
			Method[] setters = new Method[meta.getColumnCount() + 1];
			for (int col = 1; col < setters.length; col++) {
				for (Method setter : type.getMethods()) {
					// If several setters match one label, the last one from getMethods wins; e.g.
					// label PAGINA matches setPagina.
					if (setter.getParameterCount() == 1 && setter.getName().equalsIgnoreCase("set" + meta.getColumnLabel(col))) {
						setters[col] = setter;
					}
				}
			}
			while (rs.next()) {
				// T needs an accessible no-argument constructor, or every row fails with
				// EJBException.
				T obj = type.getDeclaredConstructor().newInstance();
				for (int col = 1; col < setters.length; col++) {
					if (setters[col] != null) {
						// The driver converts the column to the setter's parameter type, e.g.
						// Integer for setPagina(Integer).
						setters[col].invoke(obj, rs.getObject(col, setters[col].getParameterTypes()[0]));
					}
				}
				lista.add(obj);
			}
		} catch (Exception e) {
			throw new EJBException(e);
		}
		return lista;
	}
	
	/***
	 * Executa o metodo e devolve o StatusCode com o inteiro que ele retorna.
	 */
	public Object invoque(String className, String method, Object... args) {
		try (Connection con = dataSource.getConnection();
				CallableStatement cs = con.prepareCall("{? = call " + className + "_" + method + parametros(args) + "}")) {
			cs.registerOutParameter(1, Types.INTEGER);
			for (int i = 0; i < args.length; i++) {
				// Arguments start at index 2 because index 1 is the registered return value.
				cs.setObject(i + 2, args[i]);
			}
			cs.execute();
			return new StatusCode(cs.getInt(1));
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}
	
	/**
	 * E.g. three args give (?,?,?) and no args give ().
	 */
	private String parametros(Object... args) {
		String param = "(";
		for (int i = 0; i < args.length; i++) {
			param += (i == 0 ? "?" : ",?");
		}
		return param + ")";
	}
}
