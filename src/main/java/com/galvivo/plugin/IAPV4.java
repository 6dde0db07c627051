/*
 * Turns JSON requests for purchase features into calls on com.galvivo.IAPV4 and reports their
 * outcomes back to the engine. executeNative answers setMarketSelection, getSelectedMarket and
 * getAccountUuid at once on the calling thread. It posts every other method to the UI thread of
 * the recent activity and returns an empty string straight away. Each posted method passes a
 * listener whose callback serializes the ResultAPI and its payload into JSON and sends it with
 * callEngine under the request's targetObject. The only state is the ICallEngine given at
 * construction.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter between engine JSON requests and com.galvivo.IAPV4. Every reply is built by
 * HivePlugin.createResponse from the original params, so it carries the request's handler fields.
 */
public class IAPV4 {

    /**
     * Receives every asynchronous reply; HivePlugin passes itself here.
     */
    private ICallEngine callEngine;

    public IAPV4(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Returns a JSON string only for the synchronous getters; everything else returns "" and
     * answers later through callEngine. A method name that matches nothing still posts a runnable
     * that does nothing, so the engine gets no reply for it.
     */
    public String executeNative(String method, String targetObject, JSONObject params) {

        // These three need no activity and run before the activity check, on whatever thread the
        // engine called from.
        if ("setMarketSelection".equals(method)) {
            return setMarketSelection(targetObject, params);
        }

        if ("getSelectedMarket".equals(method)) {
            return getSelectedMarket(targetObject, params);
        }

        if ("getAccountUuid".equals(method)) {
            return getAccountUuid(targetObject, params);
        }

        // Without an initialized activity the remaining methods are dropped after a log line, so
        // the engine receives neither a result nor a callback.
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Dispatch happens on the UI thread after this call returns; the return values of the
        // methods called there are ignored, and each one's only output is its listener callback.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("marketConnect".equals(method)) {
                    marketConnect(targetObject, params);
                    return;
                }

                if ("getProductInfo".equals(method)) {
                    getProductInfo(targetObject, params);
                    return;
                }

                if ("purchase".equals(method)) {
                    purchase(targetObject, params);
                    return;
                }

                if ("restore".equals(method)) {
                    restore(targetObject, params);
                    return;
                }

                if ("getSubscriptionProductInfo".equals(method)) {
                    getSubscriptionProductInfo(targetObject, params);
                    return;
                }

                if ("purchaseSubscriptionUpdate".equals(method)) {
                    purchaseSubscriptionUpdate(targetObject, params);
                    return;
                }

                if ("purchaseSubscription".equals(method)) {
                    purchaseSubscription(targetObject, params);
                    return;
                }

                if ("restoreSubscription".equals(method)) {
                    restoreSubscription(targetObject, params);
                    return;
                }

                if ("getMarketProductInfo".equals(method)) {
                    getMarketProductInfo(targetObject, params);
                    return;
                }

                if ("transactionFinish".equals(method)) {
                    transactionFinish(targetObject, params);
                    return;
                }

                if ("transactionMultiFinish".equals(method)) {
                    transactionMultiFinish(targetObject, params);
                    return;
                }

                if ("showMarketSelection".equals(method)) {
                    showMarketSelection(targetObject, params);
                    return;
                }

                if ("getBalanceInfo".equals(method)) {
                    getBalanceInfo(targetObject, params);
                    return;
                }

                if ("showCharge".equals(method)) {
                    showCharge(targetObject, params);
                    return;
                }

                if ("checkPromotePurchase".equals(method)) {
                    checkPromotePurchase(targetObject, params);
                    return;
                }

                if ("showInAppMessages".equals(method)) {
                    showInAppMessages(targetObject, params);
                    return;
                }
            }
        });

        // Returned before the posted work runs, so it never reflects the outcome.
        return "";
    }

    /**
     * type is read with optInt, so a missing or non-numeric value becomes 0 before findValue maps
     * it; nothing is sent back.
     */
    public String setMarketSelection(final String targetObject, final JSONObject params) {
        int iapv4Type = params.optInt("type");
        com.galvivo.IAPV4.IAPV4Type target = com.galvivo.IAPV4.IAPV4Type.findValue(iapv4Type);
        com.galvivo.IAPV4.setMarketSelection(target);
        return "";
    }

    /**
     * The reply adds the marketPid reported by the callback alongside the serialized ResultAPI.
     */
    public String checkPromotePurchase(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.checkPromotePurchase(new com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener() {
            @Override
            public void onIAPV4CheckPromotePurchase(final ResultAPI resultAPI, String marketPid) {
                // params is read here inside the callback, after executeNative has returned;
                // nothing in this class changes it, so it still holds the request's fields.
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                try {
                    jsonObject.put("marketPid", marketPid);
                } catch (JSONException ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Synchronous: the reply JSON is the return value rather than a callback, and it has no
     * resultAPI key; accountUuid is left out when the library returns null.
     */
    public String getAccountUuid(final String targetObject, final JSONObject params) {
        String accountUuid = com.galvivo.IAPV4.getAccountUuid();
        JSONObject jsonObject = HivePlugin.createResponse(null, params);
        if (accountUuid != null) {
            try {
                jsonObject.put("accountUuid", accountUuid);
            } catch (Exception ignored) {
            }
        }

        return jsonObject.toString();
    }

    /**
     * The reply carries the balance integer next to the ResultAPI.
     */
    public String getBalanceInfo(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.getBalanceInfo(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(final ResultAPI resultAPI, int balance) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                try {
                    jsonObject.put("balance", balance);
                } catch (JSONException ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Collects marketPidList into a list of strings. If the key is missing or not an array, the
     * list stays empty and the request is still made; an element that fails to read stops the loop
     * but keeps the ids added before it.
     */
    public String getMarketProductInfo(final String targetObject, final JSONObject params) {
        ArrayList<String> array = new ArrayList<String>();
        try {
            JSONArray jsonArray = params.getJSONArray("marketPidList");
            for (int index = 0; index < jsonArray.length(); index++) {
                String merketPid = jsonArray.getString(index);
                array.add(merketPid);
            }
        } catch (JSONException ignored) {
        }
        com.galvivo.IAPV4.getMarketProductInfo(array, new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(final ResultAPI resultAPI, ArrayList<com.galvivo.IAPV4.IAPV4Product> marketPidList, int balance) {
                // Products go into iapV4ProductList through each product's toJSON, and balance
                // follows. Because balance is put after the loop, a null product list throws and
                // skips both keys, so only the envelope is sent.
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Product iapv4Product : marketPidList) {
                        jsonArray.put(iapv4Product.toJSON());
                    }
                    jsonObject.put("iapV4ProductList", jsonArray);
                    jsonObject.put("balance", balance);
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Same reply shape as getMarketProductInfo, but the request passes no product ids.
     */
    public String getProductInfo(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.getProductInfo(new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(final ResultAPI resultAPI, ArrayList<com.galvivo.IAPV4.IAPV4Product> marketPidList, int balance) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Product iapv4Product : marketPidList) {
                        jsonArray.put(iapv4Product.toJSON());
                    }
                    jsonObject.put("iapV4ProductList", jsonArray);
                    jsonObject.put("balance", balance);
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Synchronous like getAccountUuid; the selected market is reported as its enum constant name
     * under iapv4Type, or left out when none is returned.
     */
    public String getSelectedMarket(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.IAPV4Type iapv4Type = com.galvivo.IAPV4.getSelectedMarket();
        JSONObject jsonObject = HivePlugin.createResponse(null, params);
        if (iapv4Type != null) {
            try {
                jsonObject.put("iapv4Type", iapv4Type.name());
            } catch (Exception ignored) {
            }
        }
        return jsonObject.toString();
    }

    /**
     * Same reply shape as getProductInfo: iapV4ProductList, then balance.
     */
    public String getSubscriptionProductInfo(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.getSubscriptionProductInfo(new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(final ResultAPI resultAPI, ArrayList<com.galvivo.IAPV4.IAPV4Product> marketPidList, int balance) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Product iapv4Product : marketPidList) {
                        jsonArray.put(iapv4Product.toJSON());
                    }
                    jsonObject.put("iapV4ProductList", jsonArray);
                    jsonObject.put("balance", balance);
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Supported markets are returned as enum constant names in iapV4TypeList, in the order the
     * listener gives them; for example, two supported types give an array of their two names.
     */
    public String marketConnect(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.marketConnect(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(final ResultAPI resultAPI, ArrayList<com.galvivo.IAPV4.IAPV4Type> supportMarkets) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                JSONArray jsonArray = new JSONArray();
                try {
                    // A null supportMarkets makes the loop throw, and the reply goes out without
                    // iapV4TypeList.
                    for (com.galvivo.IAPV4.IAPV4Type iapv4Type : supportMarkets) {
                        jsonArray.put(iapv4Type.name());
                    }
                    jsonObject.put("iapV4TypeList", jsonArray);
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Missing marketPid and iapPayload become empty strings and a missing quantity becomes 1; the
     * receipt is added as iapV4Receipt only when the callback supplies one.
     */
    public String purchase(final String targetObject, final JSONObject params) {
        String marketPid = params.optString("marketPid");
        String iapPayload = params.optString("iapPayload");
        int quantity = params.optInt("quantity", 1);
        com.galvivo.IAPV4.purchase(marketPid, iapPayload, quantity, new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(final ResultAPI resultAPI, com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                if (iapv4Receipt != null) {
                    try {
                        jsonObject.put("iapV4Receipt", iapv4Receipt.toJSON());
                    } catch (JSONException ignored) {
                    }
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    public String purchaseSubscription(final String targetObject, final JSONObject params) {
        // param is read as a string, so a nested object arrives as its JSON text for setFromJson
        // to parse: {"param":{"a":1}} yields the text {"a":1}. A missing param gives an empty
        // string.
        String purchaseParam = params.optString("param");
        com.galvivo.IAPV4.IAPV4PurchaseParam param = new com.galvivo.IAPV4.IAPV4PurchaseParam.Builder().setFromJson(purchaseParam).build();

        com.galvivo.IAPV4.purchaseSubscription(param, new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(final ResultAPI resultAPI, com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                if (iapv4Receipt != null) {
                    try {
                        jsonObject.put("iapV4Receipt", iapv4Receipt.toJSON());
                    } catch (JSONException ignored) {
                    }
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Takes the new and old market ids and a payload but no quantity; the reply shape matches
     * purchase.
     */
    public String purchaseSubscriptionUpdate(final String targetObject, final JSONObject params) {
        String marketPid = params.optString("marketPid");
        String oldMarketPid= params.optString("oldMarketPid");
        String iapPayload = params.optString("iapPayload");
        com.galvivo.IAPV4.purchaseSubscriptionUpdate(marketPid, oldMarketPid, iapPayload, new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(final ResultAPI resultAPI, com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                if (iapv4Receipt != null) {
                    try {
                        jsonObject.put("iapV4Receipt", iapv4Receipt.toJSON());
                    } catch (JSONException ignored) {
                    }
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Null entries are skipped. The list key is spelled iapv4ReceiptList, with a lowercase v
     * unlike iapV4Receipt in purchase replies, and the engine must read it exactly. A null list
     * throws inside the try, and the reply goes out without the key.
     */
    public String restore(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.restore(new com.galvivo.IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(final ResultAPI resultAPI, ArrayList<com.galvivo.IAPV4.IAPV4Receipt> iapv4ReceiptList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt : iapv4ReceiptList) {
                        if (iapv4Receipt != null) {
                            jsonArray.put(iapv4Receipt.toJSON());
                        }
                    }
                    jsonObject.put("iapv4ReceiptList", jsonArray);
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Same handling and reply key as restore.
     */
    public String restoreSubscription(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.restoreSubscription(new com.galvivo.IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(final ResultAPI resultAPI, ArrayList<com.galvivo.IAPV4.IAPV4Receipt> iapv4ReceiptList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Receipt iapv4Receipt : iapv4ReceiptList) {
                        if (iapv4Receipt != null) {
                            jsonArray.put(iapv4Receipt.toJSON());
                        }
                    }
                    jsonObject.put("iapv4ReceiptList", jsonArray);
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * The reply shape matches getBalanceInfo: ResultAPI plus balance.
     */
    public String showCharge(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.showCharge(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(final ResultAPI resultAPI, int balance) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                try {
                    jsonObject.put("balance", balance);
                } catch (JSONException ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * categoryId defaults to 3 when missing. The callback gets only a responseCode, so the reply
     * holds the envelope and responseCode but no resultAPI; the lambda returns null because the
     * listener type expects a return value.
     */
    public String showInAppMessages(final String targetObject, final JSONObject params) {
        int categoryId = params.optInt("categoryId", 3);
        com.galvivo.IAPV4.showInAppMessages(categoryId, (responseCode) -> {
            JSONObject jsonObject = HivePlugin.createResponse(null, params);
            try {
                jsonObject.put("responseCode", responseCode);
            } catch (JSONException ignored) {
            }
            callEngine.callEngine(targetObject, jsonObject.toString());
            return null;
        });
        return "";
    }

    /**
     * The reply shape matches marketConnect: iapV4TypeList of enum names.
     */
    public String showMarketSelection(final String targetObject, final JSONObject params) {
        com.galvivo.IAPV4.showMarketSelection(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(final ResultAPI resultAPI, ArrayList<com.galvivo.IAPV4.IAPV4Type> supportMarkets) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                JSONArray jsonArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Type iapv4Type : supportMarkets) {
                        jsonArray.put(iapv4Type.name());
                    }
                    jsonObject.put("iapV4TypeList", jsonArray);
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * The marketPid in the reply is the one the callback reports, not the request's value,
     * although the JSON key is the same.
     */
    public String transactionFinish(final String targetObject, final JSONObject params) {
        String marketPid = params.optString("marketPid");
        com.galvivo.IAPV4.transactionFinish(marketPid, new com.galvivo.IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransactionFinish(final ResultAPI resultAPI, String marketPid) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, params);
                try {
                    jsonObject.put("marketPid", marketPid);
                } catch (JSONException ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }

    /**
     * Request ids are gathered as in getMarketProductInfo. The reply has no top-level resultAPI.
     * Instead, resultList holds one serialized ResultAPI per entry of the combined list, and
     * marketPidList is reused for the ids left unfinished. For example, sending [a, b, c] where
     * only b is not finished gives marketPidList [b].
     */
    public String transactionMultiFinish(final String targetObject, final JSONObject params) {
        ArrayList<String> array = new ArrayList<String>();
        try {
            JSONArray jsonArray = params.getJSONArray("marketPidList");
            for (int index = 0; index < jsonArray.length(); index++) {
                String merketPid = jsonArray.getString(index);
                array.add(merketPid);
            }
        } catch (JSONException ignored) {
        }
        com.galvivo.IAPV4.transactionMultiFinish(array, new com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener() {
            @Override
            public void onIAPV4TransactionMultiFinish(ArrayList<ResultAPI> combinedResultList, ArrayList<String> notFinished) {
                JSONObject jsonObject = HivePlugin.createResponse(null, params);
                try {
                    JSONArray jsonResultList = new JSONArray();
                    // If combinedResultList is null, the loop throws and neither resultList nor
                    // marketPidList is written.
                    for (ResultAPI resultAPI : combinedResultList) {
                        jsonResultList.put(resultAPI.toJson());
                    }
                    jsonObject.put("resultList", jsonResultList);

                    JSONArray jsonNotFinishedList = new JSONArray();

                    for (String marketPid : notFinished) {
                        jsonNotFinishedList.put(marketPid);
                    }
                    jsonObject.put("marketPidList", jsonNotFinishedList);
                } catch (Exception ignored) {
                }
                callEngine.callEngine(targetObject, jsonObject.toString());
            }
        });
        return "";
    }
}
