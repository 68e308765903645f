package com.actions.ibluz.ota.updater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the Actions OTA SDK (not served): one firmware image to send. The image format is
 * this stand-in's own (the vendor's is not known here): a first line "version module", then the
 * bytes that the board takes.
 */
public class Update {
    public final String fileVersion;
    public final String moduleNum;
    final byte[] image;
    final OnUpdateListener listener;
    final int partId;

    private Update(String fileVersion, String moduleNum, byte[] image, OnUpdateListener listener, int partId) {
        this.fileVersion = fileVersion;
        this.moduleNum = moduleNum;
        this.image = image;
        this.listener = listener;
        this.partId = partId;
    }

    public static class Builder {
        private String path;
        private OnUpdateListener listener;
        private UpdatePartConfig partConfig;

        public Builder addFirmware(String path) {
            this.path = path;
            return this;
        }

        public Builder listener(OnUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder partConfig(UpdatePartConfig partConfig) {
            this.partConfig = partConfig;
            return this;
        }

        public Update build() throws IOException {
            byte[] image = Files.readAllBytes(new File(path).toPath());
            int end = 0;
            while (end < image.length && image[end] != '\n') end++;
            String[] header = new String(image, 0, end, StandardCharsets.UTF_8).trim().split("\\s+", 2);
            if (end == image.length || header.length < 2) throw new IOException("not a firmware image: " + path);
            return new Update(header[0], header[1], image, listener, partConfig == null ? 0 : partConfig.getFirstPartId());
        }
    }
}
