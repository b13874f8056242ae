package com.facebook.soloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Every operation is forwarded to a DirectorySoSource built on the app's nativeLibraryDir.
 */
public class b extends SoSource {
    private Context applicationContext;
    private DirectorySoSource soSource;
    private int flags;

    /**
     * Falls back to the given context when it has no application context. The flags are kept so
     * the delegate can be rebuilt in checkAndMaybeUpdate().
     */
    public b(Context context, int flags) {
        this.applicationContext = context.getApplicationContext();
        if (this.applicationContext == null) {
            this.applicationContext = context;
        }
        this.flags = flags;
        this.soSource = new DirectorySoSource(new File(this.applicationContext.getApplicationInfo().nativeLibraryDir), flags);
    }

    public static File getNativeLibDirFromContext(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir);
    }

    @Override
    public void addToLdLibraryPath(Collection<String> collection) {
        this.soSource.addToLdLibraryPath(collection);
    }

    @Override
    @Nullable
    public String[] getLibraryDependencies(String soName) throws IOException {
        return this.soSource.getLibraryDependencies(soName);
    }

    @Override
    @Nullable
    public String getLibraryPath(String soName) throws IOException {
        return this.soSource.getLibraryPath(soName);
    }

    @Override
    public int loadLibrary(String soName, int loadFlags, StrictMode.ThreadPolicy threadPolicy) throws IOException {
        return this.soSource.loadLibrary(soName, loadFlags, threadPolicy);
    }

    @Override
    protected void prepare(int flags) throws IOException {
        this.soSource.prepare(flags);
    }

    @Override
    @Nullable
    public File unpackLibrary(String soName) throws IOException {
        return this.soSource.unpackLibrary(soName);
    }

    /**
     * Compares the delegate's directory with a fresh package context's nativeLibraryDir. Only when
     * they differ does it set RESOLVE_DEPENDENCIES in the flags, replace the delegate, prepare it
     * with the new flags and keep the new context. Returns whether the directory changed.
     */
    public boolean checkAndMaybeUpdate() throws IOException {
        File file = this.soSource.soDirectory;
        Context packageContext = getUpdatedContext();
        File libraryDir = getNativeLibDirFromContext(packageContext);
        if (file.equals(libraryDir)) {
            return false;
        }
        this.flags |= DirectorySoSource.RESOLVE_DEPENDENCIES;
        this.soSource = new DirectorySoSource(libraryDir, this.flags);
        this.soSource.prepare(this.flags);
        this.applicationContext = packageContext;
        return true;
    }

    /**
     * A NameNotFoundException for the app's own package name is rethrown unchecked.
     */
    public Context getUpdatedContext() {
        try {
            Context context = this.applicationContext;
            return context.createPackageContext(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return this.soSource.toString();
    }
}
