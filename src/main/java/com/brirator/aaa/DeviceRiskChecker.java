/*
 * Probes the device for conditions the app treats as risky and reports them as short status
 * strings. checkPlatform first checks the SDK range, then x86 ABIs and YunOS properties.
 * detectThreats runs the root, Frida, proxied package manager and Xposed checks in that order.
 * Each of those checks can be switched off by a DbgRunManager flag and counts only while the
 * device is on external power. The remaining helpers are static probes with no shared state, and
 * several of them swallow failures and answer false.
 */
package com.brirator.aaa;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备风险检测器
 */
public class DeviceRiskChecker {

  /**
   * Inside API 21 to 29 inclusive, returns "x86" or "yunOs" for the first check that matches, or
   * "true" if neither does. Outside that range it returns the raw level, e.g. API 30 gives
   * "sdk=30".
   */
  public static String checkPlatform() {
    int sdkVersion = 0;
    if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 29) {
      // 检查是否 X86 架构手机
      if (hasX86Abi()) {
        return "x86";
      }
      // 检查是否 YunOs 手机
      if (isYunOs()) {
        return "yunOs";
      }
      // 支持 SDK 版本范围
      return "true";
    } else {
      sdkVersion = Build.VERSION.SDK_INT;
      // 不支持的 SDK 版本
      return "sdk=" + sdkVersion;
    }
  }

  /**
   * Returns the code of the first threat found, or "true" when none is. A DbgRunManager flag set
   * to true turns its check off. Because && short-circuits, isPluggedIn is only queried after a
   * detector fires, so a rooted device on battery passes this check and moves on to the next one.
   */
  public static String detectThreats(Context context) {
    // detect threats
    if (context == null) {
      return "context null";
    }
    if (!com.dranemex.core.internal.DbgRunManager.getInstance().runRt && DeviceRiskChecker.isRooted() && DeviceRiskChecker.isPluggedIn(context)) {
      // rooted
      return "ckRt";
    }
    if (!com.dranemex.core.internal.DbgRunManager.getInstance().runFrd && DeviceRiskChecker.hasFridaServer(context) && DeviceRiskChecker.isPluggedIn(context)) {
      // frida
      return "ckFrd";
    }
    if (!com.dranemex.core.internal.DbgRunManager.getInstance().runVe && DeviceRiskChecker.hasHookedPackageManager() && DeviceRiskChecker.isPluggedIn(context)) {
      // virtual environment
      return "ckVe";
    }
    if (!com.dranemex.core.internal.DbgRunManager.getInstance().runXps && DeviceRiskChecker.isXposedLoaded() && DeviceRiskChecker.isPluggedIn(context)) {
      // xposed
      return "ckXps";
    }
    return "true";
  }

  /**
   * Appends the name to each directory prefix and reports whether any resulting path exists; for
   * "su" the first path probed is /sbin/su.
   */
  public static boolean existsInSuPaths(String file) {
    String[] suPaths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/su/bin"};
    for (int i = 0; i < suPaths.length; i++) {
      if (fileExists(suPaths[i] + file)) {
        return true;
      }
    }
    return false;
  }

  // 检查是否 X86 架构
  public static boolean hasX86Abi() {
    try {
      // CPU_ABI and CPU_ABI2 are added on every level and SUPPORTED_ABIS only from API 21, so
      // duplicates are possible and harmless for a contains test.
      final ArrayList<String> abis = new ArrayList<String>();
      abis.add(Build.CPU_ABI);
      abis.add(Build.CPU_ABI2);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        if (Build.SUPPORTED_ABIS != null)
        {
          abis.addAll(Arrays.asList(Build.SUPPORTED_ABIS));
        }
      }
      for (int i = 0; i < abis.size(); i++) {
        String abi = abis.get(i);
        if (abi == null) {
          continue;
        }
        // This is a substring match, so x86_64 counts as well.
        if (abi.contains("x86")) {// 只针对 x86 检测
          return true;
        }
      }
    } catch (Throwable throwable) {/**/}
    // Any exception thrown while probing yields false.
    return false;
  }

  /** 是否在充电 */
  public static boolean isPluggedIn(Context context) {
    try {
      // Registering a null receiver returns the current sticky battery broadcast without
      // subscribing. A missing intent throws on the next line and is caught as false; plugged is 0
      // only when running on battery.
      Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      return plugged != 0;
    } catch (Throwable e) {
      // 防止未知错误
      return false;
    }
  }

  public static boolean fileExists(String path) {
    return new File(path).exists();
  }

  @SuppressLint("DefaultLocale")
  public static boolean isYunOs() {
    String version = null;
    String vmName = null;
    try {
      String keyProps = "ro.yunos.version";
      String keyMiuiVersionName = "java.vm.name";
      // SystemProperties is not public API, so its get method is reached by reflection. If that
      // fails, both values stay null and the result is false.
      Method m = Class.forName("android.os.SystemProperties")
          .getMethod("get", String.class);
      version = (String) m.invoke(null, keyProps);
      vmName = (String) m.invoke(null, keyMiuiVersionName);
    } catch (Throwable e) {/**/}
    boolean is_alibaba = false;
    if (vmName != null) {
      // The VM name is matched case-insensitively using the default locale, which the
      // DefaultLocale lint suppression covers.
      is_alibaba = vmName.toLowerCase().contains("lemur");
    }
    if (is_alibaba || (version != null && version.trim().length() > 0)) {
      return true;
    }
    return false;
  }

  public static boolean hasFridaServer(Context context) {
    final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Asks for at most 0x12C running services and looks for one whose process name contains
    // "fridaserver". On newer platform levels the list holds only the caller's own services.
    List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(0x12C);
    if (services != null) {
      for (int i = 0; i < services.size(); i++) {
        if (services.get(i).process.contains("fridaserver"))
          return true;
      }
    }
    return false;
  }
  public static boolean isRooted() {
    // Checks the fixed paths first and spawns a process only when none of them exists.
    return existsInSuPaths("su") || hasSuViaShell();
  }

  public static boolean hasSuViaShell() {
    Process process = null;
    boolean found = false;
    try {
      // Runs which through its absolute path. Any output line counts as su being found, while a
      // missing binary or an exec failure leaves the result false.
      process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
      BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
      found = in.readLine() != null;
    } catch (Throwable t) {
      // ignore
    } finally {
      if (process != null) {
        try {
          // The process is destroyed whether or not reading succeeded, after only the first line
          // has been read.
          process.destroy();
        } catch (Throwable e) {
          // ignore
        }
      }
    }
    return found;
  }

  public static String get64BitStatus() {
    try {
      // From API 23 the public Process.is64Bit answers directly. Older levels call
      // VMRuntime.getRuntime().is64Bit() through reflection.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (android.os.Process.is64Bit())
        {
          return "is64";
        }
        else
        {
          return "is32";
        }
      }

      Class<?> vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
      Method getRuntime = vmRuntimeClass.getDeclaredMethod("getRuntime");
      Method is64Bit = vmRuntimeClass.getDeclaredMethod("is64Bit");
      return (Boolean) is64Bit.invoke(getRuntime.invoke(null)) ? "is64" : "is32";
    } catch (Throwable e) {
      // Failures come back as a string rather than an exception, so callers must check for the
      // "exception:" prefix.
      return "exception:" + e.getMessage();
    }
  }

  /**
   * 检查是否使用 xposed 框架
   * @return {@code true}: 使用了 xposed 框架; {@code false}: 未使用
   */
  public static boolean isXposedLoaded() {
    try {
      // 优先使用 classloader 加载
      ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedHelpers");
      return true;
    } catch (ClassNotFoundException e) {
      // do nothing
    }

    // 环境变量检测
    try {
      // getenv returns null when CLASSPATH is unset; the resulting exception is caught and the
      // next probe runs.
      String classpath = System.getenv("CLASSPATH");
      if (classpath.contains("XposedBridge")) {
        return true;
      }
    } catch (Throwable ignored) {
      // do nothing
    }

    // 再次使用 Exception 检测
    try {
      // Throwing and catching locally captures the current call stack. An XposedBridge frame among
      // the callers means this call came through it.
      throw new Exception();
    } catch (Exception e) {
      StackTraceElement[] elements = e.getStackTrace();
      for (StackTraceElement item : elements) {
        if ("de.robv.android.xposed.XposedBridge".equals(item.getClassName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 检查 PackageManager 是否被代理
   */
  public static boolean hasHookedPackageManager() {
    try {
      Class<?> atClz = Class.forName("android.app.ActivityThread");
      // Reads the static package manager that ActivityThread caches. A dynamic Proxy there means
      // the object was replaced, while a null or unreadable field gives false.
      Field spmField = atClz.getDeclaredField("sPackageManager");
      spmField.setAccessible(true);
      Object iPackageObj = spmField.get(null);
      if (iPackageObj instanceof Proxy) {
        return true;
      }
    } catch (Throwable th) {
    }
    return false;
  }

}
