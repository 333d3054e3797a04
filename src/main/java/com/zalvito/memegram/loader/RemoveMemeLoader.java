/*
 * Removes a meme on the server by its id. onRequest returns null because success carries no data,
 * so a failure shows up only as the thrown WebServiceException.
 */
package com.zalvito.memegram.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.exception.WebServiceException;
import com.zalvito.memegram.service.WebService;
import com.pelderix.android.support.task.WebServiceTaskLoader;

public class RemoveMemeLoader extends WebServiceTaskLoader<Void> {

    public static Bundle createArguments(Meme meme) {
        Bundle args = new Bundle(2);
        args.putString("memeId", meme.id);
        return args;
    }

    public RemoveMemeLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected Void onRequest(Bundle args) throws WebServiceException {
        WebService.getInstance().removeMeme(args.getString("memeId"));
        return null;
    }

}
