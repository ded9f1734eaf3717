package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Receipt validation (app.iab.InAppBillingClient): POST /v1/pay/validateSubscribe and
 * /v1/pay/updateSubscribe with a subscription receipt, /v1/pay/validateProduct with the receipt of
 * the product that the X-ProductID header names, or of a subscription whose paid period runs. A
 * receipt is valid when its signature is the SHA-256 digest that the Play billing stand-in gives
 * its receipts, its purchase state is 0 and, for a subscription, its SKU is a plan of
 * data/pay/plans.json. Anything else answers code 1 (unpaid). A subscription's answer carries the
 * end of its current paid period (expiryTime); a product's, for a pack of data/store,
 * data/backgrounds or data/filters, the URL of the archive of the pack X-ProductID names.
 */
public class PayRoute implements Route {
    private static final long DAY = 24 * 3600_000L;

    @Override
    public String[] paths() {
        return new String[]{"/v1/pay/validateSubscribe", "/v1/pay/updateSubscribe", "/v1/pay/validateProduct"};
    }

    @Override
    public Reply handle(Request request) {
        JsonObject purchase = receipt(request);
        if (purchase == null || !purchase.has("productId") || !purchase.has("purchaseState")
                || purchase.get("purchaseState").getAsInt() != 0) {
            return unpaid("invalid receipt");
        }
        String sku = purchase.get("productId").getAsString();
        JsonObject data = new JsonObject();
        if (request.path.endsWith("/validateProduct")) {
            JsonObject pack = null;
            try { // the bought store pack's own archive, or for a running subscription the asked one
                if (!sku.equals(request.header("X-ProductID")) && paidUntil(purchase, sku) < System.currentTimeMillis()) {
                    return unpaid("receipt is not for this product");
                }
                for (String store : new String[]{"store/stickers.json", "store/posters.json", "backgrounds/packages.json", "filters/packages.json"}) {
                    JsonElement packs = Data.json(store); // the store lists hold their packs under "packages", the others are arrays
                    pack = Data.find(packs.isJsonArray() ? packs.getAsJsonArray() : packs.getAsJsonObject().getAsJsonArray("packages"), "product_id", request.header("X-ProductID"));
                    if (pack != null) {
                        break;
                    }
                }
            } catch (IOException e) {
                return Reply.json(500, "{\"code\":500,\"msg\":\"store unreadable\"}");
            }
            if (pack == null) {
                return unpaid("not a store pack");
            }
            data.addProperty("url", pack.get("path").getAsString());
        } else {
            long expiry;
            try {
                expiry = paidUntil(purchase, sku);
            } catch (IOException e) {
                return Reply.json(500, "{\"code\":500,\"msg\":\"plans unreadable\"}");
            }
            if (expiry == 0) {
                return unpaid("not a subscription plan");
            }
            data.addProperty("sku", sku);
            data.addProperty("expiryTime", expiry);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", data);
        return Reply.json(reply);
    }

    /** The end of the paid period of a purchase whose SKU is a plan of data/pay/plans.json, else 0. */
    private static long paidUntil(JsonObject purchase, String sku) throws IOException {
        JsonObject plan = Data.find(Data.json("pay/plans.json").getAsJsonArray(), "sku", sku);
        if (plan == null) {
            return 0;
        }
        long period = plan.get("days").getAsLong() * DAY;
        long expiry = purchase.get("purchaseTime").getAsLong() + period;
        boolean renewing = purchase.has("autoRenewing") && purchase.get("autoRenewing").getAsBoolean();
        while (renewing && expiry < System.currentTimeMillis()) {
            expiry += period;
        }
        return expiry;
    }

    /** The purchase of the request's receipt when its signature holds, else null. */
    private static JsonObject receipt(Request request) {
        try {
            JsonElement body = request.json();
            JsonObject receipt = body.isJsonObject() ? body.getAsJsonObject().getAsJsonObject("receipt") : null;
            if (receipt == null || !receipt.has("data") || !receipt.has("signature")) {
                return null;
            }
            String data = receipt.get("data").getAsString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            if (!Base64.getEncoder().encodeToString(digest).equals(receipt.get("signature").getAsString())) {
                return null;
            }
            return JsonParser.parseString(data).getAsJsonObject();
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static Reply unpaid(String why) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1);
        reply.addProperty("msg", why);
        return Reply.json(reply);
    }
}
