/*
 * Wraps an Adman ad-showcase client as an MRGSExtSDK. setParam stores the "slotId", and init then
 * builds or reuses an Adman bound to the given context, attaches the app, device and user ids and
 * the "showcaseGames" format, registers a listener and starts a load. The listener passes load
 * results and view completion to the Delegate set through setDelegateAndName. reload, startShow,
 * onStop, setTitle and reinit act only while the SDK is enabled and an instance exists. A failure
 * in init or startShow destroys and drops the instance, so those calls do nothing until init runs
 * again.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.my.android.adman.Adman;
import com.my.android.adman.AdmanListener;
import com.my.android.adman.AdmanParams;
import com.my.android.adman.providers.CustomParamsDataProvider;
import com.my.android.adman.resources.ShowcaseResources;

public class MRGSAdman extends MRGSExtSDK {
	
	private Adman _adman = null;
	/**
	 * Slot id parsed from the "slotId" param; while it is null, init returns without creating an
	 * Adman.
	 */
	private Integer _keyId = null;
	
	private Delegate _delegate = null;
	/**
	 * Context the current instance was built for; init compares against it, and reinit reuses it.
	 */
	private Context _context = null;
	
	public interface Delegate {
		void onLoadComplete(boolean hasShowcase);
		void onViewComplete();
	}
	
	@Override
	void init(Context context) {
		super.init(context);

		if (isEnable()) {
			if(_keyId == null){
				return;
			}
			
			// A different context means the old instance must be destroyed first, with failures
			// only logged, so at most one Adman stays alive; for the same context the existing
			// instance is reused and initialised again.
			if (_context != context && _adman != null) {
				try {
					Log.d("ADMAN++", "Destroy ");
					_adman.destroy();
				} catch (Throwable e) {
					Log.e("Adman", "Destroy Exception " + e.getMessage(), e);
				}
				
				_adman = null;
			}
			
			if(_adman == null){
				_adman = new Adman(context);
			}
			_context = context;
			
			// Ties the ad request to this app, device and current user through the SDK's custom
			// params.
			CustomParamsDataProvider customParams = new CustomParamsDataProvider();  
            customParams.setMrgsAppId(MRGSApplication.instance().getAppId());    
            customParams.setMrgsId(MRGSDevice.instance().getOpenUDID());           
            customParams.setMrgsUserId(MRGSUsers.instance().getCurrentUserId()); 
			
			AdmanParams adParams = new AdmanParams(_keyId);
			adParams.addFormat("showcaseGames");
			adParams.setCustomParams(customParams);
			
			try {
				_adman.init(adParams);
				_adman.setListener(new AdmanListener() {

					@Override
					public void onLoadComplete(int loadedBannersCount, String[] formatsWithNotification) {
						MRGSLog.v("AdmanListener.OnLoadCompele " + loadedBannersCount +" formatsWithNotification = "+formatsWithNotification);
						try {
							boolean hasShowcase = false;
							
							// hasShowcase becomes true if any reported format equals
							// "showcaseGames"; for example ["x", "showcaseGames"] gives true, and
							// a null array gives false.
							if(formatsWithNotification != null){
								for (String f : formatsWithNotification) {
									hasShowcase |= f.equals("showcaseGames");
								}
							}
							
							// The delegate is told only when at least one banner loaded; a load
							// with zero banners produces no callback at all.
							if(_delegate != null && loadedBannersCount > 0) {
								_delegate.onLoadComplete(hasShowcase);
							}
						}catch(Throwable e){
							Log.e("Adman", "Listener onLoadComplete Exception " + e.getMessage(), e);
						}
						

					}

					@Override
					public void onLoadError() {
						Log.e("Adman", "OnLoadError"); 
					}
					
					@Override
					public void onError() {
						Log.e("Adman", "OnError"); 
					}

					@Override
					public void onComplete() {
						try {
							if(_delegate != null)
								_delegate.onViewComplete();
						}catch(Throwable e){
							Log.e("Adman", "Listener onComplete Exception " + e.getMessage(), e);
						}
						Log.i("Adman", "OnComplete"); 
					}
					
				});
				
				_adman.load();
			} catch(Throwable e){
				// Any throwable from init, setListener or load discards the instance, so later
				// calls see null and skip work instead of using a half-initialised client.
				Log.e("Adman", "Init Exception " + e.getMessage(), e);
				try {
					_adman.destroy();
				} catch (Throwable t) {
					Log.e("Adman", "Destroy Exception " + t.getMessage(), t);
				}
				_adman = null;
			}
		}
	}

	@Override
	protected void setParam(String key, String value) {
		// Other keys are ignored; a non-numeric "slotId" makes Integer.valueOf throw
		// NumberFormatException to the caller.
		if(key.equals("slotId")){
			_keyId = Integer.valueOf(value);
		}
	}

	@Override
	String getSdkName() {
		return "Adman";
	}

	void onStop() {
		if (isEnable() && _adman != null){
			try {
				_adman.stop();
			}catch(Throwable e){
				Log.e("Adman", "Stop Exception " + e.getMessage(), e);
			}
		}
	}

	void setDelegateAndName(Delegate viewListener, String localName) {
		// The delegate is replaced even when the SDK is disabled or has no instance; the title is
		// applied only if localName is non-null.
		_delegate = viewListener;
		 if (isEnable() && _adman!= null && localName != null){
			 try {
				 ShowcaseResources.setTitle(localName);
			 }catch(Throwable e){
					Log.e("Adman", "SetTitle Exception " + e.getMessage(), e);
				}
		 }
	}

	void setTitle(String title) {
		 if (isEnable() && _adman!=null){
			 try {
				 ShowcaseResources.setTitle(title);
			 }catch(Throwable e){
					Log.e("Adman", "SetTitle Exception " + e.getMessage(), e);
				}
		 }
	}

	void reload() {
		if (isEnable() && _adman!=null) {
			try {
				_adman.load();
			} catch (Throwable e) {
				Log.e("Adman", "Load Exception " + e.getMessage(), e);
			}
		}
	}

	void startShow() {
		if (isEnable() && _adman != null) {
			try {
				// Starts the showcase format requested in init; on failure the instance is dropped
				// like in init, so reload and startShow become no-ops.
				_adman.start("showcaseGames");
			} catch (Throwable e) {
				Log.e("Adman", "Show Exception " + e.getMessage(), e);
				try {
					_adman.destroy();
				} catch (Throwable t) {
					Log.e("Adman", "Destroy Exception " + t.getMessage(), t);
				}
				_adman = null;
			}
		}
	}

	void reinit() {
		if (isEnable() && _adman!=null && _context != null) {
			// The rebuild is posted to the main looper of the stored context, so it runs on the
			// main thread whatever thread called reinit.
			Handler handler = new Handler(_context.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						 // Nulling _adman before init forces init to create a fresh Adman; because
						 // _context is unchanged, init skips its own destroy branch.
						 if (!_adman.isDestroyed()) {
							 _adman.destroy();
						 }
						 _adman = null;
						 init(_context);
					} catch (Throwable e) {
						Log.e("Adman", "Reinit Exception" + e.getMessage(), e);
						_adman = null;
					}
				}
			});
		}
		
	}
}
