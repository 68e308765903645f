// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive and unpacks zip archives.
 */
public class ZipHelper {
    private ZipHelper() {
    }

    public static Zipper zip() {
        return new Zipper();
    }

    public static Unzipper unzip() {
        return new Unzipper();
    }

    public static class Zipper {
        private final List<File> sources = new ArrayList<>();
        private File target;
        private int method = ZipOutputStream.DEFLATED;
        private int level = Deflater.DEFAULT_COMPRESSION;

        /**
         * The archive to write: dir/name.zip (name given without ".zip").
         */
        public Zipper setTarget(String dir, String name) {
            target = new File(dir, name.endsWith(".zip") ? name : name + ".zip");
            return this;
        }

        /**
         * A file, or a folder with all it holds, to pack.
         */
        public Zipper addSourceFile(File file) {
            sources.add(file);
            return this;
        }

        /**
         * {@link ZipOutputStream#DEFLATED} (8) or {@link ZipOutputStream#STORED} (0).
         */
        public Zipper setMethod(int method) {
            this.method = method;
            return this;
        }

        /**
         * Compression level 0 to 9.
         */
        public Zipper setLevel(int level) {
            this.level = level;
            return this;
        }

        /**
         * Writes the archive; null when there is nothing to pack or writing fails.
         */
        public File execute() {
            if (target == null || sources.isEmpty()) {
                return null;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
                out.setMethod(method);
                out.setLevel(level);
                for (File source : sources) {
                    add(out, source, source.getName());
                }
            } catch (IOException e) {
                target.delete();
                return null;
            }
            return target;
        }

        private void add(ZipOutputStream out, File file, String name) throws IOException {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                if (children != null) {
                    for (File child : children) {
                        add(out, child, name + "/" + child.getName());
                    }
                }
                return;
            }
            ZipEntry entry = new ZipEntry(name);
            if (method == ZipOutputStream.STORED) {
                // A stored entry needs its size and CRC before its data.
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        crc.update(buf, 0, len);
                    }
                }
                entry.setSize(file.length());
                entry.setCompressedSize(file.length());
                entry.setCrc(crc.getValue());
            }
            out.putNextEntry(entry);
            copy(file, out);
            out.closeEntry();
        }
    }

    public static class Unzipper {
        private final List<File> zipFiles = new ArrayList<>();
        private String targetDir;

        public Unzipper addZipFile(File file) {
            zipFiles.add(file);
            return this;
        }

        /**
         * The folder to unpack into; without it each archive is unpacked next to itself.
         */
        public Unzipper setTargetDir(String dir) {
            targetDir = dir;
            return this;
        }

        /**
         * Unpacks every archive; false when one fails.
         */
        public boolean execute() {
            if (zipFiles.isEmpty()) {
                return false;
            }
            for (File zipFile : zipFiles) {
                File dir = targetDir != null ? new File(targetDir) : zipFile.getParentFile();
                if (!unzip(zipFile, dir)) {
                    return false;
                }
            }
            return true;
        }

        private static boolean unzip(File zipFile, File dir) {
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
                String root = dir.getCanonicalPath() + File.separator;
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File out = new File(dir, entry.getName());
                    if (!out.getCanonicalPath().startsWith(root)) {
                        return false;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            os.write(buf, 0, len);
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }
}
