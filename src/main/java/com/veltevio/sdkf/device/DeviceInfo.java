/*
 * Gathers device identifiers and hardware facts as static helpers: telephony IDs, the Android ID,
 * the CPU ABI, a ROM label, a few emulator-related system properties, and memory and storage sizes
 * in bytes. Property lookups go through SystemProperties, which fills a shared cache from one
 * getprop run. Telephony reads first check the manifest through Permissions. Memory figures come
 * from MemInfo's parse of /proc/meminfo. Most methods catch every Throwable and fall back to null,
 * an empty string or zeros, so callers must handle absent values rather than exceptions.
 */
package com.veltevio.sdkf.device;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.veltevio.sdkf.log.Logger;

/**
 * DeviceInfo
 *
 */
public final class DeviceInfo {

    private static final String ABI_LIST_KEY = "ro.product.cpu.abilist";
    private static final String ABI_KEY = "ro.product.cpu.abi";
    /**
     * Bytes per gigabyte, 1024^3 = 1073741824, held as a double so dividing a byte count by it
     * gives fractional gigabytes.
     */
    public static double GIGABYTE = 1024 * 1024 * 1024;
    /**
     * System properties that getEmulatorProperties reports, in this order.
     */
    private static final String[] EMULATOR_PROPS = {"ro.genymotion.version", "androVM.vbox_dpi", "qemu.sf.fake_camera"};

    /**
     * getImei
     */
    public static String getImei(Context context) {

        String imei = null;
        if (context == null) {
            return null;
        }

        // hasPermission only checks that the manifest requests the permission, not that it was
        // granted, so the telephony call can still throw and end in the catch below.
        if (!Permissions.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Logger.logError("[Device] Has no READ_PHONE_STATE permission to get IMEI");
            return imei;
        }

        try {
            TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = t != null ? t.getDeviceId() : null;
            // Lowercasing normalises any letters in the identifier; an all-digit value is
            // unchanged.
            if (imei != null) {
                imei = imei.toLowerCase();
            }

        } catch (Throwable e) {
            // Any failure, including a SecurityException, leaves imei null.
            Logger.logWarn("[Device] Failed to get deviceId(IMEI).");
        }

        return imei;
    }

    /**
     * getImsi
     */
    public static String getImsi(Context context) {
        String imsi = null;

        if (context == null) {
            return null;
        }

        // As in getImei, this is a manifest check only; a denied runtime permission is handled by
        // the catch below.
        if (!Permissions.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Logger.logError("[Device] Has no READ_PHONE_STATE permission to get subscriberId(IMSI)");
            return imsi;
        }

        try {
            TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = t != null ? t.getSubscriberId() : null;
            if (imsi != null) {
                imsi = imsi.toLowerCase();
            }
        } catch (Throwable e) {
            Logger.logWarn("[Device] Failed to get subscriberId(IMEI).");
        }

        return imsi;
    }

    /**
     * getAndroidId
     */
    public static String getAndroidId(Context context) {
        String id = null;
        try {
            if (context != null) {
                // A null context skips the lookup and returns null; a found value is lowercased
                // like the telephony IDs.
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id != null)
                    id = id.toLowerCase();

            }
        } catch (Throwable t) {
            Logger.logError("[Device] Failed to get AndroidID.");
        }
        return id;
    }

    /**
     * getCpuAbi
     */
    public static String getCpuAbi(Context context) {
        String abi = null;

        try {
            if (context != null) {
                // abilist is comma-separated with the preferred ABI first, so
                // "arm64-v8a,armeabi-v7a,armeabi" yields "arm64-v8a"; a null or empty list falls
                // through.
                String abiList = SystemProperties.getProperty(context, ABI_LIST_KEY);

                if (abiList != null && abiList.length() > 0) {
                    String[] abis = abiList.split(",");
                    if (abis != null && abis.length > 0) {
                        abi = abis[0];
                    }
                }

                // Fallbacks are the single-ABI property, then the JVM's os.arch (for example
                // "aarch64"), which names an architecture rather than an ABI.
                if (abi == null) {
                    abi = SystemProperties.getProperty(context, ABI_KEY);
                }

                if (abi == null) {
                    abi = System.getProperty("os.arch");
                }
            }

        } catch (Throwable e) {
            Logger.logError("[Device] Failed to get CPU ABI.");
        }

        return abi;
    }

    /**
     * True for null, empty or whitespace-only strings, so a missing property and a blank one are
     * treated alike.
     */
    private static boolean isBlank(String str) {
        return str == null || str.trim().length() <= 0;
    }

    /**
     * getRomName
     */
    public static String getRomName(Context context) {
        // Probes vendor properties in a fixed order and returns the first non-blank one with a
        // vendor/ROM prefix, so a device setting several is labelled by the earliest. For example,
        // ro.miui.ui.version.name = "V12" gives "XiaoMi/MIUI/V12". Unlike its siblings, this
        // method has no catch.
        String ver = "";
        // xiaomi
        ver = SystemProperties.getProperty(context, "ro.miui.ui.version.name");
        if (!isBlank(ver)) {
            ver = "XiaoMi/MIUI/" + ver;
        } else {
            ver = SystemProperties.getProperty(context, "ro.build.version.emui");
            if (!isBlank(ver)) {
                ver = "HuaWei/EMOTION/" + ver;
            } else {
                ver = SystemProperties.getProperty(context, "ro.lenovo.series");
                if (!isBlank(ver)) {
                    // For the Lenovo and Meizu branches the probed property only selects the
                    // branch. The text reported comes from another property, and if that one is
                    // missing, concatenation writes "null".
                    ver = "Lenovo/VIBE/" + SystemProperties.getProperty(context, "ro.build.version.incremental");
                } else {
                    ver = SystemProperties.getProperty(context, "ro.build.nubia.rom.name");
                    if (!isBlank(ver)) {
                        ver = "Zte/NUBIA/" + ver + "_" + SystemProperties.getProperty(context, "ro.build.nubia.rom.code");
                    } else {
                        ver = SystemProperties.getProperty(context, "ro.meizu.product.model");
                        if (!isBlank(ver)) {
                            ver = "Meizu/FLYME/" + SystemProperties.getProperty(context, "ro.build.display.id");
                        } else {
                            ver = SystemProperties.getProperty(context, "ro.build.version.opporom");
                            if (!isBlank(ver)) {
                                ver = "Oppo/COLOROS/" + ver;
                            } else {
                                ver = SystemProperties.getProperty(context, "ro.vivo.os.build.display.id");
                                if (!isBlank(ver)) {
                                    ver = "vivo/FUNTOUCH/" + ver;
                                } else {
                                    ver = SystemProperties.getProperty(context, "ro.aa.romver");
                                    if (!isBlank(ver)) {
                                        ver = "htc/" + ver + "/" + SystemProperties.getProperty(context, "ro.build.description");
                                    } else {
                                        ver = SystemProperties.getProperty(context, "ro.lewa.version");
                                        if (!isBlank(ver)) {
                                            ver = "tcl/" + ver + "/" + SystemProperties.getProperty(context, "ro.build.display.id");
                                        } else {
                                            ver = SystemProperties.getProperty(context, "ro.gn.gnromvernumber");
                                            if (!isBlank(ver)) {
                                                ver = "amigo/" + ver + "/" + SystemProperties.getProperty(context, "ro.build.display.id");
                                            } else {
                                                ver = SystemProperties.getProperty(context, "ro.build.tyd.kbstyle_version");
                                                if (!isBlank(ver)) {
                                                    ver = "dido/" + ver;
                                                } else {
                                                    // The last fallback joins the build fingerprint and
                                                    // ro.build.rom.id; missing ones appear as "null", so
                                                    // the result is never empty.
                                                    ver = SystemProperties.getProperty(context, "ro.build.fingerprint") + "/" + SystemProperties.getProperty(context, "ro.build.rom.id");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return ver;
    }

    /**
     * getEmulatorProperties
     */
    public static String getEmulatorProperties(Context context) {
        // Produces name=value pairs joined by ";" with "NA" for absent properties, e.g.
        // "ro.genymotion.version=NA;androVM.vbox_dpi=NA;qemu.sf.fake_camera=NA".
        StringBuilder out = new StringBuilder();
        try {
            for(int i = 0; i < EMULATOR_PROPS.length; ++i) {
                String name = EMULATOR_PROPS[i];
                String prop = SystemProperties.getProperty(context, name);
                out.append(name).append("=").append(prop == null ? "NA" : prop);
                if(i < EMULATOR_PROPS.length - 1) {
                    out.append(";");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return out.toString();
    }

    /**
     * getMemoryInfo
     */
    public static long[] getMemoryInfo() {
        // Result is {availableBytes, totalBytes}.
        long[] ret = new long[2];
        MemoryStats stats = MemInfo.getMemInfo();
        // MemAvailable stays 0 when /proc/meminfo lacks that line or parsing fails. Then free +
        // buffers + cached serves as the estimate, e.g. 100 MB + 20 MB + 300 MB gives 420 MB.
        if(stats.available != 0L) {
            ret[0] = stats.available;
        } else {
            ret[0] = stats.free + stats.buffers + stats.cached;
        }

        ret[1] = stats.total;
        return ret;
    }

    /**
     * getDataStorageInfo
     */
    public static long[] getDataStorageInfo() {
        return getStorageInfo(Environment.getDataDirectory().getPath());
    }

    /**
     * getExternalStorageInfo
     */
    public static long[] getExternalStorageInfo() {
        // When external storage is not mounted, both values are zero and StatFs is never created.
        return isExternalStorageMounted() ? getStorageInfo(Environment.getExternalStorageDirectory().getPath()) : new long[]{0L, 0L};
    }

    /**
     * isExternalStorageMounted
     */
    public static boolean isExternalStorageMounted() {
        try {
            // Only MEDIA_MOUNTED counts, so a read-only mount reports false.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * getStorageInfo
     */
    public static long[] getStorageInfo(String path) {
        // Result is {availableBytes, totalBytes}; both stay 0 if StatFs throws, for example on a
        // nonexistent path.
        long[] ret = new long[2];
        try {
            StatFs statFs = new StatFs(path);
            // Widening to long before multiplying avoids int overflow: 1,000,000 blocks × 4096
            // bytes = 4,096,000,000, beyond int range.
            ret[0] = (long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize();
            ret[1] = (long)statFs.getBlockCount() * (long)statFs.getBlockSize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

}
