// Stand-in for the Radaee PDF library's document (a commercial renderer no registry serves). It reads the page count
// and each page's size (its /MediaBox, else the inherited one, else US Letter) from a PDF whose page objects are
// plain text, in file order; pages kept in compressed object streams are not found. Its pages draw nothing.
package com.radaee.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private final ArrayList<float[]> sizes = new ArrayList<float[]>();

    /** Opens a PDF file: 0, or -1 when it cannot be read, -2 when it is not a PDF, -3 when no page is found. */
    public int open(String path) {
        String text;
        try {
            File file = new File(path);
            byte[] data = new byte[(int) file.length()];
            InputStream is = new FileInputStream(file);
            try {
                int n = 0, r;
                while (n < data.length && (r = is.read(data, n, data.length - n)) > 0) n += r;
            } finally {
                is.close();
            }
            text = new String(data, "ISO-8859-1");
        } catch (Exception e) {
            return -1;
        }
        if (!text.startsWith("%PDF")) return -2;
        float[] inherited = box(text);
        if (inherited == null) inherited = new float[]{612, 792};
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            int start = Math.max(0, text.lastIndexOf(" obj", m.start()));
            int end = text.indexOf("endobj", m.end());
            // Only a literal array inside the page object is read, e.g. [0 0 595 842] gives 595 by
            // 842; an indirect /MediaBox falls back to the inherited size, which a full PDF reader
            // would resolve.
            float[] size = box(text.substring(start, end < 0 ? text.length() : end));
            sizes.add(size != null ? size : inherited);
        }
        return sizes.isEmpty() ? -3 : 0;
    }

    private static float[] box(String text) {
        Matcher m = MEDIA_BOX.matcher(text);
        if (!m.find()) return null;
        return new float[]{Math.abs(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
                Math.abs(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))};
    }

    public int getPageCount() {
        return sizes.size();
    }

    public float getPageWidth(int index) {
        return sizes.get(index)[0];
    }

    public float getPageHeight(int index) {
        return sizes.get(index)[1];
    }

    public Page getPage(int index) {
        return index >= 0 && index < sizes.size() ? new Page() : null;
    }

    public void close() {
        sizes.clear();
    }
}
