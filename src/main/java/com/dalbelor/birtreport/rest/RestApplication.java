/*
 * Registers the JAX-RS application so its resources are served under the rest path.
 */
package com.dalbelor.birtreport.rest;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("rest")
public class RestApplication extends Application {

}
