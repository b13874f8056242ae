package com.facebook.soloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;

import com.brirator.common.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Every operation is forwarded to a c built on the app's nativeLibraryDir.
 */
public class b extends w {
    private Context j;
    private c l;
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
        this.l = new c(new File(this.j.getApplicationInfo().nativeLibraryDir), flags);
    }

    public static File i(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir);
    }

    @Override
    public void a(Collection<String> collection) {
        this.l.a(collection);
    }

    @Override
    @Nullable
    public String[] b(String str) throws IOException {
        return this.l.b(str);
    }

    @Override
    @Nullable
    public String c(String str) throws IOException {
        return this.l.c(str);
    }

    @Override
    public int e(String str, int i, StrictMode.ThreadPolicy threadPolicy) throws IOException {
        return this.l.e(str, i, threadPolicy);
    }

    @Override
    protected void f(int i) throws IOException {
        this.l.f(i);
    }

    @Override
    @Nullable
    public File g(String str) throws IOException {
        return this.l.g(str);
    }

    /**
     * Compares the delegate's directory with a fresh package context's nativeLibraryDir. Only when
     * they differ does it set bit 1 in the flags, replace the delegate, call f with the new flags
     * and keep the new context. Returns whether the directory changed.
     */
    public boolean h() throws IOException {
        File file = this.l.l;
        Context packageContext = j();
        File libraryDir = i(packageContext);
        if (file.equals(libraryDir)) {
            return false;
        }
        String str = "Native library directory updated from " + file + " to " + libraryDir;
        this.k |= 1;
        c cVar = new c(libraryDir, this.k);
        this.l = cVar;
        cVar.f(this.k);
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
