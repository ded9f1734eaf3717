package com.bravonex.stub.server.routes;

import com.bravonex.stub.server.Data;
import com.bravonex.stub.server.Reply;
import com.bravonex.stub.server.Request;
import com.bravonex.stub.server.Route;
import com.google.gson.JsonObject;

/**
 * The online music of the video grid (app.video.MusicDataSource): GET /v1/music/genre answers the
 * genres of data/music/genres.json; GET /v1/music/track?genre_id=N answers the tracks of
 * data/music/tracks.json in that genre. Their files are served from data/files/music/, but for Tone G's,
 * which is missing there so that its download fails.
 */
public class MusicRoute implements Route {
    @Override
    public String[] paths() {
        return new String[]{"/v1/music"};
    }

    @Override
    public Reply handle(Request request) throws Exception {
        JsonObject reply = new JsonObject();
        if (request.path.equals("/v1/music/genre")) {
            reply.add("genres", Data.json("music/genres.json"));
        } else if (request.path.equals("/v1/music/track") && request.param("genre_id") != null) {
            reply.add("tracks", Data.filter(Data.json("music/tracks.json").getAsJsonArray(), "genre_id",
                    request.param("genre_id")));
        } else {
            return null;
        }
        return Reply.json(reply);
    }
}
