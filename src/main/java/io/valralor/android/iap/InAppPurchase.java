/*
 * Process-wide wrapper around the Play Billing client for buying one issue as a consumable in-app
 * product. setUpBillingClient builds the client once and connects. On a successful connection it
 * queries the product whose SKU is the issue id and keeps the matching SkuDetails. purchase then
 * launches the billing flow with those details, and the result arrives in purchaseUpdateListener.
 * That listener consumes each completed purchase, records a "BUY" flag for the issue in shared
 * preferences and notifies the server. issueId, skuDetails and context are shared between these
 * asynchronous callbacks, so setUpBillingClient must run before purchase.
 */
package io.valralor.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.Response;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.CartResponse;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase
{
	/**
	 * Default preferences of the application instance, resolved once when the singleton is built;
	 * they hold the per-issue "BUY" flags.
	 */
	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
	private static InAppPurchase instance;
	/**
	 * Issue id of the most recent product query. It is read later by the SKU match, the preference
	 * key and the server request, so a newer query replaces the value used for an earlier
	 * purchase.
	 */
	private String           issueId;
	private BillingClient    billingClient;
	/**
	 * Stays null until a SKU query returns an entry matching issueId; while it is null, purchase
	 * only shows a toast.
	 */
	private SkuDetails       skuDetails;
	/**
	 * Activity last passed to purchase, used for the toasts and the server request in the consume
	 * callback.
	 */
	private Context context;


	private InAppPurchase()
	{

	}

	/**
	 * Lazily creates the single shared instance; synchronized so that concurrent first calls
	 * cannot build two.
	 */
	public static synchronized InAppPurchase getInstance()
	{
		if (instance == null)
		{
			instance = new InAppPurchase();
		}
		return instance;
	}

	/**
	 * Requires skuDetails to be loaded through setUpBillingClient. The purchase outcome is
	 * delivered to purchaseUpdateListener, not through the value returned here.
	 */
	public void purchase(Activity activity) {
		if (skuDetails != null) {
			BillingFlowParams params = BillingFlowParams.newBuilder()
					.setSkuDetails(skuDetails)
					.build();
			this.context = activity;

			int responseCode = billingClient.launchBillingFlow(activity, params).getResponseCode();
		} else {
			Toast.makeText(activity, activity.getResources().getString(R.string.no_products), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The client is built only on the first call, so the context and listener from that call are
	 * kept. Every call still reconnects and queries for the new issueId.
	 */
	public void setUpBillingClient(Context context, String issueId)
	{
		if (billingClient == null)
		{
			billingClient = BillingClient
					.newBuilder(context)
					.setListener(purchaseUpdateListener)
					.enablePendingPurchases()
					.build();
		}
		startConnection(issueId);
	}

	public void startConnection(final String id)
	{
		// Connects asynchronously. Only an OK setup triggers the product query; any other code
		// leaves skuDetails unchanged. A disconnect does nothing, so nothing reconnects
		// automatically.
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				int responseCode = billingResult.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK)
				{
					queryAvaliableProducts(id);
				}
			}

			@Override
			public void onBillingServiceDisconnected()
			{

			}
		});
	}


	/**
	 * Receives billing-flow results. Only an OK code with a non-null list is processed, and each
	 * purchase in the PURCHASED state is consumed. Pending purchases, cancellations and errors are
	 * ignored.
	 */
	private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener()
	{
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
		{
			int responseCode = billingResult.getResponseCode();
			if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
			{
				for (int i = 0; i < purchases.size(); i++)
				{
					Purchase purchase = purchases.get(i);
					if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					{
						handleConsumedPurchases(purchase);
					}
				}
			}
		}
	};

	private void queryAvaliableProducts(String issueId)
	{
		// Stored before the asynchronous query so the callback compares SKUs against it.
		this.issueId = issueId;
		List<String> skuList = new ArrayList<>();
		// The empty-string concatenation turns a null id into the SKU "null".
		skuList.add(issueId + "");
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(
					BillingResult billingResult,
					List<SkuDetails> skuDetailsList)
			{
				// Process the result.
				int responseCode = billingResult.getResponseCode();
				// An error code or an empty or null list leaves the previously stored skuDetails
				// in place.
				if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty())
				{
					for (int i = 0; i < skuDetailsList.size(); i++)
					{
						if (skuDetailsList != null)
						{
							for (int z = 0; z < skuDetailsList.size(); z++)
							{
								// SKUs are compared ignoring case. If several entries match, the
								// last one is kept.
								if (skuDetailsList.get(z).getSku().equalsIgnoreCase(InAppPurchase.this.issueId))
								{
									InAppPurchase.this.skuDetails = skuDetailsList.get(z);
								}

							}
						}
					}
				}
			}
		});
	}


	/**
	 * Update the UI. SKU information is used to display details about the available
	 * in-app items.
	 */
	private void updateUI(SkuDetails skuDetails)
	{
		this.skuDetails = skuDetails;
		if (skuDetails != null)
		{
			showUIElements();
		}
	}

	private void noSKUMessage()
	{

	}

	private void showUIElements()
	{

	}

	/**
	 * Consuming lets the same product be bought again. Only after the consume returns OK does the
	 * code save the flag and call the server.
	 */
	private void handleConsumedPurchases(Purchase purchase)
	{
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		ConsumeResponseListener listener = new ConsumeResponseListener()
		{
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
			{
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					// The key uses the current issueId field, not the SKU of the consumed
					// purchase. For example, issue 57 is saved as "BUY57".
					sharedPreferences.edit().putBoolean("BUY" + issueId, true).apply();
					// Sends a PUT whose path ends with issueId followed by 12, then toasts the
					// response's success value.
					new RequestModel<>(context, Request.Method.PUT, "https://news.example/api/v1/android/checkTimeSubscription/" + issueId + "/" + 12, CartResponse.class,
									 (Response.Listener<CartResponse>) response -> {
										 Toast.makeText(context, "" + response.success, Toast.LENGTH_SHORT).show();
									 },
									 error -> {
										 // If the error has no localized message, its toString is
										 // shown instead.
										 if (error != null && error.getLocalizedMessage() != null)
										 {
											 Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
										 }
										 else
										 {
											 Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
										 }
									 });

				}
			}
		};
		if (billingClient != null)
		{
			billingClient.consumeAsync(consumeParams, listener);
		}
	}

	/**
	 * For a PURCHASED purchase that is not yet acknowledged, sends an acknowledgement through the
	 * client; the response is not inspected.
	 */
	private void handleNonConcumablePurchase(Purchase purchase)
	{
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
		{
			if (!purchase.isAcknowledged())
			{
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
												 .setPurchaseToken(purchase.getPurchaseToken())
												 .build();
				if (billingClient != null)
				{
					billingClient.acknowledgePurchase(acknowledgePurchaseParams,
							new AcknowledgePurchaseResponseListener()
							{
								@Override
								public void onAcknowledgePurchaseResponse(BillingResult billingResult)
								{
								}
							});
				}
			}
		}
	}
}
