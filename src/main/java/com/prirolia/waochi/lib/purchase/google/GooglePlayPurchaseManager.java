/*
 * A Google Play Billing implementation of the purchase manager. It connects a BillingClient, keeps
 * a set of owned SKUs for restore, and runs single-SKU purchases whose outcomes it reports to a
 * PurchaseListener as integer codes. Setup and restore both go through queryPurchaseHistory, whose
 * reply always starts queryOwned. Only a successful owned-purchase query marks the client
 * initialized, refills the restore set and fires a waiting RestoreListener. A purchase call stores
 * its SKU, mode and listener in fields, then looks up the product and launches the billing flow.
 * onPurchasesUpdated verifies each result and acknowledges or consumes it. Because these fields
 * are shared by all callbacks, one purchase is tracked at a time.
 */
package com.prirolia.waochi.lib.purchase.google;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.PurchaseListener;
import com.prirolia.waochi.lib.devicebridge.RestoreListener;
import com.prirolia.waochi.lib.purchase.PurchaseManagerAdapter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class GooglePlayPurchaseManager extends PurchaseManagerAdapter implements PurchasesUpdatedListener {
    public final int RC_REQUEST = 10001; // 適当な数値

    //決済処理
    public final int PURCHASE_MODE_NONE = 0;//決済受付外
    public final int PURCHASE_MODE_KANRI_YES = 1;
    public final int PURCHASE_MODE_KANRI_NO = 2;
    /**
     * Set by the most recent startKakinKanri call and read in _handlePurchase: No consumes a new
     * purchase, and Yes acknowledges it and adds it to the restore set. Nothing here sets it back
     * to NONE, so any purchase update is handled in the last mode chosen.
     */
    private int _currentPurchaseMode = PURCHASE_MODE_NONE;

    //////フィールド///////////
    private String _base64PublicKey;
    private boolean _consumeFlag;

    /**
     * Set true only by a successful queryOwned reply, and set back to false at the start of
     * restore(). While it is false, _startPurchase answers code 1 without contacting the store.
     */
    private boolean _isbillingClientInitOk=false;

    private Activity _mActivity = null;

    private BillingClient _billingClient = null;

    private PurchaseListener _purchaseListener = null;

    /**
     * The acknowledge and consume listeners report only purchases whose products include this SKU.
     * _addCurrentSku adds it to the restore set.
     */
    private String _currentSku = null;//購入処理を進めているSkuID

    /**
     * The set returned to PurchaseBridge.restore(). It is replaced by a new empty set at each
     * restore(), cleared and refilled by queryOwned when the store returns owned purchases, and
     * added to by successful Yes-mode purchases and by ITEM_ALREADY_OWNED replies.
     */
    private HashSet<String> _restoreSkulist = new HashSet<String>();//所有済み(復元対象)のSkuリスト
    private HashSet<String> _kanriYesSkulist = new HashSet<String>();//startSetupで受け取るだけ
    private HashSet<String> _kanriNoSkulist = new HashSet<String>();//startSetupで受け取るだけ



    /**
     * Holds the toString() of the last Purchase passed to _purchaseCallback. Each purchase start
     * resets it to empty, and a callback without a purchase leaves it unchanged.
     */
    private String _purchaseString = "";

    /**
     * True only while a restore() is waiting for its queryOwned result. restoreCallback clears it,
     * so the listener fires at most once per restore. A purchase start also clears it, so that
     * restore's listener is then not called.
     */
    private boolean _restoreflg=false;
    private RestoreListener _restoreListener =null;

    /**
     * Starts a fresh query chain. Clearing the initialized flag makes purchases answer code 1
     * until queryOwned succeeds again. The new empty set means that a reply with no owned
     * purchases leaves an empty list rather than an old one. The listener is called from
     * restoreCallback even when the query fails.
     */
    @Override
    public void restore(RestoreListener listener){
        //復元チェック処理開始。

        //初期化につき再度ここの戻りを待つ
        _isbillingClientInitOk=false;

        _restoreflg=true;
        _restoreSkulist = new HashSet<String>();
        _restoreListener=listener;
        queryPurchaseHistory();
    }

    /**
     * Runs at the end of every owned-purchase query, including the one started by startSetup. The
     * flag limits the listener call to queries started by restore().
     */
    @Override
    public void restoreCallback(){
        if(_restoreflg){
            _restoreflg=false;
            _restoreListener.restoreCallback();
        }
    }




    /**
     * Stores the key and SKU sets, then builds the client with this object as its purchase
     * listener and connects. A null SKU set keeps the empty default. The disconnect callback is
     * empty, so a lost connection is not re-established here.
     */
    @Override
    public void startSetup(final Activity activity, String base64EncodedPublicKey, HashSet<String> kanriYesSkulist,HashSet<String> kanriNoSkulist, boolean consumeFlag) {
        LogD( "Creating BillingClient.");
        _mActivity = activity;
        _base64PublicKey = base64EncodedPublicKey;
        _consumeFlag=consumeFlag;
        if(kanriYesSkulist!=null)_kanriYesSkulist=kanriYesSkulist;
        if(kanriNoSkulist!=null)_kanriNoSkulist=kanriNoSkulist;


        // The library requires pending purchases to be enabled before build(). A purchase in the
        // PENDING state later reaches _handlePurchase and is reported as code 6.
        _billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() { }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int r= billingResult.getResponseCode();

                // An OK connection starts queryPurchaseHistory, which always leads on to
                // queryOwned; only that second step can mark the client initialized. Any other
                // code is just logged, so isInitialized() stays false.
                if (r== BillingClient.BillingResponseCode.OK) {
                    queryPurchaseHistory();
                } else {
                    showResponseCode(r);
                }


            }
        });



    }

    ////////////////決済状態//////////////////

    @Override
    public void startKakinKanriYes( final String sku,PurchaseListener purchaseListener) {
        // The request is stored in shared fields before the post, because _startPurchase and the
        // later billing callbacks read these fields rather than taking arguments. A second call
        // before the first finishes overwrites the SKU, mode and listener.
        _purchaseString="";
        _currentPurchaseMode = PURCHASE_MODE_KANRI_YES;
        _currentSku = sku;
        _purchaseListener=purchaseListener;
        _restoreflg=false;
        // The actual start is posted to the UI thread, so the caller gets control back before any
        // store request is made.
        _mActivity.runOnUiThread(new Runnable() {
            public void run() {
                _startPurchase();
            }
        });
    }
    @Override
    public void startKakinKanriNo( final String sku,PurchaseListener purchaseListener) {
        // Matches startKakinKanriYes except for the mode, which makes _handlePurchase consume the
        // purchase rather than acknowledge it.
        _purchaseString="";
        _currentPurchaseMode = PURCHASE_MODE_KANRI_NO;
        _currentSku = sku;
        _purchaseListener=purchaseListener;
        _restoreflg=false;
        _mActivity.runOnUiThread(new Runnable() {
            public void run() {
                _startPurchase();
            }
        });

    }

    @Override
    public HashSet<String> getRestoreSkuList() {
        // Returns the field's current set itself. queryOwned and _addCurrentSku change that set in
        // place, while restore() swaps in a new one.
        return _restoreSkulist;
    }

    public String getCurrentSku(){
        return _currentSku;
    }

    //購入結果リスナー
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Maps the billing response to listener codes. OK passes each purchase to _handlePurchase,
        // and USER_CANCELED reports 5. ITEM_ALREADY_OWNED records the current SKU as owned and
        // reports 4. Any other code reports 3.
        int r= billingResult.getResponseCode();
        switch(r){
            case BillingClient.BillingResponseCode.OK : {
                // Each purchase is handled on its own, so a list of two purchases can call the
                // listener twice.
                for (Purchase purchase : purchases) {
                    _handlePurchase(purchase);
                }
            }
            break;
            case BillingClient.BillingResponseCode.USER_CANCELED:{
                //決済リスナーに返す(キャンセル)
                _purchaseCallback(5,null);
            }
            break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:{
                //決済リスナーに返す(所有済み)
                _addCurrentSku();
                _purchaseCallback(4,null);
            }
            break;
            default: {
                //決済リスナーに返す(エラー)
                _purchaseCallback(3,null);
            }
            break;
        }


    }
    /**
     * Null or unverified purchases report 3. A purchased item that is not yet acknowledged is
     * consumed in No mode or acknowledged in Yes mode, and its result comes later from the
     * response listener. An item that is already acknowledged reports 0 at once, and joins the
     * restore set first in Yes mode. PENDING reports 6, and any other state reports 3.
     */
    void _handlePurchase(Purchase purchase) {
        if(purchase==null){
            _purchaseCallback(3,purchase);
            return;
        }
        if(!_verifyPurchase(purchase)){
            _purchaseCallback(3,purchase);
            return;
        }
        List<String> Skus = purchase.getSkus();
        int i = purchase.getPurchaseState();
        if (i == Purchase.PurchaseState.PURCHASED) {
            // 購入成功、AckPurchaseに進む
            if (!purchase.isAcknowledged()) {
                ///////////////////////////////////////////////////////

                //Yesの場合は承認のみ、Noの場合は消費する
                if(_currentPurchaseMode==PURCHASE_MODE_KANRI_NO){
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // The purchase is passed in through setParams because an anonymous class
                    // cannot declare a constructor. The response reports only if the purchase's
                    // products include _currentSku, read at response time, so a consume for
                    // another SKU ends without a callback. Consumed purchases are never added to
                    // the restore set.
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        private Purchase _purchase;
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            boolean b_skiping=true;
                            Iterator<String> iterator =_purchase.getProducts().iterator();
                            while(iterator.hasNext()){
                                //購入中のSkuと一致
                                if (iterator.next().equals(_currentSku)) {
                                    b_skiping=false;
                                    break;
                                }
                            }

                            if(b_skiping==false){
                                if( billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                                    _purchaseCallback(0,_purchase);
                                }else{
                                    _purchaseCallback(3,_purchase);
                                }
                            }

                        }
                        public ConsumeResponseListener setParams(Purchase purchase) {
                            _purchase = purchase;
                            return this;
                        }
                    }.setParams(purchase);
                    // Asynchronous: nothing is reported until onConsumeResponse runs.
                    _billingClient.consumeAsync(consumeParams, listener);
                }else{
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // Uses the same SKU match as the consume listener. On OK the SKU also joins
                    // the restore set before code 0 is sent, so a later PurchaseBridge.restore()
                    // includes it.
                    AcknowledgePurchaseResponseListener r= new AcknowledgePurchaseResponseListener() {
                        private Purchase _purchase;

                        public AcknowledgePurchaseResponseListener setParams(Purchase purchase) {
                            _purchase = purchase;
                            return this;
                        }
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            LogD("onAcknowledgePurchaseResponse:OK");
                            boolean b_skiping=true;
                            Iterator<String> iterator =_purchase.getProducts().iterator();
                            while(iterator.hasNext()){
                                //購入中のSkuと一致
                                if (iterator.next().equals(_currentSku)) {
                                    b_skiping=false;
                                    break;
                                }
                            }
                            if(b_skiping == false){
                                if( billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                                    _addCurrentSku();
                                    _purchaseCallback(0,_purchase);
                                }else{
                                    _purchaseCallback(3,_purchase);
                                }
                                return;
                            }else{
                                LogD("別IDの購入処理なのでスキップする。");
                            };
                        }
                    }.setParams(purchase);
                    _billingClient.acknowledgePurchase(acknowledgePurchaseParams, r);
                }

                ///////////////////////////////////////////////////////
            }else{
                //Acknowledge済み
                //Poolに入れる
                if(_currentPurchaseMode==PURCHASE_MODE_KANRI_YES){
                    // Only Yes-mode purchases enter the restore set. In No mode, an already
                    // acknowledged purchase still reports 0 and is not consumed here.
                    _addCurrentSku();
                }
                //決済リスナーに返す
                _purchaseCallback(0,purchase);
            }
        } else if (i == Purchase.PurchaseState.PENDING) {
            //保留中を決済リスナーに返す
            _purchaseCallback(6,purchase);
        } else if (i == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            //決済リスナーに返す
            _purchaseCallback(3,purchase);

        }else{
            //決済リスナーに返す
            _purchaseCallback(3,purchase);

        }
    }
    //購入開始
    private void _startPurchase(){
        // Code 1 covers both a setup that has not finished and a restore whose owned-purchase
        // query has not yet succeeded.
        if(_isbillingClientInitOk==false){
            _purchaseCallback(1, null);
            return;
        }
        // Queries details for this one in-app product only, because the billing flow takes a
        // ProductDetails object rather than a bare product id.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(_currentSku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // A failed query and an empty result list both end in code 3.
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && productDetailsList.size()>0){
                    ProductDetails productDetail=null;
                    // Keeps the last entry whose id matches. A non-empty list with no match also
                    // reports 3.
                    for (ProductDetails p: productDetailsList){
                        if(p.getProductId().equals(_currentSku)){
                            productDetail=p;
                        }
                    }
                    if(productDetail==null){
                        _purchaseCallback(3, null);
                        return;
                    }

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                    productDetailsParams.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail)
                                    .build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParams)
                            .build();

                    // SKUに紐づけられたProductDetailsを指定して BillingFlowを実行する
                    BillingResult r=_billingClient.launchBillingFlow(_mActivity, billingFlowParams);
                    //購入結果はonPurchasesUpdatedで受ける
                    showResponseCode(r.getResponseCode());
                }else{
                    //取得失敗または該当なしの場合
                    _purchaseCallback(3, null);
                }
            }
        };
        _billingClient.queryProductDetailsAsync(queryProductDetailsParams,listener);

    }

    /**
     * The single exit for purchase results: it saves the purchase's text for getPurchaseString and
     * then calls the listener with the code. The codes used in this class are 0 done, 1 not
     * initialized, 3 error, 4 already owned, 5 canceled and 6 pending. PurchaseBridge treats 4 as
     * done and 1, 3 and 5 as errors.
     */
    private void _purchaseCallback(int statecode, Purchase purchase){

        //stringのセット
        if(purchase!=null)_purchaseString=purchase.toString();

        if(_purchaseListener!=null){
            _purchaseListener.purchaseCallback(statecode);
        }else{
            LogD("_purchaseListener is null");
        }
    }
    public String getPurchaseString(){
        return _purchaseString;

    }

    //購入データの署名を公開鍵で検証する
    private boolean _verifyPurchase(Purchase purchase){
        // With no key configured, every purchase passes this check, both here and in queryOwned.
        if(_base64PublicKey==null || _base64PublicKey.isEmpty()) return true;
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        // Once a key is set, a purchase without JSON or with an empty signature fails.
        if(signedData==null || signature==null || signature.isEmpty()) return false;
        try{
            // A malformed key or malformed Base64 text throws an exception. The catch below turns
            // that into a failed verification rather than letting it escape.
            byte[] keyBytes = Base64.decode(_base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }catch(GeneralSecurityException | IllegalArgumentException e){
            LogD("verifyPurchase failed");
            return false;
        }
    }


    /**
     * Adds _currentSku to the restore set unless it is already there. HashSet.add already ignores
     * duplicates, so the scan changes nothing about the result.
     */
    private void _addCurrentSku(){
        Iterator<String> iterator =_restoreSkulist.iterator();
        boolean b_skiping=false;
        while(iterator.hasNext()){
            //登録済み
            if (iterator.next().equals(_currentSku)) {
                b_skiping=true;
                break;
            }
        }
        if(b_skiping==false){
            _restoreSkulist.add(_currentSku);
        }
    }




    /**
     * An instance logger with the tag AndroidJavaLog, gated by the same DEBUG_LOG flag that
     * PurchaseBridge uses.
     */
    public void LogD(String msg){
        if(DeviceBridgeActivity.DEBUG_LOG){
            Log.d("AndroidJavaLog", msg);
        }
    }


    /**
     * Ends the connection and drops the client. The initialized flag is not cleared here, so
     * isInitialized() can still return true afterwards.
     */
    public void onDestroy() {
        LogD( "Destroying billingClient.");
        if (null!=_billingClient) {
            // Close Billing
            _billingClient.endConnection();
        }
        _billingClient = null;
    }


    public boolean isInitialized(){
        return  _isbillingClientInitOk;
    }



    //所有済みの購入を取得して復元リストを作る
    void queryOwned(){

        // Builds the restore set from the store's current in-app purchases, keeping only verified
        // purchases in the PURCHASED state, and marks setup as done. An OK reply with no purchases
        // leaves the set untouched. After restore() the set stays empty in that case, while after
        // startSetup it keeps whatever it already held.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {

            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseslist) {
                int r= billingResult.getResponseCode();
                if (r== BillingClient.BillingResponseCode.OK) {
                    if (!purchaseslist.isEmpty()) {
                        _restoreSkulist.clear();
                        for (Purchase purchase : purchaseslist) {

                            int i = purchase.getPurchaseState();
                            if (i == Purchase.PurchaseState.PURCHASED && _verifyPurchase(purchase)) {
                                //実体は1つのはずだが対応する
                                for(String sku:purchase.getProducts()){
                                    _restoreSkulist.add(sku);
                                }
                            };
                        }
                    }
                    // Set only on OK. A failed query keeps purchases answering code 1 until a
                    // later query succeeds.
                    _isbillingClientInitOk = true;
                } else {
                    showResponseCode(r);
                }
                //最後
                restoreCallback();
            }
        };
        // Asynchronous; restoreCallback runs at the end of the response whether or not the query
        // succeeded.
        _billingClient.queryPurchasesAsync(queryPurchasesParams,purchasesResponseListener);
    }




    /**
     * The history records and the response code are not used. The reply only starts queryOwned,
     * whatever the outcome.
     */
    void queryPurchaseHistory(){
        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

        PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                int r= billingResult.getResponseCode();


                queryOwned();


            }
        };
        _billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, purchaseHistoryResponseListener);
    }
///    ///////////////////////////////////////////////////////////////////////////////
    void showResponseCode(int billingResult){
        // Logs the name of a billing response code while debug logging is on; codes not listed log
        // nothing. Nothing else depends on its output.
        switch(billingResult){
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    LogD("FEATURE_NOT_SUPPORTED");
                break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    LogD("SERVICE_DISCONNECTED");
                break;
                case BillingClient.BillingResponseCode.OK:
                    LogD("OK");
                break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    LogD("USER_CANCELED");
                break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    LogD("SERVICE_UNAVAILABLE");
                break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    LogD("BILLING_UNAVAILABLE");
                break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    LogD("ITEM_UNAVAILABLE");
                break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    LogD("DEVELOPER_ERROR");
                break;
                case BillingClient.BillingResponseCode.ERROR:
                    LogD("ERROR");
                break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    LogD("ITEM_ALREADY_OWNED");
                break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    LogD("ITEM_NOT_OWNED");
                break;
                default:
                break;
            }

    }


}
