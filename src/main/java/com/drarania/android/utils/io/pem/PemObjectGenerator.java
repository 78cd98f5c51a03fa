package com.drarania.android.utils.io.pem;

/**
 * Interface for a generator of PemObjects.
 */
public interface PemObjectGenerator
{
    /**
     * Return the PemObject this generator is representing.
     */
    PemObject generate()
        throws PemGenerationException;
}
