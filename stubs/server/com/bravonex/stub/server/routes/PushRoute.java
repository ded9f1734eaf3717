package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push server's token API (cloudlib.push.PushServerApi): POST /v1/push/token with the form
 * fields token, type (1 = register, 2 = unregister), client_id and reg_id. A registered token is
 * kept per client id until it is unregistered; GET /v1/push/token?client_id=... reads it back.
 */
public class PushRoute implements Route {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] paths() {
        return new String[]{"/v1/push/token"};
    }

    @Override
    public Reply handle(Request request) {
        String clientId = request.param("client_id");
        if (clientId == null || clientId.isEmpty()) {
            return Reply.json(400, "{\"code\":1,\"msg\":\"client_id missing\"}");
        }
        JsonObject data = new JsonObject();
        if ("POST".equals(request.method)) {
            String token = request.param("token");
            if (token == null || token.isEmpty() || request.param("reg_id", null) == null) {
                return Reply.json(400, "{\"code\":1,\"msg\":\"token or reg_id missing\"}");
            }
            switch (request.intParam("type", 0)) {
                case 1:
                    tokens.put(clientId, token);
                    break;
                case 2:
                    tokens.remove(clientId, token);
                    break;
                default:
                    return Reply.json(400, "{\"code\":1,\"msg\":\"type must be 1 or 2\"}");
            }
        }
        data.addProperty("token", tokens.get(clientId));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", data);
        return Reply.json(reply);
    }
}
