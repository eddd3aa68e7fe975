/*
 * Tests the global configuration service by reaching it the way a JAX-RS host would, through the
 * modeler application's class set. deploy runs once before all tests. It points the system
 * property matrix.db at the properties file that MQLCommand answers from, and it builds the only
 * listed service through its no-argument constructor. Each test calls getGCOdetails and checks the
 * status and the entity. The last test uses a subclass whose sign-in throws.
 */
package com.lanvebex.rest.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class CATIAV5PowerBy_ModelerTest {

	private static CATIAV5PowerBy_GlobalConfigurationImpl _service;

	@BeforeAll
	public static void deploy() throws Exception {
		// FileReader resolves this relative path against the JVM's working directory, so the tests
		// must run from a directory beside stubs.
		System.setProperty("matrix.db", "../stubs/matrix-db.properties");
		// the service as the host finds it: through the application's classes
		Set<Class<?>> services = new CATIAV5PowerBy_Modeler().getClasses();
		// Set.of equality ignores order, so this passes only if getServices lists exactly this one
		// class.
		assertEquals(Set.of(CATIAV5PowerBy_GlobalConfigurationImpl.class), services);
		// After the check above the set holds a single class, so next() yields it.
		_service = (CATIAV5PowerBy_GlobalConfigurationImpl) services.iterator().next().getDeclaredConstructor().newInstance();
	}

	@Test
	public void getAttributeAnswersTheStoredValue() throws Exception {
		Response response = _service.getGCOdetails(new MockHttpServletRequest(), "V5Release");
		assertEquals(200, response.getStatus());
		assertEquals("{\"attribute\":\"V5Release\",\"value\":\"V5-6R2024\"}", response.getEntity());
	}

	@Test
	public void getAttributeAnswersEmptyForAnAttributeNotHeld() throws Exception {
		// An attribute that is not held still answers 200, with an empty value rather than an
		// error status.
		Response response = _service.getGCOdetails(new MockHttpServletRequest(), "Unknown");
		assertEquals(200, response.getStatus());
		assertEquals("{\"attribute\":\"Unknown\",\"value\":\"\"}", response.getEntity());
	}

	@Test
	public void getAttributeWithoutANameIsAnError() throws Exception {
		// A null name is expected to give 400 with the plain text "Error" instead of JSON.
		Response response = _service.getGCOdetails(new MockHttpServletRequest(), null);
		assertEquals(400, response.getStatus());
		assertEquals("Error", response.getEntity());
	}

	@Test
	public void getAttributeWhenSignInFailsIsAnAuthenticationError() throws Exception {
		// This anonymous subclass overrides authenticate, inherited from RestService, so that
		// sign-in fails before any lookup.
		CATIAV5PowerBy_GlobalConfigurationImpl refusing = new CATIAV5PowerBy_GlobalConfigurationImpl() {
			@Override
			protected matrix.db.Context authenticate(HttpServletRequest request) {
				throw new IllegalStateException("not signed in");
			}
		};
		// The failed sign-in must map to 401, not 400 or 500.
		assertEquals(401, refusing.getGCOdetails(new MockHttpServletRequest(), "V5Release").getStatus());
	}
}
