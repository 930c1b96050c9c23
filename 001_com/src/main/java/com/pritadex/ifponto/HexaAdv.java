/*
 * Extends Hexa2 so that biometric upload takes the template vendor from the config key "vendor",
 * with "suprema" as default. Only suprema templates are sent; any other vendor returns 1500.
 * getUserBio returns 132 without "cracha" and 1500 otherwise.
 */
package com.pritadex.ifponto;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class HexaAdv extends Hexa2 {
	
	public HexaAdv(JSONObject config) {
		super(config) ;
	}
	
	protected String getBioVendor(HenryContext ctx) {
		String vendor = "suprema" ;
		if (config.containsKey("vendor"))
			vendor = (String)config.get("vendor") ;
		return vendor ;
	}
	
	protected int sendGenericBio(HenryContext ctx, String cracha, byte[][] bios, String vendor) {
		if (vendor.equals("suprema"))
			return sendSuprema(ctx, cracha, bios) ;
		else return 1500 ;
	}
	
	@Override
	public int sendUserBio(Object pContext, JSONObject user) {
		// A missing cracha returns 132 here, unlike Hexa2's 130.
		if (!user.containsKey("cracha"))
			return 132 ;
		if (!user.containsKey("templates"))
			return 130 ;
		
		HenryContext ctx = (HenryContext)pContext ;
		String vendor = getBioVendor(ctx) ;
		String cracha = user.get("cracha").toString() ;
		byte[][] bios = null ;
		int retorno = 302 ;
		
		// A null result from getTemplates keeps the return value at 302.
		bios = getTemplates((JSONArray)user.get("templates"), vendor) ;
		if (bios != null)
			retorno = sendGenericBio(ctx, cracha, bios, vendor) ;
		
		return retorno ;
	}

	@Override
	public int getUserBio(Object pContext, JSONObject user) {
		if (!user.containsKey("cracha"))
			return 132 ;
		
		return 1500 ;
	}
	
}
