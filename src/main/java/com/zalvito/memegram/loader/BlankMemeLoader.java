/*
 * Downloads a meme's blank image into the app's files directory and returns its blank id with the
 * local file path. createArguments takes the id and URL from meme.blank, and onRequest reads them
 * back. Every run writes the same file, edit_meme.jpg, so only the latest blank is kept. Any I/O
 * failure is rethrown as a WebServiceException.
 */
package com.zalvito.memegram.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalvito.memegram.domain.Meme;
import com.zalvito.memegram.exception.WebServiceException;
import com.pelderix.android.support.task.WebServiceTaskLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class BlankMemeLoader extends WebServiceTaskLoader<BlankMemeLoader.BlankResult> {

    public static Bundle createArguments(Meme meme) {
        Bundle args = new Bundle(2);
        args.putString("blankId", meme.blank.id);
        args.putString("url", meme.blank.url);
        return args;
    }

    public BlankMemeLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected BlankResult onRequest(Bundle args) throws WebServiceException {
        // Declared outside the try blocks so the finally block can close whichever streams were
        // opened, including after a partial failure.
        InputStream in = null;
        OutputStream out = null;
        try {
            try {
                URL url = new URL(args.getString("url"));
                URLConnection urlConnection = url.openConnection();
                in = urlConnection.getInputStream();
                if (in == null) {
                    throw new FileNotFoundException(args.getString("url"));
                }

                // The fixed name means a new download replaces the previous blank.
                File blankFile = new File(getContext().getFilesDir(), "edit_meme.jpg");
                // An existing file is deleted first; otherwise the parent directory is created if
                // it is missing.
                if (blankFile.exists()) {
                    blankFile.delete();
                } else {
                    if (!blankFile.getParentFile().exists()) {
                        blankFile.getParentFile().mkdirs();
                    }
                }

                out = new FileOutputStream(blankFile);
                IOUtils.copy(in, out);

                return new BlankResult(args.getString("blankId"), blankFile.getPath());

            } catch (IOException e) {
                // This covers a malformed URL, connection errors, the FileNotFoundException above
                // and copy failures; only the message is carried over.
                throw new WebServiceException(e.getMessage());
            }
        } finally {
            // closeQuietly skips null streams and ignores errors on close.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
    }

    public static class BlankResult {
        public final String blankId;
        public final String imagePath;

        private BlankResult(String blankId, String imagePath) {
            this.blankId = blankId;
            this.imagePath = imagePath;
        }
    }

}
