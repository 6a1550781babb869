/*
 * Finds, once at class load, a writable mount point other than the primary external storage and
 * keeps it in storageRoot with a trailing separator. The static block collects candidates from
 * /proc/mounts lines starting with /dev/block/vold/ and from dev_mount lines in vold.fstab, keeps
 * only the paths found in both, and picks the first existing writable directory that differs from
 * Environment's external storage path. getStorageFile uses that fallback only when the primary
 * storage is not writable; otherwise it uses the primary path.
 */
package com.welneren.chat.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * 扩展存储空间的帮助类
 *
 */
public final class ExternalStorage {
	
	/** 内存卡查找路径 */
    private static String storageRoot = null;
    
    static {
        // 使用vold.fstab和/proc/mounts两个文件中的挂载数据来获取外置存储器路径
        List<String> mounts = new ArrayList<String>(10);
        // /mnt/sdcard is seeded into both lists so it survives the intersection below, and lines
        // naming it again are skipped so it appears only once.
        List<String> vold = new ArrayList<String>(10);
        mounts.add("/mnt/sdcard"); 
        vold.add("/mnt/sdcard");
        Scanner scanner = null;
        try {
            File mountFile = new File("/proc/mounts");
            if(mountFile.exists()){
                scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        // The second space-separated field of a mounts line is the mount
                        // directory.
                        String element = lineElements[1];
                        if (!element.equals("/mnt/sdcard")) mounts.add(element);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) scanner.close();
        }
        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if(voldFile.exists()){
                scanner = new Scanner(voldFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // The third field of a dev_mount line is the mount point, and anything
                        // from a colon on is cut off, so /mnt/ext:abc becomes /mnt/ext.
                        String element = lineElements[2];
                        if (element.contains(":")) {
                            element = element.substring(0, element.indexOf(":"));
                        }
                        if (!element.equals("/mnt/sdcard")) vold.add(element);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) scanner.close();
        }
        // Keeps only the mount points listed in both sources; the index steps back after each
        // removal so the element shifted into slot i is not skipped.
        for (int i = 0; i < mounts.size(); i++) {
            String mount = mounts.get(i);
            if (!vold.contains(mount)) {
                mounts.remove(i--);
            }
        }
        vold.clear();

        // 从挂载点中选择第一个可写入且不是默认内存卡的设备
        if (mounts.size() > 1) {
            Iterator<String> iterator = mounts.iterator();
            while (iterator.hasNext()) {
                String mount = iterator.next();
                File root = new File(mount);
                if (root.exists() && root.isDirectory() && root.canWrite()){
                	// 如果可用设备不是默认的内存卡，使用它
                	if(!mount.equals(Environment.getExternalStorageDirectory().getPath())){
                		storageRoot = mount;
                         if(!mount.endsWith(File.separator)){
                        	 storageRoot = mount + File.separator;
                         }
                         break;
                	}
                }
            }
        }
        mounts.clear();
    }
    
    /** 获取外部存储空间中指定路径的文件<br/>
     * 默认存储不可写入时，如果找到了其他存储卡，则改用该存储卡
     */
    public static File getStorageFile(String subPath) {
        final String primaryStorage = Environment.getExternalStorageDirectory().getPath();
        boolean canWrite;
        // If the fallback equals the primary path, writability is checked on the directory itself;
        // otherwise the mount state must be MEDIA_MOUNTED.
        if (primaryStorage.equals(storageRoot)) {
            final File root = new File(primaryStorage);
            canWrite = root.exists() && root.isDirectory() && root.canWrite();
        } else {
            final String state = Environment.getExternalStorageState();
            canWrite = Environment.MEDIA_MOUNTED.equals(state);
        }
        String root;
        // For example, with the primary storage unmounted and storageRoot set to /mnt/extsd/,
        // getStorageFile("jsnh/") resolves under /mnt/extsd.
        if (!canWrite && !TextUtils.isEmpty(storageRoot)) {
            root = storageRoot;
        } else {
	        root = Environment.getExternalStorageDirectory().getPath() + File.separator;
        }
        return new File(root, subPath);
    }
    
}
