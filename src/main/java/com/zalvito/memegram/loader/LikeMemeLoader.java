/*
 * Toggles a like on a meme. createArguments stores the opposite of meme.liked, so a liked meme
 * gets false. onRequest returns the Meme the web service gives back after the change.
 */
package com.zalvito.memegram.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.WebService;
import com.pelderix.android.support.task.WebServiceTaskLoader;

public class LikeMemeLoader extends WebServiceTaskLoader<Meme> {

    public static Bundle createArguments(Meme meme) {
        Bundle args = new Bundle(2);
        args.putString("memeId", meme.id);
        args.putBoolean("liked", !meme.liked);
        return args;
    }

    public LikeMemeLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Meme onRequest(Bundle args) throws WebServiceException {
        return WebService.getInstance().likeMeme(args.getString("memeId"), args.getBoolean("liked"));
    }

}
