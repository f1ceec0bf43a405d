/*
 * Builds promo-code requests as nested maps with a GET part naming the action, a POST part with
 * parameters and a SENDING_PARAMS part with SEND_NOW, then queues them on MRGSTransferManager.
 * Replies come back through requestSuccess or requestFail, which route on the reply's "action" key
 * to the one process-wide delegate. The delegate must be set through instance().setDelegate before
 * a reply arrives, or results and errors are dropped without notice.
 */
package ru.pelraro.mrgservice;

public class MRGSPromoCodes {
	/**
	 * Created lazily in instance() without synchronization.
	 */
	private static MRGSPromoCodes _instance = null;
	private MRGSPromoCodesDelegate _delegate = null;
	
	public interface MRGSPromoCodesDelegate {
		public void promoCodeFailed(String error);
		public void createPromoCodeSuccessful(MRGSMap code);
		public void getAllPromoCodesSuccessful(MRGSList codesList);
	}
	
	public void setDelegate(MRGSPromoCodesDelegate l) {
		_delegate = l;
	}
	
	public static MRGSPromoCodes instance() {
		if ( _instance == null ) {
			_instance = new MRGSPromoCodes();
		}
		return _instance;
	}
	
	public void createCode(int promoLevel) {
		// Clamps the level into 1..200; for example 250 becomes 200, and 0 or -5 becomes 1.
		if ( promoLevel > 200 ) {
			promoLevel = 200;
		}
		if ( promoLevel < 1 ) {
			promoLevel = 1;
		}
		MRGSMap m = new MRGSMap();
		MRGSMap getPart = new MRGSMap();
		getPart.put("action", "createPromoCode");
		MRGSMap postPart = new MRGSMap();
		postPart.put("promoLevel", promoLevel);
		
		MRGSMap sendingParams = new MRGSMap();
		sendingParams.put("SEND_NOW", true);
		
		m.put("GET", getPart);
		m.put("POST", postPart);
		m.put("SENDING_PARAMS", sendingParams);
		
		MRGSTransferManager.addToSendingBuffer(m);
	}
	
	public void getAllCodes() {
		MRGSMap m = new MRGSMap();
		
		MRGSMap getPart = new MRGSMap();
		getPart.put("action", "getAllPromoCodes");
		
		// An empty POST part is still sent, so the request has the same three-part shape as in
		// createCode.
		MRGSMap postPart = new MRGSMap();
		
		MRGSMap sendingParams = new MRGSMap();
		sendingParams.put("SEND_NOW", true);
		
		m.put("GET", getPart);
		m.put("POST", postPart);
		m.put("SENDING_PARAMS", sendingParams);
		
		MRGSTransferManager.addToSendingBuffer(m);
	}
	
	/**
	 * A createPromoCode reply counts as success only if its "response" map has a non-empty
	 * promo_code. A getAllPromoCodes reply needs a non-null list. Every other case, including an
	 * unknown action, falls through to requestFail.
	 */
	void requestSuccess(MRGSMap responce) {
		if ( responce == null ) {
			requestFail("Сервер вернул ошибочные данные");
			return;
		}
		String action = responce.valueForKey("action").toString();
		if ( action.equals("createPromoCode") ) {
			MRGSMap promoCode = (MRGSMap) responce.valueForKey("response");
			if ( promoCode != null && promoCode.valueForKey("promo_code") != null &&
					promoCode.valueForKey("promo_code").toString().length() > 0 ) {
				if ( _delegate != null ) {
					_delegate.createPromoCodeSuccessful(promoCode);
				}
				return;
			}
		} else 
		if ( action.equals("getAllPromoCodes") ) {
			MRGSList codes = (MRGSList) responce.valueForKey("response");
			// With no delegate set, this branch falls through to requestFail, which then also does
			// nothing.
			if ( codes != null && _delegate != null ) {
				_delegate.getAllPromoCodesSuccessful(codes);
				return;
			}
		}
		requestFail("Сервер вернул ошибочные данные");
	}
	
	/**
	 * Does nothing when no delegate is set.
	 */
	void requestFail(String error) {
		if ( _delegate != null ) {
			_delegate.promoCodeFailed(error);
		}
	}
}
