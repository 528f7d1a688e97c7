/*
 * Routes Robolectric's file-descriptor image decoding for ImageDecoder into the stream-based
 * nCreate of ShadowImageDecoder, so file sources decode the way stream sources do.
 */
package com.weltavo.fiveadvancedconfig;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host fix, not app code: Robolectric 4.18.1's ImageDecoder shadow lacks SDK 35's file-descriptor
 * nCreate, so ImageView.setImageURI of a file (the My apps logos) got no decoder. This reads the
 * file through the shadow's stream decoder instead.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        // The length argument is dropped. The stream reads from the descriptor's current position
        // to its end, and the 8192-byte array is the stream decoder's scratch buffer.
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
