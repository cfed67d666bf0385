/*
 * Shows three donation buttons, each offering one randomly chosen avatar product from one of three
 * price tiers, and handles buying them through Play Billing. onCreate builds the billing client
 * and keeps it in the shared application object, or reuses it if it is already there and ready. A
 * fresh client connects in startBillingConnection, which asks for product details, sorts them into
 * three tier lists on the application object, and then calls chooseProductsToShow. A reused client
 * goes straight to chooseProductsToShow and verifyPendingPurchases. Every purchase goes through
 * handlePurchase, which consumes it and, only after a successful consume, posts its details to a
 * web server in SavePurchaseTask.
 */
package it.ixlera.android.briscola;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import it.ixlera.android.briscola.web.WebServerConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DonationActivity extends Activity {
    public static String TAG = "DonationActivity";
    /**
     * Prefix of every product id. The tier digit, an underscore and a three-digit index are added
     * to it, so tier 2, item 7 becomes the prefix plus "2_007". The tier lists and
     * SavePurchaseTask match on the prefix plus the tier digit.
     */
    private static final String AVATAR_BASENAME = "it.ixlera.android.briscola.avatar_";

    /**
     * Used only by SavePurchaseTask, for the device id and the HTTP POST.
     */
    private WebServerConnection mWSC;
    protected BriscolaApplication app;

    private RelativeLayout btnDonation1, btnDonation2, btnDonation3;
    private TextView tvNoGrazie;
    private TextView txtPrice1, txtPrice2, txtPrice3;
    private ImageView imgAvatar1, imgAvatar2, imgAvatar3;
    private LinearLayout layoutAvatar;

    /**
     * Products shown on the three buttons. They stay null until chooseProductsToShow picks from
     * the tier lists.
     */
    private SkuDetails sku1, sku2, sku3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BriscolaApplication.log(TAG, "+++onCreate");

        setContentView(R.layout.activity_donation);

        /* Web Server connection */
        mWSC = new WebServerConnection(this);
        /* Briscola Application */
        app = BriscolaApplication.getInstance();
        View view = findViewById(R.id.donation_layout);
        /* Set background layout */
        app.setSfondoView(view);

        /* UI Initialization */
        initializeUI();

        // The client and the tier lists live in the application object, so a later opening of this
        // screen can reuse already loaded products without querying again.
        if (app.billingClient == null) {
            //inizializzo il billing client solo la prima volta
            app.billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            startBillingConnection();
        }
        else {
            BriscolaApplication.log(TAG, "onCreate - product1List size = " + app.product1List.size());
            BriscolaApplication.log(TAG, "onCreate - product2List size = " + app.product2List.size());
            BriscolaApplication.log(TAG, "onCreate - product3List size = " + app.product3List.size());

            // With a ready client the cached lists are used as they are. Purchases still owned are
            // handled again with closeActivity false, so the screen stays open while they are
            // consumed.
            if (app.billingClient.isReady()) {
                BriscolaApplication.log(TAG, "onCreate billingclient ready");

                chooseProductsToShow();
                verifyPendingPurchases();
            }
            else {
                BriscolaApplication.log("onCreate billingclient NOT ready");
                //potrebbe essere stato distrutto. Lo reinizializzo
                app.billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
                startBillingConnection();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BriscolaApplication.log(TAG, "+onResume");
    }

    /**
     * Listener to the updates that happen when purchases list is updated.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
            BriscolaApplication.log(TAG, "onPurchasesUpdated");

            // Only an OK result with a non-null list leads to consumption. Each purchase is then
            // handled with closeActivity true. A cancel or any other error is only logged, and the
            // screen stays open.
            if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (list != null)) {
                BriscolaApplication.log(TAG, "onPurchasesUpdated OK");
                for (Purchase purchase : list)
                    handlePurchase(purchase, true);
            }
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                BriscolaApplication.log(TAG, "onPurchasesUpdated ERROR USER_CANCELED");
                //TODO - mostrare un messaggio?
            }
            else {
                BriscolaApplication.log(TAG, "onPurchasesUpdated ERROR");
                //TODO - mostrare un messaggio?
            }
        }
    };

    /**
     * UI Initialization
     */
    private void initializeUI() {
        BriscolaApplication.log(TAG, "initializeUI");

        layoutAvatar = (LinearLayout) findViewById(R.id.avatarLayout);
        // Stays hidden until chooseProductsToShow has set all three prices and images, so no
        // half-filled offer is visible.
        layoutAvatar.setVisibility(View.INVISIBLE);

        btnDonation1 = (RelativeLayout) findViewById(R.id.btnDonation1);
        btnDonation2 = (RelativeLayout) findViewById(R.id.btnDonation2);
        btnDonation3 = (RelativeLayout) findViewById(R.id.btnDonation3);
        txtPrice1 = (TextView) findViewById(R.id.txtPrice1);
        txtPrice2 = (TextView) findViewById(R.id.txtPrice2);
        txtPrice3 = (TextView) findViewById(R.id.txtPrice3);
        imgAvatar1 = (ImageView) findViewById(R.id.imgAvatar1);
        imgAvatar2 = (ImageView) findViewById(R.id.imgAvatar2);
        imgAvatar3 = (ImageView) findViewById(R.id.imgAvatar3);
        tvNoGrazie = (TextView) findViewById(R.id.tvNoGrazie);

        tvNoGrazie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnDonation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BriscolaApplication.log(TAG, "initializeUI - Click btnDonation1");
                // Launches the billing flow for whatever product chooseProductsToShow last put on
                // this button.
                checkoutProduct(sku1);
            }
        });
        btnDonation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BriscolaApplication.log(TAG, "initializeUI - Click btnDonation2");
                checkoutProduct(sku2);
            }
        });

        btnDonation3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BriscolaApplication.log(TAG, "initializeUI - Click btnDonation3");
                checkoutProduct(sku3);
            }
        });
    }

    private void chooseProductsToShow() {
        BriscolaApplication.log(TAG, "chooseProductsToShow");

        // Each tier gets a uniformly random pick. With 23 products in a tier list, nextInt(23)
        // gives an index from 0 to 22.
        Random rand = new Random();
        SkuDetails sku;

        // Any failure hides the whole layout. An empty tier list makes nextInt(0) throw, and a
        // missing drawable throws from getDrawable. Products assigned before the failure stay set.
        try {
            sku = app.product1List.get(rand.nextInt(app.product1List.size()));
            sku1 = sku;
            txtPrice1.setText(sku1.getPrice());
            imgAvatar1.setImageDrawable(getDrawable(sku1));

            sku = app.product2List.get(rand.nextInt(app.product2List.size()));
            sku2 = sku;
            txtPrice2.setText(sku2.getPrice());
            imgAvatar2.setImageDrawable(getDrawable(sku2));

            sku = app.product3List.get(rand.nextInt(app.product3List.size()));
            sku3 = sku;
            txtPrice3.setText(sku3.getPrice());
            imgAvatar3.setImageDrawable(getDrawable(sku3));

            layoutAvatar.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            layoutAvatar.setVisibility(View.INVISIBLE);
        }
    }

    private Drawable getDrawable(SkuDetails theSku) {
        // ESEMPIO:  "@drawable/avatar_1_001"
        String idDrawable = "@drawable/avatar_" + theSku.getSku().substring(theSku.getSku().length() - 5);
        int resID = getResources().getIdentifier(idDrawable , null, getPackageName());

        Drawable drawable = getResources().getDrawable(resID);

        return drawable;
    }

    private void checkoutProduct(SkuDetails theSku) {
        BriscolaApplication.log(TAG, "checkoutProduct");

        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(theSku).build();
        // If the client is not ready the click does nothing. The response code is discarded, and
        // the outcome of the purchase arrives through purchasesUpdatedListener.
        if (app.billingClient.isReady()) {
            app.billingClient.launchBillingFlow(this, flowParams).getResponseCode();
        }
    }

    private void startBillingConnection() {
        BriscolaApplication.log(TAG, "startBillingConnection");

        // The connection is set up asynchronously. The product query and the display of offers
        // happen only when setup returns OK. A failed setup or a disconnect only logs, leaving the
        // layout hidden.
        app.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    BriscolaApplication.log(TAG, "startBillingConnection - Connected");

                    List<String> skuList = new ArrayList<>();
                    // Builds 69 ids: tiers 1 to 3, each with indexes 001 to 023, because the bound
                    // is j < 24. %03d keeps each index at three digits, which getDrawable relies
                    // on when it takes the last five characters.
                    for (int i=1; i<=3; i++) {
                        for (int j=1; j<24; j++) {
                            String s = AVATAR_BASENAME + i + "_" + String.format("%03d", j);
                            skuList.add(s);
                            BriscolaApplication.log(TAG, "startBillingConnection - avatarName = " + s);
                        }
                    }
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    app.billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    // Only a null list is skipped; the result code is not
                                    // consulted. Each product lands in the list whose tier prefix
                                    // it starts with, and an id matching no tier is dropped.
                                    if (skuDetailsList != null) {
                                        for (SkuDetails sku : skuDetailsList) {
                                            if (sku.getSku().startsWith(AVATAR_BASENAME + "1"))
                                                app.product1List.add(sku);
                                            if (sku.getSku().startsWith(AVATAR_BASENAME + "2"))
                                                app.product2List.add(sku);
                                            if (sku.getSku().startsWith(AVATAR_BASENAME + "3"))
                                                app.product3List.add(sku);
                                        }
                                    }
                                    BriscolaApplication.log(TAG, "startBillingConnection - product1List size = " + app.product1List.size());
                                    BriscolaApplication.log(TAG, "startBillingConnection - product2List size = " + app.product2List.size());
                                    BriscolaApplication.log(TAG, "startBillingConnection - product3List size = " + app.product3List.size());

                                    // Runs even when nothing was added. An empty tier list then
                                    // leaves the layout hidden through the catch in
                                    // chooseProductsToShow.
                                    chooseProductsToShow();
                                }
                            });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                BriscolaApplication.log(TAG, "startBillingConnection - Disconnected");
            }
        });
    }

    /**
     * Reads purchases the client already knows about, synchronously, and hands each to
     * handlePurchase without closing the screen. Bought products are consumed, so anything listed
     * here is a purchase whose consume has not yet succeeded.
     */
    private void  verifyPendingPurchases() {
        BriscolaApplication.log(TAG, "verifyPendingPurchases");
        //TODO è necessario o INAPP o ABBONAMENTO?
        Purchase.PurchasesResult result = app.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = result.getPurchasesList();
        if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchases != null)) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, false);
            }
        }
    }

    /**
     * Consumes the purchase by its token, which lets the same product be bought again. The server
     * is told only after the consume succeeds. A failed consume leaves the purchase owned, so
     * verifyPendingPurchases picks it up again on a later opening with a ready client.
     */
    private void handlePurchase(final Purchase thePurchase, final boolean closeActivity) {
        BriscolaApplication.log(TAG, "handlePurchase");

        String purchaseToken = thePurchase.getPurchaseToken();
        String orderID = thePurchase.getOrderId();

        String productID = thePurchase.getSku();

        BriscolaApplication.log(TAG, "ORDER ID: " + orderID + " PRODUCT: " + productID + " CONFERMA: ");

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    BriscolaApplication.log(TAG, "handlePurchase onConsumeResponse OK");

                    // Runs off the main thread. finish below does not wait for it, so the POST may
                    // complete after the screen has closed.
                    new SavePurchaseTask().execute(thePurchase);

                    if (closeActivity) {
                        BriscolaApplication.log(TAG, "handlePurchase onConsumeResponse CHIUDE ACTIVITY");
                        finish();
                    }
                }
                else {
                    BriscolaApplication.log(TAG, "handlePurchase onConsumeResponse ERROR");
                }
            }
        };
        app.billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Posts one purchase's device id, tier, product id, token, order id and price to the server
     * script. The response is only logged.
     */
    private class SavePurchaseTask extends AsyncTask<Purchase, Void, Void> {
        private final String page = "https://www.briscola-server.example/android/script/" + "_android_briscola_post_avatar.php";
        String response = "";
        List<NameValuePair> nameValuePairs;

        @Override
        protected void onPreExecute() { }

        @Override
        protected Void doInBackground(Purchase... params) {
            BriscolaApplication.log(TAG, "SavePurchaseTask.doInBackground() - " + page);

            String purchaseToken = params[0].getPurchaseToken();
            String orderID = params[0].getOrderId();
            String productID = params[0].getSku();
            // Defaults to tier 1 when the product id matches none of the three tier prefixes.
            List<SkuDetails> productList = app.product1List;
            String avatarType = "1";

            if (productID.startsWith(AVATAR_BASENAME + "1")) {
                productList = app.product1List;
                avatarType = "1";
            }
            if (productID.startsWith(AVATAR_BASENAME + "2")) {
                productList = app.product2List;
                avatarType = "2";
            }
            if (productID.startsWith(AVATAR_BASENAME + "3")) {
                productList = app.product3List;
                avatarType = "3";
            }

            // Looks the price up in the cached tier list. If the product is not there, for example
            // because the lists were never loaded in this process, an empty string is sent.
            String prezzo = "";
            for (SkuDetails sku : productList) {
                if(sku.getSku().equals(productID))
                    prezzo = sku.getPrice();
            }

            // Six fields are posted; the capacity of 8 leaves room to spare.
            nameValuePairs = new ArrayList<NameValuePair>(8);
            nameValuePairs.add(new BasicNameValuePair("android_id", mWSC.MY_ANDROID_ID));
            nameValuePairs.add(new BasicNameValuePair("avatar_type", avatarType)); //"1..3"
            nameValuePairs.add(new BasicNameValuePair("avatar_id", productID)); //id acquistato
            nameValuePairs.add(new BasicNameValuePair("purchase_token", purchaseToken));
            nameValuePairs.add(new BasicNameValuePair("order_id", orderID));
            nameValuePairs.add(new BasicNameValuePair("prezzo", prezzo));

            // The blocking HTTP call runs here in the background thread, never on the UI thread.
            response = mWSC.executeHttpPost(page, nameValuePairs);

            BriscolaApplication.log(TAG, "SavePurchaseTask.doInBackground() - Response: " + response);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            BriscolaApplication.log(TAG, "SavePurchaseTask.onPostExecute()");
        }

        @Override
        protected void onCancelled(Void result) {
            BriscolaApplication.log(TAG,"SavePurchaseTask.onCancelled()");
        }
    }
}
