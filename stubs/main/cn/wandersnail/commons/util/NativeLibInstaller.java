// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NativeLibInstaller {
    private NativeLibInstaller() {
    }

    /**
     * Adds a folder of native libraries to the search path of an Android (BaseDexClassLoader)
     * class loader, so that System.loadLibrary finds the libraries in it.
     */
    public static void installLibrary(ClassLoader classLoader, File folder) throws Throwable {
        Field pathListField;
        try {
            pathListField = field(classLoader.getClass(), "pathList");
        } catch (NoSuchFieldException e) {
            // Not Android's class loader (a JVM host, such as the tests'): its library path is fixed
            // when the JVM starts, so each library in the folder is loaded now, as the later
            // System.loadLibrary would load it.
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".so"));
            for (File file : files != null ? files : new File[0]) {
                System.load(file.getAbsolutePath());
            }
            return;
        }
        Object pathList = pathListField.get(classLoader);
        try {
            // DexPathList.addNativePath(Collection<String>) from Android 9
            Method add = pathList.getClass().getDeclaredMethod("addNativePath", Collection.class);
            add.setAccessible(true);
            add.invoke(pathList, Collections.singletonList(folder.getAbsolutePath()));
            return;
        } catch (NoSuchMethodException ignored) {
        }
        // Earlier versions: the folder goes first in nativeLibraryDirectories, and the path
        // elements are made again from all directories.
        Field dirsField = field(pathList.getClass(), "nativeLibraryDirectories");
        @SuppressWarnings("unchecked")
        List<File> dirs = new ArrayList<>((List<File>) dirsField.get(pathList));
        dirs.remove(folder);
        dirs.add(0, folder);
        dirsField.set(pathList, dirs);
        List<File> all = new ArrayList<>(dirs);
        @SuppressWarnings("unchecked")
        List<File> systemDirs = (List<File>) field(pathList.getClass(), "systemNativeLibraryDirectories").get(pathList);
        all.addAll(systemDirs);
        Object elements;
        try {
            Method make = pathList.getClass().getDeclaredMethod("makePathElements", List.class);
            make.setAccessible(true);
            elements = make.invoke(null, all);
        } catch (NoSuchMethodException e) {
            Method make = pathList.getClass().getDeclaredMethod("makePathElements", List.class, File.class, List.class);
            make.setAccessible(true);
            elements = make.invoke(null, all, null, new ArrayList<java.io.IOException>());
        }
        field(pathList.getClass(), "nativeLibraryPathElements").set(pathList, elements);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
