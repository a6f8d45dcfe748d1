// Stand-in for the android-pdfview PDFView (PDF renderer library not served by any registry here): a plain
// View that takes the given file, counts its pages, reports the page through the listener and draws text.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PDFView extends View {

    /**
     * A page object's or an object stream's dictionary entry; "/Type /Pages" (the page tree) is
     * neither. Page objects packed in object streams are compressed, so those streams are read apart.
     */
    private static final Pattern TYPE_ENTRY = Pattern.compile("/Type\\s{0,16}/(Page|ObjStm)(?![A-Za-z0-9])");

    private static final Pattern STREAM_START = Pattern.compile("stream\\r?\\n");

    /** Longer than any match, so a match cut by a read boundary is found whole in the next round. */
    private static final int CARRY = 64;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private File file;
    private int currentPage;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().density);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /**
         * The argument is ignored, so no minimap is ever shown, unlike android-pdfview, where true
         * adds a minimap of the visible part of the document.
         */
        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public void load() {
            PDFView.this.load(file, defaultPage, onPageChangeListener);
        }
    }

    private void load(File file, int defaultPage, OnPageChangeListener listener) {
        int count;
        try {
            count = countPages(file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read PDF " + file, e);
        }
        this.file = file;
        this.pageCount = count;
        this.currentPage = count > 0 ? Math.max(1, Math.min(defaultPage, count)) : defaultPage;
        invalidate();
        if (listener != null) {
            listener.onPageChanged(currentPage, pageCount);
        }
    }

    private static int countPages(File file) throws IOException {
        int pages = 0;
        int objectStreams = 0;
        String carry = "";
        byte[] buffer = new byte[64 * 1024];
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                String text = carry + new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
                int consumed = 0;
                Matcher m = TYPE_ENTRY.matcher(text);
                while (m.find()) {
                    // A match touching the end may continue ("/Pages") in the next read.
                    if (m.end() < text.length()) {
                        if ("Page".equals(m.group(1))) {
                            pages++;
                        } else {
                            objectStreams++;
                        }
                        consumed = m.end();
                    }
                }
                carry = text.substring(Math.max(consumed, text.length() - CARRY));
            }
        } finally {
            in.close();
        }
        Matcher m = TYPE_ENTRY.matcher(carry);
        while (m.find()) {
            if ("Page".equals(m.group(1))) {
                pages++;
            } else {
                objectStreams++;
            }
        }
        if (objectStreams > 0) {
            pages += countPagesInObjectStreams(file);
        }
        return pages;
    }

    private static int countPagesInObjectStreams(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int pages = 0;
        Matcher objectStream = TYPE_ENTRY.matcher(text);
        Matcher streamStart = STREAM_START.matcher(text);
        while (objectStream.find()) {
            if ("ObjStm".equals(objectStream.group(1)) && streamStart.find(objectStream.end())) {
                Matcher m = TYPE_ENTRY.matcher(inflate(data, streamStart.end()));
                while (m.find()) {
                    if ("Page".equals(m.group(1))) {
                        pages++;
                    }
                }
            }
        }
        return pages;
    }

    private static String inflate(byte[] data, int offset) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, data.length - offset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            // Not a Flate stream: its page objects stay uncounted.
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Draws no page content, only the file's name and a "page n / count" line centred on a white
     * background, where android-pdfview renders the PDF pages themselves.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        if (file != null) {
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            canvas.drawText(file.getName(), x, y, paint);
            canvas.drawText("page " + currentPage + " / " + pageCount, x, y + paint.getTextSize() * 1.5f, paint);
        }
    }
}
