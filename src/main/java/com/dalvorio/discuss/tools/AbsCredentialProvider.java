/*
 * Keeps a secret key for subclasses, and each subclass supplies its own encrypt step that uses it.
 */
package com.dalvorio.discuss.tools;

public abstract class AbsCredentialProvider {

    protected String secretKey;

    public AbsCredentialProvider(String secretKey) {
        this.secretKey = secretKey;
    }

    protected abstract String encrypt(String endCodeStr);
}
