/*
 * Declares a codec that encodes a byte range, or decodes a byte range or a string, and writes the
 * result to an output stream.
 */
package com.drarania.android.utils.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
    int encode(byte[] data, int off, int length, OutputStream out)
        throws IOException;

    int decode(byte[] data, int off, int length, OutputStream out)
        throws IOException;

    int decode(String data, OutputStream out)
        throws IOException;
}
