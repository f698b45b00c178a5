/*
 * Runs the client side of virtual currency and virtual goods. It loads the store catalogue from a
 * local database into static lists and lookup maps, sends queued purchase and use actions to the
 * server, and drives Google Play billing for buying currency packs. Startup builds the instance
 * and billing helper, then issues a GET_STORE request; its callback or the sync path calls
 * LoadIAPLocaly, which reads goods, currencies and categories, counts three completions in
 * doWhenFinished to fire the init callback, and then posts stored actions. Each currency, good and
 * stored-action row is checked against a stored hash and deleted if the check fails. A currency
 * purchase stores a developer payload with a hash before the billing flow starts, and only a
 * matching re-hash on return lets the purchase reach the server and credit the user.
 */
package renbedor.kit.IAP;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import renbedor.LiCore.IFinishedTherad;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.IapAction.IapActionData;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiIabResult;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSecurity;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.UserData;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-app billing may be purchased using 2 currencies: Primary currency - Example: Coins , Secondary Currency - such as gems.
 * The Manager IAPmanager is used to execute actions of in-app billing.
 */

class LiIAPmanager extends LiCoreManager implements LiInitializerCallbacks.LiCallBackLogout,IFinishedTherad
{
	/**
	 * The single shared manager; the constructor assigns it, and most static methods dereference
	 * it without a null check, so one of the creation methods must run first.
	 */
	protected static LiIAPmanager instance = null;
	/**
	 * Local database access for catalogue rows, stored actions and purchase payloads; created once
	 * per instance in the constructor.
	 */
	protected LiIapDBmanager dbinstance;
	/**
	 * Created in the constructor with new Handler(), so it is bound to the Looper of the thread
	 * that builds the instance; exposed through getHandler().
	 */
	private static Handler mHandler;
	/**
	 * Counts loader completions reported to doWhenFinished; the init callback fires when it
	 * reaches 3.
	 */
	private int counterFinishedTThreadTasks = 0;
	private static String TAG = LiIAPmanager.class.getName();
	/**
	 * Currency deals keyed by ID. The lookup maps are not mutated in place after loading: the
	 * loaders build fresh maps and swap the references in, and volatile makes each new reference
	 * visible to other threads.
	 */
	protected static volatile Map<String, VirtualCurrency> virtualCurrencyDealsKeyMap = new HashMap<String, VirtualCurrency>();
	/**
	 * Virtual-good deals keyed by ID, filled by loadVirtualGoodsList only when setProductMap is
	 * true.
	 */
	protected static volatile Map<String, VirtualGood> virtualGoodDealsKeyMap = new HashMap<String, VirtualGood>();

	/**
	 * Non-deal currencies from the last local load; null until the constructor or a loader sets
	 * it.
	 */
	public static List<VirtualCurrency> virtualCurrencyList = null;
	/**
	 * Non-deal goods in database order; virtualGoodKeyMap stores each one's position in this list.
	 */
	public static List<VirtualGood> virtualGoodList = null;
	public static List<VirtualGoodCategory> virtualGoodCategoryList = new ArrayList<VirtualGoodCategory>();

	/**
	 * Maps a good's ID to its index in virtualGoodList, e.g. rows A, deal B, C give A→0 and C→1.
	 */
	protected static volatile Map<String, Integer> virtualGoodKeyMap = new HashMap<String, Integer>();
	/**
	 * Every verified currency, deals included, keyed by ID.
	 */
	protected static volatile Map<String, VirtualCurrency> virtualCurrencyKeyToObjectMap = new HashMap<String, VirtualCurrency>();
	/**
	 * Every verified currency keyed by its Google Play product identifier;
	 * handleSuccessfullPurchase resolves a purchased SKU through it.
	 */
	protected static volatile Map<String, VirtualCurrency> virtualCurrencyIdentifierKeyToObject = new HashMap<String, VirtualCurrency>();
	protected LiCallbackIAPBalanceChanged mLiCallbackIAPBalanceChanged;
	/**
	 * Purchase callbacks keyed by the developer payload created for each purchase in
	 * BuyVirtualCurrency.
	 */
	private static Map<String, LiCallbackIAPPurchase> mLiCallbackIAPRequestMap = new HashMap<String, LiCallbackIAPPurchase>();
	/**
	 * The most recently registered purchase callback; the billing listeners report through this
	 * one, not through the map.
	 */
	private static LiCallbackIAPPurchase mLiCallbackIAPPurchase;
	/**
	 * Billing helper; null after dispose(), which makes BuyVirtualCurrency refuse new purchases.
	 */
	protected LiIabHelper mHelper;
	
	  
	/**
	 * Creates the shared instance if absent; throws when the Play public key is still a
	 * placeholder.
	 */
	public static void CreateInstance() throws LiErrorHandler
	{
		GetInstance();
		
	}
	
	public static LiIAPmanager GetInstance() throws LiErrorHandler
	{
		// The constructor stores itself in instance, so the object returned by new is not kept
		// here.
		if(instance == null)
			new LiIAPmanager(mLiCallbackIAPInitialize);
		return instance;
	}
	
	/**
	 * Has effect only once an instance exists; a listener passed earlier is dropped.
	 */
	public static void setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged)
	{
		if(instance != null)
			instance.mLiCallbackIAPBalanceChanged = liCallbackIAPBalanceChanged;
	}
	
	/**
	 * Clearing instance first lets the constructor's guard pass, so a fresh manager with a new
	 * database handle and billing helper replaces the old one.
	 */
	public static void RefreshInstance() throws LiErrorHandler
	{
		instance = null;
		new LiIAPmanager(mLiCallbackIAPInitialize);
	}
	
	/**
	 * Does all setup only when no instance exists; otherwise it builds an object that nothing
	 * keeps. It throws before anything is assigned if the key is a placeholder, leaving instance
	 * null.
	 */
	private LiIAPmanager(LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler
	{
		if(instance == null)
		{	
			// A key still wrapped in angle brackets, as in the placeholder form, counts as unset.
			if (LiConfig.getGooglePlayPublicKey().startsWith("<")
					&& LiConfig.getGooglePlayPublicKey().endsWith(">")) 
			{
				LiLogger.LogError(TAG, "Please Enter your google public key in  LiConfig class");
				throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Please Enter your google public key in  LiConfig class");
			}
			
			// Assigned before the helper is built, so code reached from here on already sees the
			// instance.
			instance = this;
			mHandler = new Handler();
			dbinstance = new LiIapDBmanager();
			
			// Registers for logout so onLogout can clear stored inventory.
			LiCoreManager.addLiCallBackLogout(this);
			
              Log.d(TAG, "Creating IAB helper.");
              instance.mHelper = new LiIabHelper(cont, LiConfig.getGooglePlayPublicKey());
              instance.mHelper.enableDebugLogging(LiConfig.isEnableRenbedorDebug());
              // Fresh empty lists replace any previous catalogue until LoadIAPLocaly fills them.
              virtualCurrencyList = new ArrayList<VirtualCurrency>();
              virtualGoodList = new ArrayList<VirtualGood>();
              // Setup completes asynchronously. A failure is only logged and the helper stays
              // assigned, so later billing calls still reach it.
              mHelper.startSetup(new LiIabHelper.OnIabSetupFinishedListener() {
                  public void onIabSetupFinished(LiIabResult result) {
							Log.d(TAG, "Setup finished.");

							if (!result.isSuccess()) {
								// Oh noes, there was a problem.
								LiLogger.LogError(
										"LiIAPmanager",
										"Failed starting IAB servies");
								return;
							}

							
						}
                      });
           
       
                   
		}
		
	}

	/**
	 * Ensures an instance and resets the completion counter so the init callback can fire again.
	 * It then loads the store synchronously and has IAP handle purchases still owned in Google
	 * Play. Store errors are swallowed, and if the request throws, the local catalogue is not
	 * loaded on this path.
	 */
	public static LiIAPmanager GetIapManagerAndInitStore() throws LiErrorHandler 
	{
		  new LiIAPmanager(mLiCallbackIAPInitialize);
		  instance.counterFinishedTThreadTasks = 0;
		  try 
			{
				initStore(false);
			} catch (LiErrorHandler e) {
				
			}
		  IAP.handleFailedOnActivityResultRequests();

	       return instance;
	}	

/**
 * Only when no instance exists does it create one and start an asynchronous store load, returning
 * null in that case; an existing instance is returned as is. Errors thrown while starting the
 * request go to the given callback's errorReceiver.
 */
public static LiIAPmanager GetIapManagerAndInitStore(LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler 
	{
		if(instance == null)
		{
			new LiIAPmanager(liCallbackIAPInitialize);
			try 
			{
				InitStore();
			} catch (LiErrorHandler e) {
				LiLogger.LogDebug("GetIapAndInitStore", "failed with error" + e.ErrorMessage);
				if(liCallbackIAPInitialize != null)
					liCallbackIAPInitialize.errorReceiver("Failure Init Store", e);
			}
			return null;
		}	
		else
		{
			return instance;
		}	
		
	
	}
	
	protected static void InitStore() throws LiErrorHandler 
	{
		initStore(true);
	}
	
	/**
	 * Builds a GET_STORE request with the VirtualCurrencyInGoogleStore flag set. In async mode the
	 * result reaches getStoreCallBack, which loads the local catalogue on success or failure. In
	 * sync mode LoadIAPLocaly runs right after startSync returns, and a request that throws skips
	 * it.
	 */
	protected static LiRequestConst.LiObjResponse initStore(boolean Async) throws LiErrorHandler 
	{
		LiObjRequest request = new LiObjRequest();
		request.setClassName("GET_STORE");
		request.setAction(LiRequestConst.RequestAction.GET_STORE);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.addParametersArrayValue("VirtualCurrencyInGoogleStore", true);
		request.setCallback(getStoreCallBack);
		
		if(Async)
		{
			request.startASync();
			return null;
		}
		else
		{
			LiRequestConst.LiObjResponse response = request.startSync();
			LoadIAPLocaly();
			return response;
		}
	}
	
	/**
	Get current user in-app currency balance
		:param LiCurrency: an enum - Currency or coins - can be:
									MainCurrency
									SencondaryCurrency
		:type Currency: LiCurrency enum
		:return: Int - user current balance
		:rtype: Int
	*/
	
	public static int getUserCurrencyBalance(IAP.LiCurrency targetCurrency)
	{
		// Any value other than MainCurrency yields the secondary balance.
		if(targetCurrency.compareTo(IAP.LiCurrency.MainCurrency) == 0)
			return currentUser.UserMainCurrencyBalance;
		else
			return currentUser.UserSecondaryCurrencyBalance;
		
	}


	/**
	 * Collects the verified stored actions and posts them as one DO_IAP_ACTION request. It returns
	 * the server response only for a synchronous send; an async send or an empty queue returns
	 * null.
	 */
	protected static LiRequestConst.LiObjResponse sendActions(Boolean sendSync) throws LiErrorHandler 
	{
		// The same random ID selects the stored actions and tags the outgoing request, tying the
		// two together.
		String requestID = UUID.randomUUID().toString();
		Cursor cursor = instance.dbinstance.getIapActions(requestID);
		LiJSONArray array = instance.loadIapActionList(cursor);
		LiJSONArray jArray = new LiJSONArray();
		String signedData = "";
		for(int i = 0; i < array.length();i++)
		{
			try 
			{
				LiJSONObject jobj = array.getJSONObject(i);
				// Signed data travels in its own request field, so it is removed from the action
				// JSON; if several actions carry it, the last one's value is the one sent.
				if(jobj.has(IapActionData.LiFieldIapAction.IapActionData))
				{
					signedData = (String) jobj.remove(IapActionData.LiFieldIapAction.IapActionData);
				}
				
				jArray.put(jobj);
			} catch (LiJSONException e)
			{
				// A row that fails to parse is logged and left out of the batch; the rest still
				// go.
				LiLogger.LogError(TAG, "Failed parsing IAP action");
			}
		 
		}

		// Nothing is sent when no stored action passed verification.
		if(array != null && array.length() > 0)
		{
			LiObjRequest request = new LiObjRequest();
			request.setClassName("IAP");
			request.setGet(LiRequestConst.QueryKind.FULL);
			request.setRequestID(requestID);
			request.setAction(LiRequestConst.RequestAction.DO_IAP_ACTION);
			request.setClassName("IapAction");
			request.setSignedData(signedData);
			request.setStringParametersArray(jArray.toString());
			
			if(sendSync)
			{
				return request.startSync();
			}
			else
			{
				request.startASync();
			}
			
		}
		
		return null;
	}
	
	/**
	 * Asynchronous: the server's answer goes to getVirtualGoodInventory, which writes counts to
	 * the database; virtualGoodList is not changed here.
	 */
	public static void GetCurrentUserInventory() throws LiErrorHandler
	{
		LiObjRequest request = new LiObjRequest();
		request.setClassName("IAP");
		request.setAction(LiRequestConst.RequestAction.GET_INVENTORY);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.setCallback(getVirtualGoodInventory);
		request.addParametersArrayValue(LiCoreDBBuilder.COL_ID, currentUser.UserID);
		request.startASync();
	}
	
	@Override
	public void onReturnToOnline()
	{
		// Thread.run() executes the body on the calling thread, so the send is started before this
		// method returns; the request itself is asynchronous.
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					sendActions(false);
				} catch (LiErrorHandler e) 
				{
					LiLogger.LogError("IAP - onReturnToOnline", "Failed to send IAP offline action " + e.getMessage());
				}
			}
		}).run();
	}
	
	/**
	 * Runs the item's JSON through LiCryptography.MD5 and then HashSHA1 and compares the result
	 * exactly with the stored hash. Any crypto, encoding or library error counts as a failed
	 * check, so callers delete the row.
	 */
	private boolean verifyItem(LiJSONObject jObj , String currentHash)
	{
		try 
		{
			String md5 = LiCryptography.MD5(jObj.toString());
			String hash = LiCryptography.HashSHA1(md5);
			if(currentHash.compareTo(hash) != 0)
			{
				return false;
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (LiErrorHandler e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads every currency row and keeps only those whose hash verifies. Deals go to a deals map
	 * and the rest to the returned list, while both go to the ID and identifier maps. Failing rows
	 * are deleted from the database together with the stored GET_STORE record. Shared maps are
	 * replaced only when setProductMap is true, and the cursor is closed here.
	 */
	private static List<VirtualCurrency> loadVirtualCurrencyList(Cursor cursor, boolean setProductMap)
	{
		List<VirtualCurrency> list =  new ArrayList<VirtualCurrency>();
		Map<String, VirtualCurrency> dealsKeyMap = new HashMap<String, VirtualCurrency>();
		Map<String, VirtualCurrency> keyToObjectMap = new HashMap<String, VirtualCurrency>();
		Map<String, VirtualCurrency> identifierKeyToObject = new HashMap<String, VirtualCurrency>();
		// On an empty cursor this leaves it past the last row, so the loop never runs and empty
		// results come back.
		cursor.moveToFirst(); 
		int hashIndex;
		while(!cursor.isAfterLast())
		{
			hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);
			VirtualCurrency item = new VirtualCurrency(cursor);
			
			try 
			{
				// Verification uses dictionaryRepresentation(false), so a row's stored hash must
				// match that same form.
				if(instance.verifyItem(item.dictionaryRepresentation(false), hash))
				{
					if(item.VirtualCurrencyIsDeal)
					{
						// With setProductMap false, deals reach neither the list nor the deals
						// map.
						if(setProductMap)
							dealsKeyMap.put(item.VirtualCurrencyID, item);
					}
					else
					{
						list.add(item);
					}
					
					keyToObjectMap.put(item.VirtualCurrencyID, item);
					// Two currencies with the same Google identifier leave only the later row in
					// this map.
					identifierKeyToObject.put(item.VirtualCurrencyGoogleIdentifier, item);
				}
				else
				{
					LiLogger.LogWarning(TAG, "Virtual Currency id:" + item.VirtualCurrencyID + " Item failed verification");
					instance.dbinstance.delete("VirtualCurrency", item.VirtualCurrencyID);
					datasourceWriter.deleteGetsTable("GET_STORE");
				}
			} 
			catch (LiErrorHandler e)
			{
				// A row whose JSON cannot be built is treated like a failed check and removed.
				datasourceWriter.deleteGetsTable("GET_STORE");
				instance.dbinstance.delete("VirtualCurrency", item.VirtualCurrencyID);
			}
			cursor.moveToNext();
		}
		
		cursor.close();
		if(setProductMap)
		{
			// Swapping whole maps means readers see either the old set or the new one, never a
			// half-filled map.
			virtualCurrencyDealsKeyMap = dealsKeyMap;
			virtualCurrencyKeyToObjectMap = keyToObjectMap;
			virtualCurrencyIdentifierKeyToObject = identifierKeyToObject;
		}

		 return list;
	}
	
	/**
	 * Applies the same verification and clean-up as the currency loader, but only non-deal goods
	 * enter the list, each with its index recorded in the key map; deals are kept only in the
	 * deals map. Example: rows A, deal B, C give list [A, C], key map A→0, C→1 and deals {B}.
	 */
	private static List<VirtualGood> loadVirtualGoodsList(Cursor cursor, boolean setProductMap)
	{
		List<VirtualGood> list =  new ArrayList<VirtualGood>();
		Map<String, Integer> keyMap = new HashMap<String, Integer>();
		Map<String, VirtualGood> dealsKeyMap = new HashMap<String, VirtualGood>();
		cursor.moveToFirst();
		int hashIndex;
		int index = 0;
		while(!cursor.isAfterLast())
		{
			hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);
			VirtualGood item = new VirtualGood(cursor);
			
			try 
			{
				if(instance.verifyItem(item.dictionaryRepresentation(false), hash))
				{
					if(item.VirtualGoodIsDeal)
					{
						if(setProductMap)
							dealsKeyMap.put(item.VirtualGoodID, item);
					}
					else
					{
						list.add(index, item);
						if(setProductMap)
							keyMap.put(item.VirtualGoodID, index);
						// index counts only listed goods, so deal rows leave no gaps in positions.
						index++;
					}
					
				}
				else
				{
					LiLogger.LogWarning(TAG, "Virtual Good id:" + item.VirtualGoodID + " Item failed verification");
					instance.dbinstance.delete("VirtualGood", item.VirtualGoodID);
					datasourceWriter.deleteGetsTable("GET_STORE");
				}
			} 
			catch (LiErrorHandler e) 
			{
				instance.dbinstance.delete("VirtualGood", item.VirtualGoodID);
				datasourceWriter.deleteGetsTable("GET_STORE");
			}
			cursor.moveToNext();
		}

		cursor.close();
		if(setProductMap)
		{
			virtualGoodKeyMap = keyMap;
			virtualGoodDealsKeyMap = dealsKeyMap;
		}
		 return list;
	}
	
	/**
	 * Turns stored actions into their server form, keeping only rows whose hash matches
	 * dictionaryRepresentation(); rows that fail or cannot be parsed are deleted. The hash is
	 * checked on one representation, while dictionaryRepresentationToServer is what gets sent.
	 */
	private  LiJSONArray loadIapActionList(Cursor cursor)
	{
		LiJSONArray Jarray = new LiJSONArray();
		cursor.moveToFirst();
		int hashIndex;
		while(!cursor.isAfterLast())
		{
			hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);
			try 
			{
				IapAction item = new IapAction(cursor);
				LiJSONObject dictionary = item.dictionaryRepresentation();
				if(verifyItem(dictionary, hash))
				{
					Jarray.put(item.dictionaryRepresentationToServer());
				}
				else
				{
					LiLogger.LogWarning(TAG, "Stored Action Item failed verification");
					dbinstance.delete("IapAction", item.IapActionID);
				}
			} 
			catch (LiJSONException e) 
			{
				// When parsing fails there may be no item, so the row is deleted by its first
				// column.
				dbinstance.delete("IapAction",cursor.getString(0));
			} 
			catch (LiErrorHandler e) 
			{
				dbinstance.delete("IapAction",cursor.getString(0));
				
			}
			cursor.moveToNext();
		}
		cursor.close();
		cursor = null;
		return Jarray;
	}
	
	
	/**
	 * Categories carry no hash and are loaded without verification; the shared list is replaced
	 * here as well as returned.
	 */
	private static List<VirtualGoodCategory> loadAppProductCategoryList(Cursor cursor)
	{
		List<VirtualGoodCategory> list =  new ArrayList<VirtualGoodCategory>();
		cursor.moveToFirst(); 
		while(!cursor.isAfterLast())
		{
			list.add(new VirtualGoodCategory (cursor));
			cursor.moveToNext();
		}
		virtualGoodCategoryList = list;
		cursor.close();
		cursor = null;
		return list;
	}

	
	/**
	 * Sets the in-memory balance, writes it to the stored User row, then tells the balance
	 * listener the value IAP reports. A zero balance raises BALANCE_ZERO first, before the field
	 * changes.
	 */
	protected static void updateUserBalance(final int balance,final IAP.LiCurrency currency)
	{
		
		if(balance == 0)
			LiEventManager.checkEvent(LiEventManager.EventActions.BALANCE_ZERO,currency);
		
		switch(currency)
		{
			case MainCurrency:
							// Memory is updated before the database write, so readers see the new
							// value even if the write fails; write errors are only printed.
							currentUser.UserMainCurrencyBalance = balance;
							Runnable runnable = new Runnable() 
							{
							       public void run() 
							       {
							    	   LiJSONObject jObj = new LiJSONObject();
							    	   try 
							    	   {
							    		    jObj.put(UserData.LiFieldUser.UserMainCurrencyBalance, balance);
											jObj.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
											datasourceWriter.updateIfExist("User", currentUser.UserID, jObj,null);
										} catch (LiJSONException e)
							    	   {
											e.printStackTrace();
										} catch (LiErrorHandler e) 
										{
											e.printStackTrace();
										}
							    }
							};
							// run() on a new Thread executes on the calling thread, so the write
							// finishes before the listener below is called.
							new Thread(runnable).run();
								break;
			
			case SencondaryCurrency:
							currentUser.UserSecondaryCurrencyBalance = balance;
							Runnable secondry = new Runnable() 
							{
								public void run() 
							   {
									LiJSONObject jObj = new LiJSONObject();
									try 
									{
										jObj.put(UserData.LiFieldUser.UserSecondaryCurrencyBalance, balance);
										jObj.put(LiCoreDBBuilder.COL_ID, currentUser.UserID);
										datasourceWriter.updateIfExist("User", currentUser.UserID, jObj,null);
									} catch (LiJSONException e) 
									{
										e.printStackTrace();
									} catch (LiErrorHandler e) 
									{
										e.printStackTrace();
									}
								}
							 };
							
							new Thread(secondry).run();
								break;
				
		}
		
		// Fires for either currency once the matching field is set.
		if(instance.mLiCallbackIAPBalanceChanged != null)
		{
			instance.mLiCallbackIAPBalanceChanged.postPurchaseFinisedSuccessfully(currency, IAP.getUserCurrencyBalance(currency));
		}
		
	}
	
		
	/**
	 * Builds the instance if needed, then loads goods, currencies and categories from the
	 * database, and finally posts queued actions without waiting for the reply. Both store
	 * callbacks and the sync init path call it.
	 */
	public static void LoadIAPLocaly() throws LiErrorHandler 
	{
		if(instance == null)
		{
			new LiIAPmanager(mLiCallbackIAPInitialize);
		}
			
		Runnable runnable = new Runnable()
		{
		       public void run() 
		       {
					Cursor cursor = instance.dbinstance.getVirtualCurrency();
					virtualCurrencyList = loadVirtualCurrencyList(cursor, true);
					// Each loader reports to doWhenFinished; the third report fires the init
					// callback.
					instance.doWhenFinished();
		       }
		};
		
		Thread t_VirtualCurrency = new Thread(runnable);
		
		Runnable runnableProduct = new Runnable()
		{
		       public void run() 
		       {
		    	   Cursor cursor = instance.dbinstance.getVirtualGood();
		    	   virtualGoodList = loadVirtualGoodsList(cursor, true);
		    	   instance.doWhenFinished();
		       }
		};
		
		Thread t_VirtualGood = new Thread(runnableProduct);
		
		Runnable runnableProductCategory = new Runnable() 
		{
		       public void run() 
		       {
					Cursor cursor = instance.dbinstance.getVirtualGoodCategory();
					virtualGoodCategoryList = loadAppProductCategoryList(cursor);
					instance.doWhenFinished();
		       }
		};
		
		Thread t_VirtualGoodCategory = new Thread(runnableProductCategory);
		
		// These run() calls execute each loader in turn on the calling thread, goods first, so all
		// three lists are filled and the init callback has fired before sendActions starts.
		t_VirtualGood.run();
		t_VirtualCurrency.run();
		t_VirtualGoodCategory.run();
		
		try 
		{
			// Errors from sending stored actions are printed and do not undo the load.
			sendActions(false);
		} catch (LiErrorHandler e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized so concurrent reports count correctly. The test is equality, so reports after
	 * the third do not fire again; GetIapManagerAndInitStore() resets the count to allow another
	 * round.
	 */
	public synchronized void doWhenFinished()
	{
		 counterFinishedTThreadTasks++;
		 if(counterFinishedTThreadTasks == 3)
		 {
			 if(mLiCallbackIAPInitialize != null)
					mLiCallbackIAPInitialize.onFinishedInit();
		 }
	}
	
	
	
	
	/**
	 * Delegates to LiIapDoActions and raises VIRTUAL_GOOD_USED on success. A thrown error goes to
	 * postActionFailed and returns false, while a plain false return reaches neither callback
	 * method. Like the other action methods here it is static synchronized, so these actions run
	 * one at a time.
	 */
	protected static synchronized boolean UseVirtualGoods(VirtualGood product, int quantity,LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest)
	{
		boolean returnValue = false;
		try 
		{
			returnValue = LiIapDoActions.UseVirtualGood(product, quantity);
			if(returnValue)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_USED);
		}
		catch (LiErrorHandler e) 
		{
			if(liCallbackVirtualGoodRequest != null)
				liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.USE_VIRTUAL_GOOD, product, e);
			return returnValue;
		}
		
		if(returnValue && liCallbackVirtualGoodRequest != null)
			liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.USE_VIRTUAL_GOOD,product);
		
		return returnValue;
	}
	
	/**
	 * Follows the UseVirtualGoods pattern, paying from the chosen currency and raising
	 * VIRTUAL_GOOD_BOUGHT.
	 */
	protected static synchronized boolean BuyVirtualGoods(VirtualGood product, int quantity,IAP.LiCurrency fromCurrency,LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest)
	{
		boolean returnValue = false;
		try 
		{
			returnValue =  LiIapDoActions.PurchaseProduct(product, quantity, fromCurrency);
			if(returnValue)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_BOUGHT);
		}
		catch (LiErrorHandler e) 
		{
			if(liCallbackVirtualGoodRequest != null)
				liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_GOOD, product, e);
			return returnValue;
		}
		
		if(returnValue && liCallbackVirtualGoodRequest != null)
			liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.BUY_VIRTUAL_GOOD,product);
		
		return returnValue;
	}
	
	

	/**
	 * Follows the same pattern, granting the good without payment and raising VIRTUAL_GOOD_GIVEN.
	 */
	protected static synchronized boolean GiveVirtualGoods(VirtualGood product, int quantity,LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest)
	{
		boolean returnValue = false;
		try 
		{
			returnValue =  LiIapDoActions.GiveProduct(product, quantity);
			if(returnValue)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_GIVEN);
		}
		catch (LiErrorHandler e) 
		{
			if(liCallbackVirtualGoodRequest != null)
				liCallbackVirtualGoodRequest.postActionFailed(IAP.LiIapAction.GIVE_VIRTUAL_GOOD, product, e);
			return returnValue;
		}
		
		if(returnValue && liCallbackVirtualGoodRequest != null)
			liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(IAP.LiIapAction.GIVE_VIRTUAL_GOOD,product);
		
		return returnValue;
	}
	
	
	/**
	 * Wraps the amount in a throw-away VirtualCurrency with ID "0" and price 0 so LiIapDoActions
	 * can credit it like a store item; credit carries the amount and kind picks which balance
	 * changes.
	 */
	protected static synchronized boolean GiveVirtualCurrency(int coins, IAP.LiCurrency licurrency, LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest)
	{
		boolean returnValue = false;
		VirtualCurrency item = new VirtualCurrency();
		item.VirtualCurrencyID = "0";
		item.VirtualCurrencyPrice = 0;
		item.VirtualCurrencyCredit =  coins;
		item.VirtualCurrencyKind = licurrency;
		
		try 
		{
			returnValue =  LiIapDoActions.GiveVirtualCurrency(item);
			if(returnValue)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_GIVEN);
		}
		catch (LiErrorHandler e) 
		{
			if(liCallbackVirtualCurrencyRequest != null)
				liCallbackVirtualCurrencyRequest.postActionFailed(IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, licurrency,e);
			return returnValue;
		}
		
		if(returnValue && liCallbackVirtualCurrencyRequest != null)
			liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, licurrency);
		
		return returnValue;
	}
	
	
	/**
	 * Builds the same zero-price item to debit the balance; success raises VIRTUAL_CURRENCY_USED
	 * and notifies the callback.
	 */
	protected static synchronized boolean UseVirtualCurrency(int coins, IAP.LiCurrency licurrency, LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest)
	{
		VirtualCurrency item = new VirtualCurrency();
		item.VirtualCurrencyID = "0";
		item.VirtualCurrencyPrice = 0;
		item.VirtualCurrencyCredit =  coins;
		item.VirtualCurrencyKind = licurrency;
		boolean used = false;
		try 
		{
			used = LiIapDoActions.UseVirtualCurrency(item);
			if(used)
				LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_USED);
		} catch (LiErrorHandler e) 
		{
			if(liCallbackVirtualCurrencyRequest != null)
				liCallbackVirtualCurrencyRequest.postActionFailed(IAP.LiIapAction.USE_VIRTUAL_CURRENCY, coins, licurrency,e);
			
			return used;
		}
		
		if(used)
		{
			if(liCallbackVirtualCurrencyRequest != null)
				liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(IAP.LiIapAction.USE_VIRTUAL_CURRENCY, coins, licurrency);
		}
		
		return true;
	}
	
	
	/**
	 * Starts a Google Play purchase of one currency pack, returning false when the key is the
	 * placeholder or the helper is gone. A fresh random payload is stored with its product ID, a
	 * timestamp and a hash of the three joined, which handleSuccessfullPurchase later recomputes
	 * to accept the result.
	 */
	protected static synchronized boolean	BuyVirtualCurrency(Activity activity,  VirtualCurrency virtualCurrency, LiCallbackIAPPurchase liCallbackIAPPurchase)
	{
		if(LiConfig.getGooglePlayPublicKey().equals("<GOOGLE_PLAY_PUBLIC_KEY>"))
		{
			LiLogger.LogWarning(TAG, "Google Public Key wasn't set. Go to RenbedorManager/LiConfig and set it");
			return false;
		}else if(instance.mHelper == null) {

			LiLogger.LogWarning(TAG, "In app billing services didn't initialize");
			return false;
		}
		else
		{
			
			 String mProductId = virtualCurrency.VirtualCurrencyGoogleIdentifier;
			 String mDeveloperPayload = UUID.randomUUID().toString();
			 
			 GregorianCalendar gc = new GregorianCalendar();
			 
			 if(liCallbackIAPPurchase != null)
			 {
				 	// The callback is kept both per payload and as the current one; the listeners
				 	// use the current one, so a newer purchase takes over reporting.
				 	mLiCallbackIAPPurchase = liCallbackIAPPurchase; 
					mLiCallbackIAPRequestMap.put(mDeveloperPayload, liCallbackIAPPurchase);
			 }
			 
			 String timeStamp = String.valueOf(gc.getTimeInMillis());
			 instance.dbinstance.addPayLoad(mProductId, mDeveloperPayload, timeStamp, LiSecurity.generateHash(mProductId + mDeveloperPayload + timeStamp));
			 
			 // 287 is the request code handed to the billing helper; the result comes back through
			 // onActivityResult and then mPurchaseFinishedListener.
			 instance.mHelper.launchPurchaseFlow(activity, virtualCurrency.VirtualCurrencyGoogleIdentifier, 287, mPurchaseFinishedListener, mDeveloperPayload);
				
			return true;
		}
		
	}
	
	LiIabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
	
	
	/**
	 * Looks up any verified currency, deals included, by ID; returns null before the catalogue is
	 * loaded or for unknown IDs.
	 */
	protected static  VirtualCurrency getAppStoreItemByID(String AppStoreItemID)
	{
		 return virtualCurrencyKeyToObjectMap.get(AppStoreItemID);
	}
	
	protected static  VirtualCurrency getAppStoreItemByIdentifier(String AppStoreIdentifier)
	{
		 return virtualCurrencyIdentifierKeyToObject.get(AppStoreIdentifier);
	}


	
	/**
	 * These lifecycle hooks only write a debug log line.
	 */
	public static void finish()
	{
		LiLogger.LogDebug(TAG, "finish");
	}
	
	public static void onPause()
	{
		LiLogger.LogDebug(TAG, "OnPause");
	}
	
	public static void onStop()
	{
		LiLogger.LogDebug(TAG, "OnStop");
	}
	
	public static void onRestart()
	{
		LiLogger.LogDebug(TAG, "OnRestart");
	}
	
	public static void onResume()
	{
		LiLogger.LogDebug(TAG, "OnResume");
	}
	
	public static void onDestroy()
	{
		LiLogger.LogDebug(TAG, "OnDestroy");
	}

	
	/**
	 * Re-reads goods synchronously and rebuilds the goods maps; it needs an existing instance.
	 */
	public static void ReloadVirtualGoodInventory()
	{
		Cursor cursor = instance.dbinstance.getVirtualGood();
		virtualGoodList = loadVirtualGoodsList(cursor, true);
	}
	
	/**
	 * Both outcomes load the local catalogue, so the app still gets what the database holds when
	 * the server call fails.
	 */
	private static LiRequestConst.RequestCallback.GetStoreCallback getStoreCallBack = new LiRequestConst.RequestCallback.GetStoreCallback()
	{
		public void onFailure(LiErrorHandler error)
		{
			try 
			{
				LoadIAPLocaly();
			}
			catch (LiErrorHandler e) 
			{
				LiLogger.LogError(TAG + " getStoreCallBack", e.getMessage());
			}
		}


		public void onCompleteGetStore()
		{
			try 
			{
				LoadIAPLocaly();
			}
			catch (LiErrorHandler e) 
			{
				LiLogger.LogError(TAG + " getStoreCallBack", e.getMessage());
			}
		}

	};

	/**
	 * Clears stored inventory counts on logout and logs how many rows changed.
	 */
	@Override
	public void onLogout(LiRequestConst.RequestAction logout)
	{
		int i = LiIapDBmanager.resetVirtualGoodInventory();
		LiLogger.LogDebug(TAG, "Reseted " + String.valueOf(i) + " Inventory elements");
	}

	/**
	 * Loads the catalogue first if the currency list is empty, then filters it by kind. Deals are
	 * never in this list, and an unknown kind gives an empty list.
	 */
	protected static List<VirtualCurrency> GetAllVirtualCurrency(IAP.LiCurrency currency)
	{

		if(virtualCurrencyList == null || virtualCurrencyList.isEmpty())
		{
			try 
			{
				// Load errors are logged, and filtering then walks whatever list exists.
				LiIAPmanagerInterface.LoadIAPLocaly();
			} catch (LiErrorHandler e) 
			{
				LiLogger.LogError(TAG + " GetAllVirtualCurrency", "Failed Loading IAP localy");
			}
		}
		List<VirtualCurrency> returnList = new ArrayList<VirtualCurrency>();
		
		switch(currency)
		{
			case MainCurrency:	
						for(VirtualCurrency v: virtualCurrencyList)
						{
							if(v.VirtualCurrencyKind.equals(IAP.LiCurrency.MainCurrency))
							{
								returnList.add(v);
							}
						}
						return returnList;
			case SencondaryCurrency:
						for(VirtualCurrency v: virtualCurrencyList)
						{
							if(v.VirtualCurrencyKind.equals(IAP.LiCurrency.SencondaryCurrency))
							{
								returnList.add(v);
							}
						}
						return returnList;
			default:
						return returnList;
		}
		
	}
	
/**
 * Reloads like GetAllVirtualCurrency, then filters by inventory count. ALL returns the shared list
 * itself, so a caller that changes it changes the manager's list; the other kinds return new
 * lists.
 */
protected static List<VirtualGood> GetAllVirtualGoods(IAP.GetVirtualGoodKind kind)
{
	List<VirtualGood> returnList = new ArrayList<VirtualGood>();
	if(virtualGoodList == null || virtualGoodList.isEmpty())
	{
		try 
		{
			LiIAPmanagerInterface.LoadIAPLocaly();
		} catch (LiErrorHandler e) 
		{
			LiLogger.LogError(TAG + " GetAllVirtualGoods", "Failed Loading IAP localy");
		}
	}
	
	switch(kind)
	{
		case ALL:	
					return virtualGoodList;
		case HasInventory:
					for(VirtualGood v: virtualGoodList)
					{
						if(v.VirtualGoodUserInventory > 0)
						{
							returnList.add(v);
						}
					}
					return returnList;
		case NoInventory:
					for(VirtualGood v: virtualGoodList)
					{
						if(v.VirtualGoodUserInventory == 0)
						{
							returnList.add(v);
						}
					}
					return returnList;
		default:
					return returnList;
	}

}

/**
 * Unlike the other getters, a failed reload propagates to the caller. Goods match on their main
 * category's ID, and a null category throws INPUT_VALUES_ERROR.
 */
protected static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory virtualGoodCategory, IAP.GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler
{
	if(virtualGoodList == null || virtualGoodList.isEmpty())
		LiIAPmanagerInterface.LoadIAPLocaly();
	
	List<VirtualGood> returnList = new ArrayList<VirtualGood>();
	if(virtualGoodCategory != null)
	{
		switch(getVirtualGoodKind)
		{
			case ALL:	for(VirtualGood item: virtualGoodList)
						{
							if(item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0)
							{
								returnList.add(item);
							}
						}
						return returnList;
			case HasInventory:
						for(VirtualGood item: virtualGoodList)
						{
							if(item.VirtualGoodUserInventory > 0 && item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0)
							{
								returnList.add(item);
							}
						}
						return returnList;
			case NoInventory:
						for(VirtualGood item: virtualGoodList)
						{
							if(item.VirtualGoodUserInventory == 0 && item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0)
							{
								returnList.add(item);
							}
						}
						return returnList;
			default:
						return returnList;
		}
	}
	else
	{
		throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR,"Must enter Category and get Kind");
	}
}

/**
 * Forwards billing results to the helper, which invokes mPurchaseFinishedListener when the result
 * belongs to a purchase flow. Without an instance the result is logged and dropped.
 */
protected static  void onActivityResult(int requestCode, int resultCode, Intent data)
{
	if(instance == null)
	{
		LiLogger.LogError("onActivityResult", "LiIAPmanager isn't initialized");
		
		return;
	}
	LiLogger.LogInfo(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	if (instance.mHelper.handleActivityResult(requestCode, resultCode, data)) {
        Log.d(TAG, "onActivityResult handled by IABUtil.");
    }
 
}

/**
 * Writes the server's per-user inventory to the database; a failure is only logged with the user
 * ID.
 */
private static LiRequestConst.RequestCallback.GetVirtualGoodInventory getVirtualGoodInventory = new LiRequestConst.RequestCallback.GetVirtualGoodInventory()
{
	public void onFailure(LiErrorHandler error)
	{
		LiLogger.LogError("getVirtualGoodInventory", "userID:" + currentUser.UserID);
	}

	public void onCompleteGetInventory(List<UserInventory> userInventoryList)
	{
		
		LiIapDBmanager.updateStoredInventory(userInventoryList);
	}

};

/**
 * On failure it reports with a null item through the current callback. On success the purchase is
 * consumed and, without waiting for consumption, verified and credited through
 * handleSuccessfullPurchase.
 */
static LiIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new LiIabHelper.OnIabPurchaseFinishedListener() 
{
   
    public void onIabPurchaseFinished(LiIabResult result, final LiPurchase purchase) 
    {
    	Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		if (result.isFailure()) 
		{
			if(mLiCallbackIAPPurchase != null)
				mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, null, new LiErrorHandler(LiErrorHandler.RenbedorResponse.PURCHASE_FAILED, result.getMessage()));
			return;
		}
		instance.mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		handleSuccessfullPurchase(purchase.getSignature(),purchase.getSku(),purchase.getOriginalJson(),purchase.getPurchaseTime(),purchase.getDeveloperPayload());

    }
};

/**
 * The consumption outcome is only logged; crediting does not depend on it.
 */
static LiIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new LiIabHelper.OnConsumeFinishedListener() {
    
	public void onConsumeFinished(LiPurchase purchase, LiIabResult result) {
    	Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        if (result.isSuccess()) {
        	Log.d(TAG, "Consumption successful. Provisioning.");
           
        }
        else {
            Log.d(TAG, "Failed Consumption");
        }
      
        Log.d(TAG, "End consumption flow.");
    }
};

/**
 * Accepts a purchase only when the hash recomputed from its stored payload row matches the stored
 * hash, then finds the currency by SKU; an unknown SKU ends quietly. Accepted purchases are
 * credited through the server or, for the test product, locally. On success the spending profile
 * is updated and VIRTUAL_CURRENCY_BOUGHT raised.
 */
protected static void handleSuccessfullPurchase(String signature,String productId, String signedData,long purchaseTime,String developerPayload)
{
	
	 String generateHash = "";
	 String hash = "";
	 
	 if(developerPayload != null)
	 {
		 Cursor cursor = instance.dbinstance.getPayLoad(developerPayload);
		 cursor.moveToFirst();
		 int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadAppStoreItem);
		 
		 String identifier = cursor.getString(index);
		 
		 index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadHASH);
		 hash = cursor.getString(index);
		 
		 index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadTime);
		 String time = cursor.getString(index);
		 
		 // Same inputs in the same order as in BuyVirtualCurrency: identifier, then payload, then
		 // time.
		 generateHash = LiSecurity.generateHash(identifier + developerPayload + time);
		 cursor.close();
		 cursor = null;
		 
	 }
	 
		// A mismatch ends here with no callback, and the payload row is kept.
		if(generateHash.compareTo(hash) == 0)
		{
		    
			// Resolves the SKU through the identifier map, so the currency catalogue must already
			// be loaded.
			final VirtualCurrency item = getAppStoreItemByIdentifier(productId);
		    if(item != null)
		    {
					boolean result = false;
					try 
					{ 
						// android.test.purchased is Google Play's static test product, and such
						// purchases carry no signature, so they are credited locally through
						// AppStorePurchaseTestItems.
						if(signature.equals("") && productId.equals("android.test.purchased"))
						{
							result = AppStorePurchaseTestItems(item);
						}
						else
						{
							result = AppStorePurchaseItem(signature, signedData, item, developerPayload,purchaseTime);
						}
					} 
					catch (LiErrorHandler e)
					{
						if(mLiCallbackIAPPurchase != null)
							mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item, new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "Server verifcation failed, item wasn't purchase"));
						
						return;
					}
					 
					if(result)
					{
						 // run() keeps the profile update on this thread, so it finishes before
						 // the event and callback below.
						 new Thread(new Runnable()
						 {
					         public void run() 
					         {
					        	updateUserSpentProfile(item); 
								
					         }
					     }).run();
						   
						LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_BOUGHT);
					}
					
					if(mLiCallbackIAPPurchase != null)
					{
						if(result)
						{
							mLiCallbackIAPPurchase.postActionFinisedSuccessfully(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item);
						}
						else
						{
							mLiCallbackIAPPurchase.postActionFailed(IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item, new LiErrorHandler(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, "Server verifcation failed, item wasn't purchase"));
						}
					}
					// Reached after a verified or refused result; a thrown server error returns
					// earlier and leaves the row in place.
					instance.dbinstance.deletePayLoad(developerPayload);
				
		    	
		    }
				
		}
				
}

/**
 * Adds the pack's price to the spending statistics, then saves them to shared preferences and the
 * database and pushes the profile. Example: count 2→3, total 10→15 for price 5, max stays 7 if it
 * was 7, and avg becomes total / count = 15 / 3 = 5. Each save step has its own try, so one
 * failure does not skip the rest.
 */
private static  void updateUserSpentProfile(VirtualCurrency virtualCurrency)
{
	userProfileData.ProfileDataSpendCount++;
		
	userProfileData.ProfileDataSpendMax = userProfileData.ProfileDataSpendMax > virtualCurrency.VirtualCurrencyPrice ? userProfileData.ProfileDataSpendMax :  virtualCurrency.VirtualCurrencyPrice;
	userProfileData.ProfileDataSpendTotal = userProfileData.ProfileDataSpendTotal + virtualCurrency.VirtualCurrencyPrice;
	userProfileData.ProfileDataSpendAvg = userProfileData.ProfileDataSpendTotal / userProfileData.ProfileDataSpendCount;
	userProfileData.ProfileDataLastPurchasedVC = virtualCurrency.VirtualCurrencyID;
	
	try 
	{
		userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC,virtualCurrency.VirtualCurrencyID);
	} catch (LiJSONException e1)
	{
		LiLogger.LogError(TAG + ": updateUserSpentProfile", "Error updateUserSpentProfile " + e1.getMessage());
	}
		
	try 
	{
		sharedPrefrences.putMapValueToSharedPref(userProfileData.dictionaryRepresentation(), LiRequestConst.getUserProfilePrefs());
	} catch (LiJSONException e1) {
		LiLogger.LogError(TAG + ": updateUserProfile", "Error updateUserSpentProfile " + e1.getMessage());
	}
	

	try 
	{
			datasourceReader.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_SPENT);
	} catch (LiJSONException e1) {
			LiLogger.LogError(TAG + ": UserSpentProfile", "Error Failed Updating User Spent Profile Data update");
	}
	
	try {
		
		ProfileData.updateProfile();
		
	} catch (LiErrorHandler e) {
	
		e.printStackTrace();
	} catch (LiJSONException e) {
		
		e.printStackTrace();
	}
	
}

/**
 * The receipt argument carries the purchase signature; it goes with the signed JSON, payload and
 * time to LiIapDoActions for crediting.
 */
public static boolean AppStorePurchaseItem(String receipt, String signedData, VirtualCurrency item,String developerPayload,long purchaseTime) throws LiErrorHandler
{
	return LiIapDoActions.PurchaseVirtualCurrency(item, signedData, receipt, developerPayload,purchaseTime);
	
}

/**
 * Credits the pack directly, without sending any purchase data.
 */
public static boolean AppStorePurchaseTestItems(VirtualCurrency item) throws LiErrorHandler
{
	return LiIapDoActions.GiveVirtualCurrency(item);
}

public static Handler getHandler() 
{
	return mHandler;
}

/**
 * Releases the billing helper and nulls it; afterwards BuyVirtualCurrency returns false and the
 * query and consume wrappers below do nothing.
 */
public static void dispose()
{
	if(instance != null && instance.mHelper != null)
	{
		instance.mHelper.dispose();
		instance.mHelper = null;
	}
}

/**
 * Does nothing when no instance or helper exists.
 */
public static void queryInventoryAsync(LiIabHelper.QueryInventoryFinishedListener mGotInventoryListener)
{
	if(instance != null && instance.mHelper != null)
		instance.mHelper.queryInventoryAsync(mGotInventoryListener);
}

public static void consumeAsync(LiPurchase purchase, LiIabHelper.OnConsumeFinishedListener mConsumeFinishedListener)
{
	if(instance != null && instance.mHelper != null)
		instance.mHelper.consumeAsync(purchase, mConsumeFinishedListener);
}

/**
 * Replays purchases Google Play still holds: each one is consumed and run through
 * handleSuccessfullPurchase, whose payload check decides whether it is credited. Does nothing
 * without an instance or helper.
 */
public static void handleFailedOnActivityResultRequests()
{
	if(instance != null && instance.mHelper != null)
		instance.mHelper.queryInventoryAsync(new LiIabHelper.QueryInventoryFinishedListener() 
    	{
	        public void onQueryInventoryFinished(LiIabResult result,LiInventory inventory) 
	        {
			
	         	List<LiPurchase> allPurchases = inventory.getAllPurchases();
	         	Iterator<LiPurchase> iter = allPurchases.iterator();
	         	while(iter.hasNext())
	         	{
	         		LiPurchase purchase = iter.next();
	         		
	         		IAP.consumeAsync(purchase, mConsumeFinishedListener);
	         		
	         		LiIAPmanager.handleSuccessfullPurchase(purchase.getSignature(),purchase.getSku(),purchase.getOriginalJson(),purchase.getPurchaseTime(),purchase.getDeveloperPayload());
	         		
	         		
	         	}
	          	
	       }

	    });
		
}

}
