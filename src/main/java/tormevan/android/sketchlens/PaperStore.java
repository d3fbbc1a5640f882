/*
 * Wraps the in-app billing service for buying paper packs of 7, 31 or 365 papers. getPrices caches
 * the store's prices in MainActivity's shared preferences. purchaseItem records analytics, then
 * either spends local beta credit or launches the store's buy flow with the paper count as
 * developer payload. handlePurchaseResponse and checkPurchaseAvailable read that payload back and
 * pass each purchase token to consume, whose background ConsumeTask reports the count to the
 * shared static callback once the service confirms consumption.
 */
package tormevan.android.sketchlens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaperStore {
	
	/**
	 * Stores a single static listener; ConsumeTask and the beta branch of purchaseItem both notify
	 * whichever one was set last.
	 */
	public static void setPurchaseCallBack(PurchaseCallBack _callback){
		callback = _callback;
	}
	
	/**
	 * Request code passed to startIntentSenderForResult, so the buy flow's result returns to the
	 * activity under this value.
	 */
	final public static int PURCHASE = 1001;
	
	/**
	 * Shared by all purchases; the beta branch of purchaseItem calls it without a null check, so
	 * it must be set before a beta purchase.
	 */
	public static PurchaseCallBack callback;
    /**
     * Starts from the stored prices (or their fallbacks) and overwrites only those whose SKU
     * appears in the reply, so a partial reply keeps older prices for the rest; a non-zero
     * response code or any exception leaves preferences untouched.
     */
    public static void getPrices(Activity context, IInAppBillingService mService) {
    	
    	Log.e("PAPERSTORE", "getprices");
        String joinedPrice1 = MainActivity.pref.getString("paperstore.price1","$1.00"); //default price 
        String joinedPrice2 = MainActivity.pref.getString("paperstore.price2","$2.00"); //default price
        String joinedPrice3 = MainActivity.pref.getString("paperstore.price3","$10.00"); //default price
        
        try {
           ArrayList<String> skuList = new ArrayList<String> ();
           skuList.add("reclaimed.7");
           skuList.add("reclaimed.31");
           skuList.add("reclaimed.365");
           Bundle querySkus = new Bundle();
           querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
           // API version 3 query for managed ("inapp") items; this is a blocking call on the bound
           // service.
           Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
           
           int response = skuDetails.getInt("RESPONSE_CODE");
           if (response == 0) {
               ArrayList<String> responseList
                  = skuDetails.getStringArrayList("DETAILS_LIST");

               Log.e("PAPERSTORE", "=>"+responseList.size());
               
               for (String thisResponse : responseList) {
                   JSONObject object = new JSONObject(thisResponse);
                   Log.e("PAPERSTORE", object.toString());
                   
                   String sku = object.getString("productId");
                   String price = object.getString("price");
                   
                   // Checked by substring in this order: reclaimed.7 contains ".7" but neither of
                   // the other two SKUs does, so each of the three requested SKUs fills one slot.
                   if(sku.contains(".7"))
                   {
                	   joinedPrice1 = price;
                   }
                   else if(sku.contains(".31"))
                   {
                	   joinedPrice2 = price;
                   }else if(sku.contains(".365"))
                   {
                	   joinedPrice3 = price;
                   }
                }

                // Written after the loop, so one commit stores all three values together.
                MainActivity.editor.putString("paperstore.price1",joinedPrice1);
                MainActivity.editor.putString("paperstore.price2",joinedPrice2);
                MainActivity.editor.putString("paperstore.price3",joinedPrice3);
                MainActivity.editor.commit();
           }
        }
        catch (Exception e) {
           e.printStackTrace();
        }
    }

    
    /**
     * Consumes every owned, still-unconsumed item, such as a purchase whose result never reached
     * handlePurchaseResponse, using the paper count that purchaseItem attached as developer
     * payload. The try wraps the whole loop, so a malformed entry stops processing of the entries
     * after it.
     */
    public static void checkPurchaseAvailable(Activity context, IInAppBillingService mService)
    {
        try {

            // A null continuation token means only the first page of owned items is read.
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
               ArrayList<String> purchaseDataList =
                  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
               
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                   String purchaseData = purchaseDataList.get(i);
                   Object number;
                   JSONObject json = new JSONObject(purchaseData);
                   // Boxed to Integer here so consume's cast from Object succeeds; a non-numeric
                   // payload throws NumberFormatException into the catch.
                   number = Integer.parseInt( json.getString("developerPayload"));
                   String token = json.getString("purchaseToken");
                   consume(context, mService, token, number);
                }
            }
          } catch (Exception e) {
             e.printStackTrace();
          }
    }
    
    
       
    /**
     * Preference totals and the analytics event are updated on every call, before and regardless
     * of whether the purchase completes. context must be a MainActivity because it is cast for the
     * analytics object.
     */
    protected static void purchaseItem(Activity context, IInAppBillingService mService, int i, boolean beta)
    {
    	MainActivity mainActivity = (MainActivity)context;
    	JSONObject event2 = new JSONObject();
    	
		// Tier and price follow the pack size: 7 gives tier 1 and price 1, 31 gives 2 and 2, and
		// 365 gives 3 and 10; any other count gets tier 1 and price 0.
		int tier = i == 7 ? 1 : 1;
		tier = i == 31 ? 2 : tier;
		tier = i == 365 ? 3 : tier;
		
		
		int price = i==7 ? 1 : 0;
    	price = i==31 ? 2 : price;
    	price = i==365 ? 10 : price;
        
        try
        {
        	event2.put("Tier", tier);
        	event2.put("Amount of Papers", i);
        	event2.put("Price", price);
        }
    	
    	catch(JSONException e)
    	{        			
			e.printStackTrace();
    	}
        
        Log.v("BOUGHT", ""+i+" papers");
        
        MixPanelHelper.registerEvent(context, mainActivity.mixpanel, MainActivity.pref, "PURCHASE", event2);
        
        // Running totals, e.g. buying 31 papers after an earlier 7 stores 38 papers and revenue 3.
        int nb_papers_purchased = MainActivity.pref.getInt("mp_papers_purchased", 0);
        nb_papers_purchased += i;
        int user_revenue = MainActivity.pref.getInt("mp_total_revenue", 0);
        user_revenue += price;
        
        //Retain data about paper purchased and price. If an item is bought, then, user is paying.
        MainActivity.editor.putInt("mp_papers_purchased", nb_papers_purchased);
        MainActivity.editor.putInt("mp_total_revenue", user_revenue);
        MainActivity.editor.putBoolean("mp_is_paying",true);
        MainActivity.editor.commit();
        
        
        if(beta)
        {
        	MainActivity mainActivity2 = (MainActivity)context;
        	
        	// Beta credit starts at 5 when unset: buying 31 (price 2) leaves 3, while 365 (price
        	// 10) is refused with a toast and nothing is added.
        	int nbCredit = MainActivity.pref.getInt("beta_credit", 5);
            
            if(nbCredit >= price)
            {
            	OverlayManager.hideOverlay();
            	callback.purchaseConsumed(i);
            	MainActivity.editor.putInt("beta_credit",nbCredit-price);
            	MainActivity.editor.commit();
            	SetBox.addPapers(i);
            }
            else
            {
            	Toast.makeText(context, "Not enought credit. Real purchases coming with the release version." , Toast.LENGTH_SHORT).show();
            }
        }
        else
        {	
	        try
	        {
		        // The SKU is the selected set's id plus the count, e.g. an id of reclaimed gives
		        // reclaimed.7, one of the names priced in getPrices; the count string is the
		        // developer payload read back later.
		        String sku = SetBox.selectedSet.id+"."+i;
		        Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), sku, "inapp", i+"");
		        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		        // A null intent, such as from a non-zero response, is ignored without feedback.
		        if(pendingIntent != null)
		        {
		        	context.startIntentSenderForResult(pendingIntent.getIntentSender(),
		        			 PURCHASE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
		        			  Integer.valueOf(0));
		        }

	         } 
	         catch (Exception e)
	         {
	        	 e.printStackTrace();
	         }
        }
    }
    
	/**
	 * On RESULT_OK, parses the purchase JSON, recovers the paper count from developerPayload and
	 * starts consumption; papers are reported later through the callback. requestCode is not
	 * inspected, so only PURCHASE results should be routed here.
	 */
	public static void handlePurchaseResponse(Activity context, IInAppBillingService mService, int requestCode, int resultCode, Intent data)
	{
		
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		
		if( resultCode == Activity.RESULT_OK )
		{
			// The user has purchased the item,
			// so process it here.
			try {
				JSONObject jo = new JSONObject(purchaseData);
				// now look at what the items name is
				String sku = jo.getString("productId");
				String token = jo.getString("purchaseToken");
				int number = Integer.parseInt(jo.getString("developerPayload"));
		
				consume(context, mService, token, number);
				
				// Hidden as soon as consumption is queued, before the service confirms it.
				OverlayManager.hideOverlay();
					
			} catch (Exception e) {
				Log.v("PURCHASE", "failed to purchase");
				e.printStackTrace();
			}
		}
	}

    /**
     * executeOnExecutor needs API 11, hence the lint suppression, and the thread-pool executor
     * lets several consumes run in parallel. number must be an Integer, or the cast throws
     * ClassCastException.
     */
    @SuppressLint("NewApi")
	private static void consume(Activity context, IInAppBillingService mService, String token, Object number){
    	ConsumeTask consumeTask = new ConsumeTask(context,mService,(Integer)number);
    	consumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,token);
    }
    
	/**
	 * Runs consumePurchase off the main thread and reports on it; the Integer result is the
	 * service's response code, or -1 if the remote call threw.
	 */
	private static class ConsumeTask extends AsyncTask<String, Integer, Integer>
	{
		String token;
		Context context;
		IInAppBillingService mService;
		int number;
		
        public ConsumeTask(Context context, IInAppBillingService mService, int number) {
            this.context = context;
            this.mService = mService;
            this.number = number;
        }

        @Override
        protected Integer doInBackground(String... params)
        {
        	token = params[0];
        	int consumeResponse = -1;
        	try {
				consumeResponse = mService.consumePurchase(3, context.getPackageName(), token);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        	return consumeResponse;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
        	
            // Only response code 0 counts as consumed; any other code, including -1, ends without
            // notifying.
            if(result == 0)
            {
            	Log.v("PURCHASE", "consumed");
            	if(callback != null )
            	{
            		callback.purchaseConsumed(number);
            	}
            }
        }
	}
	
	public static abstract class PurchaseCallBack
	{
		abstract void purchaseConsumed(Object number);
	}
}
