package com.facebook.soloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Every operation is forwarded to a c built on the app's nativeLibraryDir.
 */
public class b extends SoSource {
    private Context j;
    private DirectorySoSource l;
    private int k;

    /**
     * Falls back to the given context when it has no application context. The flags are kept so
     * the delegate can be rebuilt in h().
     */
    public b(Context context, int flags) {
        Context applicationContext = context.getApplicationContext();
        this.j = applicationContext;
        if (applicationContext == null) {
            this.j = context;
        }
        this.k = flags;
        this.l = new DirectorySoSource(new File(this.j.getApplicationInfo().nativeLibraryDir), flags);
    }

    public static File i(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir);
    }

    @Override
    public void addToLdLibraryPath(Collection<String> collection) {
        this.l.addToLdLibraryPath(collection);
    }

    @Override
    @Nullable
    public String[] getLibraryDependencies(String str) throws IOException {
        return this.l.getLibraryDependencies(str);
    }

    @Override
    @Nullable
    public String getLibraryPath(String str) throws IOException {
        return this.l.getLibraryPath(str);
    }

    @Override
    public int loadLibrary(String str, int i, StrictMode.ThreadPolicy threadPolicy) throws IOException {
        return this.l.loadLibrary(str, i, threadPolicy);
    }

    @Override
    protected void prepare(int i) throws IOException {
        this.l.prepare(i);
    }

    @Override
    @Nullable
    public File unpackLibrary(String str) throws IOException {
        return this.l.unpackLibrary(str);
    }

    /**
     * Compares the delegate's directory with a fresh package context's nativeLibraryDir. Only when
     * they differ does it set bit 1 in the flags, replace the delegate, call f with the new flags
     * and keep the new context. Returns whether the directory changed.
     */
    public boolean h() throws IOException {
        File file = this.l.soDirectory;
        Context packageContext = j();
        File libraryDir = i(packageContext);
        if (file.equals(libraryDir)) {
            return false;
        }
        String str = "Native library directory updated from " + file + " to " + libraryDir;
        this.k |= 1;
        DirectorySoSource cVar = new DirectorySoSource(libraryDir, this.k);
        this.l = cVar;
        cVar.prepare(this.k);
        this.j = packageContext;
        return true;
    }

    /**
     * A NameNotFoundException for the app's own package name is rethrown unchecked.
     */
    public Context j() {
        try {
            Context context = this.j;
            return context.createPackageContext(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return this.l.toString();
    }
}
