/*
 * Fetches one meme by id through viewMeme. onRequest saves the id in a field before the request,
 * so getMemeId returns it even when the request throws.
 */
package com.zalvito.memegram.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.service.WebService;
import com.pelderix.android.support.task.WebServiceTaskLoader;

public class MemeLoader extends WebServiceTaskLoader<Meme> {
    private String memeId;

    public static Bundle createArguments(String memeId) {
        Bundle args = new Bundle(1);
        args.putString("memeId", memeId);
        return args;
    }

    public MemeLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Meme onRequest(Bundle args) throws Exception {
        memeId = args.getString("memeId");
        return WebService.getInstance().viewMeme(memeId);
    }

    /**
     * Returns null until onRequest has run.
     */
    public String getMemeId() {
        return memeId;
    }

}
