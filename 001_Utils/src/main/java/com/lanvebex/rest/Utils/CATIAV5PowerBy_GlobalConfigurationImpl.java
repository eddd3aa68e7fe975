/*
 * Serves GET /GlobalConfiguration/GetAttribute, which reads one named attribute from a fixed
 * global-configuration business object through an MQL query and returns it as JSON. The request is
 * first authenticated into a database context, and a failure there ends the call with 401. The
 * query output becomes the "value" field next to the requested attribute name, and any exception
 * during the query or JSON building yields 400.
 */
package com.lanvebex.rest.Utils;

import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import matrix.db.MQLCommand;
import matrix.util.MatrixException;

@Path("/GlobalConfiguration")
public class CATIAV5PowerBy_GlobalConfigurationImpl extends RestService {


	@Path("/GetAttribute")
	@GET
	@Produces("application/json")
	public Response  getGCOdetails(@Context HttpServletRequest request,@QueryParam("attributename") String attributeName) throws MatrixException {
		System.out.println("To test that the given command is present or not  : ");		
		System.out.println("Start Of inside GetTaskList()");
		matrix.db.Context ctx = null;
		
		try {
		
			System.out.println(" inside Authenticate()");
			// Authentication must succeed before any database work, since the resulting context is
			// passed to every MQL call below.
			ctx = authenticate(request);	
			
		}
		catch (Exception ex) {
			System.out.println("Message " + ex.getMessage());
			return Response.status(401).entity("Error").build();
		}
		
		
		
			
		try {
			
			if(ctx!=null)
			{
				
				 String sAttributeValue = "";
				
				//To read the attribute value
				 MQLCommand getAttributeMQL = new MQLCommand();
				 
				 // The placeholders are filled in order from the array below: $1 to $3 are the
				 // object's type, name and revision, and $4 is the selectable; "dump" prints the
				 // bare value.
				 String GetAttributeCmd = "print bus $1 $2 $3 select $4 dump;";
				 String GetAttributeCmdresult= "";
					
				 // For example, attributename=Color gives the selectable attribute[Color].value.
				 String selectables = "attribute["+attributeName+"].value";
					
				 boolean getAttributeMQLResult = getAttributeMQL.executeCommand(ctx, GetAttributeCmd, new String[]{"CATIAV5UPS-UPSGlobalConfig", "CATIAV5UPS", "TEAM", selectables});
		         // If the command fails, the value stays an empty string and the response is still
		         // 200.
		         if(getAttributeMQLResult)
		            { 
		        	 	
		        	 //The dump output is the attribute value
		        	 GetAttributeCmdresult = getAttributeMQL.getResult().trim();
				 }
		      
				getAttributeMQL.close(ctx);
				
				//To make the success status			
				JsonBuilderFactory factory = Json.createBuilderFactory(null);	
				JsonObjectBuilder dataobj = factory.createObjectBuilder();		
				dataobj.add("attribute", attributeName);
				dataobj.add("value", GetAttributeCmdresult);
							
				//To return the results of the attribute
				JsonObject attributedetails = dataobj.build();
				return Response.status(200).entity(attributedetails.toString()).build();
				
			}	
			else {
				return null;
			}
			
		}
		catch (Exception ex) {
			Response errorResponse = Response.status(400).entity("Error").build();
			System.out.println("Message " + ex.getMessage());
			return errorResponse;
		}
	}
	
	
	
}
