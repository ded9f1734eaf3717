package com.bravonex.stub.server;

/**
 * One path (or a few) of the app-server stand-in. Each class in the package
 * com.bravonex.stub.server.routes that implements this is found and registered at start;
 * add a class there to serve a new path (see the README, "Stand-ins").
 */
public interface Route {

    /** Path prefixes answered, e.g. "/v1/sticker": matches "/v1/sticker" and "/v1/sticker/...". */
    String[] paths();

    /** Answers one request; return null for "no such path" (404). */
    Reply handle(Request request) throws Exception;
}
