/*
 * Queues requests for server data, promo banners and bonus ids through MRGSTransferManager. Each
 * request is a map whose GET part names the action and whose POST part holds the body. Data and
 * bonus requests go out only for a current user whose slot passes a check. MRGSServerDataDelegate
 * declares callbacks for the loaded server data and promo banners.
 */
package ru.pelraro.mrgservice;

public class MRGSServerData {

	private static MRGSServerData _instance = null;
	
	public synchronized static MRGSServerData instance()
	{
	  if (_instance == null) _instance = new MRGSServerData();
	  return _instance;
	}
	
	public void loadData() {
		loadDataWithActionId("ServerData");
	}

	public void loadPromoBanner() {
		MRGSMap params = new MRGSMap();
		params.addObject("GET", new MRGSMap("action", "PromoBanners"));
		MRGSMap post = new MRGSMap();
		params.addObject("POST", post);
		MRGSMap setting = new MRGSMap();
		// Banners are requested without checking the user and are marked with SEND_NOW under
		// SENDING_PARAMS.
		setting.put("SEND_NOW", true);
		params.put("SENDING_PARAMS", setting);
		MRGSTransferManager.addToSendingBuffer(params);
	}

	void loadDataWithActionId(String action) {
		MRGSMap user = MRGSUsers.instance().getCurrentUser();
		// The slot is parsed from its string form, so a value that is not an integer throws
		// NumberFormatException. Slot 0 is accepted here.
		if (user != null && user.objectForKey("slot") != null
				&& Integer.parseInt(user.objectForKey("slot").toString()) >= 0) {
			MRGSMap params = new MRGSMap();
			params.addObject("GET", new MRGSMap("action",
					action));
			MRGSMap post = new MRGSMap();
			params.addObject("POST", post);
			MRGSTransferManager.addToSendingBuffer(params);
		}
	}

	/**
	 * Отправляет идентификатор бонуса на сервер
	 * @param bonusId идентификатор бонуса
	 */
	public void bonusInformer(String bonusId) {
		// The bonus id is sent as BonusId in the POST part.
		MRGSMap user = MRGSUsers.instance().getCurrentUser();
		if (user != null) {
			// Here the slot must be above 0. With slot 0, loadData still sends its request, but no
			// bonus id is sent.
			if (user.valueForKey("slot") != null && (Integer.parseInt(user.valueForKey("slot").toString()) > 0)) {
				MRGSMap params2Send = new MRGSMap();
				params2Send.put("GET", new MRGSMap("action", "BonusInformer"));
				params2Send.put("POST", new MRGSMap("BonusId", bonusId));
				MRGSTransferManager.addToSendingBuffer(params2Send);
			}
		}
	}

	public interface MRGSServerDataDelegate {
		void loadServerDataDidFinished(MRGSMap serverData);

		void loadPromoBannersDidFinished(MRGSMap promoBanners);
	}

}
