/*
 * Holds one store product or purchase as plain string fields plus the parsed source map.
 * createWithPurchaseInfo reads the productId, price, type, title and description keys.
 * fromSamsungJSON reads m-prefixed keys and then copies them into the map under those same
 * standard names, so readers of dictionary see one layout for both formats. toJSON and fromJSON
 * round-trip the string fields and transactionId, but not dictionary or resultCode.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

public class MRGSPurchaseItem
{
	public String sku = null;
	public String price = null;
	public String title = null;
	public String type = null;
	public String description = null;
	public MRGSMap dictionary = null;
	public String transactionId = null;
	/**
	 * Stays -1 unless set elsewhere; toString always prints it.
	 */
	public int resultCode = -1;

	public static MRGSPurchaseItem createWithPurchaseInfo(String purchaseInfo)
	{
		MRGSPurchaseItem purchase = new MRGSPurchaseItem();

		// Each value is cast to String, so a non-string value under any of these keys throws
		// ClassCastException.
		purchase.dictionary = MRGSJson.mapWithString(purchaseInfo);
		purchase.sku = (String)purchase.dictionary.valueForKey("productId");
		purchase.price = (String)purchase.dictionary.valueForKey("price");
		purchase.type = (String)purchase.dictionary.valueForKey("type");
		purchase.title = (String)purchase.dictionary.valueForKey("title");
		purchase.description = (String)purchase.dictionary.valueForKey("description");

		return purchase;
	}
	
	static MRGSPurchaseItem fromSamsungJSON(String json) throws JSONException {
		MRGSPurchaseItem purchase = new MRGSPurchaseItem();
		
		purchase.dictionary = MRGSJson.mapWithString(json);
		purchase.sku = (String)purchase.dictionary.valueForKey("mItemId");
		purchase.price = (String)purchase.dictionary.valueForKey("mItemPriceString");
		purchase.type = (String)purchase.dictionary.valueForKey("mType");
		purchase.title = (String)purchase.dictionary.valueForKey("mItemName");
		purchase.description = (String)purchase.dictionary.valueForKey("mItemDesc");
		
		// Stores the m-prefixed values again under the standard key names that
		// createWithPurchaseInfo reads.
		purchase.dictionary.addObject("productId", purchase.sku);
		purchase.dictionary.addObject("price", purchase.price);
		purchase.dictionary.addObject("type", purchase.type);
		purchase.dictionary.addObject("title", purchase.title);
		purchase.dictionary.addObject("description", purchase.description);

		return purchase;
	}
	
	public JSONObject toJSON() {
		// On JSONException the error is logged and null is returned, so callers must check for
		// null.
		JSONObject res = null;
		try {
			res = new JSONObject();
			// org.json treats putting a null value as removing the key, so a null field is left
			// out of the output.
			res.put("sku", this.sku);
			res.put("price", this.price);
			res.put("type", this.type);
			res.put("title", this.title);
			res.put("description", this.description);
			res.put("transactionId", this.transactionId);
		}
		catch (JSONException e) {
			MRGSLog.error("Fail to serialize to JSON MRGSPurchaseItem: " + this.toString() );
			res = null;
		}
		return res;
	}
	
	/**
	 * getString throws JSONException when any of the six keys is missing. This happens, for
	 * example, when transactionId was null during toJSON.
	 */
	public static MRGSPurchaseItem fromJSON(JSONObject jsonObject)
		throws JSONException
	{
		MRGSPurchaseItem result = new MRGSPurchaseItem();
		result.sku = jsonObject.getString("sku");
		result.price = jsonObject.getString("price");
		result.type = jsonObject.getString("type");
		result.title = jsonObject.getString("title");
		result.description = jsonObject.getString("description");
		result.transactionId = jsonObject.getString("transactionId");
		return result;
	}
	
	/**
	 * Only non-null fields are printed, each on its own line ending in ";".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MRGSPurchaseItem = {");
		if ( sku != null ) {
			sb.append("  sku = ").append(sku).append(";\n");
		}
		if ( price != null ) {
			sb.append("  price = ").append(price).append(";\n");
		}
		if ( title != null ) {
			sb.append("  title = ").append(title).append(";\n");
		}
		if ( type != null ) {
			sb.append("  type = ").append(type).append(";\n");
		}
		if ( description != null ) {
			sb.append("  description = ").append(description).append(";\n");
		}
		if ( dictionary != null ) {
			sb.append("  dictionary = ").append( dictionary.toString() ).append(";\n");
		}
		if ( transactionId != null ) {
			sb.append("  transactionId = ").append( transactionId ).append(";\n");
		}
		sb.append("  resultCode = ").append( resultCode ).append(";\n");
		
		sb.append("}\n");
		return sb.toString();
	}
}
