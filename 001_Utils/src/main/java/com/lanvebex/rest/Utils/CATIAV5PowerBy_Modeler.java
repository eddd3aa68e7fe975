/*
 * Declares the JAX-RS application at /resources/CATIAV5PowerBy, whose getServices returns the
 * global configuration attribute resource.
 */
package com.lanvebex.rest.Utils;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/CATIAV5PowerBy")
public class CATIAV5PowerBy_Modeler extends ModelerBase {
	public Class<?>[] getServices() {
		return new Class[] {
			CATIAV5PowerBy_GlobalConfigurationImpl.class
		};
	}
}
