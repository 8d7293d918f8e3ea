/*
 * PdfRenderer stand-in for Robolectric, where the platform's PDF engine does not run: the page
 * count comes from the file's page objects, each page's size from its MediaBox (A4 when it has
 * none), and every page renders as plain white.
 */
package cn.elnonex.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.shadow.api.Shadow.extract;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)(.*?)endobj", Pattern.DOTALL);
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)");
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) { text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1); }
        if (!text.startsWith("%PDF-")) throw new IOException("not a PDF");
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            Matcher box = BOX.matcher(page.group(1));
            sizes.add(box.find() ? new int[]{(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                    (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))} : new int[]{595, 842});
        }
    }

    @Implementation protected int getPageCount() { return sizes.size(); }

    /**
     * Opening a page while another is still open is not checked here, unlike the platform, which
     * throws IllegalStateException.
     */
    @Implementation protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, null), ClassParameter.from(int.class, index));
        ShadowPage shadow = extract(page);
        // An index outside the document throws IndexOutOfBoundsException from the list, where the
        // platform throws IllegalArgumentException.
        shadow.size = sizes.get(index);
        return page;
    }

    @Implementation protected void close() {}

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int[] size;

        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {}
        @Implementation protected int getWidth() { return size[0]; }
        @Implementation protected int getHeight() { return size[1]; }
        @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) { bitmap.eraseColor(Color.WHITE); }
        @Implementation protected void close() {}
    }
}
