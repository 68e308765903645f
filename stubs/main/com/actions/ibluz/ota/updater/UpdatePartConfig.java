package com.actions.ibluz.ota.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the Actions OTA SDK (not served): the partitions that an OTA.xml names. */
public class UpdatePartConfig {
    private int firstPartId;

    public UpdatePartConfig(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        Matcher m = Pattern.compile("<part\\s+id=\"(\\d+)\"").matcher(new String(out.toByteArray(), StandardCharsets.UTF_8));
        if (!m.find()) throw new IOException("no partition");
        firstPartId = Integer.parseInt(m.group(1));
    }

    public int getFirstPartId() {
        return firstPartId;
    }
}
